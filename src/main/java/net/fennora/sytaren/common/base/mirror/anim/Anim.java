/*
 * Runs a layer's enter or exit effect: start feeds eased 0..1 progress from a ValueAnimator into
 * the subclass's apply, mirrors the run to the optional AnimListener, and fires the end or cancel
 * runnable. Each instance tracks one run, and starting again cancels the previous one first.
 */
package net.fennora.sytaren.common.base.mirror.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Layer enter/exit animation: a 0..1 progress over a duration, applied to the layer view by
 * subclasses. The end runnable runs when it finishes, the cancel runnable (or the end runnable when
 * none is given) when it is cancelled.
 */
public abstract class Anim {
    public static final long DEFAULT_DURATION = 300;

    private final long duration;
    private ValueAnimator animator;
    private AnimListener animListener;

    /**
     * Optional observer of an animation's progress.
     */
    public static class AnimListener {
        public void onStart() {
        }

        public void onUpdate(float progress) {
        }

        public void onEnd() {
        }

        public void onCancel() {
        }
    }

    protected Anim() {
        this(DEFAULT_DURATION);
    }

    protected Anim(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public void setAnimListener(AnimListener animListener) {
        this.animListener = animListener;
    }

    /**
     * Applies the state at the given progress (0 start, 1 end) to the view.
     */
    protected abstract void apply(View view, float progress);

    /**
     * Passes the same runnable for both outcomes, so it runs once whether the animation finishes
     * or is cancelled.
     */
    public void start(View view, Runnable onEnd) {
        start(view, onEnd, onEnd);
    }

    public void start(final View view, final Runnable onEnd, final Runnable onCancel) {
        // Stops a still-running earlier run of this instance, which fires that run's cancel
        // runnable.
        cancel();
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        valueAnimator.setDuration(duration);
        // Progress is eased, not linear: DecelerateInterpolator maps elapsed fraction t to
        // 1-(1-t)^2, so halfway through the duration apply receives 0.75.
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            apply(view, progress);
            if (animListener != null) {
                animListener.onUpdate(progress);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator.cancel calls onAnimationCancel and then onAnimationEnd; this flag
            // keeps the end steps from running after a cancel.
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                if (animListener != null) {
                    animListener.onStart();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
                if (animListener != null) {
                    animListener.onCancel();
                }
                if (onCancel != null) {
                    onCancel.run();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clears the field only if it still points at this run, so a newer run started
                // meanwhile stays tracked.
                if (animator == valueAnimator) {
                    animator = null;
                }
                if (cancelled) {
                    return;
                }
                apply(view, 1f);
                if (animListener != null) {
                    animListener.onEnd();
                }
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
        animator = valueAnimator;
        // Puts the view in its start state right away, before the first animation frame arrives.
        apply(view, 0f);
        valueAnimator.start();
    }

    public void cancel() {
        ValueAnimator running = animator;
        animator = null;
        // Only a running animator is cancelled; one that has already ended is dropped without
        // firing any callback.
        if (running != null && running.isRunning()) {
            running.cancel();
        }
    }

    public boolean isRunning() {
        ValueAnimator running = animator;
        return running != null && running.isRunning();
    }
}
