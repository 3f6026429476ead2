/*
 * Shows four quick-setting rows: two destination slots (0 home, 1 company) and two contact slots
 * (0 and 1), each with a title, name text, delete icon and divider. Tapping a row asks the
 * presenter to edit that slot. Tapping a delete icon opens a confirmation dialog, and its confirm
 * button runs the clear for that slot. The presenter is created in onCreate only when the context
 * is a BaseActivity, and every click path checks it for null. The presenter side feeds back
 * through onDestinationChanged and onVipChanged, and theme changes restyle all four rows.
 */
package net.fennora.sytaren.system.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseDialog;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.inter.InCommonUseView;
import net.fennora.sytaren.system.view.presenter.InCommUsePresenter;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.view.IBaseSettingView;

/**
 * common setting view
 * 个人快捷设置
 */
public class CommonSettingView extends FrameLayout implements InCommonUseView, IBaseSettingView, OnThemeChangedListener {
    private final String TAG = getClass().getSimpleName();
    private ImageView ivHome;
    private ImageView ivCompany;
    private ImageView ivVip1;
    private ImageView ivVip2;
    private ImageView vHomeDelete;
    private ImageView vCompanyDelete;
    private ImageView vVip1Delete;
    /**
     * Constraint-layout groups for the contact slots; hideVipContacts changes only these two
     * groups, while hidePhone also hides each contact view directly.
     */
    private Group g_vip1;
    private Group g_vip2;
    private ImageView vVip2Delete;
    private View vHomeItem;
    private View vCompanyItem;
    private View vVip1Item;
    private View vVip2Item;
    private TextView tvHomeTitle;
    private TextView tvCompanyTitle;
    private TextView tvVip1Title;
    private TextView tvVip2Title;
    private TextView vHomeName;
    private TextView vCompanyName;
    private TextView vVip1Name;
    private TextView vVip2Name;
    private View lineHome;
    private View lineCompany;
    private View lineVip1;
    private View lineVip2;
    /**
     * Null until onCreate, and it stays null if the context is not a BaseActivity; then every
     * click, onDestroy and onRepeatedly does nothing with it.
     */
    private InCommUsePresenter mPresenter;

    public CommonSettingView(@NonNull Context context) {
        this(context, null);
    }

    public CommonSettingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonSettingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as the root attaches the layout's children to this FrameLayout, so
        // initView must run after this line or every findViewById returns null.
        LayoutInflater.from(context).inflate(R.layout.layout_common_settings, this);
        initView();
    }


    /**
     * hide the contacts entries
     */
    public void hidePhone() {
        // Besides the two groups, every contact view and both contact dividers are hidden one by
        // one, so the contact rows disappear even for views the groups do not cover.
        g_vip1.setVisibility(View.GONE);
        g_vip2.setVisibility(View.GONE);
        ivVip1.setVisibility(GONE);
        ivVip2.setVisibility(GONE);
        vVip1Item.setVisibility(GONE);
        vVip2Item.setVisibility(GONE);
        tvVip1Title.setVisibility(GONE);
        tvVip2Title.setVisibility(GONE);
        vVip1Name.setVisibility(GONE);
        vVip2Name.setVisibility(GONE);
        lineVip1.setVisibility(GONE);
        lineVip2.setVisibility(GONE);
        vVip1Delete.setVisibility(GONE);
        vVip2Delete.setVisibility(GONE);
    }


    private void initView() {
        this.g_vip1 = findViewById(R.id.g_vip1);
        this.g_vip2 = findViewById(R.id.g_vip2);
        this.ivHome = findViewById(R.id.iv_home);
        this.ivCompany = findViewById(R.id.iv_company);
        this.ivVip1 = findViewById(R.id.iv_vip1);
        this.ivVip2 = findViewById(R.id.iv_vip2);
        vHomeItem = findViewById(R.id.v_home_setting);
        vCompanyItem = findViewById(R.id.v_company_setting);
        vVip1Item = findViewById(R.id.v_vip1);
        vVip2Item = findViewById(R.id.v_vip2);
        // The two listener fields are set by instance initializers, which run after super() and
        // before the constructor body, so they are already non-null when initView attaches them.
        vHomeItem.setOnClickListener(mItemClickListener);
        vCompanyItem.setOnClickListener(mItemClickListener);
        vVip1Item.setOnClickListener(mItemClickListener);
        vVip2Item.setOnClickListener(mItemClickListener);

        this.tvHomeTitle = findViewById(R.id.tv_home_title);
        this.tvCompanyTitle = findViewById(R.id.tv_company_title);
        this.tvVip1Title = findViewById(R.id.tv_vip1_title);
        this.tvVip2Title = findViewById(R.id.tv_vip2_title);

        this.vHomeName = findViewById(R.id.tv_home);
        this.vCompanyName = findViewById(R.id.tv_company);
        this.vVip1Name = findViewById(R.id.tv_vip1);
        this.vVip2Name = findViewById(R.id.tv_vip2);

        this.vHomeDelete = findViewById(R.id.iv_home_delete);
        this.vCompanyDelete = findViewById(R.id.iv_company_delete);
        this.vVip1Delete = findViewById(R.id.iv_vip1_delete);
        this.vVip2Delete = findViewById(R.id.iv_vip2_delete);
        this.lineHome = findViewById(R.id.line_home);
        this.lineCompany = findViewById(R.id.line_company);
        this.lineVip1 = findViewById(R.id.line_vip1);
        this.lineVip2 = findViewById(R.id.line_vip2);

        vHomeDelete.setOnClickListener(mDeleteClickListener);
        vCompanyDelete.setOnClickListener(mDeleteClickListener);
        vVip1Delete.setOnClickListener(mDeleteClickListener);
        vVip2Delete.setOnClickListener(mDeleteClickListener);
    }

    /**
     * destination click listener
     */
    private OnSingleClickListener mItemClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // Without a presenter, taps are ignored. Row ids map to slot indexes: home 0 and
            // company 1 go to editAddress, the contact rows 0 and 1 go to editVip. These are the
            // same indexes used by onDestinationChanged and onVipChanged.
            if (mPresenter != null) {
                if (v.getId() == R.id.v_home_setting) {
                    mPresenter.editAddress(0);
                } else if (v.getId() == R.id.v_company_setting) {
                    mPresenter.editAddress(1);
                } else if (v.getId() == R.id.v_vip1) {
                    mPresenter.editVip(0);
                } else if (v.getId() == R.id.v_vip2) {
                    mPresenter.editVip(1);
                }
            }
        }
    };

    /**
     * delete data listener
     */
    private OnSingleClickListener mDeleteClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // Nothing is cleared here; each branch only opens the confirmation dialog, and the
            // lambda runs when the user confirms. Destination slots go through
            // onDeleteDestinationClick, which also resets the row text. Contact slots only call
            // clearVipPhone, so their row changes only when onVipChanged is called.
            if (mPresenter != null) {
                if (v.getId() == R.id.iv_home_delete) {
                    showMessage(() -> onDeleteDestinationClick(0));
                } else if (v.getId() == R.id.iv_company_delete) {
                    showMessage(() -> onDeleteDestinationClick(1));
                } else if (v.getId() == R.id.iv_vip1_delete) {
                    showMessage(() -> mPresenter.clearVipPhone(0));
                } else if (v.getId() == R.id.iv_vip2_delete) {
                    showMessage(() -> mPresenter.clearVipPhone(1));
                }
            }
        }
    };

    /**
     * delete destination
     *
     * @param type 0 home ，1 company
     */
    private void onDeleteDestinationClick(int type) {
        // The presenter is checked again because this runs later, from the dialog. The row reset
        // below happens even without a presenter. A type other than 0 or 1 reaches the presenter
        // but leaves the UI unchanged.
        if (mPresenter != null) {
            mPresenter.clearDestination(type);
        }
        // The row is reset locally right away: the prompt text is shown and the delete icon is
        // hidden, so a cleared slot cannot be deleted twice.
        if (type == 0) {
            vHomeName.setText(R.string.click_to_setting);
            vHomeDelete.setVisibility(GONE);
        } else if (type == 1) {
            vCompanyName.setText(R.string.click_to_setting);
            vCompanyDelete.setVisibility(GONE);
        }
    }

    /**
     * update destination ui
     *
     * @param type  0 home ，1 company
     * @param title show content
     */
    @Override
    public void onDestinationChanged(int type, String title) {
        // post queues the update on the view's UI thread, so callers on other threads can use this
        // method. TextUtils.isEmpty treats both null and "" as empty. For example,
        // onDestinationChanged(1, "") hides the company delete icon and shows the click_to_setting
        // prompt. onDestinationChanged(0, "X") shows "X" with the delete icon. Other types are
        // ignored.
        post(() -> {
            if (type == 0) {
                if (TextUtils.isEmpty(title)) {
                    vHomeDelete.setVisibility(GONE);
                    vHomeName.setText(getResources().getString(R.string.click_to_setting));
                } else {
                    vHomeDelete.setVisibility(VISIBLE);
                    vHomeName.setText(title);
                }
            } else if (type == 1) {
                if (TextUtils.isEmpty(title)) {
                    vCompanyDelete.setVisibility(GONE);
                    vCompanyName.setText(getResources().getString(R.string.click_to_setting));
                } else {
                    vCompanyDelete.setVisibility(VISIBLE);
                    vCompanyName.setText(title);
                }
            }
        });
    }


    /**
     * update contacts ui
     *
     * @param type  0 contacts1 ，1 contact2
     * @param title show content
     */
    @Override
    public void onVipChanged(int type, String title) {
        // Same rule as onDestinationChanged, applied to the two contact rows: an empty or null
        // title shows the prompt and hides the delete icon, and a non-empty title shows the title
        // with the icon. Types other than 0 and 1 are ignored.
        post(() -> {
            if (type == 0) {
                if (TextUtils.isEmpty(title)) {
                    vVip1Delete.setVisibility(GONE);
                    vVip1Name.setText(getResources().getString(R.string.click_to_setting));
                } else {
                    vVip1Delete.setVisibility(VISIBLE);
                    vVip1Name.setText(title);
                }
            } else if (type == 1) {
                if (TextUtils.isEmpty(title)) {
                    vVip2Delete.setVisibility(GONE);
                    vVip2Name.setText(getResources().getString(R.string.click_to_setting));
                } else {
                    vVip2Delete.setVisibility(VISIBLE);
                    vVip2Name.setText(title);
                }
            }
        });
    }

    /**
     * Asks the user to confirm before running a delete action. run is called only from
     * onEnterClick, so cancelling or dismissing the dialog leaves the data untouched. If the
     * factory returns null, no dialog appears and the delete never runs.
     */
    private void showMessage(final Runnable run) {
        // When either Config flag is true, a StandardDialog from VirtualDialogFactory is used;
        // otherwise the mirror dialog below is used. The cast relies on the factory returning an
        // instance of the requested class.
        if (Config.isMoto() || Config.isEasyRide()) {
            BaseDialog dialog = VirtualDialogFactory.create(StandardDialog.class);
            if (dialog != null) {
                StandardDialog standardDialog = (StandardDialog) dialog;
                standardDialog.setTitle(R.string.hint);
                standardDialog.setContent(R.string.are_you_sure_delete);
                standardDialog.setActionListener(new StandardDialog.OnActionListener() {
                    @Override
                    public void onEnterClick() {
                        run.run();
                    }
                });
                standardDialog.show();
            }
        } else {
            // The other branch builds a MirrorStandardDialog through createPhoneDialog, with the
            // same title, content and StandardDialog.OnActionListener, so the confirm behaviour is
            // the same in both branches.
            BaseDialog dialog = DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
            if (dialog != null) {
                MirrorStandardDialog mirrorDialog = (MirrorStandardDialog) dialog;
                mirrorDialog.setTitle(R.string.hint);
                mirrorDialog.setContent(R.string.are_you_sure_delete);
                mirrorDialog.setActionListener(new StandardDialog.OnActionListener() {
                    @Override
                    public void onEnterClick() {
                        run.run();
                    }
                });
                mirrorDialog.show();
            }
        }
    }

    @Override
    public void onCreate() {
        // The presenter needs a BaseActivity. In any other context the view still shows its rows,
        // but edits and deletes do nothing. The theme listener is registered in either case.
        if (getContext() instanceof BaseActivity) {
            mPresenter = new InCommUsePresenter((BaseActivity) getContext(), this);
            // init is called right after construction, before any click can reach the presenter
            // through the null checks.
            mPresenter.init();
        }
        ThemeManager.get().addPhoneThemeChangeListener(this);
    }

    @Override
    public void onDestroy() {
        // Releases the presenter; removeThemeChangeListener then stops further onThemeChanged
        // calls to this view.
        if (null != mPresenter) {
            mPresenter.destroy();
        }
        ThemeManager.get().removeThemeChangeListener(this);
    }

    @Override
    public void onRepeatedly(boolean canBeRepeatedly) {
        // The flag goes only to the presenter; if there is none, it is dropped.
        if (null != mPresenter) {
            mPresenter.setCanbeRepeatedly(canBeRepeatedly);
        }
    }

    @Override
    public void onThemeChanged(@NonNull Theme theme) {
        // All four rows get the same background, title colour, name colour, divider and delete
        // icon. Both contact rows share the same icon drawable.
        vHomeItem.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_list_item));
        vCompanyItem.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_list_item));
        vVip1Item.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_list_item));
        vVip2Item.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_list_item));

        ivHome.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_personal_ic_home));
        ivCompany.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_personal_ic_company));
        ivVip1.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_personal_ic_commonly));
        ivVip2.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_personal_ic_commonly));

        tvHomeTitle.setTextColor(theme.color(R.color.C_Text_Main));
        tvCompanyTitle.setTextColor(theme.color(R.color.C_Text_Main));
        tvVip1Title.setTextColor(theme.color(R.color.C_Text_Main));
        tvVip2Title.setTextColor(theme.color(R.color.C_Text_Main));

        vHomeName.setTextColor(theme.color(R.color.C_Text_Scend));
        vCompanyName.setTextColor(theme.color(R.color.C_Text_Scend));
        vVip1Name.setTextColor(theme.color(R.color.C_Text_Scend));
        vVip2Name.setTextColor(theme.color(R.color.C_Text_Scend));

        // The divider gets a background colour here, and then setBackground below replaces it. The
        // drawable that theme.drawable resolves from R.color.C_List_Line is what remains.
        lineHome.setBackgroundColor(theme.color(R.color.C_List_Line));
        lineCompany.setBackgroundColor(theme.color(R.color.C_List_Line));
        lineVip1.setBackgroundColor(theme.color(R.color.C_List_Line));
        lineVip2.setBackgroundColor(theme.color(R.color.C_List_Line));

        lineHome.setBackground(theme.drawable(getContext(), R.color.C_List_Line));
        lineCompany.setBackground(theme.drawable(getContext(), R.color.C_List_Line));
        lineVip1.setBackground(theme.drawable(getContext(), R.color.C_List_Line));
        lineVip2.setBackground(theme.drawable(getContext(), R.color.C_List_Line));


        vHomeDelete.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_personal_ic_delete));
        vCompanyDelete.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_personal_ic_delete));
        vVip1Delete.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_personal_ic_delete));
        vVip2Delete.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_personal_ic_delete));

    }

    /**
     * These three interface callbacks do nothing in this view.
     */
    @Override
    public void onEasyConnected(boolean isEasyConnected) {

    }

    @Override
    public void onPXCConnectStateChange() {

    }

    @Override
    public void onWifiDirectChange(boolean online) {

    }

    /**
     * Hides only the two contact groups; the dividers and other contact views keep their current
     * visibility, unlike in hidePhone.
     */
    public void hideVipContacts() {
        g_vip1.setVisibility(View.GONE);
        g_vip2.setVisibility(View.GONE);
    }

    /**
     * Hides only the divider under the second contact row, leaving the row itself visible.
     */
    public void hideLastLine() {
        lineVip2.setVisibility(View.GONE);
    }
}
