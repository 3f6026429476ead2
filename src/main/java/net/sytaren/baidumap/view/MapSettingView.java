/*
 * A settings panel for the map that mirrors and edits the shared settings held by
 * BdMapSettingManager. It offers a traffic toggle, a restriction toggle that also shows or hides
 * the car number row, a car number row that opens a setting page, and an entry to a common
 * settings panel. While attached, it listens for setting changes and for car numbers from
 * DataInputManager, and it drops both registrations on detach. A tap on the panel's own background
 * closes it through the presenter. Children with their own listeners keep their taps.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.sytaren.baidumap.SytarenBaiduMapSdk;
import net.sytaren.baidumap.base.BaseFloatChildView;
import net.sytaren.baidumap.bridge.EngineBaiduBridge;
import net.sytaren.baidumap.communication.DataInputManager;
import net.sytaren.baidumap.inter.AppInfoCallback;
import net.sytaren.baidumap.inter.OnMapSettingViewStatusListener;
import net.sytaren.baidumap.model.CarInfo;
import net.sytaren.baidumap.utils.BdLocationManager;
import net.sytaren.baidumap.utils.BdMapSettingManager;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;

/**
 * 地图设置
 */

public class MapSettingView extends BaseFloatChildView implements View.OnClickListener, BdMapSettingManager.MapSettingChangeListener {

    private static final String TAG = "MapSettingView";
    private ImageView trafficSwitch, limmitSwitch;
    private TextView car_nub_text;
    private TextView carNub;
    private ImageView carNumberImage;
    private View lineD;
    private View carNumberLayer;
    private OnMapSettingViewStatusListener l;
    /**
     * A car number pushed in through DataInputManager is written straight into the shared setting,
     * with the motorcycle displacement copied over. The second CarInfo argument is fixed at 0.
     */
    private final AppInfoCallback appInfoCallback = new AppInfoCallback() {
        @Override
        public void onCarNumCallBack(String carNum, int motorcycleCC) {
            L.d(TAG, "onCarNumCallBack carNum = " + carNum);
            CarInfo carInfo = new CarInfo(carNum, 0);
            carInfo.setMotorcycleCC(motorcycleCC);
            BdMapSettingManager.getInstance().getSetting().setCarNum(carInfo);
        }
    };

    public MapSettingView(@NonNull Context context) {
        this(context, null);
    }

    public MapSettingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapSettingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(getResources().getColor(R.color.map_setting_bg_col));
        // The view listens to its own clicks so that onClick below can close the panel when the
        // background is tapped.
        setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        // The island flag of SytarenBaiduMapSdk chooses which of two layouts is used.
        return SytarenBaiduMapSdk.island ? R.layout.view_map_setting : R.layout.view_map_setting_port;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        BdMapSettingManager.getInstance().addListener(this);
        // The current values are pulled once on attach, so the switches match settings that
        // changed while the panel was detached. These calls dereference the switches, so initView
        // must have bound them first.
        onChangeLimitSwitch(BdMapSettingManager.getInstance().isLimitSwitch());
        onChangeTrafficEnabled(BdMapSettingManager.getInstance().isTrafficEnabled());
        // The callback is registered here and removed in onDetachedFromWindow, so it is only
        // registered while the panel is attached.
        DataInputManager.get().registerCallBack(appInfoCallback);
    }

    @Override
    protected void onDetachedFromWindow() {
        // This undoes both registrations made in onAttachedToWindow.
        BdMapSettingManager.getInstance().removeListener(this);
        DataInputManager.get().unRegisterCallBack(appInfoCallback);
        super.onDetachedFromWindow();
    }

    @Override
    protected void initView(Context context) {
        trafficSwitch = findViewById(R.id.traffic_switch);
        lineD = findViewById(R.id._line_d);
        carNumberLayer = findViewById(R.id.car_nub_layer);
        carNub = findViewById(R.id._carNub);
        carNumberImage = findViewById(R.id._carNub_image);
        // A tap flips the selected state, stores it in the setting and passes the new value to
        // presenter.mapUpdateListener.onTraffic.
        trafficSwitch.setOnClickListener(v -> {
            boolean selected = !v.isSelected();
            v.setSelected(selected);
            BdMapSettingManager.getInstance().getSetting().setTrafficEnabled(selected);
            presenter.mapUpdateListener.onTraffic(selected);
        });
        limmitSwitch = findViewById(R.id.limmit_switch);
        // Unlike the traffic switch, this only stores the new value. The car number row is shown
        // or hidden in onChangeLimitSwitch, not here.
        limmitSwitch.setOnClickListener(v -> {
            boolean selected = !v.isSelected();
            v.setSelected(selected);
            BdMapSettingManager.getInstance().getSetting().setLimitSwitch(selected);

        });
        car_nub_text = findViewById(R.id.car_nub_text);
        // The car number text is filled once from the current setting. After that, onChangeCarNum
        // updates it.
        refreshCarNub();
        carNumberLayer.setOnClickListener(v -> {
            Log.d(TAG, "onClick: car_nub_layer");
            // The row acts only while the restriction switch is on; otherwise the tap is logged
            // and dropped. A missing CarInfo is passed as a null number with 0 displacement,
            // together with the province from BdLocationManager.
            if (BdMapSettingManager.getInstance().isLimitSwitch()) {
                CarInfo carInfo = BdMapSettingManager.getInstance().getCarInfo();
                EngineBaiduBridge.getImpl().openCarNumSettingPage("11",
                        carInfo == null ? null : carInfo.carNum, BdLocationManager.get().getProvince(), carInfo == null ? 0 : carInfo.motorcycleCC);
            } else {
                L.e(TAG, "skip when isLimitSwitch off");
            }

        });
        findViewById(R.id.setting_common_layer).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap creates a new CommonSettingView and hands it to the presenter to add.
                presenter.addView(new CommonSettingView(getContext()));
            }
        });
    }

    /**
     * Shows or hides the divider and every view of the car number row together. Each view is
     * null-checked, so a layout lacking one of them still works.
     */
    private void showCarNumberLayer(boolean b) {
        if (lineD != null) {
            lineD.setVisibility(b ? VISIBLE : GONE);
        }
        if (carNumberLayer != null) {
            carNumberLayer.setVisibility(b ? VISIBLE : GONE);
        }
        if (carNub != null) {
            carNub.setVisibility(b ? VISIBLE : GONE);
        }
        if (carNumberImage != null) {
            carNumberImage.setVisibility(b ? VISIBLE : GONE);
        }
        if (car_nub_text != null) {
            car_nub_text.setVisibility(b ? VISIBLE : GONE);
        }
    }

    private void testCarNum() {
        CarInfo carInfo = BdMapSettingManager.getInstance().getCarInfo();
        if (carInfo == null) {
            carInfo = new CarInfo("京123456", 0);
            carInfo.setMotorcycleCC(0);
            BdMapSettingManager.getInstance().getSetting().setCarNum(carInfo);
        } else {
            BdMapSettingManager.getInstance().getSetting().setCarNum(null);
        }
    }

    private void refreshCarNub() {
        String carNub = getCarNub();
        // A null or empty number shows the placeholder text instead of a blank row.
        car_nub_text.setText(TextUtils.isEmpty(carNub) ? "添加" : carNub);
    }

    @Nullable
    private String getCarNub() {
        CarInfo carInfo = BdMapSettingManager.getInstance().getCarInfo();
        return carInfo != null ? carInfo.carNum : null;
    }

    public void setOnMapSettingViewStatusListener(OnMapSettingViewStatusListener l) {
        this.l = l;
    }


    @Override
    public void onClick(View v) {
        // Only taps on the panel itself close it. Clicks on child views with their own listeners
        // go to those listeners and never reach this method.
        if (v == MapSettingView.this) {
            presenter.removeView(MapSettingView.this);
        }
    }

    @Override
    public void onChangeTrafficEnabled(boolean enabled) {
        trafficSwitch.setSelected(enabled);
    }

    @Override
    public void onChangeCarNum(CarInfo carInfo) {
        // Here only a null CarInfo shows the placeholder, so a CarInfo with an empty number shows
        // empty text. refreshCarNub, by contrast, treats an empty number as missing.
        car_nub_text.setText(carInfo == null ? "添加" : carInfo.carNum);
    }

    @Override
    public void onChangeLimitSwitch(boolean show) {
        limmitSwitch.setSelected(show);
        // The restriction switch state also decides whether the car number row is visible.
        showCarNumberLayer(show);
    }

    public void closeCommonSetting() {

    }

    @Override
    public String selfTag() {
        return TAG;
    }

}
