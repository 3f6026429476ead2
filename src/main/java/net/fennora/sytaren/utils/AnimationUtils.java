/*
 * Fades a view in or out over the given duration; the DOWN states also slide it in from one offset
 * above or out by one offset below.
 */
package net.fennora.sytaren.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * 提示条的显示/隐藏动画（淡入淡出，DOWN 方向同时自上而下滑动）
 */
public class AnimationUtils {

    public enum AnimationState {
        STATE_SHOW,
        STATE_HIDDEN,
        STATE_SHOW_DOWN,
        STATE_HIDDEN_DOWN
    }

    public static void showAndHiddenAnimation(final View view, AnimationState state, long duration) {
        if (view == null) {
            return;
        }
        // Stops any running animation first. The view's animator keeps its last listener, so the
        // show branch clears it to stop an earlier hide's end callback from hiding the view again.
        view.animate().cancel();
        // The offset is the view's height, or 48 dp when it is not yet measured, e.g. 144 px at
        // density 3.
        float offset = view.getHeight() > 0 ? view.getHeight() : 48 * view.getResources().getDisplayMetrics().density;
        switch (state) {
            case STATE_SHOW:
            case STATE_SHOW_DOWN:
                view.setVisibility(View.VISIBLE);
                view.setAlpha(0f);
                view.setTranslationY(state == AnimationState.STATE_SHOW_DOWN ? -offset : 0f);
                view.animate().alpha(1f).translationY(0f).setDuration(duration).setListener(null).start();
                break;
            case STATE_HIDDEN:
            case STATE_HIDDEN_DOWN:
            default:
                view.animate().alpha(0f).translationY(state == AnimationState.STATE_HIDDEN_DOWN ? offset : 0f)
                        .setDuration(duration).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                view.setVisibility(View.GONE);
                                // Resets alpha and translation after hiding so the next show
                                // starts from normal values.
                                view.setAlpha(1f);
                                view.setTranslationY(0f);
                            }
                        }).start();
                break;
        }
    }
}
