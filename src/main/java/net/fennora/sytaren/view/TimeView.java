/*
 * Shows the current wall-clock time as 24-hour "HH:mm" text and keeps it current while the view is
 * attached to a window. The constructor sets the text once, and attach and detach start and stop
 * the inner TimeUpdater. While attached, TimeUpdater reposts itself on the main looper so it fires
 * at the start of each minute. It also listens for time, date and time-zone broadcasts, and each
 * of these refreshes the text and realigns the timer.
 */
package net.fennora.sytaren.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.config.local.EcUiConfig;
import net.fennora.sytaren.utils.L;

public class TimeView extends AppCompatTextView {
    private static final String TAG = "TimeView";

    /**
     * The time zone of this format is reset to the device default in refreshText, so a zone change
     * shows up without recreating the view.
     */
    private final SimpleDateFormat dateFormat;
    private final TimeUpdater updater;

    public TimeView(Context context) {
        this(context, null);
    }

    public TimeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The typeface from the SDK UI config is applied only when both the config and its
        // typeface are non-null; otherwise the TextView default stays.
        EcUiConfig uiConfig = KeyConfig.sdkConfig().getUiConfig();
        if (uiConfig != null) {
            Typeface typeface = uiConfig.getTypeface();
            if (typeface != null) setTypeface(typeface);
        }
        dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        updater = new TimeUpdater(getContext(), this);
        // The text is filled in right away so the view shows a time before it is attached, but the
        // per-minute ticking only starts in onAttachedToWindow.
        updateTime();
    }

    private void updateTime() {
        setText(dateFormat.format(new Date()));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        L.d(TAG, "onAttachedToWindow() ->>>");
        // Register and unregister are paired with attach and detach so that no broadcast receiver
        // or pending post outlives the window.
        updater.register();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        L.d(TAG, "onDetachedFromWindow() ->>>");
        updater.unregister();
    }
    static void refreshText(@NonNull TimeView view) {
        view.dateFormat.setTimeZone(TimeZone.getDefault());
        view.setText(view.dateFormat.format(new Date()));
    }

    /**
     * Owns the handler and the receiver. Both are null while detached; register creates them and
     * unregister releases them.
     */
    private static class TimeUpdater {

        private final Runnable updateRunnable = () -> scheduleUpdate("Handler Runnable");
        private final TimeView view;
        private final Context context;

        private Handler handler;
        private BroadcastReceiver receiver;

        private TimeUpdater(Context context, TimeView view) {
            this.context = context;
            this.view = view;
        }

        /**
         * This is called from the runnable, from broadcasts and from register. It clears all
         * pending posts first, so only one update runnable is ever queued however often it runs.
         */
        private void scheduleUpdate(String from) {
            refreshText(view);
            if (handler == null) handler = new Handler(Looper.getMainLooper());
            handler.removeCallbacksAndMessages(null);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // Delay until the start of the next minute
            long millis = calendar.get(Calendar.MILLISECOND);
            // Example: at 10:15:42.250 the delay is 60000 - (42*1000 + 250) = 17750 ms, so the
            // next run lands at 10:16:00. At exactly hh:mm:00.000 the delay is a full 60000 ms.
            long delay = 60000 - (calendar.get(Calendar.SECOND) * 1000 + millis);
            L.v(TAG, "onUpdateTime() from: " + from + ",delay " + delay);
            handler.postDelayed(updateRunnable, delay);
        }

        void register() {
            if (handler == null) handler = new Handler(Looper.getMainLooper());
            // The receiver is created only once per attach; a repeated register call without
            // unregister just reschedules.
            if (receiver == null) {
                receiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent != null)
                            L.d(TAG, "onReceive() " + intent.getAction());
                        // A clock, date or zone jump makes the queued delay wrong, so each
                        // broadcast refreshes the text and recomputes the delay.
                        scheduleUpdate("Broadcast");
                    }
                };
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
                filter.addAction(Intent.ACTION_DATE_CHANGED);
                filter.addAction(Intent.ACTION_TIME_CHANGED);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                   context.registerReceiver(receiver, filter);
                }
                L.d(TAG, "registerReceiver()");
            }
            scheduleUpdate("start");
        }

        void unregister() {
            // The handler is nulled so the next register starts fresh. The receiver is
            // unregistered only if it was registered, because unregistering an unknown receiver
            // throws IllegalArgumentException.
            if (handler != null) {
                handler.removeCallbacks(updateRunnable);
                handler = null;
            }
            if (receiver != null) {
                context.unregisterReceiver(receiver);
                receiver = null;
                L.d(TAG, "unregisterReceiver()");
            }
        }
    }
}
