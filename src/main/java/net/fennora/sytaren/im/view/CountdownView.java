package net.fennora.sytaren.im.view;

import android.content.Context;

/**
 * The popup while the user holds the microphone: counts the granted seconds down once a second
 * and tells the listener when they are used up. A countdown of 0 or less has no limit (the time
 * is hidden).
 */
public abstract class CountdownView extends TalkingBaseView {

    public interface OnActionListener {
        void onCountdownFinish();
    }

    private int countdown;
    private final boolean countdownEnabled;
    private final OnActionListener onActionListener;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Decrements before showing: with 3 seconds the view shows 3, then 2, 1 and 0 a second
            // apart, and the listener is told at 0.
            countdown--;
            // Never shows a negative count.
            onTimeVisibility(true, Math.max(countdown, 0));
            if (countdown <= 0) {
                if (onActionListener != null) {
                    onActionListener.onCountdownFinish();
                }
            } else {
                postDelayed(this, 1000L);
            }
        }
    };

    CountdownView(Context context, int countdown, OnActionListener onActionListener) {
        super(context);
        this.countdown = countdown;
        this.countdownEnabled = countdown > 0;
        this.onActionListener = onActionListener;
    }

    @Override
    protected void onAdd() {
        // With no limit the time is hidden and no tick is posted, so onCountdownFinish never
        // comes.
        onTimeVisibility(countdownEnabled, countdown);
        if (countdownEnabled) {
            postDelayed(tick, 1000L);
        }
    }

    @Override
    protected void onRemove() {
        // Without this the countdown would keep running and finish after the view is gone.
        removeCallbacks(tick);
    }

    protected void refreshVolume(float volume) {
    }

    protected abstract void onTimeVisibility(boolean countdownEnabled, int countdown);
}
