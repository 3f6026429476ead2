/*
 * Shows a bottom-anchored message dialog with a title, text and either a cancel and enter pair or
 * a single centre button, and implements the BaseDialog setters. onCreate inflates the layout from
 * getDialogLayoutId and looks up views in initView, so the setters work only after it. Each button
 * dismisses and then calls the matching StandardOnActionListener method. On dismissal, the
 * OnDismissListener gets -1 and an ActionListener also gets onDismiss. The left and right down
 * keys run the cancel and enter handlers, while the centre and mini keys just dismiss.
 */
package net.fennora.sytaren.common.dialog;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.ble.listener.OnWrcKeyListener;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.BaseDialog;
import net.fennora.sytaren.common.inter.StandardOnActionListener;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;

public class StandardDialog extends VirtualBaseDialog implements BaseDialog, OnWrcKeyListener {
    /**
     * Any StandardOnActionListener works; only an ActionListener also receives onDismiss.
     */
    private StandardOnActionListener actionListener;
    /**
     * Called with -1 from each onDismiss, before the ActionListener's onDismiss.
     */
    private OnDismissListener dismissListener;
    protected View mRoot;
    protected TextView vTitle;
    protected TextView vContent;
    protected TextView vCancel;
    protected TextView vEnter;
    protected TextView vCenterEnter;
    protected LinearLayout vTwoButtonParent;
    protected View vActionLine;

    public StandardDialog(VirtualDialogLayer virtualDialogLayer) {
        super(virtualDialogLayer);
    }

    /**
     * Subclasses can return another layout, which must contain every id looked up in initView.
     * tv_title may be absent: findViewById then returns null, and setTitle and onThemeChanged
     * check for that.
     */
    public int getDialogLayoutId() {
        return R.layout.dialog_standard;
    }

    public void initView() {
        mRoot = findViewById(R.id.ll_root);
        vTitle = findViewById(R.id.tv_title);
        vContent = findViewById(R.id.tv_content);
        vTwoButtonParent = findViewById(R.id.ll_two_button_layout);
        vCancel = findViewById(R.id.tv_cancel);
        vEnter = findViewById(R.id.tv_enter);
        vCenterEnter = findViewById(R.id.tv_center_enter);
        vActionLine = findViewById(R.id.line_action);
        vCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Each of the three buttons dismisses before calling back.
                dismiss();
                if (actionListener != null) {
                    actionListener.onCancelClick();
                }
            }
        });
        vEnter.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                dismiss();
                if (actionListener != null) {
                    actionListener.onEnterClick();
                }
            }
        });
        vCenterEnter.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                dismiss();
                if (actionListener != null) {
                    actionListener.onCenterEnterClick();
                }
            }
        });
    }

    @Override
    public int onCenterKey(int keyCode) {
        // Closes with no button callback. Only the left and right down keys map to buttons.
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
        setContentView(getDialogLayoutId(), params);
        initView();
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        // The OnDismissListener is told first, then an ActionListener; other
        // StandardOnActionListener kinds get nothing here.
        if (dismissListener != null) {
            dismissListener.onDismiss(-1);
        }
        if (actionListener instanceof ActionListener) {
            ((ActionListener) actionListener).onDismiss();
        }
    }

    @Override
    public boolean onLeftDownKey(int keyCode) {
        // performClick runs the cancel handler, so the key acts like a tap: dismiss, then
        // onCancelClick.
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
        // vTitle is null-checked because a subclass layout may lack tv_title; the other views are
        // assumed present.
        mRoot.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_bg));
        if (null != vTitle) {
            vTitle.setTextColor(theme.color(R.color.C_Pop_Text_Title));
        }
        vContent.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        vCancel.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_cancel_bg));
        vCancel.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        vCenterEnter.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_center_bg));
        vCenterEnter.setTextColor(theme.color(R.color.C_Pop_Text_Focus));
        vEnter.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_ensure_bg));
        vEnter.setTextColor(theme.color(R.color.C_Pop_Text_Focus));
        vActionLine.setBackgroundColor(theme.color(R.color.C_Pop_Line));
    }

    @Override
    public void runDismissAnimator(Runnable endRunnable) {
        vShade.setBackgroundColor(Color.TRANSPARENT);
        endRunnable.run();
    }

    @Override
    public void runShowAnimator() {
        vShade.setBackgroundColor(getBackgroundShaderColor());
        // Content slides up from the container height to 0 over 200 ms, e.g. 600 to 0 for a 600 px
        // container; an empty rectangle skips the slide but keeps the shade.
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

    @Override
    public void setActionListener(StandardOnActionListener onActionListener) {
        this.actionListener = onActionListener;
    }

    @Override
    public void setCancelText(int resId) {
        setCancelText(getResources().getString(resId));
    }

    @Override
    public void setCancelText(String text) {
        vCancel.setText(text);
    }

    @Override
    public void setCenterEnterText(int resId) {
        setCenterEnterText(getResources().getString(resId));
    }

    public void setCenterEnterText(String text) {
        // Switches to single-button mode by hiding the two-button row and showing the centre
        // button. Nothing here switches back, and setEnterText and setCancelText only change text
        // on the hidden pair.
        vTwoButtonParent.setVisibility(View.GONE);
        vCenterEnter.setVisibility(View.VISIBLE);
        vCenterEnter.setText(text);

    }

    @Override
    public void setContent(int resId) {
        setContent(getResources().getString(resId));
    }

    @Override
    public void setContent(String content) {
        vContent.setText(content);
    }

    @Override
    public void setEnterText(int resId) {
        setEnterText(getResources().getString(resId));
    }

    @Override
    public void setEnterText(String text) {
        vEnter.setText(text);
    }

    @Override
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.dismissListener = onDismissListener;
    }

    @Override
    public void setTitle(int resId) {
        setTitle(getResources().getString(resId));
    }

    @Override
    public void setTitle(String title) {
        if (vTitle == null) {
            return;
        }
        vTitle.setText(title);
    }

    /**
     * All three callbacks do nothing by default, so callers override only the buttons they use.
     */
    public static abstract class OnActionListener extends StandardOnActionListener {
        @Override
        public void onEnterClick() {

        }

        @Override
        public void onCancelClick() {

        }

        @Override
        public void onCenterEnterClick() {

        }
    }

    /**
     * Listener named by the buttons' roles: positive = enter, negative = cancel, neutral = centre;
     * onDismiss follows every close.
     */
    public static abstract class ActionListener extends StandardOnActionListener {
        public abstract void onPositive();

        public abstract void onNegative();

        public abstract void onNeutral();

        /**
         * Called from StandardDialog.onDismiss after the OnDismissListener; empty by default.
         */
        public void onDismiss() {
        }

        @Override
        public void onEnterClick() {
            onPositive();
        }

        @Override
        public void onCancelClick() {
            onNegative();
        }

        @Override
        public void onCenterEnterClick() {
            onNeutral();
        }
    }
}
