/*
 * Base for toasts drawn inside a ToastContainer. Each instance owns a FrameLayout that is neither
 * clickable nor focusable and that holds the content view. Subclasses build their content in the
 * onCreate hook through setContentView and look views up with findViewById. show hands the toast
 * to its container, which can read the frame and duration through the package-private getters.
 * runShowAnimator scales the content from 90% up to full size.
 */
package net.fennora.sytaren.common.base.mirror;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Toast
 */

public abstract class MirrorToast {
    public static final int LENGTH_STANDARD = 2000;

    /**
     * 持续时间
     */
    public static final int LENGTH_SHORT = 1000;

    /**
     * 持续时间
     */
    @SuppressWarnings("WeakerAccess")
    public static final int LENGTH_LONG = 3000;

    /**
     * The context is taken from the container once in the constructor, and getResources reads
     * through it.
     */
    private final Context context;
    private final ToastContainer container;

    private final FrameLayout frameContainer;
    private int duration;
    /**
     * Null until setContentView runs; findViewById and the show animation both check for that.
     */
    private View contentView;

    /**
     * 显示时长
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Duration {
    }

    public MirrorToast(ToastContainer container) {
        // Every new toast starts with LENGTH_SHORT until setDuration is called.
        duration = LENGTH_SHORT;
        this.container = container;
        this.context = container.getContext();

        frameContainer = new FrameLayout(context);
        // The frame itself does not consume touches outside the content, while setContentView
        // makes the content clickable so taps on the toast are taken by it.
        frameContainer.setClickable(false);
        frameContainer.setFocusable(false);
    }

    int getDuration() {
        return duration;
    }

    View getFrameContainer() {
        return frameContainer;
    }

    public void onCreate() {
    }

    public void onShow() {
    }

    /**
     * 产品使用此方法来设置toast视图
     */
    protected void setContentView(@LayoutRes int layoutResID, FrameLayout.LayoutParams params) {
        // Inflates with attachToRoot false, so the view is not added here; the given params are
        // applied when the view is added to the frame.
        setContentView(LayoutInflater.from(getContext()).inflate(layoutResID, frameContainer, false), params);
    }

    protected void setContentView(View view, FrameLayout.LayoutParams params) {
        view.setClickable(true);
        // Each call adds one more child, so calling this twice leaves both views in the frame with
        // contentView pointing at the newer one.
        frameContainer.addView(view, params);
        contentView = view;
    }

    protected final <T extends View> T findViewById(@IdRes int id) {
        if (contentView != null) {
            return contentView.findViewById(id);
        }
        return null;
    }

    public void runShowAnimator() {
        // Animates the scale from 0.9 to 1.0 on both axes over getShowAnimatorDuration, 120ms by
        // default, so the toast grows by a tenth as it appears; alpha is not touched.
        ValueAnimator showAnim = ValueAnimator.ofObject(new FloatEvaluator(), 0.9f, 1.0f);
        showAnim.setDuration(getShowAnimatorDuration());
        showAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float) animation.getAnimatedValue();
                if (contentView != null) {
                    contentView.setScaleX(scale);
                    contentView.setScaleY(scale);
                }

            }
        });
        showAnim.start();
    }

    /**
     * The default shade colour is transparent; subclasses can override it.
     */
    public int getShadeColor() {
        return Color.TRANSPARENT;
    }

    public int getShowAnimatorDuration() {
        return 120;
    }

    public Context getContext() {
        return context;
    }

    public Resources getResources() {
        return context.getResources();
    }

    public void setDuration(@Duration int duration) {
        this.duration = duration;
    }

    /**
     * 显示
     */
    public void show() {
        // Only forwards this toast to the container; this class never attaches its frame to a
        // window itself.
        container.show(this);
    }
}
