/*
 * Shows four saved shortcuts as tappable rows, each with a delete icon: home and company
 * addresses, and two phone numbers. Tapping a row asks the presenter to edit that entry. Tapping a
 * delete icon opens a confirmation dialog, and only confirming asks the presenter to clear the
 * entry. Changes come back through onDestinationChanged and onVipChanged, which redraw the rows on
 * the view's thread. The presenter exists only between onCreate and onDestroy, so every handler
 * checks it for null first.
 */
package net.fennora.sytaren.system.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.inter.InCommonUseView;
import net.fennora.sytaren.system.view.presenter.InCommUseLayerPresenter;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.view.IBaseSettingView;

/**
 * 常用信息管理页面
 */

public class CommonLayerSettingView extends FrameLayout implements InCommonUseView, IBaseSettingView, OnThemeChangedListener {

    /**
     * When true, tapping the home or company row opens the editor only if that address is still
     * empty, and the delete dialog is shown without a title. Only disableEdit() sets it, and
     * nothing resets it.
     */
    private boolean disableEdit = false;

    private ImageView vHomeImage;
    private ImageView vCompanyImage;
    private ImageView vVip1Image;
    private ImageView vVip2Image;
    private TextView tvHomeTitle;
    /**
     * Holds the home address text, which the click handler reads back to decide whether editing is
     * allowed under disableEdit.
     */
    private TextView vHomeName;
    private TextView vHomeName_success;
    private TextView tvCompanyTitle;
    private TextView vCompanyName;
    private TextView vCompanyName_success;
    private ImageView vHomeDelete;
    private ImageView vCompanyDelete;
    private TextView tvVip1Title;
    /**
     * Keeps the number both as text and as its tag. The tag, not the text, is what a click passes
     * to the presenter, and it is null when the slot is empty.
     */
    private TextView vVip1Name;
    private ImageView vVip1Delete;
    private TextView tvVip2Title;
    private TextView vVip2Name;
    private ImageView vVip2Delete;

    private View vHomeItem;
    private View vCompanyItem;
    private View vVip1Item;
    private View vVip2Item;
    /**
     * Created in onCreate. Until then it is null, so clicks and repeat settings are ignored.
     */
    private InCommUseLayerPresenter mPresenter;

    public CommonLayerSettingView(Context context) {
        this(context, null);
    }

    public CommonLayerSettingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonLayerSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating into this FrameLayout must come before initView, because its findViewById
        // lookups need the layout's children.
        inflate(context, R.layout.layer_common_info, this);
        initView();
        // initView may have shown home and company when navigation is supported, but the
        // constructor hides them again. hidePhoneOnly is what makes them visible.
        vHomeItem.setVisibility(View.GONE);
        vCompanyItem.setVisibility(View.GONE);
    }

    /**
     * Shows home and company and hides both phone rows, overriding whatever the navigation and
     * telephone checks in initView decided.
     */
    public void hidePhoneOnly() {
        vHomeItem.setVisibility(View.VISIBLE);
        vCompanyItem.setVisibility(View.VISIBLE);
        vVip1Item.setVisibility(View.GONE);
        vVip2Item.setVisibility(View.GONE);
    }

    private void initView() {
        vHomeImage = findViewById(R.id.iv_home);
        vCompanyImage = findViewById(R.id.iv_company);
        vVip1Image = findViewById(R.id.iv_vip1);
        vVip2Image = findViewById(R.id.iv_vip2);
        vHomeName_success = findViewById(R.id.tv_home_title_success);
        vCompanyName_success = findViewById(R.id.tv_company_title_success);
        vHomeItem = findViewById(R.id.v_home_setting);
        vCompanyItem = findViewById(R.id.v_company_setting);
        vVip1Item = findViewById(R.id.v_vip1);
        vVip2Item = findViewById(R.id.v_vip2);
        // The phone rows are hidden for a DA product or when the key config lacks telephone
        // support; otherwise they keep their layout visibility.
        if (MediaProjectService.getInstance().isDAProduct() || !KeyConfig.get().supportTelephone()) {
            vVip1Item.setVisibility(View.GONE);
            vVip2Item.setVisibility(View.GONE);
        }
        // 不支持导航时隐藏家和公司
        if(CustomMadeManager.config().supportNavi()){
            vHomeItem.setVisibility(View.VISIBLE);
            vCompanyItem.setVisibility(View.VISIBLE);
        }else{
            vHomeItem.setVisibility(View.GONE);
            vCompanyItem.setVisibility(View.GONE);
        }
        // All four rows share one listener that dispatches on view id; the four delete icons
        // likewise share mDeleteClickListener.
        vHomeItem.setOnClickListener(mItemClickListener);
        vCompanyItem.setOnClickListener(mItemClickListener);
        vVip1Item.setOnClickListener(mItemClickListener);
        vVip2Item.setOnClickListener(mItemClickListener);

        tvHomeTitle = findViewById(R.id.tv_home_title);
        tvCompanyTitle = findViewById(R.id.tv_company_title);
        tvVip1Title = findViewById(R.id.tv_vip1_title);
        tvVip2Title = findViewById(R.id.tv_vip2_title);

        vHomeName = findViewById(R.id.tv_home);
        vCompanyName = findViewById(R.id.tv_company);
        vVip1Name = findViewById(R.id.tv_vip1);
        vVip2Name = findViewById(R.id.tv_vip2);

        vHomeDelete = findViewById(R.id.iv_home_delete);
        vCompanyDelete = findViewById(R.id.iv_company_delete);
        vVip1Delete = findViewById(R.id.iv_vip1_delete);
        vVip2Delete = findViewById(R.id.iv_vip2_delete);

        vHomeDelete.setOnClickListener(mDeleteClickListener);
        vCompanyDelete.setOnClickListener(mDeleteClickListener);
        vVip1Delete.setOnClickListener(mDeleteClickListener);
        vVip2Delete.setOnClickListener(mDeleteClickListener);
    }

    /**
     * Maps a row tap to a presenter call, using index 0 for home or the first phone and 1 for
     * company or the second phone. With disableEdit true and home text "X", tapping home does
     * nothing, while an empty home still opens the editor.
     */
    private OnSingleClickListener mItemClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (mPresenter != null) {
                if (v.getId() == R.id.v_home_setting) {
                    String homeAddress = vHomeName.getText().toString();
                    if (!disableEdit || TextUtils.isEmpty(homeAddress)) {
                        mPresenter.editAddress(0);
                    }

                } else if (v.getId() == R.id.v_company_setting) {
                    String companyAddress = vCompanyName.getText().toString();
                    if (!disableEdit || TextUtils.isEmpty(companyAddress)) {
                        mPresenter.editAddress(1);
                    }
                } else if (v.getId() == R.id.v_vip1) {
                    // The tag is set by onVipChanged to the current number or null, so the
                    // presenter receives null for an empty slot.
                    mPresenter.editVip(0,vVip1Name.getTag());
                } else if (v.getId() == R.id.v_vip2) {
                    mPresenter.editVip(1,vVip2Name.getTag());
                }
            }
        }
    };

    /**
     * Each branch wraps its clear action in a Runnable that runs only when the user confirms the
     * dialog.
     */
    private OnSingleClickListener mDeleteClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (mPresenter != null) {
                if (v.getId() == R.id.iv_home_delete) {
                    // Home and company go through onDeleteDestinationClick, which checks the
                    // presenter again at confirm time. The phone lambdas call mPresenter directly.
                    showMessage(()-> onDeleteDestinationClick(0));
                } else if (v.getId() == R.id.iv_company_delete) {
                    showMessage(()-> onDeleteDestinationClick(1));
                } else if (v.getId() == R.id.iv_vip1_delete) {
                    showMessage(()-> mPresenter.clearVipPhone(0));
                } else if (v.getId() == R.id.iv_vip2_delete) {
                    showMessage(()-> mPresenter.clearVipPhone(1));
                }
            }
        }
    };

    /**
     * Type 0 clears home and 1 clears company, the same indexes editAddress and
     * onDestinationChanged use.
     */
    private void onDeleteDestinationClick(int type) {
        if (mPresenter != null) {
            mPresenter.clearDestination(type);
        }
    }

    @Override
    public void onDestinationChanged(int type, String address) {
        // Posted so the caller may be on any thread while the views are only touched on the view's
        // own thread. Type 0 is home, 1 is company, and other values are ignored. A null or empty
        // address switches the row back to its set-up prompt and hides the delete icon. A
        // non-empty one hides the prompt and shows the address with its label.
        post(() -> {
            switch (type) {
                case 0:
                    if (TextUtils.isEmpty(address)) {
                        vHomeDelete.setVisibility(View.GONE);
                        vHomeName.setVisibility(View.GONE);
                        // The text is cleared as well as hidden because the click handler treats
                        // empty text as an unset address under disableEdit.
                        vHomeName.setText(null);
                        vHomeName_success.setVisibility(View.GONE);
                        tvHomeTitle.setText(getResources().getString(R.string.click_setting_home));
                        tvHomeTitle.setVisibility(View.VISIBLE);
                    } else {
                        tvHomeTitle.setVisibility(View.GONE);

                        vHomeDelete.setVisibility(View.VISIBLE);
                        vHomeName.setText(address);
                        vHomeName.setVisibility(View.VISIBLE);
                        vHomeName_success.setText(getResources().getString(R.string.home));
                        vHomeName_success.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1:
                    if (TextUtils.isEmpty(address)) {
                        tvCompanyTitle.setText(getResources().getString(R.string.click_setting_company));
                        tvCompanyTitle.setVisibility(View.VISIBLE);
                        vCompanyName_success.setVisibility(View.GONE);
                        vCompanyDelete.setVisibility(View.GONE);
                        vCompanyName.setVisibility(View.GONE);
                        vCompanyName.setText(null);
                    } else {
                        tvCompanyTitle.setVisibility(View.GONE);

                        vCompanyDelete.setVisibility(View.VISIBLE);
                        vCompanyName.setText(address);
                        vCompanyName.setVisibility(View.VISIBLE);
                        vCompanyName_success.setText(getResources().getString(R.string.company));
                        vCompanyName_success.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    public void onVipChanged(int index, String phoneNumber) {
        // Uses the same posting and 0/1 indexing as onDestinationChanged. An empty number clears
        // the tag and shows the set-up prompt. Otherwise the title becomes the slot label and the
        // number is stored as both text and tag.
        post(() -> {
            switch (index) {
                case 0:
                    if (TextUtils.isEmpty(phoneNumber)) {
                        vVip1Delete.setVisibility(View.GONE);
                        vVip1Name.setTag(null);
                        tvVip1Title.setText(getResources().getString(R.string.click_setting_vip_1));
                        vVip1Name.setVisibility(View.GONE);
                    } else {
                        tvVip1Title.setText(getResources().getString(R.string.vip_1));
                        vVip1Name.setVisibility(View.VISIBLE);
                        vVip1Delete.setVisibility(View.VISIBLE);
                        vVip1Name.setText(phoneNumber);
                        vVip1Name.setTag(phoneNumber);
                    }
                    break;
                case 1:
                    if (TextUtils.isEmpty(phoneNumber)) {
                        tvVip2Title.setText(getResources().getString(R.string.click_setting_vip_1));
                        vVip2Delete.setVisibility(View.GONE);
                        vVip2Name.setVisibility(View.GONE);
                        vVip2Name.setTag(null);
                    } else {
                        tvVip2Title.setText(getResources().getString(R.string.vip_2));
                        vVip2Name.setVisibility(View.VISIBLE);
                        vVip2Delete.setVisibility(View.VISIBLE);
                        vVip2Name.setText(phoneNumber);
                        vVip2Name.setTag(phoneNumber);
                    }
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * 删除确认
     */
    private void showMessage(Runnable runnable) {
        // If the factory returns null, no dialog appears and the delete action never runs. Only
        // the confirm button runs the action, and with disableEdit set the title is removed before
        // showing.
        MirrorStandardDialog dialog = DialogFactory.createDialog(getContext(), MirrorStandardDialog.class);
        if (dialog != null) {
            if (disableEdit) {
                dialog.setTitle(null);
            }
            dialog.setContent(R.string.are_you_sure_delete);
            dialog.setActionListener(new StandardDialog.OnActionListener() {
                @Override
                public void onEnterClick() {
                    runnable.run();
                }
            });
            dialog.show();
        }
    }

    /**
     * Connection callbacks from the implemented interfaces have no effect on this view.
     */
    @Override
    public void onEasyConnected(boolean action) {

    }

    @Override
    public void onWifiDirectChange(boolean enable) {

    }

    @Override
    public void onPXCConnectStateChange() {

    }

    @Override
    public void onCreate() {
        // Builds a new presenter with this view as its callback target and initializes it. Clicks
        // do nothing until this has run.
        mPresenter = new InCommUseLayerPresenter(getContext(), this);
        mPresenter.init();
    }

    @Override
    public void onDestroy() {
        // Guards against onDestroy arriving without a prior onCreate.
        if (mPresenter != null) {
            mPresenter.destroy();
        }
    }

    @Override
    public void onRepeatedly(boolean repeatedly) {
        // Forwards the flag to the presenter; it is dropped if onCreate has not run yet.
        if (mPresenter != null) {
            mPresenter.setCanbeRepeatedly(repeatedly);
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Reapplies the row backgrounds, icons and text colors from the given theme. Both phone
        // rows share one icon, and all four delete icons share one drawable.
        vHomeItem.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        vCompanyItem.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        vVip1Item.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        vVip2Item.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        vHomeImage.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_personal_ic_home));
        vCompanyImage.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_personal_ic_company));
        vVip1Image.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_personal_ic_commonly));
        vVip2Image.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_personal_ic_commonly));
        vHomeDelete.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_personal_ic_delete));
        vCompanyDelete.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_personal_ic_delete));
        vVip1Delete.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_personal_ic_delete));
        vVip2Delete.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_personal_ic_delete));
        tvHomeTitle.setTextColor(theme.color(R.color.c_t2));
        vCompanyName_success.setTextColor(theme.color(R.color.c_t1));
        tvCompanyTitle.setTextColor(theme.color(R.color.c_t2));
        vHomeName_success.setTextColor(theme.color(R.color.c_t1));
        tvVip1Title.setTextColor(theme.color(R.color.c_t12));
        tvVip2Title.setTextColor(theme.color(R.color.c_t12));
        vHomeName.setTextColor(theme.color(R.color.c_t1));
        vCompanyName.setTextColor(theme.color(R.color.c_t1));
        vVip1Name.setTextColor(theme.color(R.color.c_t12));
        vVip2Name.setTextColor(theme.color(R.color.c_t12));
        vHomeName.setHintTextColor(theme.color(R.color.c_t13));
        vCompanyName.setHintTextColor(theme.color(R.color.c_t13));
        vVip1Name.setHintTextColor(theme.color(R.color.c_t13));
        vVip2Name.setHintTextColor(theme.color(R.color.c_t13));
    }

    /**
     * A one-way switch; no method turns editing back on.
     */
    public void disableEdit(){
        disableEdit = true;
    }
}
