/*
 * Shows a bottom-anchored confirmation dialog with a title, message, cancel and enter buttons and
 * a do-not-remind checkbox. Each button dismisses the dialog and then passes the checkbox state to
 * OnActionListener, which also hears onDismiss. As an OnWrcKeyListener, it maps the left and right
 * down keys onto the two buttons. The centre and mini keys dismiss without a button callback.
 * Views are looked up in initView from onCreate, so the setters work only after that.
 */
package net.fennora.sytaren.common.dialog;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.fennora.sytaren.ble.listener.OnWrcKeyListener;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;

public class StandardCheckedDialog extends VirtualBaseDialog implements OnWrcKeyListener {
    /**
     * Optional; when null, the buttons and keys still dismiss but nothing is reported.
     */
    private OnActionListener actionListener;
    protected View vRoot;
    protected TextView vTitle;
    protected CheckBox vNotRemind;
    protected TextView vContent;
    protected TextView vCancel;
    protected TextView vEnter;
    protected View vActionLine;

    public StandardCheckedDialog(VirtualDialogLayer virtualDialogLayer) {
        super(virtualDialogLayer);
    }

    @Override
    public boolean cancelable() {
        // Together with canceledOnTouchOutside, tells the base dialog that this dialog is neither
        // cancelable nor closed by a touch outside it.
        return false;
    }

    @Override
    public boolean canceledOnTouchOutside() {
        return false;
    }

    public void initView() {
        vRoot = findViewById(R.id.v_root);
        vTitle = findViewById(R.id.tv_title);
        vContent = findViewById(R.id.tv_content);
        vNotRemind = findViewById(R.id.cb_do_not_remind);
        vCancel = findViewById(R.id.tv_cancel);
        vEnter = findViewById(R.id.tv_enter);
        vActionLine = findViewById(R.id.line_action);
        vCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Dismisses before calling back; the checkbox is read afterwards and still holds
                // the state the user left.
                dismiss();
                if (actionListener != null) {
                    actionListener.onCancelClick(vNotRemind.isChecked());
                }
            }
        });
        vEnter.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                dismiss();
                if (actionListener != null) {
                    actionListener.onEnterClick(vNotRemind.isChecked());
                }
            }
        });
    }

    @Override
    public int onCenterKey(int keyCode) {
        // Closes without onCancelClick or onEnterClick.
        dismiss();
        return 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        setContentView(R.layout.dialog_standard_checked, params);
        initView();
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        if (actionListener != null) {
            actionListener.onDismiss();
        }
    }

    @Override
    public boolean onLeftDownKey(int keyCode) {
        // Runs the cancel button's own click handler, so the key acts like a tap: dismiss, then
        // onCancelClick with the checkbox state.
        vCancel.performClick();
        return false;
    }

    @Override
    public boolean onLeftUpKey(int keyCode) {
        return false;
    }

    @Override
    public int onMiniCenterKey(int keyCode) {
        dismiss();
        return 0;
    }

    @Override
    public boolean onMiniLeftKey(int keyCode) {
        dismiss();
        return false;
    }

    @Override
    public boolean onMiniRightKey(int keyCode) {
        dismiss();
        return false;
    }

    @Override
    public boolean onRightDownKey(int keyCode) {
        vEnter.performClick();
        return false;
    }

    @Override
    public boolean onRightUpKey(int keyCode) {
        return false;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Every themed view is used without a null check, so this relies on onCreate having run.
        vRoot.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_bg));
        vTitle.setTextColor(theme.color(R.color.C_Pop_Text_Title));
        vContent.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        vCancel.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_cancel_bg));
        vCancel.setTextColor(theme.color(R.color.C_Pop_Text_Scend));
        vEnter.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_ensure_bg));
        vEnter.setTextColor(theme.color(R.color.C_Pop_Text_Focus));
        vActionLine.setBackgroundColor(theme.color(R.color.C_Pop_Line));
        vNotRemind.setTextColor(theme.color(R.color.C_Pop_Text_Scend));
        vNotRemind.setButtonDrawable(theme.drawable(getContext(), R.drawable.theme_mp_common_ic_checkbox));
    }

    @Override
    public void runDismissAnimator(Runnable endRunnable) {
        vShade.setBackgroundColor(Color.TRANSPARENT);
        endRunnable.run();
    }

    @Override
    public void runShowAnimator() {
        // Content slides up from the container height to 0 over 200 ms; this is skipped when the
        // container rectangle is empty.
        vShade.setBackgroundColor(getBackgroundShaderColor());
        Rect containerSizeRect = getContainerSize();
        if (containerSizeRect.isEmpty()) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofObject(new FloatEvaluator(), containerSizeRect.height(), 0);
        animator.setDuration(200);
        animator.addUpdateListener(valueAnimator -> contentView()
                .setTranslationY((Float) valueAnimator.getAnimatedValue()));
        animator.start();
    }

    public void setActionListener(OnActionListener onActionListener) {
        this.actionListener = onActionListener;
    }

    public void setCancelText(int resId) {
        setCancelText(getResources().getString(resId));
    }

    public void setCancelText(String text) {
        vCancel.setText(text);
    }

    public void setContent(int resId) {
        setContent(getResources().getString(resId));
    }

    public void setContent(String content) {
        vContent.setText(content);
    }

    public void setEnterText(int resId) {
        setEnterText(getResources().getString(resId));
    }

    public void setEnterText(String text) {
        vEnter.setText(text);
    }

    public void setOneBtnEnterText(int resId) {
        // Single-button mode: cancel and the divider are removed with GONE, and enter keeps its
        // handler. Takes only a resource id.
        vEnter.setText(resId);
        vActionLine.setVisibility(View.GONE);
        vCancel.setVisibility(View.GONE);
    }

    public void setTitle(int resId) {
        setTitle(getResources().getString(resId));
    }

    public void setTitle(String title) {
        vTitle.setText(title);
    }

    /**
     * Only onEnterClick must be written; onCancelClick and onDismiss do nothing by default.
     */
    public static abstract class OnActionListener {
        public abstract void onEnterClick(boolean notRemind);

        public void onCancelClick(boolean notRemind) {

        }

        public void onDismiss() {

        }

    }
}
