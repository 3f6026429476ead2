/*
 * Throttles item clicks and also ignores clicks from any AdapterView other than the one given, so
 * an instance set on several lists answers only its own.
 */
package net.fennora.sytaren.common.view;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * Item click listener of one list that drops clicks coming within minClickInterval ms of the last
 * one (0 turns the throttle off).
 */
public abstract class OnSingleItemClickListener implements AdapterView.OnItemClickListener {
    private final AdapterView<?> listView;
    private final long minClickInterval;
    private long lastClickTime;

    public OnSingleItemClickListener(AdapterView<?> listView, int minClickInterval) {
        this.listView = listView;
        this.minClickInterval = minClickInterval;
    }

    protected abstract void onItemSingleClick(AdapterView<?> parent, View view, int position, long id);

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null listView turns the list check off and accepts every parent. The interval check
        // then runs as usual, and only forwarded clicks update lastClickTime.
        if (listView != null && parent != listView) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (minClickInterval > 0 && now - lastClickTime < minClickInterval) {
            return;
        }
        lastClickTime = now;
        onItemSingleClick(parent, view, position, id);
    }
}
