/*
 * Stores three map settings in preferences and tells registered listeners when one changes.
 * Traffic and the limit switch are stored as 0/1 ints and cached in SettingData on first read; the
 * car info is stored as JSON and parsed on every read. Writes go through the Setting object from
 * getSetting, whose setters skip a value equal to the current one, persist the new value, then
 * notify through ListenerImp. setMapDirectionMode only broadcasts and stores nothing.
 */
package net.sytaren.baidumap.utils;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;

import net.sytaren.baidumap.event.IListener;
import net.sytaren.baidumap.event.ListenerImp;
import net.sytaren.baidumap.model.CarInfo;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.GsonUtils;

public class BdMapSettingManager implements IListener<BdMapSettingManager.MapSettingChangeListener> {
    private final ListenerImp<MapSettingChangeListener> changeListenerImp = new ListenerImp<>();

    /**
     * 使用此方法添加SettingChange监听
     * {@link MapSettingChangeListener#onChangeTrafficEnabled(boolean)} 此接口为是否开启拥堵
     * {@link MapSettingChangeListener#onChangeLimitSwitch(boolean)} 此接口为车牌限行
     * {@link MapSettingChangeListener#onChangeCarNum(CarInfo)} 此接口为车牌
     *
     * @param changeListener 设置变化监听
     */
    @Override
    public void addListener(MapSettingChangeListener changeListener) {
        changeListenerImp.addListener(changeListener);
    }

    @Override
    public void removeListener(MapSettingChangeListener changeListener) {
        changeListenerImp.removeListener(changeListener);
    }

    private final String TRAFFIC_KEY = "bd_traffic_enabled";
    private final String LIMIT_SWITCH_KEY = "bd_limit_switch";
    private final String CAR_INFO_KEY = "bd_car_info_key";

    private final SettingData settingData = new SettingData();

    /**
     * The instance is built the first time getInstance runs, and JVM class initialization does
     * that once even with concurrent callers, without explicit locking.
     */
    private static final class SingletonHolder {
        static final BdMapSettingManager BD_MAP_SETTING_MANAGER = new BdMapSettingManager();
    }

    private BdMapSettingManager() {
        mMapSetting = new Setting() {
            @Override
            public void setTrafficEnabled(boolean isEnabled) {
                // A null cache means the stored value was never read, so the first set always
                // writes and notifies: with 1 stored and nothing read yet, setTrafficEnabled(true)
                // still fires onChangeTrafficEnabled(true).
                if (null != settingData.isTrafficEnabled && settingData.isTrafficEnabled == isEnabled) {
                    return;
                }
                settingData.isTrafficEnabled = isEnabled;
                SpUtil.put(getContext(), TRAFFIC_KEY, isEnabled ? 1 : 0);
                changeListenerImp.notifyAll(mapSettingChangeListener -> mapSettingChangeListener.onChangeTrafficEnabled(settingData.isTrafficEnabled));
            }

            @Override
            public void setCarNum(CarInfo carInfo) {
                // Compared with the stored JSON on every call using CarInfo.equals; when nothing
                // is stored the value is always written and broadcast.
                CarInfo info = getCarInfo();
                if (null != info && info.equals(carInfo)) {
                    return;
                }
                SpUtil.put(getContext(), CAR_INFO_KEY, GsonUtils.toJson(carInfo));
                changeListenerImp.notifyAll(mapSettingChangeListener -> mapSettingChangeListener.onChangeCarNum(carInfo));
            }

            @Override
            public void setLimitSwitch(boolean isOn) {
                if (null != settingData.isLimitSwitch && settingData.isLimitSwitch == isOn) {
                    return;
                }
                settingData.isLimitSwitch = isOn;
                SpUtil.put(getContext(), LIMIT_SWITCH_KEY, isOn ? 1 : 0);
                changeListenerImp.notifyAll(mapSettingChangeListener -> mapSettingChangeListener.onChangeLimitSwitch(settingData.isLimitSwitch));
            }
        };
    }

    public static BdMapSettingManager getInstance() {
        return SingletonHolder.BD_MAP_SETTING_MANAGER;
    }

    public boolean isTrafficEnabled() {
        if (settingData.isTrafficEnabled == null) {
            // A missing key defaults to 1, so traffic starts enabled; the result is cached and
            // later reads skip preferences.
            settingData.isTrafficEnabled = SpUtil.getInt(getContext(), TRAFFIC_KEY, 1) == 1;
        }
        return settingData.isTrafficEnabled;
    }

    public boolean isLimitSwitch() {
        if (settingData.isLimitSwitch == null) {
            // A missing key defaults to 0, so the limit switch starts off.
            settingData.isLimitSwitch = SpUtil.getInt(getContext(), LIMIT_SWITCH_KEY, 0) == 1;
        }
        return settingData.isLimitSwitch;
    }

    public boolean isTTSMute() {
        return BaiduNaviManagerFactory.getProfessionalNaviSettingManager().getVoiceMode(2) == 2;
    }

    public CarInfo getCarInfo() {
        // Returns null for a missing or empty entry; otherwise parses a new CarInfo from the JSON
        // on each call.
        String json = SpUtil.getString(getContext(), CAR_INFO_KEY, "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return GsonUtils.fromJson(json, CarInfo.class);
    }


    private final Setting mMapSetting;

    public Setting getSetting() {
        return mMapSetting;
    }

    /**
     * Boxed so that null can mean not yet loaded from preferences.
     */
    private static class SettingData {
        private Boolean isTrafficEnabled;
        private Boolean isLimitSwitch;
    }

    /**
     * Uses the application context, so reads and writes do not depend on any activity.
     */
    private Context getContext() {
        return MainApplication.getInstance().getApplicationContext();
    }

    public void setMapDirectionMode(int mapDirectionMode) {
        changeListenerImp.notifyAll(mapSettingChangeListener -> mapSettingChangeListener.onMapDirectionModeChange(mapDirectionMode));
    }

    public interface Setting {
        void setTrafficEnabled(boolean isEnabled);

        void setCarNum(CarInfo info);

        void setLimitSwitch(boolean isOn);
    }

    /**
     * Every method has an empty default, so a listener overrides only the changes it cares about.
     */
    public interface MapSettingChangeListener {
        default void onChangeTrafficEnabled(boolean isEnabled) {

        }

        default void onChangeCarNum(CarInfo info) {

        }

        default void onChangeLimitSwitch(boolean isOn) {

        }

        default void onMapDirectionModeChange(int mapDirectionMode) {

        }
    }

}
