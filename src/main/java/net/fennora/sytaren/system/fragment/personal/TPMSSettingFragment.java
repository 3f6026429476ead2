/*
 * Shows the tyre pressure monitor settings screen: three alarm switches, a bar/kPa unit choice,
 * and sliders for maximum pressure, minimum pressure and maximum temperature. User edits go to
 * TPMSSettingPresenter, and the presenter pushes values back through the ITPMSSettingView setters.
 * Views are bound in onViewCreated, but the presenter is only built in onActivityCreated, so most
 * listeners check for a null presenter first. Setters that write a switch or the unit group detach
 * its listener while writing, so presenter-driven updates are not echoed back. Tyre data from the
 * OnTPMSListener callbacks is forwarded to the presenter.
 */
package net.fennora.sytaren.system.fragment.personal;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.ble.listener.OnTPMSListener;
import net.fennora.sytaren.bluetooth.bean.ITPMSDevice;
import net.fennora.sytaren.bluetooth.constant.Unit;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.present.impl.TPMSSettingPresenter;
import net.fennora.sytaren.system.view.custom.BleDeviceTitleView;
import net.fennora.sytaren.system.view.inter.ITPMSSettingView;

/**
 * Acts both as the presenter's view contract and as a listener for tyre sensor events.
 */
public class TPMSSettingFragment extends BaseFragment implements ITPMSSettingView, OnTPMSListener {
    /**
     * Set in onAttach and handed to the presenter; the host activity must be a BaseActivity or the
     * cast throws ClassCastException.
     */
    private BaseActivity mActivity;
    private TPMSSettingPresenter mPresenter;

    private BleDeviceTitleView mTitle;

    private CheckBox mAlarmSound;
    private CheckBox mAlarmVibration;
    private CheckBox mObdAlarmSound;

    private RadioGroup mUnitGroup;
    private RadioButton mBarButton;
    private RadioButton mKpaButton;

    private SeekBar mPressureMaxSeekBar;
    private TextView mPressureMaxValue;
    private SeekBar mPressureMinSeekBar;
    private TextView mPressureMinValue;
    private SeekBar mTemperatureMaxSeekBar;
    private TextView mTemperatureMaxValue;

    private FrameLayout mChangeOrderAction;
    private TextView mStudyAction;
    private TextView mResetDefaultAction;

    @Override
    public void onAttach(Activity activity) {
        mActivity = (BaseActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_tpms_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run before initListener, because initListener attaches listeners to the
        // views that initView looks up.
        initView(view);
        initListener();
    }

    private void initView(View root) {
        mTitle = root.findViewById(R.id.title);

        mAlarmSound = root.findViewById(R.id.cb_alarm_sound);
        mAlarmVibration = root.findViewById(R.id.cb_alarm_vibration);
        mObdAlarmSound = root.findViewById(R.id.cb_obd_alarm_sound);

        mUnitGroup = root.findViewById(R.id.rg_unit);
        mBarButton = root.findViewById(R.id.rb_bar);
        mKpaButton = root.findViewById(R.id.rb_kpa);

        mPressureMaxSeekBar = root.findViewById(R.id.pressure_max);
        mPressureMaxValue = root.findViewById(R.id.pressure_max_value);
        mPressureMinSeekBar = root.findViewById(R.id.pressure_min);
        mPressureMinValue = root.findViewById(R.id.pressure_min_value);
        mTemperatureMaxSeekBar = root.findViewById(R.id.temperature_max);
        mTemperatureMaxValue = root.findViewById(R.id.temperature_max_value);

        mChangeOrderAction = root.findViewById(R.id.fl_change_order);
        mStudyAction = root.findViewById(R.id.tv_study);
        mResetDefaultAction = root.findViewById(R.id.tv_reset_default);
    }

    private void initListener() {
        mTitle.setActionListener(mTitleActionListener);

        mAlarmSound.setOnCheckedChangeListener(mAlarmSoundCheckedChangeListener);
        mAlarmVibration.setOnCheckedChangeListener(mAlarmVibrationCheckedChangeListener);
        mObdAlarmSound.setOnCheckedChangeListener(mObdAlarmSoundCheckedChangeListener);

        mUnitGroup.setOnCheckedChangeListener(mUnitGroupCheckedChangedListener);

        mPressureMaxSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        mPressureMinSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        mTemperatureMaxSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

        mChangeOrderAction.setOnClickListener(mChangeOrderActionClickListener);
        mStudyAction.setOnClickListener(mStudyActionClickListener);
        mResetDefaultAction.setOnClickListener(mResetDefaultActionClickListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created after the views exist, so any listener that fires before this point finds
        // mPresenter null and does nothing.
        mPresenter = new TPMSSettingPresenter(mActivity, this);
    }

    private BleDeviceTitleView.OnActionListener mTitleActionListener = new BleDeviceTitleView.OnActionListener() {
        @Override
        public void onActionClick(String text) {
            // Opens the device help page as a new fragment, passing the integer argument "type" =
            // 1 through its Bundle.
            BleDeviceHelpFragment bleDeviceHelpFragment = new BleDeviceHelpFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("type", 1);
            bleDeviceHelpFragment.setArguments(bundle);
            ActivityBridge.getImpl().addFragment(bleDeviceHelpFragment);
        }
    };

    private CompoundButton.OnCheckedChangeListener mAlarmSoundCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Logs an action event whose label is the view path plus the new state, for example
            // "<path>-true"; this runs even when the presenter is not ready yet.
            MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, OnSingleClickListener.getViewPath(buttonView) + "-" + isChecked);
            if (mPresenter != null) {
                mPresenter.setAlarmSound(isChecked);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener mAlarmVibrationCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, OnSingleClickListener.getViewPath(buttonView) + "-" + isChecked);
            if (mPresenter != null) {
                mPresenter.setAlarmVibration(isChecked);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener mObdAlarmSoundCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, OnSingleClickListener.getViewPath(buttonView) + "-" + isChecked);
            if (mPresenter != null) {
                mPresenter.setObdAlarmSound(isChecked);
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener mUnitGroupCheckedChangedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (mPresenter != null) {
                // Any id other than rb_bar selects kPa, including -1, which RadioGroup reports
                // when the selection is cleared.
                if (checkedId == R.id.rb_bar) {
                    mPresenter.setPressureUnit(Unit.BAR);
                } else {
                    mPresenter.setPressureUnit(Unit.KPA);
                }
            }
        }
    };

    /**
     * One listener serves all three sliders and tells them apart by comparing against the bound
     * SeekBar fields; the progress fields hold each slider's value when the touch started.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // 记录必要的数据，后面进行变更
        int pressureMaxProgress = -1;
        int pressureMinProgress = -1;
        int temperatureMaxProgress = -1;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs for user drags and also for setProgress calls from the presenter, so the label
            // is rewritten both ways; the presenter turns the raw progress into display text.
            if (mPresenter != null) {
                if (seekBar.equals(mPressureMaxSeekBar)) {
                    mPressureMaxValue.setText(mPresenter.getPressuresMaxValue(progress));
                } else if (seekBar.equals(mPressureMinSeekBar)) {
                    mPressureMinValue.setText(mPresenter.getPressuresMinValue(progress));
                } else if (seekBar.equals(mTemperatureMaxSeekBar)) {
                    mTemperatureMaxValue.setText(mPresenter.getTemperatureValue(progress));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Remembers where the drag began so that onStopTrackingTouch can tell whether the
            // value really changed.
            if (seekBar.equals(mPressureMaxSeekBar)) {
                pressureMaxProgress = seekBar.getProgress();
            } else if (seekBar.equals(mPressureMinSeekBar)) {
                pressureMinProgress = seekBar.getProgress();
            } else if (seekBar.equals(mTemperatureMaxSeekBar)) {
                temperatureMaxProgress = seekBar.getProgress();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sends the value to the presenter only when the drag ends somewhere new. For example,
            // dragging from 30 to 45 sends setPressureMaxValue(45), while dragging 30 to 45 and
            // back to 30 sends nothing. The cached value is then updated.
            if (seekBar.equals(mPressureMaxSeekBar)) {
                int progress = seekBar.getProgress();
                if (pressureMaxProgress != progress) {
                    mPresenter.setPressureMaxValue(progress);
                    pressureMaxProgress = progress;
                }
            } else if (seekBar.equals(mPressureMinSeekBar)) {
                int progress = seekBar.getProgress();
                if (pressureMinProgress != progress) {
                    mPresenter.setPressureMinValue(progress);
                    pressureMinProgress = progress;
                }
            } else if (seekBar.equals(mTemperatureMaxSeekBar)) {
                int progress = seekBar.getProgress();
                if (temperatureMaxProgress != progress) {
                    mPresenter.setTemperatureMaxValue(progress);
                    temperatureMaxProgress = progress;
                }
            }
        }
    };

    private OnSingleClickListener mChangeOrderActionClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
        }
    };

    private OnSingleClickListener mStudyActionClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
        }
    };

    private OnSingleClickListener mResetDefaultActionClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // Hands the reset to the presenter.
            mPresenter.resetDefaultSettings();
        }
    };

    @Override
    public void setAlarmSound(boolean isOpened) {
        // The listener is removed so that this programmatic setChecked neither calls the presenter
        // again nor logs an action event, then it is restored.
        mAlarmSound.setOnCheckedChangeListener(null);
        mAlarmSound.setChecked(isOpened);
        mAlarmSound.setOnCheckedChangeListener(mAlarmSoundCheckedChangeListener);
    }

    @Override
    public void setAlarmVibration(boolean isOpened) {
        mAlarmVibration.setOnCheckedChangeListener(null);
        mAlarmVibration.setChecked(isOpened);
        mAlarmVibration.setOnCheckedChangeListener(mAlarmVibrationCheckedChangeListener);
    }

    @Override
    public void setObdAlarmSound(boolean isOpened) {
        mObdAlarmSound.setOnCheckedChangeListener(null);
        mObdAlarmSound.setChecked(isOpened);
        mObdAlarmSound.setOnCheckedChangeListener(mObdAlarmSoundCheckedChangeListener);
    }

    @Override
    public void setPressureUnit(Unit unit) {
        // The listener is detached for the same reason as for the switches; a unit other than BAR
        // or KPA leaves the current selection as it is.
        mUnitGroup.setOnCheckedChangeListener(null);
        switch (unit) {
            case BAR:
                mBarButton.setChecked(true);
                break;
            case KPA:
                mKpaButton.setChecked(true);
                break;
        }
        mUnitGroup.setOnCheckedChangeListener(mUnitGroupCheckedChangedListener);
    }

    @Override
    public void setPressureMaxProgress(int progress) {
        // setProgress triggers onProgressChanged, which refreshes the label, but not
        // onStopTrackingTouch, so the value is not sent back to the presenter.
        mPressureMaxSeekBar.setProgress(progress);
    }

    @Override
    public void setPressureMaxValue(String value) {
        // Writes the label directly; the next onProgressChanged for this slider replaces it with
        // the presenter's formatted value.
        mPressureMaxValue.setText(value);
    }

    @Override
    public void setPressureMinProgress(int progress) {
        mPressureMinSeekBar.setProgress(progress);
    }

    @Override
    public void setPressureMinValue(String value) {
        mPressureMinValue.setText(value);
    }

    @Override
    public void setTemperatureProgress(int progress) {
        mTemperatureMaxSeekBar.setProgress(progress);
    }

    @Override
    public void setTemperatureValue(String value) {
        mTemperatureMaxValue.setText(value);
    }

    @Override
    public String getSelfTag() {
        return "TPMSSettingFragment";
    }

    @Override
    public boolean onBackPressed() {
        // Returns false, so this fragment does not consume the back press.
        return false;
    }


    @Override
    public void onTyreDataChanged(ITPMSDevice device) {
        // Each tyre data update is passed straight to the presenter.
        mPresenter.setDeviceInfo(device);
    }

    @Override
    public void onTyreStudySuccess(ITPMSDevice device) {

    }

    @Override
    public void onTyreChange(boolean hasTpms) {

    }
}
