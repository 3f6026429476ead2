/*
 * Holds the speech engine's user settings and forwards them to the recognizer. Setters for
 * vocabularies, domains, keywords and wake-up switches cache each value in a field. They push it
 * to EngineManager's asrManager only when EngineManager.isTxz() holds and the engine has
 * initialized, and refreshTxzSettings later replays the cached values. Query methods combine build
 * configuration, car connection and projection state with values stored through SettingsDao and
 * SpUtil. setGlobalMVW, setSeeingCanBeSay and setSpeechWakeup notify registered listeners with a
 * snapshot of the listener list.
 */
package net.fennora.sytaren.speech.engine;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.database.model.NativeSetting;
import net.fennora.sytaren.config.EcSdkConfig;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.MvWDispatcher;
import net.fennora.sytaren.speech.txz.tmp.ITmpSetModelError;
import net.fennora.sytaren.speech.txz.tmp.ITmpTTSModel;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class EngineSettings {

    private static final String TAG = "EngineSettings";

    private Context context;
    private final EngineSupportSettings supportSettings;
    private boolean speechWakeup;

    private final List<OnEngineSettingChangedListener> listeners = new ArrayList<>();
    private boolean wakeupAsrEnabled;
    private boolean globalWakeupEnabled;
    private String[] contactMobiles;
    private String[] appNames;
    private String audioChannel;
    private String[] audioChannelNames;
    private String listName;
    private String[] listNames;
    private String[] currentDomains;
    private String[] wakeupKeywords;
    private String nickname;
    private boolean wakeupEnabled;

    EngineSettings(Context context) {
        this.context = context;
        supportSettings = new EngineSupportSettings(context);
        // Read once here. Afterwards only setSpeechWakeup changes it, and loadCachedSettings uses
        // it to decide whether wake-up is enabled.
        speechWakeup = SettingsDao.getInstance(this.context).querySpeechByLocal(this.context);
    }

    EngineSupportSettings getSupportSettings() {
        return supportSettings;
    }

    /**
     * 添加设置的监听器
     */
    public void addSettingChangedListener(OnEngineSettingChangedListener listener) {
        // Duplicates by equals are ignored, so a listener registered twice is notified once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 启用或禁用唤醒功能
     *
     * @param enable 唤醒功能开启(true)关闭(false)
     */
    public void enableWakeup(boolean enable) {
        // The value is stored even when the engine is not ready. refreshTxzSettings, however,
        // reloads this field from storage before replaying it, so a value set here beforehand is
        // replaced by the stored one.
        wakeupEnabled = enable;
        if (isTxzReady()) {
            EngineManager.getEngine().asrManager().enableWakeup(enable);
        }
    }

    /**
     * 启用或禁用看见即可说功能
     *
     * @see #enableWakeup(boolean)
     */
    public void enableWakeupAsr(boolean enable) {
        wakeupAsrEnabled = enable;
        if (isTxzReady()) {
            EngineManager.getEngine().asrManager().enableWakeupAsr(enable);
        }
    }

    /**
     * 启用或禁用全局唤醒功能
     *
     * @see #enableWakeup(boolean)
     */
    public void enableWakeupGlobal(boolean enable) {
        globalWakeupEnabled = enable;
        if (isTxzReady()) {
            EngineManager.getEngine().asrManager().enableWakeupGlobal(enable);
        }
    }

    public int getSdkSpeechEngine() {
        if (Config.isSdk()) {
            return BuildConfigBridge.getImpl().getSdkSpeechEngine();
        }
        // -1 means no SDK speech engine, and supportBluetoothVoice treats it that way.
        return -1;
    }

    /**
     * 确定唤醒功能是否可用
     *
     * @return 是否可用
     */
    public boolean isEnableWakeup() {
        // Trace: if phone wake-up is supported and the car is connected, the stored wake-up switch
        // decides. Otherwise Bluetooth voice forces false, then a connected car or projection
        // gives the stored switch, and anything else is false. For a non-SDK build both the phone
        // and Bluetooth checks are false, so only the connection states matter.
        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        boolean b = (supportWakeUpByPhone() && pxcForCar.isConnecting());
        if (b) return SettingsDao.getInstance(context).querySpeechWakeUp(context);
        if (supportBluetoothVoice()) {
            return false;
        } else {
            if (pxcForCar.isConnecting()) {
                return SettingsDao.getInstance(context).querySpeechWakeUp(context);
            }
            if(MediaProjectService.getInstance().isProjectionConnected()) {
                return SettingsDao.getInstance(context).querySpeechWakeUp(context);
            }
        }
        return false;
    }

    /**
     * 确定全局唤醒
     *
     * @return 是否可用
     */
    public boolean isGlobalMVW() {
        // For TXZ the stored global flag decides, defaulting to true; outside TXZ, wake-up through
        // the phone mic always disables it.
        if (EngineManager.isTxz()) {
            return SpUtil.getBoolean(context, "key_globe_mvw", true);
        }
        if(KeyConfig.get().supportWakeUpViaPhoneMic()) {
            return false;
        }

        // Engine ids 2001 and 2002 bypass the speech wake-up support check below.
        boolean whiteChannel = EngineManager.getSettings().getSdkSpeechEngine() == 2002 || EngineManager.getSettings().getSdkSpeechEngine() == 2001;

        if (!supportSettings.supportSpeechWakeup() && !whiteChannel) {
            return false;
        }

        // A missing key_speech_weak entry counts as enabled, and only a stored false turns global
        // wake-up off. Otherwise key_mwv decides, defaulting to true; for example, no entry and
        // key_mwv unset returns true.
        Map<String, ?> settingMap = SettingsDao.getInstance(context).queryAllSettings(context);
        NativeSetting nativeSetting = (NativeSetting) settingMap.get("key_speech_weak");
        boolean mvw = true;
        if (nativeSetting != null && !nativeSetting.getBooleanValue()) {
            mvw = false;
        }
        return !mvw ? mvw : SpUtil.getBoolean(context, "key_mwv", true);
    }

    /**
     * 是否允许识别没有唤醒词的语音
     *
     * @return 是否允许
     */
    public boolean isSeeingCanBeSay() {
        // The two paths use different keys and defaults. TXZ reads key_seeing_can_be_say with a
        // default of false. Other engines read key_seeing_can_be_say_xf with a default of true,
        // and only when both wake-up and seeing-can-be-said are supported.
        if (EngineManager.isTxz()) {
            return SpUtil.getBoolean(context, "key_seeing_can_be_say", false);
        }
        if (EngineManager.getSettings().supportBluetoothVoice()) return false; //蓝牙eq 不支持
        boolean seeingCanBeSay = false;
        if (supportSettings.supportSpeechWakeup() && supportSettings.supportSeeingCanBeSee()) {
            seeingCanBeSay = SpUtil.getBoolean(context, "key_seeing_can_be_say_xf", true);
        }
        return seeingCanBeSay;
    }

    /**
     * 全局唤醒设置变更，通知监听器
     */
    public synchronized void setGlobalMVW(boolean enable) {
        // Listeners receive this settings object rather than a value.
        notifyListeners(listeners, listener -> listener.onEngineSettingChanged(EngineSettings.this));
    }

    /**
     * 是否允许识别没有唤醒词的语音
     *
     * @see #isSeeingCanBeSay()
     */
    public synchronized void setSeeingCanBeSay(boolean seeingCanBeSay, boolean updateConfig) {
        L.d(TAG, "setSeeingCanBeSay() seeingCanBeSay: " + seeingCanBeSay + " updateValue: " +updateConfig);
        // With updateConfig false, the value is applied to the running engine without being
        // persisted. When neither engine type matches, nothing is applied, but listeners are still
        // notified.
        if (EngineManager.isTxz()) {
            EngineManager.getEngine().asrManager().enableWakeupAsr(seeingCanBeSay);
            if (updateConfig) SpUtil.put(context, "key_seeing_can_be_say", seeingCanBeSay);
        } else if (EngineManager.isIFlytek()) {
            MvWDispatcher.get().setSeeCanBeSay(seeingCanBeSay);
            if (updateConfig) SpUtil.put(context, "key_seeing_can_be_say_xf", seeingCanBeSay);
        }
        notifyListeners(listeners, listener -> listener.onEngineSettingChanged(EngineSettings.this));
    }

    /**
     * 是否开启语音识别唤醒
     *
     * @return 是否已开启
     */
    public boolean isSpeechWakeup() {
        // Reversing overrides every other setting. Otherwise TXZ always reports true, and other
        // engines return the cached switch only where speech wake-up is supported.
        if (PXCService.getInstance(context).getPXCForCar().isCarReversing()) return false;
        if (EngineManager.isTxz()) {
            return true;
        } else {
            if (supportSettings.supportSpeechWakeup()) {
                return speechWakeup;
            }
        }
        return false;
    }

    /**
     * 启用或禁用语音识别唤醒功能
     *
     * @see #isSpeechWakeup()
     * @param enable 是否允许
     */
    public synchronized void setSpeechWakeup(boolean enable) {
        L.d(TAG, "setSpeechWakeup() speechWakeup: " + enable);
        speechWakeup = enable;
        // Stored under key_speech_weak, the same key isGlobalMVW reads, so turning this off also
        // makes isGlobalMVW false for non-TXZ engines.
        SettingsDao.getInstance(context).update(context, "key_speech_weak", speechWakeup);
        notifyListeners(listeners, listener -> listener.onEngineSettingChanged(EngineSettings.this));
    }

    /**
     * 重新读取讯飞的设置
     */
    public void refreshIFlytekSettings() {
        // Only reloads the three cached wake-up flags; nothing is pushed to the engine.
        loadCachedSettings();
    }

    /**
     * 重新读取TXZ的设置
     */
    public void refreshTxzSettings() {
        // The flags are reloaded from storage first, then every cached list and flag is replayed.
        // Each call does nothing unless the engine is ready, and null registration lists are
        // logged and skipped.
        loadCachedSettings();
        regContactMobile(contactMobiles);
        regAppNames(appNames);
        regAudioChannel(audioChannel, audioChannelNames);
        regListName(listName, listNames);
        updateCurrentDomain(currentDomains);
        updateWakeupKeywords(wakeupKeywords);
        updateNickname(nickname);
        enableWakeup(wakeupEnabled);
        enableWakeupAsr(wakeupAsrEnabled);
        enableWakeupGlobal(globalWakeupEnabled);
    }

    /**
     * 更新当前场景领域
     *
     * @see IAsrManager#updateCurrentDomain(String...)
     */
    public void updateCurrentDomain(String... domains) {
        this.currentDomains = domains;
        if (isTxzReady()) {
            EngineManager.getEngine().asrManager().updateCurrentDomain(domains);
        }
    }

    /**
     * 更新唤醒词
     *
     * @see IAsrManager#updateWakeupKeywords(String...)
     */
    public void updateWakeupKeywords(String... wakeupKeywords) {
        this.wakeupKeywords = wakeupKeywords;
        if (isTxzReady()) {
            if (wakeupKeywords != null) {
                EngineManager.getEngine().asrManager().updateWakeupKeywords(wakeupKeywords);
            } else {
                L.e(TAG, "updateWakeupKeywords wakeupKeywords = null");
            }
        }
    }

    /**
     * 机友给我取的昵称
     *
     * @param nickname
     */
    public void updateNickname(String nickname) {
        this.nickname = nickname;
        if (isTxzReady()) {
            // A null or empty nickname is cached but not sent, so a later refresh skips it as
            // well.
            if (nickname != null && nickname.length() > 0) {
                EngineManager.getEngine().asrManager().updateNickname(nickname);
            } else {
                L.e(TAG, "updateNickname nickname = " + nickname);
            }
        }
    }

    /**
     * 注册APP名称
     *
     * @see IAsrManager#regAppNames(String...)
     */
    public void regAppNames(String... apps) {
        this.appNames = apps;
        if (isTxzReady()) {
            if (apps != null) {
                EngineManager.getEngine().asrManager().regAppNames(apps);
            } else {
                L.e(TAG, "regAppNames appNames = null");
            }
        }
    }

    /**
     * 注册电台频道
     *
     * @see IAsrManager#regAudioChannel(String, String...)
     */
    public void regAudioChannel(String channelProvider, String... channelNames) {
        this.audioChannel = channelProvider;
        this.audioChannelNames = channelNames;
        if (isTxzReady()) {
            if (channelNames != null) {
                EngineManager.getEngine().asrManager().regAudioChannel(channelProvider, channelNames);
            } else {
                L.e(TAG, "regAudioChannel channelNames = null");
            }
        }
    }

    /**
     * 注册电话联系人
     *
     * @see IAsrManager#regContactMobile(String...)
     */
    public void regContactMobile(String... contacts) {
        this.contactMobiles = contacts;
        if (isTxzReady()) {
            if (contacts != null) {
                EngineManager.getEngine().asrManager().regContactMobile(contacts);
            } else {
                L.e(TAG, "regContactMobile contacts == null");
            }
        }
    }

    /**
     * 注册歌曲列表
     *
     * @see IAsrManager#regListName(String, String...)
     */
    public void regListName(String listProvider, String... listNames) {
        // The provider is sent as given; only the names array decides whether the call is made.
        // regAudioChannel works the same way.
        this.listName = listProvider;
        this.listNames = listNames;
        if (isTxzReady()) {
            if (listNames != null) {
                EngineManager.getEngine().asrManager().regListName(listProvider, listNames);
            } else {
                L.e(TAG, "regListName listNames = null");
            }
        }
    }

    /**
     * 更新TTS音色
     */
    public boolean setTTSModel(ITmpTTSModel ttsModel) {
        // Returns false without touching the engine when it is not ready; otherwise it returns
        // true only for ITmpSetModelError.OK.
        return isTxzReady() && EngineManager.getEngine().ttsManager().setTTSModel(ttsModel) == ITmpSetModelError.OK;
    }

    /**
     * 是否支持手机通过走蓝牙通道, 录音和扬声器放音都走蓝牙
     */
    public boolean supportBluetoothVoice() {
        // Needs both the build flag and a configured engine, so an SDK build with engine -1
        // reports false. Non-SDK builds always report false.
        if (Config.isSdk()) {
            return BuildConfigBridge.getImpl().supportBlueToothVoice() && BuildConfigBridge.getImpl().getSdkSpeechEngine() != -1;
        }
        Config.isMotoOrEasyRide();
        return false;
    }

    public boolean supportWakeUpByPhone() {
        // True if either path is available: a Bluetooth voice link with wake-up support, or
        // wake-up through the phone mic while the car is connected.
        if(supportWakeupAndBlueToothIsConnected()) return true;
        if(supportWakeupViaPhoneMic()) return true;
        return false;
    }

    public boolean supportWakeupAndBlueToothIsConnected() {
        if (Config.isSdk()) {
            EcSdkConfig config = KeyConfig.sdkConfig();
            // All three must hold: Bluetooth voice support, wake-up enabled in the SDK config, and
            // either an A2DP or a headset Bluetooth connection.
            return supportBluetoothVoice() && config.supportWakeUp() && (BluetoothUtil.isBlueToothA2DPConnected() || BluetoothUtil.isBlueToothHeadsetConnected());
        }
        return false;
    }

    public boolean supportWakeupViaPhoneMic() {
        return Config.isSdk() && KeyConfig.sdkConfig().supportWakeUpViaPhoneMic() && PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting();
    }

    private void loadCachedSettings() {
        Application app = MainApplication.getInstance();
        // Wake-up can only be on when speech wake-up is on, and unsupported features are forced
        // off whatever is stored.
        if (speechWakeup) {
            wakeupEnabled = SettingsDao.getInstance(app).querySpeechWakeUp(app);
        } else {
            wakeupEnabled = false;
        }
        if(supportSettings.supportGlobalMVW()) {
            globalWakeupEnabled = SpUtil.getBoolean(app, "key_globe_mvw", true);
        } else {
            globalWakeupEnabled = false;
        }
        if(supportSettings.supportSeeingCanBeSee()) {
            wakeupAsrEnabled = SpUtil.getBoolean(app, "key_seeing_can_be_say", false);
        } else {
            wakeupAsrEnabled = false;
        }
    }

    private boolean isTxzReady() {
        // Both checks are needed: the engine must be TXZ and its init must have succeeded;
        // otherwise setters only cache their values.
        return EngineManager.isTxz() && EngineManager.isEngineInitSuccess();
    }

    /**
     * Iterates a copy, so a listener that registers another listener during its callback does not
     * disturb the loop. Callbacks run on the caller's thread.
     */
    private static <T> void notifyListeners(List<T> listeners, Dispatcher<T> dispatcher) {
        if (listeners.size() > 0) {
            List<T> l = new ArrayList<>(listeners);
            for (T listener : l) {
                dispatcher.callback(listener);
            }
        }
    }

    /**
     * Lets notifyListeners take a lambda that calls one listener.
     */
    private interface Dispatcher<T> {
        void callback(T listener);
    }
}
