/*
 * Holds the navigation preferences used by the navigation presenter: head-up orientation, voice
 * broadcast mode, traffic layers, route strategy, map theme mode and the vehicle type being
 * navigated. loadSettings fills most values asynchronously from the stored settings map.
 * setSupportNaviMode takes a bit mask of supported modes and picks currentCarType from it, so the
 * support checks and type changes only give meaningful results after that call. Car and motorcycle
 * details live in CarSettings and MotoSettings, and buildCarInfo combines them with the current
 * type for the map SDK. The object registers itself as a theme listener when constructed and must
 * be unregistered with onDestroy.
 */
package net.fennora.sytaren.navi.presenter;

import android.app.Application;
import android.content.Context;

import com.amap.api.navi.model.AMapCarInfo;

import java.util.List;
import java.util.Map;

import net.fennora.sytaren.common.base.ConnectType;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.database.model.NativeSetting;
import net.fennora.sytaren.common.entity.PathStrategy;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.navi.presenter.model.NaviDataManagerModel;
import net.fennora.sytaren.navi.state.CarType;
import net.fennora.sytaren.navi.state.SupportNaviMode;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.theme.ThemeMode;
import net.fennora.sytaren.theme.ThemeSetting;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class NavigationSetting implements OnThemeChangedListener {

    /**
     * Application context, so this long-lived object does not keep the caller's context alive;
     * every settings read and write below uses it.
     */
    private final Context context;
    /**
     * Bit mask of supported navigation modes, 0 until setSupportNaviMode is called; each support
     * check tests whether all bits of one SupportNaviMode value are set in it.
     */
    private int supportNaviMode;
    /**
     * Null until a theme callback fires or setMapMode is called.
     */
    private ThemeMode mapMode;
    /**
     * Stays GASOLINE_CAR only until setSupportNaviMode or setCurrentCarType replaces it.
     */
    private CarType currentCarType = CarType.GASOLINE_CAR;

    private boolean headUp;
    private boolean headUp3d;
    /**
     * 0 means muted, see isBroadcastMute; loadSettings uses 1 when no value is stored.
     */
    private int broadcastMode;
    private boolean naviTrafficOpen;
    private boolean trafficOpen;

    private final MotoSettings motoSettings;
    private final CarSettings carSettings;

    NavigationSetting(Context context) {
        this.context = context.getApplicationContext();
        carSettings = new CarSettings(this.context);
        motoSettings = new MotoSettings(this.context);
        // Only onDestroy undoes this registration.
        ThemeManager.get().addMapThemeChangeListener(this);
        // No callback is passed, so the getters return the field defaults until the subscription
        // has delivered the stored values.
        loadSettings(null);
    }

    /**
     * 是否单一导航类型
     */
    public static boolean isSingleNaviType(int type) {
        // True only when the mask equals one of these three values exactly, not when it merely
        // contains one of them.
        return type == SupportNaviMode.BICYCLE.value() || type == SupportNaviMode.MOTO_ONLY.value() || type == SupportNaviMode.DEFAULT.value();
    }

    /**
     * Defaults when a key is missing: head-up 2d and 3d on, broadcast mode 1, all route
     * preferences off except as noted below. A load error is logged and the callback is then never
     * run.
     */
    void loadSettings(Runnable callback) {
        NaviDataManagerModel.getNavigationSetting(context).onErrorReturn((e) -> null).subscribe((rjnn -> {
            Map<String, NativeSetting> settingsMap;
            settingsMap = rjnn.get();
            // A null map leaves every field unchanged and skips the callback.
            if (settingsMap == null) return;

            NativeSetting headUp2d = settingsMap.get("car_ori_head_up_2d");
            // A missing entry counts as on, for both 2D and 3D.
            headUp = headUp2d == null || headUp2d.getBooleanValue();

            NativeSetting headUp3d = settingsMap.get("car_ori_head_up_3d");
            this.headUp3d = headUp3d == null || headUp3d.getBooleanValue();

            NativeSetting broadcastMode = settingsMap.get("report_nav");
            this.broadcastMode = broadcastMode == null ? 1 : broadcastMode.getSetting_value();

            // The two traffic flags come from SettingsDao rather than from the settings map.
            naviTrafficOpen = SettingsDao.getInstance(context).queryCurrentNaviTraffic(context);
            trafficOpen = SettingsDao.getInstance(context).queryCurrentTraffic(context);

            carSettings.loadCarNumber();

            NativeSetting measurements = settingsMap.get("navi_prefer_congestion");
            NativeSetting avoidHighSpeed = settingsMap.get("navi_prefer_avoidhightspeed");
            NativeSetting toll = settingsMap.get("navi_prefer_cost");
            NativeSetting preferHighSpeed = settingsMap.get("navi_prefer_hightspeed");

            // Each route preference is written on every load, so a key missing from the map resets
            // that preference to its default instead of keeping the earlier value.
            carSettings.getPathStrategy().setAvoidCongestion(measurements != null && measurements.getBooleanValue());
            // In moto or easy-ride builds that also support car mode, avoiding highways defaults
            // to on when the key is missing; otherwise it defaults to off. This reads
            // supportNaviMode, so the result depends on whether setSupportNaviMode ran before the
            // load finished.
            if (Config.isMotoOrEasyRide() && supportCarMode()) {
                carSettings.getPathStrategy().setAvoidHighSpeed(avoidHighSpeed == null || avoidHighSpeed.getBooleanValue());
            } else {
                carSettings.getPathStrategy().setAvoidHighSpeed(avoidHighSpeed != null && avoidHighSpeed.getBooleanValue());
            }
            carSettings.getPathStrategy().setAvoidCost(toll != null && toll.getBooleanValue());
            carSettings.getPathStrategy().setPriorityHighSpeed(preferHighSpeed != null && preferHighSpeed.getBooleanValue());

            // The motorcycle number and engine displacement are reloaded too; buildCarInfo uses
            // both.
            motoSettings.loadCarNumber();
            motoSettings.loadMotorcycleCC();
            // Runs only after every field above has been set.
            if (callback != null) callback.run();
        }), (e) -> L.e("NavigationSetting", "loadSettings failed: " + e));
    }

    /**
     * True only when all six conditions hold: the key config supports it, the mask lacks the
     * MOTO_MAIN bits, the build is neither motor-gy nor moto/easy-ride, the last recorded
     * connection type is not NI, and the car settings flag is on.
     */
    public boolean autoAimless() {
        Application application = MainApplication.getInstance();
        // The connection type is stored as an int, and STANDARD's value is used when none is
        // recorded.
        ConnectType connectType = ConnectType.convertType(SpUtil.getInt(application, "KEY_RECORD_CONNECT_TYPE", ConnectType.STANDARD.value()));
        boolean isAMapLite = !KeyConfig.get().supportAutoAimless();
        return !isAMapLite && !supportMotoDriver()
                && !Config.isMotorGy() && !Config.isMotoOrEasyRide()
                && connectType != ConnectType.NI && carSettings.isAutoAimless();
    }

    /**
     * Maps the stored mode to the other encoding: a stored 1 gives 2, and any other value, such as
     * 0 for mute or 2, gives 1.
     */
    int convertBroadcastMode() {
        return this.broadcastMode == 1 ? 2 : 1;
    }

    public int broadcastMode() {
        return broadcastMode;
    }

    public String carNumber() {
        return carSettings.carNumber();
    }

    public CarSettings getCarSettings() {
        return carSettings;
    }

    public CarType getCurrentCarType() {
        return currentCarType;
    }

    public ThemeMode getMapMode() {
        return mapMode;
    }

    public MotoSettings getMotoSettings() {
        return motoSettings;
    }

    public List<Boolean> getPathStrategyList() {
        return carSettings.getPathStrategy().convertList();
    }

    public int getSupportNaviMode() {
        return supportNaviMode;
    }

    public boolean isBicycleType() {
        return currentCarType == CarType.BICYCLE;
    }

    public boolean isBroadcastMute() {
        return this.broadcastMode == 0;
    }

    public boolean isBroadcastUnMute() {
        return broadcastMode != 0;
    }

    /**
     * Whether the phone keeps the car link up while the map is shown (anti disconnection).
     */
    public boolean autoConnection() {
        return SpUtil.getBoolean(context, "NaviAutoConnection", false);
    }

    /**
     * Writes the same preference key that autoConnection reads.
     */
    public void setAutoConnection(boolean autoConnection) {
        SpUtil.put(context, "NaviAutoConnection", autoConnection);
    }

    public boolean isCurrentTrafficOpen() {
        return trafficOpen;
    }

    public boolean isHeadUp() {
        return headUp;
    }

    public boolean isHeadUp_3d() {
        return headUp3d;
    }

    public boolean isMotoType() {
        return currentCarType == CarType.MOTO;
    }

    public boolean isNaviTrafficOpen() {
        return naviTrafficOpen;
    }

    public boolean isRestrictions() {
        return carSettings.isRestrictions();
    }

    public String motoNumber() {
        return motoSettings.carNumber();
    }

    /**
     * Pairs with the registration in the constructor; without this call ThemeManager keeps a
     * reference to this object.
     */
    public void onDestroy() {
        ThemeManager.get().removeMapThemeChangeListener(this);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // On a full theme change the map mode is re-read from the stored theme settings instead of
        // being taken from the theme.
        mapMode = ThemeSetting.getMapMode(context);
    }

    @Override
    public void onThemeModeChanged(ThemeMode mode) {
        mapMode = mode;
    }

    public PathStrategy pathStrategy() {
        return carSettings.getPathStrategy();
    }

    public void reloadCarNumber() {
        carSettings.loadCarNumber();
    }

    public void resetStrategy() {
        carSettings.getPathStrategy().reset();
    }

    public void setCarNumber(String carCode, String number) {
        carSettings.setCarNumber(carCode, number);
    }

    public void setCurrentCarType(CarType type) {
        // DEFAULT is rejected and leaves both the field and the stored type unchanged.
        if (type == CarType.DEFAULT) {
            L.e("NavigationSetting", "setCurrentCarType() not support DEFAULT");
            return;
        }
        boolean isChangedByOther = false;
        // When the mask holds a single mode, a type that differs from the current one is still
        // accepted, even though supportSelectNaviType is false.
        if (type != currentCarType && isSingleNaviType(supportNaviMode)) {
            isChangedByOther = true;
        }
        // Accepted only when selection between types is supported or the single-mode case above
        // applies; the stored value is what setSupportNaviMode restores later.
        if (supportSelectNaviType() || isChangedByOther) {
            currentCarType = type;
            SpUtil.put(context, "CurrentCarType", type.type());
        }
        L.d("NavigationSetting", "setCurrentCarType type = " + type + ",currentCarType = " + currentCarType
                + "isChangedByOther = " + isChangedByOther + ", supportSelectNaviType = " + supportSelectNaviType());
    }

    public void setCurrentTrafficOpen(boolean open) {
        this.trafficOpen = open;
        // Stored under the same key TrafficManager writes, but TrafficManager's own cached flag is
        // not touched here.
        SettingsDao.getInstance(context).update(context, "current_traffic", open);
    }

    public void setMapMode(ThemeMode mode) {
        this.mapMode = mode;
        // Cached and also persisted through ThemeSetting.
        ThemeSetting.setMapMode(context, mode);
    }

    public void setNavTrafficOpen(boolean open) {
        this.naviTrafficOpen = open;
        SettingsDao.getInstance(context).update(context, "current_navi_traffic", open);
    }

    public boolean supportBicycleMode() {
        // Mask test: true when all bits of BICYCLE's value are set, so a mask that combines
        // several modes still passes.
        return (supportNaviMode & SupportNaviMode.BICYCLE.value()) == SupportNaviMode.BICYCLE.value();
    }

    public boolean supportCarMode() {
        return (supportNaviMode & SupportNaviMode.DEFAULT.value()) == SupportNaviMode.DEFAULT.value();
    }

    public boolean supportMotoDriver() {
        // Checks the MOTO_MAIN bits, which are separate from the MOTO_ONLY bits that
        // supportMotoMode checks.
        return (supportNaviMode & SupportNaviMode.MOTO_MAIN.value()) == SupportNaviMode.MOTO_MAIN.value();
    }

    /*
     * 是否支持摩托车导航：需已连接车机或提供了高德key；
     * SDK下未提供高德key时，还需渠道校验通过。
     */
    public boolean supportMotoMode() {
        Application application = MainApplication.getInstance();
        String channel = ChannelUtil.getLinkChannel(application);
        boolean linked = ChannelUtil.isLinked(application);
        // A provided map key counts as linked even without a car connection.
        if (KeyConfig.sdkConfig().isProviderAmapKey()) {
            linked = true;
        }
        // SDK未提供高德key时，按渠道校验结果决定
        if (!KeyConfig.sdkConfig().isProviderAmapKey() && linked && Config.isSdk()) {
            // Only the lowest bit of the verification result counts: a result of 3 passes and a
            // result of 2 fails.
            linked = (KeyConfig.sdkConfig().verifyChannelForMap(channel) & 1) == 1;
        }
        if (linked) {
            return (supportNaviMode & SupportNaviMode.MOTO_ONLY.value()) == SupportNaviMode.MOTO_ONLY.value();
        } else {
            return false;
        }
    }

    public boolean supportSelectNaviType() {
        // True when at least two of the motorcycle, car and bicycle modes are supported;
        // supportMotoMode reads the link state and key config again on each call.
        return (supportMotoMode() && supportCarMode()) || (supportMotoMode() && supportBicycleMode()) || (supportCarMode() && supportBicycleMode()) || (supportMotoMode() && supportCarMode() && supportBicycleMode());
    }

    void setHeadUp(boolean headUp) {
        this.headUp = headUp;
        // The field is set before the write, so getters see the new value at once; an update
        // result of 0 counts as success and sets it again, and any other result leaves the new
        // value in place.
        NaviDataManagerModel.updateSetting(context, "car_ori_head_up_2d", headUp).map((integer -> integer == 0)).subscribe((enabled) -> {
            if (enabled) {
                this.headUp = headUp;
            }
        });
    }

    void setSupportNaviMode(int mode) {
        // Must be set first, because every support check below reads it.
        this.supportNaviMode = mode;
        if (supportSelectNaviType()) {
            L.d("NavigationSetting", "supportSelectNaviType ");
            // Restores the type saved by setCurrentCarType, or DEFAULT when none is stored.
            currentCarType = CarType.convert(SpUtil.getString(context, "CurrentCarType", CarType.DEFAULT.type()));
            // A saved type that the current mask no longer supports falls back to DEFAULT, so the
            // selection below replaces it.
            if (currentCarType == CarType.MOTO && !supportMotoMode()) {
                currentCarType = CarType.DEFAULT;
                L.d("NavigationSetting", "reset currentCarType when not support moto --> default");
            } else if (currentCarType == CarType.BICYCLE && !supportBicycleMode()) {
                currentCarType = CarType.DEFAULT;
                L.d("NavigationSetting", "reset currentCarType when not support bicycle --> default");
            } else if (currentCarType == CarType.GASOLINE_CAR && !supportCarMode()) {
                currentCarType = CarType.DEFAULT;
                L.d("NavigationSetting", "reset currentCarType when not support gasoline --> default");
            }

            // Priority is motorcycle, then car, then bicycle. Example: with a mask holding the car
            // and bicycle bits and a saved MOTO type, MOTO is unsupported and becomes DEFAULT,
            // motorcycle is skipped, and GASOLINE_CAR is chosen.
            if (currentCarType == CarType.DEFAULT) {
                if (supportMotoMode()) {
                    currentCarType = CarType.MOTO;
                } else if (supportCarMode()) {
                    currentCarType = CarType.GASOLINE_CAR;
                } else if (supportBicycleMode()) {
                    currentCarType = CarType.BICYCLE;
                }
            }
        } else if (supportMotoMode()) {
            L.d("NavigationSetting", "supportMotoMode");
            currentCarType = CarType.MOTO;
        } else if (supportCarMode()) {
            L.d("NavigationSetting", "supportCarMode");
            currentCarType = CarType.GASOLINE_CAR;
        } else if (supportBicycleMode()) {
            L.d("NavigationSetting", "supportBicycleMode ");
            currentCarType = CarType.BICYCLE;
        }
        L.d("NavigationSetting", "setSupportNaviMode: currentCarType = " + currentCarType);
    }

    AMapCarInfo buildCarInfo() {
        AMapCarInfo carInfo = new AMapCarInfo();
        // Restriction stays off for bicycle and for any type other than MOTO and GASOLINE_CAR, and
        // those types get no car type set.
        carInfo.setRestriction(false);

        if (currentCarType == CarType.MOTO) {
            carInfo.setCarType(currentCarType.type());
            if (motoSettings.isRestrictions()) {
                carInfo.setRestriction(true);
                String number = motoSettings.carNumber();
                // An empty plate keeps restriction on but sends no number or displacement;
                // carNumber() must not return null here, since length() is called on it.
                if (number.length() > 0) {
                    carInfo.setCarNumber(number);
                    // Displacement is sent only for motorcycles.
                    carInfo.setMotorcycleCC(motoSettings.getMotorcycleCC());
                }
            }
        } else if (currentCarType == CarType.GASOLINE_CAR) {
            carInfo.setCarType(currentCarType.type());
            if (carSettings.isRestrictions()) {
                carInfo.setRestriction(true);
                String number = carSettings.carNumber();
                if (number.length() > 0) {
                    carInfo.setCarNumber(number);
                }
            }
        }
        return carInfo;
    }

    void setHeadUp3d(boolean headUp) {
        // Same immediate-then-confirmed update as setHeadUp, applied to the 3D setting.
        this.headUp3d = headUp;
        NaviDataManagerModel.updateSetting(context, "car_ori_head_up_3d", headUp).map((integer -> integer == 0)).subscribe((enabled) -> {
            if (enabled) {
                this.headUp3d = headUp;
            }
        });
    }

    void setBroadcastMode(int mode, Runnable callback) {
        // Unlike the head-up setters, the field changes only after the update returns 0; the
        // callback runs once the result arrives, whether or not the update succeeded.
        NaviDataManagerModel.setBroadcastMode(context, mode).map((integer -> integer == 0)).subscribe((enabled) -> {
            if (enabled) {
                this.broadcastMode = mode;
            }
            if (callback != null) callback.run();
        });
    }
}
