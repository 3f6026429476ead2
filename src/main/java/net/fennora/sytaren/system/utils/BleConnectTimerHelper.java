package net.fennora.sytaren.system.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * The countdown while the car joins the network built over the HUD; the HUD page shows it.
 */
public class BleConnectTimerHelper {

    public interface TimerCallback {
        /**
         * @param rest seconds left; 0 when the wait ran out
         */
        void onTimer(int rest);

        void onTimerStop();
    }

    /**
     * One timer for the whole app, so the HUD page finds the running countdown after it is
     * recreated.
     */
    private static final BleConnectTimerHelper instance = new BleConnectTimerHelper();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TimerCallback callback;
    /**
     * -1 means no countdown is running; 0 or more is the number of seconds left.
     */
    private int rest = -1;

    private BleConnectTimerHelper() {
    }

    public static BleConnectTimerHelper get() {
        return instance;
    }

    public void registerTimerCallback(TimerCallback callback) {
        this.callback = callback;
    }

    /**
     * The countdown goes on without a callback; callBackAtOnce catches a new page up.
     */
    public void unregisterTimerCallback() {
        this.callback = null;
    }

    public boolean isTiming() {
        return rest >= 0;
    }

    /**
     * Tells the callback the time left now.
     */
    public void callBackAtOnce() {
        if (callback != null && isTiming()) {
            callback.onTimer(rest);
        }
    }

    public void stopTimer() {
        // Drops every pending post on this handler, so no tick can arrive after the stop.
        handler.removeCallbacksAndMessages(null);
        boolean wasTiming = isTiming();
        rest = -1;
        // Stopping when nothing runs calls nothing, so a second stop is silent.
        if (wasTiming && callback != null) {
            callback.onTimerStop();
        }
    }
}
