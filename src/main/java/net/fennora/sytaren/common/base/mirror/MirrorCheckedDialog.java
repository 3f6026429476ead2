/*
 * Shows a confirmation dialog with a title, a message, a "do not remind" checkbox, and either a
 * cancel/enter button pair or a single centred enter button. onCreate inflates the layout and
 * binds the views. The text setters and onThemeChanged both use those bound views, so they depend
 * on onCreate having run first. Each button asks the container to dismiss the dialog and then
 * reports the current checkbox state to the registered OnActionListener. Neither a back press nor
 * an outside tap closes it, so from the user's side a button is the only way out.
 */
package net.fennora.sytaren.common.base.mirror;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.OutlineProvider;

public class MirrorCheckedDialog extends EcMirrorDialog {
    protected View vRoot;
    protected TextView vTitle;
    protected TextView vContent;
    protected CheckBox vNotRemind;
    protected LinearLayout llCheckBox;
    protected TextView vCancel;
    protected TextView vEnter;
    protected TextView vCenterEnter;
    protected TextView tvNotMind;
    private View divider;
    private OnActionListener listener;

    public MirrorCheckedDialog(@NonNull DialogContainer container) {
        super(container);
    }

    /**
     * Overrides the base flag, so calling setCancelable has no effect on what this returns.
     */
    @Override
    public boolean cancelable() {
        return false;
    }

    @Override
    public boolean canceledOnTouchOutside() {
        return false;
    }

    public void initView() {
        vRoot = findViewById(R.id.root_dialog_view);
        OutlineProvider.clipRoundRect(vRoot, R.dimen.r_2);
        vTitle = findViewById(R.id.tv_title);
        vContent = findViewById(R.id.tv_content);
        vNotRemind = findViewById(R.id.cb_do_not_remind);
        vCancel = findViewById(R.id.tv_cancel);
        vEnter = findViewById(R.id.tv_enter);
        divider = findViewById(R.id.line_divider);
        vCenterEnter = findViewById(R.id.tv_center_enter);
        llCheckBox = findViewById(R.id.ll_do_not_remind);
        tvNotMind = findViewById(R.id.tv_do_not_remind);


        // Tapping anywhere on the checkbox row, including its label, flips the checkbox.
        llCheckBox.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                vNotRemind.setChecked(!vNotRemind.isChecked());
            }
        });

        // Dismissal is requested before the listener runs. The checkbox is read at click time, so
        // the listener sees the box as the user left it.
        vCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if(listener != null) {
                    listener.onCancelClick(vNotRemind.isChecked());
                }
            }
        });
        vEnter.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if(listener != null) {
                    listener.onEnterClick(vNotRemind.isChecked());
                }
            }
        });

        // The centred button also reports through onEnterClick, so a listener cannot tell it apart
        // from the side enter button.
        vCenterEnter.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if(listener != null) {
                    listener.onEnterClick(vNotRemind.isChecked());
                }
            }
        });
    }

    @Override
    public void onCreate() {
        setContentView(R.layout.dialog_mirror_checked);
        initView();
    }

    /**
     * Touches every view bound in initView, so it must not run before onCreate.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        vRoot.setBackgroundColor(theme.color(R.color.c_popup_bg));
        vTitle.setTextColor(theme.color(R.color.c_t1));
        vContent.setTextColor(theme.color(R.color.c_t1));
        tvNotMind.setTextColor(theme.color(R.color.c_t2));
        vNotRemind.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_third_ic_checkbox));
        vCancel.setTextColor(theme.color(R.color.c_t1));
        vCenterEnter.setTextColor(theme.color(R.color.c_t_popup));
        vEnter.setTextColor(theme.color(R.color.c_t_popup));
        divider.setBackgroundColor(theme.color(R.color.c_l4));
    }

    /**
     * Only one listener is held, and a later call replaces it. With null, the buttons still close
     * the dialog but report nothing.
     */
    public void setActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    public void setCancelText(@StringRes int resId) {
        setCancelText(getResources().getString(resId));
    }

    public void setCancelText(String cancel) {
        vCancel.setText(cancel);
    }

    public void setCenterEnterText(@StringRes int resId){
        setCenterEnterText(getResources().getString(resId));
    }

    /**
     * Switches to single-button mode by hiding the cancel and enter buttons and the divider
     * between them, then showing the centred button. Nothing here switches back, so setCancelText
     * or setEnterText called afterwards only change text on hidden views.
     */
    public void setCenterEnterText(String centerEnter){
        vCancel.setVisibility(View.GONE);
        vEnter.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        vCenterEnter.setText(centerEnter);
        vCenterEnter.setVisibility(View.VISIBLE);
    }

    /**
     * Presets the checkbox. The buttons report whatever state it holds when they are clicked.
     */
    public void setChecked(boolean isChecked){
        vNotRemind.setChecked(isChecked);
    }

    public void setCheckedTxt(@StringRes int resId) {
        tvNotMind.setText(resId);
    }

    public void setCheckedTxt(String txt) {
        tvNotMind.setText(txt);
    }

    public void setContent(@StringRes int resId) {
        setContent(getResources().getString(resId));
    }

    public void setContent(String content) {
        vContent.setText(content);
    }

    public void setEnterText(@StringRes int resId) {
        setEnterText(getResources().getString(resId));
    }

    public void setEnterText(String enter) {
        vEnter.setText(enter);
    }

    public void setTitle(@StringRes int resId) {
        setTitle(getResources().getString(resId));
    }

    public void setTitle(String title) {
        vTitle.setText(title);
    }

    /**
     * onEnterClick must be implemented, while onCancelClick defaults to doing nothing. The boolean
     * is the checkbox state at the moment of the click.
     */
    public static abstract class OnActionListener {
        public void onCancelClick(boolean isChecked) { }
        public abstract void onEnterClick(boolean isChecked);
    }
}
