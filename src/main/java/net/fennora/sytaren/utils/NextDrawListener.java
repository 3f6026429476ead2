package net.fennora.sytaren.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 在 View 下一次绘制之后执行一次动作
 */
public class NextDrawListener implements ViewTreeObserver.OnDrawListener {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final View view;
    private final Runnable action;
    private boolean done;

    private NextDrawListener(View view, Runnable action) {
        this.view = view;
        this.action = action;
    }

    /**
     * invalidate() requests a frame, so the action runs even when nothing else would redraw the
     * view.
     */
    public static void onNextDraw(View view, Runnable action) {
        view.getViewTreeObserver().addOnDrawListener(new NextDrawListener(view, action));
        view.invalidate();
    }

    @Override
    public void onDraw() {
        // onDraw can fire again before the posted removal runs; the flag keeps the action to a
        // single run.
        if (done) {
            return;
        }
        done = true;
        // A listener cannot be removed while the tree is dispatching onDraw, so removal and the
        // action run right after this frame.
        MAIN.post(() -> {
            view.getViewTreeObserver().removeOnDrawListener(this);
            action.run();
        });
    }
}
