/*
 * Throttles clicks before they reach onSingleClick. Each click is checked against two times: this
 * listener's last accepted click (or the time shared by listeners built with the same key, when
 * that is newer), and one global time shared by every listener. It passes only if both gaps exceed
 * their limits. Accepted clicks are reported to MobclickAgent with a short path of view IDs built
 * by getViewPath.
 */
package net.fennora.sytaren.common.view;

import android.content.res.Resources;
import android.os.SystemClock;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.HashMap;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.utils.L;

/**
 * 防止重复点击的listener
 * 同时限制全局最小点击间隔
 */
public abstract class OnSingleClickListener implements View.OnClickListener {
    private static final String logTag = OnSingleClickListener.class.getSimpleName();
    /**
     * Last accepted time per key, shared across instances; the keyed constructor seeds a new key
     * with 0.
     */
    private static HashMap<String, Long> lastClickTimes = new HashMap<>();
    public static final int MIN_CLICK_INTERVAL = 600;

    public static final int GLOBAL_MIN_CLICK_INTERVAL = 400;
    protected long mLastClickTime;
    /**
     * Shared by all instances, so an accepted click on any throttled listener blocks every other
     * one for GLOBAL_MIN_CLICK_INTERVAL ms.
     */
    protected static long gLastClickTime;
    /**
     * Also clears the global time, which frees every listener, not only this one.
     */
    public void resetClickTime() {
        mLastClickTime = 0;
        gLastClickTime = 0;
    }

    private long minClickInterval = MIN_CLICK_INTERVAL;
    private String clickKey;

    public OnSingleClickListener() {

    }

    public OnSingleClickListener(int minClickInterval) {
        this.minClickInterval = minClickInterval;
    }

    public OnSingleClickListener(String key, int minClickInterval) {
        if (!lastClickTimes.containsKey(key)) {
            lastClickTimes.put(key, 0L);
        }
        clickKey = key;
        this.minClickInterval = minClickInterval;
    }

    public abstract void onSingleClick(View view);

    @Override
    public final void onClick(View v) {
        // An interval of 0 skips both checks and records no timestamps, so later throttled clicks
        // are unaffected by this one.
        if (minClickInterval == 0) {
            MobclickAgent.onAction(NewMotion.GLOBAL_CLICK, getViewPath(v));
            onSingleClick(v);
            return;
        }
        long thisClickTime = SystemClock.uptimeMillis(), clickInterval = thisClickTime - mLastClickTime;
        Long lastKeyClickTime;
        // If another listener with the same key accepted a click after this one did, the gap is
        // measured from that click. With a limit of 600 and the key last used at 1000 ms, a click
        // at 1500 ms is skipped.
        if (clickKey != null && (lastKeyClickTime = lastClickTimes.get(clickKey)) != null && lastKeyClickTime > mLastClickTime) {
            clickInterval = thisClickTime - lastKeyClickTime;
        }
        long gClickInterval = thisClickTime - gLastClickTime;
        if (clickInterval > minClickInterval) {
            if (gClickInterval > GLOBAL_MIN_CLICK_INTERVAL) {
                onSingleClick(v);
                // Timestamps are taken after onSingleClick returns, so a slow handler pushes the
                // next allowed click further out.
                mLastClickTime = gLastClickTime = SystemClock.uptimeMillis();
                if (clickKey != null) {
                    lastClickTimes.put(clickKey, gLastClickTime);
                }
                MobclickAgent.onAction(NewMotion.GLOBAL_CLICK, getViewPath(v));
            } else {
                L.d(logTag, gClickInterval + " Global skip:" + v.toString());
            }
        } else {
            L.d(logTag, clickInterval + " skip:" + v.toString());
        }

    }

    public static String getViewPath(@NonNull View v) {
        return getViewPath(v, 2);
    }

    /**
     * Walks up from v, appending the resource entry name of each view that has an ID, followed by
     * a dot; views without IDs are skipped and not counted. It stops after parentCount + 1 names,
     * at a view named mainContent (excluded, with its trailing dot trimmed), or when the parent is
     * not a View. For btn_ok inside panel inside root with the default count, the result is
     * "btn_ok.panel.root.".
     */
    public static String getViewPath(@NonNull View v, int parentCount) {
        StringBuilder sb = new StringBuilder();
        Resources r = v.getResources();
        while (v != null) {
            int id = v.getId();
            if (id != View.NO_ID) {
                String idStr;
                try {
                    idStr = r.getResourceEntryName(id);
                    if ("mainContent".equalsIgnoreCase(idStr)) {
                        if (sb.length() > 0) {
                            sb.setLength(sb.length() - 1);
                        }
                        break;
                    }
                } catch (Throwable e) {
                    // A failed name lookup falls back to the numeric ID.
                    L.e(logTag, e);
                    idStr = Integer.toString(id);
                }
                sb.append(idStr);
                sb.append('.');
                if (parentCount-- == 0) {
                    break;
                }
            }
            if (!(v.getParent() instanceof View)) {
                break;
            }
            v = (View) v.getParent();
        }
        return sb.toString();
    }

}
