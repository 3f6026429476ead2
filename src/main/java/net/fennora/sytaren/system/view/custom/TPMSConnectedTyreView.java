/*
 * Renders one connected tyre in one of three exclusive panels (live readings, error or waiting),
 * and setTyre picks the panel from the tyre's id, pressure and states. In the readings panel an
 * alarm starts an RxJava interval that alternates the pressure and temperature text colours on the
 * main thread until stopFlicker disposes it. A single Disposable field makes starting idempotent
 * and lets stopping run twice without effect. Taps on the error panel go to an OnActionListener
 * with the current tyre, and onOrientationChanged rewrites the layout params of the battery icon
 * and the hint texts for landscape or portrait.
 */
package net.fennora.sytaren.system.view.custom;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import net.fennora.sytaren.bluetooth.bean.ITyre;
import net.fennora.sytaren.common.base.BaseProjectableActivity;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
public class TPMSConnectedTyreView extends FrameLayout {

    private RelativeLayout mTyreInfoParent;
    private TextView mId;
    private TextView mUnit;
    private TextView mPressure;
    private TextView mTemperature;
    private ImageView mBattery;

    private LinearLayout mTyreErrorParent;
    private TextView mErrorTyreClick;
    private TextView mErrorTyreHint;
    private TextView mErrorTyreOrientation;

    private LinearLayout mTyreWaitParent;
    private TextView mWaitTyreHint;
    private TextView mWaitTyreOrientation;

    /**
     * Resolved once in initParams; the blink alternates between this colour and the alarm colour.
     */
    private int mStateOkColor;
    private int mStateAlarmColor;

    /**
     * Non-null only while a blink loop runs; start and stop rely on the null check so a second
     * interval is never stacked.
     */
    private Disposable mFlickerSubscription;

    private OnActionListener mActionListener;
    private ITyre mTyre;

    public interface OnActionListener {
        void onErrorClick(ITyre tyre);
    }

    public TPMSConnectedTyreView(Context context) {
        this(context, null);
    }

    public TPMSConnectedTyreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflation must come before initView, and initView before initListener, because each step
     * reads the views the previous one produced.
     */
    public TPMSConnectedTyreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_tpms_connected_tyre_port, this);

        initView();
        initListener();
        initParams();
    }

    private void initView() {
        mTyreInfoParent = findViewById(R.id.rl_tyre_info);
        mId = findViewById(R.id.tv_id);
        mUnit = findViewById(R.id.tv_unit);
        mPressure = findViewById(R.id.tv_pressure);
        mTemperature = findViewById(R.id.tv_temperature);
        mBattery = findViewById(R.id.iv_battery);

        mTyreErrorParent = findViewById(R.id.ll_tyre_error);
        mErrorTyreClick = findViewById(R.id.tv_error_click);
        mErrorTyreHint = findViewById(R.id.tv_error_hint);
        mErrorTyreOrientation = findViewById(R.id.tv_error_tyre_orientation);

        mTyreWaitParent = findViewById(R.id.ll_tyre_wait);
        mWaitTyreHint = findViewById(R.id.tv_wait_hint);
        mWaitTyreOrientation = findViewById(R.id.tv_wait_tyre_orientation);
    }

    private void initListener() {
        mTyreErrorParent.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Sends the tyre last passed to setTyre, or null if none was set yet; without a
                // listener the tap is dropped.
                if(mActionListener != null) mActionListener.onErrorClick(mTyre);
            }
        });
    }

    private void initParams() {
        Resources resources = getResources();
        mStateOkColor = resources.getColor(R.color.title_text_color);
        mStateAlarmColor = resources.getColor(R.color.tpms_alarm_text_color);
    }

    public void setTyre(ITyre tyre) {
        // A null tyre leaves both the view and the stored tyre untouched.
        if(tyre == null) return;

        mTyre = tyre;

        String idStr = tyre.getIdStr();
        // Routing example: an empty id or a pressure of -1 shows the waiting panel; id "00000000"
        // or a SENSOR_INVALID state shows the error panel; anything else shows readings. The first
        // test wins, so a -1 pressure with an all-zero id still shows the waiting panel.
        if(TextUtils.isEmpty(idStr) || tyre.getPressure() == -1) {
            if(mTyre.orientation != null)mWaitTyreOrientation.setText(mTyre.orientation.text);
            mTyreInfoParent.setVisibility(View.GONE);
            mTyreErrorParent.setVisibility(View.GONE);
            mTyreWaitParent.setVisibility(View.VISIBLE);
        } else if("00000000".equals(idStr) ||
                  tyre.pressureState == ITyre.PressureState.SENSOR_INVALID){
            if(mTyre.orientation != null)mErrorTyreOrientation.setText(mTyre.orientation.text);
            mTyreInfoParent.setVisibility(View.GONE);
            mTyreWaitParent.setVisibility(View.GONE);
            mTyreErrorParent.setVisibility(View.VISIBLE);
        } else {
            mId.setText(idStr);
            if(mTyre.settings.pressureUnit != null)mUnit.setText(mTyre.settings.pressureUnit.text);
            mPressure.setText(mTyre.getFormatPressure());
            mTemperature.setText(mTyre.getFormatTemperature());

            // INVISIBLE rather than GONE keeps the icon's space, so the readings do not shift when
            // the battery state changes.
            mBattery.setVisibility(mTyre.batteryState == ITyre.BatteryState.OK ? View.INVISIBLE : View.VISIBLE);

            // The alarm colour is set first, so the text shows it until the first tick. If a blink
            // is already running, startFlicker does nothing, so repeated alarm updates keep one
            // steady rhythm.
            if( mTyre.pressureState == ITyre.PressureState.LOW_ALARM ||
                mTyre.pressureState == ITyre.PressureState.HIGH_ALARM ||
                mTyre.temperatureState == ITyre.TemperatureState.HIGH) {
                mPressure.setTextColor(mStateAlarmColor);
                mTemperature.setTextColor(mStateAlarmColor);
                startFlicker();
            } else {
                mPressure.setTextColor(mStateOkColor);
                mTemperature.setTextColor(mStateOkColor);
                stopFlicker();
            }
            mTyreErrorParent.setVisibility(View.GONE);
            mTyreWaitParent.setVisibility(View.GONE);
            mTyreInfoParent.setVisibility(View.VISIBLE);
        }
    }

    private void startFlicker() {
        if(mFlickerSubscription == null) {
            // interval emits 0, 1, 2 and so on every 500 ms. Count 0 at 500 ms sets the ok colour
            // and count 1 at 1000 ms sets the alarm colour, so one full blink lasts a second. On
            // an error the stream emits 0 once and ends, leaving the ok colour.
            mFlickerSubscription = Observable.interval(500, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(new Function<Throwable, Long>() {
                        @Override
                        public Long apply(Throwable throwable) throws Exception {
                            return 0L;
                        }
                    })
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long count) throws Exception {
                            if(count % 2 == 1) {
                                mPressure.setTextColor(mStateAlarmColor);
                                mTemperature.setTextColor(mStateAlarmColor);
                            } else {
                                mPressure.setTextColor(mStateOkColor);
                                mTemperature.setTextColor(mStateOkColor);
                            }
                        }
                    });
        }
    }

    /**
     * Clearing the field after disposing lets a later alarm start a fresh interval.
     */
    private void stopFlicker() {
        if(mFlickerSubscription != null) {
            if(!mFlickerSubscription.isDisposed()) {
                mFlickerSubscription.dispose();
            }
            mFlickerSubscription = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // While the shared switching flag is set, detach returns early and skips both stopFlicker
        // and the superclass call, so a running blink keeps its subscription.
        if (BaseProjectableActivity.sSwitchingView.get()) return;
        stopFlicker();
        super.onDetachedFromWindow();
    }

    public void setActionListener(OnActionListener listener) {
        this.mActionListener = listener;
    }

    /**
     * A rule value of 0 removes that rule and -1 equals RelativeLayout.TRUE, so each branch clears
     * the rules the other one sets. Landscape pins the battery to the parent's right and to the
     * bottom of R.id.ll_tyre; portrait centres it below that view.
     */
    protected void onOrientationChanged(boolean isLand) {
        Resources resources = getResources();
        RelativeLayout.LayoutParams batteryLP = (RelativeLayout.LayoutParams) mBattery.getLayoutParams();
        LinearLayout.LayoutParams errorHintLP = (LinearLayout.LayoutParams)mWaitTyreHint.getLayoutParams();
        LinearLayout.LayoutParams errorClickLP = (LinearLayout.LayoutParams)mErrorTyreClick.getLayoutParams();

        if(isLand) {
            batteryLP.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            batteryLP.addRule(RelativeLayout.BELOW, 0);
            batteryLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            batteryLP.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.ll_tyre);
            batteryLP.rightMargin = (int)resources.getDimension(R.dimen.x225);
            batteryLP.topMargin = 0;
            errorClickLP.topMargin = (int)getResources().getDimension(R.dimen.x120);
            errorHintLP.topMargin = (int)resources.getDimension(R.dimen.x180);
        } else {
            batteryLP.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            batteryLP.addRule(RelativeLayout.BELOW, R.id.ll_tyre);
            batteryLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            batteryLP.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
            batteryLP.rightMargin = 0;
            batteryLP.topMargin = (int)resources.getDimension(R.dimen.x42);
            errorClickLP.topMargin = (int)getResources().getDimension(R.dimen.x330);
            errorHintLP.topMargin = (int)resources.getDimension(R.dimen.x393);
        }
    }

}
