package net.fennora.sytaren.navi.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Slide animations of the map pages' panels.
 */
public class AnimatorUtil {

    private AnimatorUtil() {
    }

    /**
     * Moves the view from (fromX, fromY) to (toX, toY) in its translation over duration ms; onEnd
     * runs when it is done (also for a zero duration).
     */
    public static Animator getTranslationAnimator(float fromX, float toX, float fromY, float toY, int duration,
                                                  View view, Runnable onEnd) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, fromX, toX),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, fromY, toY));
        // A negative duration would make setDuration throw. Clamped to 0, the set jumps straight
        // to the end values and still reports its end, so onEnd runs.
        set.setDuration(Math.max(0, duration));
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
        // Returned unstarted, so the caller starts it. onEnd also runs after cancel(), because
        // cancelling ends the set.
        return set;
    }
}
