/*
 * Base for dialogs drawn inside a DialogContainer rather than in their own window. The constructor
 * builds a root FrameLayout holding a full-size shade layer, and a subclass adds its content view
 * on top through setContentView, typically from onCreate. show, dismiss and isShowing all delegate
 * to the container. onShow makes the shade close the dialog on tap when canceledOnTouchOutside
 * allows it, and onDismiss removes that handler again before notifying the dismiss listener.
 */
package net.fennora.sytaren.common.base.mirror;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.IntDef;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.dialog.OnDismissListener;
import net.fennora.sytaren.common.factory.FontFactory;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.ThemeManager;

/**
 * 镜像弹窗抽象类
 */
public abstract class MirrorDialog {

    @IntDef({TYPE_NORMAL, TYPE_PHONE_BACK, TYPE_OUT_SIDE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DismissType {}

    /**
     * Reasons handed to onDismiss: TYPE_NORMAL comes from dismiss() and TYPE_OUT_SIDE from a tap
     * on the shade.
     */
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_PHONE_BACK = 2;
    public static final int TYPE_OUT_SIDE = 3;

    protected static final long DURATION_SHOW = 200;
    protected static final long DURATION_DISMISS = 60;
    private final DialogContainer container;
    private final Context context;

    // 根布局 实际的内容还在 content 上
    private final FrameLayout containerLayout;
    private View content;

    protected FrameLayout vShade;
    private OnDismissListener dismissListener;
    private OnShowListener showListener;
    /**
     * Color.WHITE serves as a marker for "no colour chosen", in which case getShadeColor returns a
     * theme colour instead.
     */
    protected int shadeColor = Color.WHITE;
    protected boolean mCancelable = true;
    protected boolean mCanceledOnTouchOutside = true;
    protected boolean mDismissOnProjectionConnected = true;
    protected boolean mDismissOnPXCConnected = false;

    public interface OnShowListener {
        void onShow();
    }

    public MirrorDialog(@NonNull DialogContainer container) {
        this.container = container;
        this.context = container.getContext();
        FontFactory.setFactory(context, LayoutInflater.from(context));
        this.containerLayout = new FrameLayout(context);
        this.vShade = new FrameLayout(context);
        // The shade fills the root and is added first, so content added later sits above it and
        // any tap outside the content lands on the shade.
        containerLayout.addView(vShade, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        );
    }

    /**
     * 弹窗是否可以通过后退键返回
     * @return true 或者 false
     */
    public boolean cancelable() {
        return mCancelable;
    }

    /**
     * 弹窗是否可以被点击外部关闭
     * @return true 或者 false
     */
    public boolean canceledOnTouchOutside() {
        return mCanceledOnTouchOutside;
    }

    // 根布局
    View getRootView() {
        return containerLayout;
    }

    // 自定义内容
    public View contentView() {
        return content;
    }

    public void dismiss() {
        dismiss(TYPE_NORMAL);
    }

    /**
     * Does no cleanup itself; the shade handler is removed and listeners are told in onDismiss.
     */
    public void dismiss(@DismissType int type) {
        container.dismiss(this, type);
    }

    public boolean dismissOnPXCConnected() {
        return mDismissOnPXCConnected;
    }

    public boolean dismissOnProjectionConnected() {
        return mDismissOnProjectionConnected;
    }

    protected void onCreate() {}

    /**
     * 通过容器销毁时回调
     * @param type 消失原因
     */
    public void onDismiss(@DismissType int type) {
        // Removes the outside-tap handler installed by onShow and makes the shade inert before
        // passing the reason on.
        vShade.setOnClickListener(null);
        vShade.setClickable(false);
        vShade.setFocusable(false);
        if (dismissListener != null)
            dismissListener.onDismiss(type);
    }

    public void onShow() {
        // Decided at show time, so a later setCanceledOnTouchOutside only takes effect on the next
        // show. Subclasses whose canceledOnTouchOutside returns false never get a handler.
        vShade.setOnClickListener(canceledOnTouchOutside() ? new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss(TYPE_OUT_SIDE);
            }
        } : null);
        if (showListener != null)
            showListener.onShow();
    }

    /**
     * Searches only the content view and returns null until setContentView has run.
     */
    protected final <T extends View> T findViewById(int id) {
        if (content != null)
            return content.findViewById(id);
        return null;
    }

    public Rect getContainerSize() {
        Rect rect = new Rect();
        container.getGlobalVisibleRect(rect);
        return rect;
    }

    public Context getContext() {
        return context;
    }

    public Resources getResources() {
        return context.getResources();
    }

    public int getShadeColor() {
        // With the default value, or after setShadeColor(Color.WHITE), the theme's c_s colour is
        // returned. Any other value is returned unchanged.
        if (shadeColor == Color.WHITE) {
            return ThemeManager.get().getTheme().color(R.color.c_s);
        }
        return shadeColor;
    }

    public boolean isShowing() {
        return container.isShowing(this);
    }

    /**
     * No animation runs: the shade is cleared and the action executes at once on the calling
     * thread.
     */
    public void runDismissAnimator(Runnable action) {
        vShade.setBackgroundColor(Color.TRANSPARENT);
        action.run();
    }

    public void runShowAnimator() {
        vShade.setBackgroundColor(getShadeColor());
        // Scales the content from 80% to full size over DURATION_SHOW (200 ms). A content view
        // must be set, because the update listener scales it on every frame.
        final float mFloatMin = 0.8f;
        final float mFloatMax = 1.0f;
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new FloatEvaluator(), mFloatMin, mFloatMax);
        valueAnimator.setDuration(DURATION_SHOW);
        valueAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            contentView().setScaleX(value);
            contentView().setScaleY(value);
        });
        valueAnimator.start();
    }

    public void setCancelable(boolean cancelable) {
        this.mCancelable = cancelable;
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.mCanceledOnTouchOutside = canceledOnTouchOutside;
    }

    protected void setContentView(@LayoutRes int resource, FrameLayout.LayoutParams lp) {
        setContentView(LayoutInflater.from(getContext()).inflate(resource, containerLayout, false), lp);
    }

    protected void setContentView(View view, FrameLayout.LayoutParams lp) {
        // Making the content clickable keeps taps on it from falling through to the shade behind,
        // where they would count as outside taps and dismiss the dialog.
        view.setClickable(true);
        containerLayout.addView(view, lp);
        // Each call adds another view to the root, and contentView and findViewById see only the
        // latest one.
        content = view;
    }

    /**
     * 投屏成功时是否需要自动关闭弹窗
     */
    public void setDismissOnPXCConnected(boolean value) {
        mDismissOnPXCConnected = value;
    }

    /**
     * 投屏成功时是否需要自动关闭弹窗
     */
    public void setDismissOnProjectionConnected(boolean value) {
        mDismissOnProjectionConnected = value;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setOnShowListener(OnShowListener listener) {
        this.showListener = listener;
    }

    /**
     * The value is stored and returned by getShadeColor as a colour int; it is not resolved as a
     * resource.
     */
    public void setShadeColor(int colorRes) {
        this.shadeColor = colorRes;
    }

    public void show() {
        container.show(this);
    }
}
