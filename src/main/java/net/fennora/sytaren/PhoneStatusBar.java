/*
 * A horizontal bar built in code from two text views: the time as HH:mm and the car link state.
 * refresh reads both fresh each time. While the bar is attached, a runnable reposts itself at each
 * minute boundary. The host screen calls onResume, onConnect, onThemeChanged and onDestroy.
 */
package net.fennora.sytaren;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.Theme;

/**
 * The status bar of the phone home: the time and whether the car is linked. The time is
 * refreshed every minute while the bar is attached.
 */
public class PhoneStatusBar extends LinearLayout {
    private final TextView mTime;
    private final TextView mLink;
    private final SimpleDateFormat mFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            refresh();
            // The delay runs to the next whole minute. At 12:00:45.300 the remainder is 45300, so
            // the delay is 14700 ms and the next refresh falls at 12:01:00.
            postDelayed(this, 60_000 - System.currentTimeMillis() % 60_000);
        }
    };

    public PhoneStatusBar(Context context) {
        this(context, null);
    }

    public PhoneStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mTime = new TextView(context);
        mLink = new TextView(context);
        mLink.setPadding(24, 0, 0, 0);
        addView(mTime);
        addView(mLink);
        // This fills the text before the first attach.
        refresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps a second attach from starting a second chain of ticks.
        removeCallbacks(mTick);
        post(mTick);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mTick);
        super.onDetachedFromWindow();
    }

    public void onResume() {
        refresh();
    }

    public void onConnect() {
        refresh();
    }

    public void onDestroy() {
        removeCallbacks(mTick);
    }

    public void onThemeChanged(Theme theme) {
        int color = theme.color(R.color.C_Text_Main);
        mTime.setTextColor(color);
        mLink.setTextColor(color);
    }

    private void refresh() {
        mTime.setText(mFormat.format(new Date()));
        // The link state is read from the car connection on each refresh rather than pushed, so
        // onConnect only needs to read it again.
        boolean linked = PXCService.getInstance(getContext()).getPXCForCar().isConnecting();
        mLink.setText(linked ? R.string.status_bar_car_linked : R.string.status_bar_car_unlinked);
    }
}
