/*
 * Throttles AdapterView item clicks. onItemClick is final and forwards to onItemSingleClick only
 * when enough uptime has passed since the last forwarded click. It uses OnSingleClickListener's
 * default interval unless one is given.
 */
package net.fennora.sytaren.common.view;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * Item click listener that drops clicks coming within minClickInterval ms of the last one
 * (0 turns the throttle off).
 */
public abstract class OnItemSingleClickListener implements AdapterView.OnItemClickListener {
    protected static final String TAG = "OnItemSingleClickListener";
    private final long minClickInterval;
    private long lastClickTime;

    public OnItemSingleClickListener() {
        this(OnSingleClickListener.MIN_CLICK_INTERVAL);
    }

    public OnItemSingleClickListener(int minClickInterval) {
        this.minClickInterval = minClickInterval;
    }

    public abstract void onItemSingleClick(AdapterView<?> parent, View view, int position, long id);

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long now = SystemClock.uptimeMillis();
        // Only forwarded clicks reset lastClickTime. With a 500 ms interval, clicks at 0, 300 and
        // 600 ms forward the first and third.
        if (minClickInterval > 0 && now - lastClickTime < minClickInterval) {
            return;
        }
        lastClickTime = now;
        onItemSingleClick(parent, view, position, id);
    }
}
