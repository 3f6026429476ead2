/*
 * Shows the current time as HH:mm and keeps it current while the view is attached to a window. A
 * helper posts a main-thread runnable for the start of the next minute and reschedules after each
 * update. A broadcast receiver for time, date and time zone changes forces an immediate refresh.
 * Attaching starts both; detaching removes the pending runnable and unregisters the receiver.
 */
package net.sytaren.baidumap.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.fennora.sytaren.utils.L;

/**
 * 时间控件 HH:mm
 */
public class TimeView extends AppCompatTextView {
    private static final String TAG = "TimeView";
    private final TimeUpdater timeUpdater;
    /**
     * Created once; updateTime resets its zone on each update so a time zone change shows without
     * rebuilding the formatter.
     */
    private final SimpleDateFormat mTimeFormat;

    public TimeView(Context context) {
        this(context, null);
    }

    public TimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        timeUpdater = new TimeUpdater(getContext(), this);
        // Text is set during construction so the view is not blank before it is attached.
        updateTime();
    }

    private void updateTime() {
        mTimeFormat.setTimeZone(TimeZone.getDefault());
        setText(mTimeFormat.format(new Date()));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        L.d(TAG, "onAttachedToWindow() ->>>");
        timeUpdater.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        L.d(TAG, "onDetachedFromWindow() ->>>");
        timeUpdater.stop();
    }

    /**
     * Static, so it reaches the view only through its explicit timeView field.
     */
    private static class TimeUpdater {
        private final Context context;
        private final TimeView timeView;
        private Handler mTimeHandler;
        private BroadcastReceiver mTimeReceiver;
        private final Runnable mUpdateTimeRunnable = () -> {
            onUpdateTime("Handler Runnable");
        };

        private TimeUpdater(Context context, TimeView timeView) {
            this.context = context;
            this.timeView = timeView;
        }

        void start() {
            // Repeated start calls reuse the existing handler and receiver, so the receiver is
            // registered at most once until stop runs.
            if (mTimeHandler == null) {
                mTimeHandler = new Handler(Looper.getMainLooper());
            }
            if (mTimeReceiver == null) {
                mTimeReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent != null) {
                            L.d(TAG, "onReceive() " + intent.getAction());
                        }
                        onUpdateTime("Broadcast");
                    }
                };
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
                filter.addAction(Intent.ACTION_DATE_CHANGED);
                filter.addAction(Intent.ACTION_TIME_CHANGED);
                // From API 26 the receiver is registered with an explicit exported flag; older
                // releases use the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.registerReceiver(mTimeReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(mTimeReceiver, filter);
                }
                L.d(TAG, "registerReceiver()");
            }
            onUpdateTime("start");
        }

        void stop() {
            // Nulling both fields lets a later start create and register them again.
            if (mTimeHandler != null) {
                mTimeHandler.removeCallbacks(mUpdateTimeRunnable);
                mTimeHandler = null;
            }
            if (mTimeReceiver != null) {
                context.unregisterReceiver(mTimeReceiver);
                mTimeReceiver = null;
                L.d(TAG, "unregisterReceiver()");
            }
        }

        private void onUpdateTime(String from) {
            timeView.updateTime();
            if (mTimeHandler == null) {
                mTimeHandler = new Handler(Looper.getMainLooper());
            }
            //不要发太多Runnable
            mTimeHandler.removeCallbacksAndMessages(null);
            // 计算距离下一分钟开始还需要多少毫秒
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            int second = calendar.get(Calendar.SECOND);
            int millisecond = calendar.get(Calendar.MILLISECOND);
            // Delay until the next whole minute, e.g. at 12:34:45.300 it is 60000 - (45000 + 300)
            // = 14700 ms.
            long delay = 60 * 1000 - (second * 1000 + millisecond);
            L.v(TAG, "onUpdateTime() from: " + from + ",delay " + delay);
            mTimeHandler.postDelayed(mUpdateTimeRunnable, delay);
        }

    }

}
