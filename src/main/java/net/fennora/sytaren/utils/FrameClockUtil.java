/*
 * While the debug delay test is enabled, a Choreographer callback reposts itself each frame. Each
 * time it writes the current wall-clock milliseconds into every registered clock TextView and
 * passes the same value to MediaProjectService. startTimer starts the loop only if it is not
 * already running. stopTimer ends it and resets the service's value to 0. addFrameClock and
 * removeFrameClock attach and detach a clock overlay at the top-left of a layout.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.debug.DebugManager;

/**
 * 投屏延迟测试（调试开关 isEnableTestDelay）：车机画面左上角逐帧显示毫秒时钟，
 * 同时把时钟交给 MediaProjectService，编码数据随帧带上该时间。
 */
public class FrameClockUtil {
    private static final Map<ViewGroup, TextView> CLOCKS = new WeakHashMap<>();
    private static boolean sRunning;
    private static final Choreographer.FrameCallback FRAME_CALLBACK = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            // Guards against a frame that was already queued when stopTimer ran; returning without
            // reposting ends the loop.
            if (!sRunning) {
                return;
            }
            long now = System.currentTimeMillis();
            for (TextView clock : CLOCKS.values()) {
                clock.setText(String.valueOf(now));
            }
            MediaProjectService.getInstance().setFrameClockTimeMillis(now);
            // A posted frame callback fires only once, so it reposts itself to keep ticking every
            // frame.
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    /**
     * Runs only when the delay test is enabled in the debug settings; call on the main thread.
     */
    public static void startTimer(Context context) {
        if (sRunning || !DebugManager.get().isEnableTestDelay()) {
            return;
        }
        sRunning = true;
        Choreographer.getInstance().postFrameCallback(FRAME_CALLBACK);
    }

    public static void stopTimer(Context context) {
        sRunning = false;
        Choreographer.getInstance().removeFrameCallback(FRAME_CALLBACK);
        MediaProjectService.getInstance().setFrameClockTimeMillis(0);
    }

    public static void addFrameClock(ViewGroup layout) {
        // The containsKey check means repeated calls for the same layout add only one clock view.
        if (layout == null || CLOCKS.containsKey(layout) || !DebugManager.get().isEnableTestDelay()) {
            return;
        }
        TextView clock = new TextView(layout.getContext());
        clock.setTextColor(Color.WHITE);
        clock.setBackgroundColor(Color.BLACK);
        layout.addView(clock, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP));
        CLOCKS.put(layout, clock);
    }

    public static void removeFrameClock(ViewGroup layout) {
        TextView clock = CLOCKS.remove(layout);
        if (clock != null && layout != null) {
            layout.removeView(clock);
        }
    }
}
