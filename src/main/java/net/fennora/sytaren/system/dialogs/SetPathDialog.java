/*
 * A centered dialog for choosing between two storage paths. It preselects one from a stored
 * boolean, enables confirm only after the user taps an option, and on confirm swaps the choices
 * for a progress bar before notifying the listener. The listener can veto the external option
 * through the return value of onExternalClick. Nothing in this file dismisses the dialog, so
 * closing it after cancel or confirm is left to the listener. onCreate must run before setPath or
 * onThemeChanged because initView assigns the views they use.
 */
package net.fennora.sytaren.system.dialogs;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.ScreenParams;
import net.fennora.sytaren.common.dialog.VirtualBaseDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogLayer;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.view.fragment.imp.OfflineMapFragment;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.SpUtil;

public class SetPathDialog extends VirtualBaseDialog {
    private TextView tvInternalTitle, tvInternalDes, tvExternalTitle, tvExternalDes,tv_cancel,tv_enter;
    private ProgressBar copingPb;
    private ImageView internalRadio, externalRadio;
    private RelativeLayout interLayout, exterLayout;

    private View vRoot;
    private View vLineTitle;
    private View vLineContent;
    private View vLineBtn;
    private View vLineBottom;
    private TextView vTitle;
    /**
     * Only onExternalClick returns a value, letting the listener refuse the switch; the other
     * methods are notifications.
     */
    public interface OnActionListener {
        boolean onExternalClick();
        void onInnerClick();
        void onCancelClick();
        void onEnterClick();
    }
    private OnActionListener mActionListener;


    public SetPathDialog(VirtualDialogLayer dialogLayer) {
        super(dialogLayer);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Width is the shorter screen side minus x100, height is fixed at x730, and the dialog is
        // centered.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDialogWidth(),getDialogHeight());
        params.gravity = Gravity.CENTER;
        setContentView(R.layout.offlinemap_path_set,params);
        initView();
    }

    public void initView() {
        tvInternalTitle = findViewById(R.id.internal_path_title);
        tvInternalDes = findViewById(R.id.internal_path_description);
        internalRadio = findViewById(R.id.img_internal_radio);
        interLayout = findViewById(R.id.ll_internal);
        tvExternalTitle = findViewById(R.id.external_path_title);
        tvExternalDes = findViewById(R.id.external_path_description);
        externalRadio = findViewById(R.id.img_external_radio);
        exterLayout = findViewById(R.id.ll_external);
        copingPb = findViewById(R.id.pb_coping);
        tv_cancel = findViewById(R.id.tv_cancel);
        tv_enter = findViewById(R.id.tv_enter);
        // Confirm starts disabled and gray. Any option tap enables it, even a tap on the option
        // that was already preselected.
        tv_enter.setTextColor(Color.GRAY);
        tv_enter.setEnabled(false);

        // External is preselected only when the key exists and holds true; a missing key or false
        // means internal. The radio of the other option is hidden.
        if (SpUtil.contains(getContext(), OfflineMapFragment.SP_EXT_PATH) && SpUtil.getBoolean
                (getContext(), OfflineMapFragment.SP_EXT_PATH, false)) {
            internalRadio.setVisibility(View.INVISIBLE);
            externalRadio.setBackgroundResource(R.drawable.system_selected);
        } else {
            externalRadio.setVisibility(View.INVISIBLE);
            internalRadio.setBackgroundResource(R.drawable.system_selected);
        }

        interLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Unlike the external row, tapping the internal row always switches the selection
                // before notifying the listener.
                tv_enter.setEnabled(true);
                tv_enter.setTextColor(getContext().getResources().getColor(R.color.all_text_blue));
                externalRadio.setVisibility(View.INVISIBLE);
                internalRadio.setVisibility(View.VISIBLE);
                internalRadio.setBackgroundResource(R.drawable.system_selected);
                if (mActionListener != null) {
                    mActionListener.onInnerClick();
                }
            }
        });
        exterLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // only switch to external when a listener exists and does not consume the click
                if (mActionListener == null || mActionListener.onExternalClick()) {
                    return;
                }
                // Reached only when a listener exists and it returned false.
                tv_enter.setEnabled(true);
                tv_enter.setTextColor(getContext().getResources().getColor(R.color.all_text_blue));
                internalRadio.setVisibility(View.INVISIBLE);
                externalRadio.setVisibility(View.VISIBLE);
                externalRadio.setBackgroundResource(R.drawable.system_selected);
            }
        });
        // Cancel only notifies the listener; the dialog and its selection stay as they are.
        tv_cancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mActionListener != null) {
                    mActionListener.onCancelClick();
                }
            }
        });

        tv_enter.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Hides both options and cancel, so no other choice can be made while the progress
                // bar shows. Nothing in this file restores them.
                copingPb.setVisibility(View.VISIBLE);
                exterLayout.setVisibility(View.GONE);
                interLayout.setVisibility(View.GONE);
                tv_cancel.setVisibility(View.GONE);
                if (mActionListener != null) {
                    mActionListener.onEnterClick();
                }
            }
        });
        // These views are used only by onThemeChanged.
        vRoot = findViewById(R.id.v_root);
        vLineTitle = findViewById(R.id.title_sperator);
        vLineContent = findViewById(R.id.internal_external_sperator);
        vLineBtn = findViewById(R.id.v_line);
        vLineBottom = findViewById(R.id.sperator_cancel_ok);
        vTitle = findViewById(R.id.offlinemap_title);

    }
    public int getDialogWidth() {
        return ScreenParams.getMin() - (int) getResources().getDimension(R.dimen.x100);
    }
    public int getDialogHeight() {
        return (int) getResources().getDimension(R.dimen.x730);
    }

    /**
     * Writes the paths into the title views; the description views are left unchanged.
     */
    public void setPath(String intPath, String extPath) {
        tvInternalTitle.setText(intPath);
        tvExternalTitle.setText(extPath);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        vRoot.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_bg));
        vLineTitle.setBackgroundColor(theme.color(R.color.C_Pop_Line));
        vLineContent.setBackgroundColor(theme.color(R.color.C_Pop_Line));
        vLineBtn.setBackgroundColor(theme.color(R.color.C_Pop_Line));
        vLineBottom.setBackgroundColor(theme.color(R.color.C_Pop_Line));
        vTitle.setTextColor(theme.color(R.color.C_Pop_Text_Title));
        tvInternalTitle.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        tvInternalDes.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        tvExternalDes.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        tvExternalTitle.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        tv_cancel.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_cancel_bg));
        tv_cancel.setTextColor(theme.color(R.color.C_Pop_Text_Scend));
        tv_enter.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_ensure_bg));
        // Sets the confirm color regardless of whether confirm is enabled, replacing the gray or
        // blue set in initView and the click handlers.
        tv_enter.setTextColor(theme.color(R.color.C_Pop_Text_Focus));
    }

    public void setActionListener(OnActionListener l) {
        mActionListener = l;
    }


}
