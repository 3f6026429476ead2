/*
 * Shows a hint banner with a title and two buttons, and runs a one-second countdown that reports
 * to a TimerOrClickListener. The title and right button text are filled with the app's label,
 * falling back to R.string.app_name. Callers set a positive time with setCountDownTime and call
 * startTimer. MyHandler, bound to the main looper, ticks the count down, writes it into the left
 * button and calls onTimeOut at zero. isReseted, shared by the clicks, the handler and
 * getCountDownTime, marks that the countdown is over.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.WeakReferenceHandler;

public class FloatWindowTopHintView extends LinearLayout implements View.OnClickListener {

    private Context context;
    private TextView titleView;
    private TextView leftButton;
    private TextView rightButton;

    private TimerOrClickListener listener;

    private int countDownTime = 10;
    /**
     * Stays true until setCountDownTime gets a positive value, and is set back to true on either
     * button click or on timeout.
     */
    private boolean isReseted = true;

    private MyHandler myHandler;


    public FloatWindowTopHintView(Context context, TimerOrClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.myHandler = new MyHandler(this, Looper.getMainLooper());
        initViews();
    }
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.layout_view_float_top_hint, this);

        titleView = rootView.findViewById(R.id.tv);
        ConstraintLayout cl = rootView.findViewById(R.id.cl);

        leftButton = rootView.findViewById(R.id.btn_left);
        rightButton = rootView.findViewById(R.id.btn_right);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        String appName = getAppName(context);
        if (appName == null) {
            appName = getContext().getString(R.string.app_name);
        }
        String tvString = String.format(context.getString(R.string.background_run_hint_text), appName);
        titleView.setText(tvString);

        String btnString = String.format(context.getString(R.string.open_app),appName);
        rightButton.setText(btnString);
    }

    /**
     * Resolves the label resource from the package's ApplicationInfo; any Throwable, such as a
     * missing resource for a label id of 0, yields null so initViews falls back.
     */
    public String getAppName(Context context) {
        if (context == null) {
            return null;
        }
        String applicationName;
        try{
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getPackageInfo( context.getPackageName(), 0).applicationInfo;
            final int labelRes = applicationInfo.labelRes;
            applicationName = context.getResources().getString( labelRes);

        } catch (final Throwable e) {
            applicationName = null;
            L.i("FloatWindowTopHintView", "getAppName >> e:" + e.toString());
        }
        return applicationName;
    }

    public int getCountDownTime() {
        // After a reset this reports 0 even if countDownTime still holds time, for example after a
        // click with 7 seconds left.
        if (isReseted) {
            return 0;
        } else {
            return countDownTime;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left) {
            isReseted = true;
            listener.onKnowClick();
        } else if (id == R.id.btn_right) {
            isReseted = true;
            listener.openAppClick();
        }
    }

    public interface TimerOrClickListener {
        void onTimeOut();
        void onKnowClick();
        void openAppClick();
    }

    public void setCountDownTime(int time) {
        // Zero or negative times are ignored and leave both the count and the reset flag as they
        // were.
        if (time > 0) {
            this.countDownTime = time;
            isReseted = false;
        }
    }

    public void startTimer() {
        // The first tick runs at once, so starting from 10 the button shows 9 immediately and 0
        // about nine seconds later.
        myHandler.sendEmptyMessage(0x100);
    }

    public void stopTimer() {
        // Drops only a pending tick; the count and reset flag keep their values, so a later
        // startTimer continues from where it stopped.
        myHandler.removeMessages(0x100);
    }

    public static class MyHandler extends WeakReferenceHandler<FloatWindowTopHintView> {

        public MyHandler(FloatWindowTopHintView instance, Looper mainLooper) {
            super(instance, mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            FloatWindowTopHintView ins = mWeakReferenceInstance.get();
            if (ins == null) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case 0x100:
                    // Each tick decrements and reschedules itself one second later only while the
                    // count stays above zero; tracing from 2, the ticks show 1 and then 0, and the
                    // 0 tick sets the reset flag and calls onTimeOut.
                    if (ins.countDownTime > 0) {
                        ins.countDownTime--;
                        if (ins.countDownTime > 0) {
                            sendEmptyMessageDelayed(0x100, 1000L);
                        }
                    } else {
                        ins.countDownTime = 0;
                    }
                    L.e("FloatWindowTopHintView", "countDownTime=== " + ins.countDownTime);
                    ins.leftButton.setText(String.format("我知道了 (%s) ", ins.countDownTime));

                    if (ins.countDownTime <= 0 && ins.listener != null) {
                        ins.isReseted = true;
                        ins.listener.onTimeOut();
                    }
                    break;
            }
        }
    }

}
