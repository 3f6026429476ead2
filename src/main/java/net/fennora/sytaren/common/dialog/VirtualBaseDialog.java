/*
 * Builds a dialog from plain views: a root FrameLayout whose first child is a full-size shade and
 * whose later child is the content. A VirtualDialogLayer places and removes that root. show and
 * dismiss only delegate to the layer, which calls onShow and onDismiss(type) back; those turn the
 * shade's tap handling on and off. The shade colour comes from an explicit colour or the theme and
 * is refreshed on theme changes while showing. The cancel, outside-tap and projection flags are
 * only stored here for others to read.
 */
package net.fennora.sytaren.common.dialog;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.mirror.MirrorDialog;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

/**
 * Base of the dialogs shown on the phone screen (VirtualDialogFactory): a full-size root holding a
 * shade and the content set in onCreate, shown in a VirtualDialogLayer above the activity.
 * Dismiss reasons are MirrorDialog.TYPE_*.
 */
public abstract class VirtualBaseDialog implements OnThemeChangedListener {
    private final VirtualDialogLayer dialogLayer;
    private final Context context;
    private final FrameLayout containerLayout;
    private View content;
    /**
     * Added first in the constructor, so it sits behind the content and covers the whole layer.
     */
    protected FrameLayout vShade;
    private OnDismissListener dismissListener;
    private Theme theme;
    /**
     * White acts as the marker for using the theme colour.
     */
    protected int shadeColor = Color.WHITE;
    protected boolean mCancelable = true;
    protected boolean mCanceledOnTouchOutside = true;
    /**
     * Off by default, unlike the other two flags.
     */
    protected boolean mDismissOnProjectionConnected = false;

    public VirtualBaseDialog(VirtualDialogLayer dialogLayer) {
        this.dialogLayer = dialogLayer;
        this.context = dialogLayer.getContext();
        this.containerLayout = new FrameLayout(context);
        this.vShade = new FrameLayout(context);
        // The shade fills the root, so taps around a content view that keeps its own size land on
        // the shade.
        containerLayout.addView(vShade, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Subclasses set their content here (setContentView); the theme is applied right after.
     */
    public void onCreate() {
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Kept so getBackgroundShaderColor uses this theme; a hidden dialog gets the new colour
        // when runShowAnimator next runs.
        this.theme = theme;
        if (isShowing()) {
            vShade.setBackgroundColor(getBackgroundShaderColor());
        }
    }

    View getRootView() {
        return containerLayout;
    }

    public VirtualDialogLayer getDialogLayer() {
        return dialogLayer;
    }

    public View contentView() {
        return content;
    }

    /**
     * The content centred, at its own size.
     */
    protected void setContentView(@LayoutRes int layoutId) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = android.view.Gravity.CENTER;
        setContentView(layoutId, lp);
    }

    protected void setContentView(@LayoutRes int layoutId, FrameLayout.LayoutParams lp) {
        // Inflated against the root for its layout params but not attached; the overload below
        // attaches it.
        setContentView(LayoutInflater.from(context).inflate(layoutId, containerLayout, false), lp);
    }

    /**
     * The content takes its own clicks, so taps inside it do not reach the shade.
     */
    protected void setContentView(View view, FrameLayout.LayoutParams lp) {
        // Only one content view at a time: a second call replaces the first.
        if (content != null) {
            containerLayout.removeView(content);
        }
        view.setClickable(true);
        containerLayout.addView(view, lp);
        content = view;
    }

    /**
     * Null until setContentView has run.
     */
    public <T extends View> T findViewById(int id) {
        return content != null ? content.findViewById(id) : null;
    }

    public Context getContext() {
        return context;
    }

    public Resources getResources() {
        return context.getResources();
    }

    public Rect getContainerSize() {
        Rect rect = new Rect();
        // The layer's visible area in global coordinates, in a new Rect on each call.
        dialogLayer.getGlobalVisibleRect(rect);
        return rect;
    }

    /**
     * The shade colour: the one set, else the theme's shade colour (white means not set).
     */
    public int getBackgroundShaderColor() {
        // So after setShadeColor(Color.WHITE) this still returns the theme's c_s colour.
        if (shadeColor == Color.WHITE) {
            return (theme != null ? theme : ThemeManager.get().getTheme()).color(R.color.c_s);
        }
        return shadeColor;
    }

    public void setShadeColor(int color) {
        this.shadeColor = color;
    }

    public boolean cancelable() {
        return mCancelable;
    }

    public boolean canceledOnTouchOutside() {
        return mCanceledOnTouchOutside;
    }

    public void setCancelable(boolean cancelable) {
        this.mCancelable = cancelable;
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.mCanceledOnTouchOutside = canceledOnTouchOutside;
    }

    public boolean dismissOnProjectionConnected() {
        return mDismissOnProjectionConnected;
    }

    public void setDismissOnProjectionConnected(boolean dismiss) {
        this.mDismissOnProjectionConnected = dismiss;
    }

    /**
     * Whether the dialog closes when the car connects (EasyConnect); true unless overridden.
     */
    public boolean dismissOnEasyConnected() {
        return true;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Shade colour at once, then a short fade-in of the content.
     */
    public void runShowAnimator() {
        vShade.setBackgroundColor(getBackgroundShaderColor());
        if (content == null) {
            return;
        }
        // Alpha runs from 0 to 1 over 200 ms; the first update sets it to 0, so content already at
        // full alpha still fades in.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(200);
        animator.addUpdateListener(animation -> content.setAlpha((float) animation.getAnimatedValue()));
        animator.start();
    }

    public void runDismissAnimator(Runnable end) {
        // No animation: the shade clears and end runs synchronously, before this method returns.
        vShade.setBackgroundColor(Color.TRANSPARENT);
        end.run();
    }

    /**
     * Called by the layer once the dialog is on screen; the shade dismisses it on a tap when
     * canceledOnTouchOutside().
     */
    public void onShow() {
        // With outside taps off the listener is null, but the shade is still made clickable, so
        // taps outside the content are swallowed rather than reaching views beneath.
        vShade.setOnClickListener(canceledOnTouchOutside() ? new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss(MirrorDialog.TYPE_OUT_SIDE);
            }
        } : null);
        vShade.setClickable(true);
    }

    /**
     * Called by the layer when the dialog has gone.
     */
    public void onDismiss(int type) {
        // The shade stops taking taps, so it no longer blocks touches once the dialog is gone.
        vShade.setOnClickListener(null);
        vShade.setClickable(false);
        onDismiss();
        if (dismissListener != null) {
            dismissListener.onDismiss(type);
        }
    }

    /**
     * Hook for subclasses, before the dismiss listener is told.
     */
    public void onDismiss() {
    }

    public void show() {
        dialogLayer.show(this);
    }

    public void dismiss() {
        dismiss(MirrorDialog.TYPE_NORMAL);
    }

    public void dismiss(int type) {
        // Every dismiss path, including the shade tap, ends here and is handed to the layer.
        dialogLayer.dismiss(this, type);
    }

    public boolean isShowing() {
        // Asked of the layer and not kept here, so it reflects the layer's own state.
        return dialogLayer.isShowing(this);
    }
}
