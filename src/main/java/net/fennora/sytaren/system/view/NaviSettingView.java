/*
 * Builds the navigation settings panel: four route-preference toggles, a restriction switch with
 * the car number, a light/dark/auto map choice and a detail/concise/mute broadcast choice. Most
 * choices are written to SettingsDao or ThemeSetting as soon as they change, and usage events are
 * logged. The host must call onCreate, which loads stored values into the controls before
 * attaching most listeners and registers for EventBus and theme callbacks. The host must then call
 * onDestroy, which unregisters them and tells a BaseActivity host whether the route preferences,
 * car number or restriction switch differ from what onCreate loaded.
 */
package net.fennora.sytaren.system.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import java.util.Map;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.HttpSyncBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.database.model.NativeSetting;
import net.fennora.sytaren.common.entity.PathStrategy;
import net.fennora.sytaren.common.field.Motion;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.view.NavigationSettingItemView;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.state.ActionFrom;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.fragment.NavigationLineSettingFragment;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.theme.ThemeMode;
import net.fennora.sytaren.theme.ThemeSetting;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.view.IBaseSettingView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NaviSettingView extends FrameLayout implements IBaseSettingView, OnThemeChangedListener {
    private NavigationSettingItemView congestionView, avoidHighSpeedView, costView, highSpeedView;
    private CheckBox vRestrictions;
    private Group vGroupAddCarNumber;
    private RadioGroup mMapModeGroup, vBroadcastGroup;
    private RadioButton vBroadcastDetail, vBroadcastConcise, vBroadcastMute;
    private View vItemStrategy, vItemRestrictions, vItemMapMode, vItemBroadcast, vItemCarNumber;
    private TextView tvStrategyTitle, tvRestrictionsTitle, tvCarNumber, tvMapMode, tvBroadcastTitle, tvStandardSettingTitle;
    /**
     * Route preferences as loaded in init; used only as the baseline for the comparison in
     * onDestroy.
     */
    private final PathStrategy mInitPathStrategy = new PathStrategy();
    /**
     * Starts as a copy of the baseline and follows every toggle change, including the automatic
     * unchecks in the strategy listener.
     */
    private final PathStrategy mChangedPathStrategy = new PathStrategy();
    /**
     * Restriction switch state right after init, compared with the box's final state in onDestroy.
     */
    private boolean initRestrictions;
    /**
     * Upper-cased province plus number, as seen at init and as last read by checkCarNumber; empty
     * until both stored parts are non-empty.
     */
    private String initCarNumber = "", changedCarNumber = "";

    public NaviSettingView(Context context) {
        this(context, null);
    }

    public NaviSettingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NaviSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only inflates the layout and looks up views; stored values are not loaded until
        // onCreate.
        inflate(context, R.layout.layout_navi_settings, this);
        initView();
    }

    private void initView() {
        congestionView = findViewById(R.id.cb_congestion);
        avoidHighSpeedView = findViewById(R.id.cb_avoidhightspeed);
        costView = findViewById(R.id.cb_cost);
        highSpeedView = findViewById(R.id.cb_hightspeed);
        vRestrictions = findViewById(R.id.cb_restrictions);
        // Attached here rather than in initCheckedChangeListener, so the setChecked in init also
        // runs it whenever that call changes the box's state, writing the stored value back and
        // logging an event. Checking the box reveals the add-car-number group and saves
        // navi_car_line at once.
        vRestrictions.setOnCheckedChangeListener((buttonView, isChecked) -> {
            vGroupAddCarNumber.setVisibility(isChecked ? View.VISIBLE : GONE);
            SettingsDao.getInstance(getContext()).update(getContext(), "navi_car_line", isChecked);
            String carNumber = "";
            String carNum = SpUtil.getString(getContext(), "KEY_CAR_NUMBER", "");
            String carNumProvince = SpUtil.getString(getContext(), "KEY_CAR_NUMBER_PROVINCE", "");
            // The logged car number stays empty unless both stored parts are set; for province
            // "ab" and number "12c" it becomes "AB12C".
            if (!TextUtils.isEmpty(carNum) && !TextUtils.isEmpty(carNumProvince)) {
                carNumber = carNumProvince + carNum;
                carNumber = carNumber.toUpperCase();
            }
            if (isChecked) {
                MobclickAgent.onAction(NewMotion.GLOBAL_CLICK, Motion.SYSTEM_XIANXING_OPEN.getCode(), carNumber);
            } else {
                MobclickAgent.onAction(NewMotion.GLOBAL_CLICK, Motion.SYSTEM_XIANXING_CLOSED.getCode(), carNumber);
            }
        });
        vItemCarNumber = findViewById(R.id.v_car_number);
        vGroupAddCarNumber = findViewById(R.id.group_add_car_number);
        tvCarNumber = findViewById(R.id.tv_car_number);
        vItemCarNumber.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Opens the car number screen as a fragment through ActivityBridge.
                ActivityBridge.getImpl().addFragment(new NavigationLineSettingFragment());
            }
        });
        mMapModeGroup = findViewById(R.id.rg_map_mode);
        vBroadcastGroup = findViewById(R.id.rg_broadcast);
        vBroadcastDetail = findViewById(R.id.rb_broadcast_detail);
        vBroadcastConcise = findViewById(R.id.rb_broadcast_concise);
        vBroadcastMute = findViewById(R.id.rb_broadcast_mute);

        vItemStrategy = findViewById(R.id.v_strategy);
        vItemRestrictions = findViewById(R.id.v_restrictions);
        vItemMapMode = findViewById(R.id.v_map_mode);
        vItemBroadcast = findViewById(R.id.v_broadcast);

        tvStrategyTitle = findViewById(R.id.tv_strategy_title);
        tvRestrictionsTitle = findViewById(R.id.tv_restrictions_title);
        tvCarNumber = findViewById(R.id.tv_car_number);
        tvMapMode = findViewById(R.id.tv_map_mode);
        tvBroadcastTitle = findViewById(R.id.tv_broadcast_title);
        tvStandardSettingTitle = findViewById(R.id.tv_standard_setting_title);
    }

    /**
     * Takes a View visibility constant and applies it to the standard settings title only.
     */
    public void setTitleVisible(int visibility) {
        tvStandardSettingTitle.setVisibility(visibility);
    }

    /**
     * Reads all stored settings once; a missing entry counts as false for each toggle. The four
     * route values fill both the controls and mInitPathStrategy, which is then copied into
     * mChangedPathStrategy so the two start equal.
     */
    private void init() {
        Map<String, NativeSetting> settingMap = SettingsDao.getInstance(getContext()).queryAllSettings(getContext());
        NativeSetting tempSetting = settingMap.get("navi_prefer_congestion");
        boolean check = (tempSetting != null && tempSetting.getBooleanValue());
        congestionView.setChecked(check);
        mInitPathStrategy.setAvoidCongestion(check);

        tempSetting = settingMap.get("navi_prefer_avoidhightspeed");
        check = (tempSetting != null && tempSetting.getBooleanValue());
        avoidHighSpeedView.setChecked(check);
        mInitPathStrategy.setAvoidHighSpeed(check);

        tempSetting = settingMap.get("navi_prefer_cost");
        check = (tempSetting != null && tempSetting.getBooleanValue());
        costView.setChecked(check);
        mInitPathStrategy.setAvoidCost(check);

        tempSetting = settingMap.get("navi_prefer_hightspeed");
        check = (tempSetting != null && tempSetting.getBooleanValue());
        highSpeedView.setChecked(check);
        mInitPathStrategy.setPriorityHighSpeed(check);

        mChangedPathStrategy.set(mInitPathStrategy);

        tempSetting = settingMap.get("navi_car_line");
        vRestrictions.setChecked(tempSetting != null && tempSetting.getBooleanValue());
        initRestrictions = vRestrictions.isChecked();
        // True records the current car number as the baseline and skips the upload and event.
        checkCarNumber(true);
        checkMapMode();

        tempSetting = settingMap.get("report_nav");
        // A missing report_nav entry means detail (1); a stored value other than 0, 1 or 2 leaves
        // no broadcast button checked. The broadcast listener is attached only afterwards, so this
        // does not call setBroadcastMode.
        int mode = tempSetting == null ? 1 : tempSetting.getSetting_value();
        switch (mode) {
            case 1:
                vBroadcastDetail.setChecked(true);
                break;

            case 2:
                vBroadcastConcise.setChecked(true);
                break;

            case 0:
                vBroadcastMute.setChecked(true);
                break;
            default:
                break;
        }
    }

    /**
     * Each toggle updates mChangedPathStrategy and persists its own key. Priority on high speed
     * excludes both avoiding high speed and avoiding cost: turning either avoid option on unchecks
     * high speed, and turning high speed on unchecks both, with each forced change also saved as
     * false. Turning an option off changes nothing else.
     */
    private final NavigationSettingItemView.OnCheckedChangeListener mStrategyChangedListener
            = new NavigationSettingItemView.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(View v, boolean isChecked) {
            if (v.getId() == R.id.cb_congestion) {
                mChangedPathStrategy.setAvoidCongestion(isChecked);

                SettingsDao.getInstance(getContext()).update(getContext(), "navi_prefer_congestion", isChecked);
            } else if (v.getId() == R.id.cb_avoidhightspeed) {
                mChangedPathStrategy.setAvoidHighSpeed(isChecked);

                SettingsDao.getInstance(getContext()).update(getContext(), "navi_prefer_avoidhightspeed", isChecked);

                if (isChecked && highSpeedView.isChecked()) {
                    highSpeedView.setChecked(false);
                    mChangedPathStrategy.setPriorityHighSpeed(false);
                    SettingsDao.getInstance(getContext()).update(getContext(), "navi_prefer_hightspeed", false);
                }
            } else if (v.getId() == R.id.cb_cost) {
                mChangedPathStrategy.setAvoidCost(isChecked);

                SettingsDao.getInstance(getContext()).update(getContext(), "navi_prefer_cost", isChecked);

                if (isChecked && highSpeedView.isChecked()) {
                    highSpeedView.setChecked(false);
                    mChangedPathStrategy.setPriorityHighSpeed(false);
                    SettingsDao.getInstance(getContext()).update(getContext(), "navi_prefer_hightspeed", false);
                }
            } else if (v.getId() == R.id.cb_hightspeed) {
                mChangedPathStrategy.setPriorityHighSpeed(isChecked);

                SettingsDao.getInstance(getContext()).update(getContext(), "navi_prefer_hightspeed", isChecked);

                if (isChecked) {
                    if (costView.isChecked()) {
                        costView.setChecked(false);
                        mChangedPathStrategy.setAvoidCost(false);
                        SettingsDao.getInstance(getContext()).update(getContext(), "navi_prefer_cost", false);
                    }

                    if (avoidHighSpeedView.isChecked()) {
                        avoidHighSpeedView.setChecked(false);
                        mChangedPathStrategy.setAvoidHighSpeed(false);
                        SettingsDao.getInstance(getContext()).update(getContext(), "navi_prefer_avoidhightspeed", false);
                    }
                }
            }
        }
    };

    /**
     * Any id other than light or night falls through to AUTO. Saves the mode through ThemeSetting
     * and logs a status event; checkMapMode detaches this listener, so its own updates do not
     * reach here.
     */
    private final RadioGroup.OnCheckedChangeListener mMapModeGroupCheckedListener = (group, checkedId) -> {
        ThemeMode mode;
        if (checkedId == R.id.rb_light) {
            mode = ThemeMode.LIGHT;
            onStatus(Motion.MAP_NAVIGATION_SETTING_CLICK_MAP_LIGHT);
        } else if (checkedId == R.id.rb_night) {
            mode = ThemeMode.DARK;
            onStatus(Motion.MAP_NAVIGATION_SETTING_CLICK_MAP_NIGHT);
        } else {
            mode = ThemeMode.AUTO;
            onStatus(Motion.MAP_NAVIGATION_SETTING_CLICK_MAP_AUTO);
        }
        ThemeSetting.setMapMode(getContext(), mode);
    };

    // broadcast modes: 1 detail, 2 concise, 0 mute
    private final RadioGroup.OnCheckedChangeListener mBroadcastCheckedChangeListener = (group, checkedId) -> {
        if (checkedId == R.id.rb_broadcast_detail) {
            NaviDataManager.get().setBroadcastMode(1, ActionFrom.FROM_CLICK);
        } else if (checkedId == R.id.rb_broadcast_concise) {
            NaviDataManager.get().setBroadcastMode(2, ActionFrom.FROM_CLICK);
        } else if (checkedId == R.id.rb_broadcast_mute) {
            NaviDataManager.get().setBroadcastMode(0, ActionFrom.FROM_CLICK);
        }
    };
    
	/**
	 * Called after init so that restoring stored values into the route toggles and broadcast group
	 * does not save them again or change the broadcast mode.
	 */
	private void initCheckedChangeListener() {		
		congestionView.setOnCheckedChangeListener(mStrategyChangedListener);
        avoidHighSpeedView.setOnCheckedChangeListener(mStrategyChangedListener);
        costView.setOnCheckedChangeListener(mStrategyChangedListener);
        highSpeedView.setOnCheckedChangeListener(mStrategyChangedListener);
        vBroadcastGroup.setOnCheckedChangeListener(mBroadcastCheckedChangeListener);
	}
	
	/**
	 * Re-syncs the map mode buttons whenever the map theme changes.
	 */
	private final OnThemeChangedListener mSettingThemeChangedListener = theme -> checkMapMode();

	@Override
	public void onCreate() {
		 init();
		 initCheckedChangeListener();
		 // Registration lets onEventMainThread receive the car number save message; onDestroy
		 // unregisters to match.
		 EventBus.getDefault().register(this);
		 ThemeManager.get().addMapThemeChangeListener(mSettingThemeChangedListener);
		 ThemeManager.get().addPhoneThemeChangeListener(this);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		ThemeManager.get().removeMapThemeChangeListener(mSettingThemeChangedListener);
        ThemeManager.get().removePhoneThemeChangeListener(this);
        // A null strategy is passed when the route preferences are unchanged, while both car line
        // flags are always passed. A host that is not a BaseActivity gets no report, though the
        // listeners are still removed.
        boolean peferChanged = mChangedPathStrategy.different(mInitPathStrategy);
        boolean carLineNumberChanged = !TextUtils.equals(initCarNumber, changedCarNumber);
        boolean carLineChanged = initRestrictions != vRestrictions.isChecked();
        if (getContext() instanceof BaseActivity) {
            ((BaseActivity) getContext()).onNaviSettingChanged(peferChanged ? mChangedPathStrategy : null, carLineNumberChanged, carLineChanged);
        }
	}
	
	 @Subscribe(threadMode = ThreadMode.MAIN)
	    public void onEventMainThread(String msg) {
	        // Only the SaveCarNumber string is handled; other string events are ignored.
	        if ("SaveCarNumber".equals(msg)) {
	            checkCarNumber(false);
	        }
	 }
	 
	 /**
	  * Rebuilds changedCarNumber from preferences and shows it, or the add prompt when it is
	  * empty. If either stored part is empty, the previous value is kept rather than cleared.
	  * Outside init it also uploads extra data and logs the open event with the number.
	  */
	 private void checkCarNumber(boolean isInit) {
        String carNum = SpUtil.getString(getContext(), "KEY_CAR_NUMBER", "");
        String carNumProvince = SpUtil.getString(getContext(), "KEY_CAR_NUMBER_PROVINCE", "");
        if (!TextUtils.isEmpty(carNum) && !TextUtils.isEmpty(carNumProvince)) {
            changedCarNumber = carNumProvince + carNum;
            changedCarNumber = changedCarNumber.toUpperCase();
        }
        if (TextUtils.isEmpty(changedCarNumber)) {
            tvCarNumber.setText(R.string.setting_navigation_car_number_add);
        } else {
            tvCarNumber.setText(changedCarNumber);
        }
        if (isInit) {
            initCarNumber = changedCarNumber;
        } else {
            HttpSyncBridge.getImpl().uploadExtraDataToServer();
            MobclickAgent.onAction(NewMotion.GLOBAL_CLICK, Motion.SYSTEM_XIANXING_OPEN.getCode(), changedCarNumber);
        }
	 }

    /**
     * Logs the motion's string form as a global status event; used for the map mode choices.
     */
    private void onStatus(Motion motion) {
        MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, motion.toString());
    }
    /**
     * Recolors the row backgrounds and titles for the phone theme; the title strip takes the list
     * background with the secondary text color.
     */
    @Override
    public void onThemeChanged(Theme theme) {
    		vItemStrategy.setBackground(theme.drawable(getContext(), R.color.C_List_Bg));
    		vItemRestrictions.setBackground(theme.drawable(getContext(), R.color.C_List_Bg));
    		vItemCarNumber.setBackground(theme.drawable(getContext(), R.color.C_List_Bg));
    		vItemMapMode.setBackground(theme.drawable(getContext(), R.color.C_List_Bg));
    		vItemBroadcast.setBackground(theme.drawable(getContext(), R.color.C_List_Bg));

    		tvStrategyTitle.setTextColor(theme.color(R.color.C_Text_Main));
    		tvRestrictionsTitle.setTextColor(theme.color(R.color.C_Text_Main));
    		tvCarNumber.setTextColor(theme.color(R.color.C_Text_Main));
    		tvMapMode.setTextColor(theme.color(R.color.C_Text_Main));
    		tvBroadcastTitle.setTextColor(theme.color(R.color.C_Text_Main));
    		tvStandardSettingTitle.setBackgroundColor(theme.color(R.color.C_List_Bg));
    		tvStandardSettingTitle.setTextColor(theme.color(R.color.C_Text_Scend));
    }
    private void checkMapMode() {
        // Detaching the listener keeps the programmatic check below from saving the mode again and
        // logging a click.
        mMapModeGroup.setOnCheckedChangeListener(null);
        ThemeMode mode = ThemeSetting.getMapMode(getContext());
        // Relies on the group's children being ordered light, dark, auto.
        switch (mode) {
            case LIGHT:
                ((RadioButton)mMapModeGroup.getChildAt(0)).setChecked(true);
                break;
            case DARK:
                ((RadioButton)mMapModeGroup.getChildAt(1)).setChecked(true);
                break;
            case AUTO:
                ((RadioButton)mMapModeGroup.getChildAt(2)).setChecked(true);
                break;
        }
        mMapModeGroup.setOnCheckedChangeListener(mMapModeGroupCheckedListener);
    }
	/**
	 * The remaining IBaseSettingView callbacks have empty bodies, so these events leave the panel
	 * unchanged.
	 */
	@Override
	public void onRepeatedly(boolean isRepeat) {
		
	}

	@Override
	public void onEasyConnected(boolean isSuccess) {
		
	}

	@Override
	public void onPXCConnectStateChange() {
		
	}

	@Override
	public void onWifiDirectChange(boolean isConnect) {
		
	}
}
