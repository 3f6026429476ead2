/*
 * Serves as the single place the app reads product keys, legal-page URLs and feature switches
 * from, and routes each answer to one of two sources. Most feature switches ask EcSdkConfig when
 * Config.isSdk() is true, and otherwise ask a flavour-specific KeyParams held in params. Keys,
 * agreement URLs and a few switches always come from params whatever the mode. Callers get the
 * instance through get() and should call preInit before reading flavour values, then init.
 * onDestroy releases the SDK side, and both init and onDestroy do nothing outside SDK mode.
 */
package net.fennora.sytaren.config;

import net.fennora.sytaren.common.httpapi.PSNCache;
import net.fennora.sytaren.utils.Config;

public class KeyConfig extends KeyParams {
    /**
     * Created lazily by get() and kept for the life of the process.
     */
    private static KeyConfig instance;

    /**
     * Double-checked creation: the outer null test skips the lock once the instance exists. The
     * inner test stops two threads that both passed the outer test from each building an instance.
     */
    public static KeyConfig get() {
        if (instance == null) {
            synchronized (KeyConfig.class) {
                if (instance == null) {
                    instance = new KeyConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Static shortcut to the SDK settings; it creates the singleton first if no call has done so
     * yet.
     */
    public static EcSdkConfig sdkConfig() {
        return get().ecSdkConfig;
    }

    /**
     * Built once in the constructor and consulted only on the Config.isSdk() branches below.
     */
    private final EcSdkConfig ecSdkConfig;
    /**
     * Starts as StandardParams so that reads made before preInit return standard values instead of
     * failing on null; preInit replaces it with the flavour's params.
     */
    private KeyParams params = new StandardParams();

    /**
     * Private so that get() is the only way to obtain an instance.
     */
    private KeyConfig() {
        this.ecSdkConfig = new EcSdkConfig();
    }

    /**
     * The mode test runs on every call and is not stored, so the source follows whatever
     * Config.isSdk() reports at that moment.
     */
    @Override
    public boolean isFullConnect() {
        if (Config.isSdk()) return ecSdkConfig.isFullConnect();
        return params.isFullConnect();
    }


    /**
     * Keys such as this one ignore SDK mode and always come from the current params, so they
     * change only when preInit swaps params.
     */
    @Override
    public String getUMengAppKey() {
        return params.getUMengAppKey();
    }

    @Override
    public String getUMengWxValue() {
        return params.getUMengWxValue();
    }

    @Override
    public String getUMengWxKey() {
        return params.getUMengWxKey();
    }

    @Override
    public String getUMengQQValue() {
        return params.getUMengQQValue();
    }

    @Override
    public String getUMengQQkey() {
        return params.getUMengQQkey();
    }

    @Override
    public String getPushXiaoMiId() {
        return params.getPushXiaoMiId();
    }

    @Override
    public String getPushXiaoMiKey() {
        return params.getPushXiaoMiKey();
    }

    @Override
    public String getUMengPushSecret() {
        return params.getUMengPushSecret();
    }

    @Override
    public String getBuglyAppId() {
        return params.getBuglyAppId();
    }

    @Override
    public String getWeChatProductId() {
        return params.getWeChatProductId();
    }

    /**
     * These three music keys are the only string values that switch to EcSdkConfig in SDK mode.
     */
    @Override
    public String getQQMusicAppId() {
        return Config.isSdk() ? ecSdkConfig.getQQMusicAppId() : params.getQQMusicAppId();
    }

    @Override
    public String getQQMusicPrivateKey() {
        return Config.isSdk() ? ecSdkConfig.getQQMusicPrivateKey() : params.getQQMusicPrivateKey();
    }

    @Override
    public String getQQMusicPublicKey() {
        return Config.isSdk() ? ecSdkConfig.getQQMusicPublicKey() : params.getQQMusicPublicKey();
    }

    @Override
    public String getUserAgreement() {
        return params.getUserAgreement();
    }

    @Override
    public String getUserPrivacyPolicy() {
        return params.getUserPrivacyPolicy();
    }

    /**
     * Forwards to params; the base KeyParams version returns an empty string unless the flavour
     * overrides it.
     */
    @Override
    public String getXProject() {
        return params.getXProject();
    }

    @Override
    public String getXmlyKey() {
        return params.getXmlyKey();
    }

    @Override
    public String getXmlySecret() {
        return params.getXmlySecret();
    }

    /**
     * In SDK mode this reads ecSdkConfig.supportNaviMode(), the same source supportNaviMode()
     * uses, so the two agree there. Outside SDK mode they come from two separate params methods.
     * For example, with MotoParams this returns 1.
     */
    @Override
    public int getNaviMode() {
        if (Config.isSdk()) return ecSdkConfig.supportNaviMode();
        return params.getNaviMode();
    }

    @Override
    public String getMemberAgreement() {
        return params.getMemberAgreement();
    }

    @Override
    public String getSharedInformationManifestAddress() {
        return params.getSharedInformationManifestAddress();
    }

    @Override
    public String getCollectedInformationManifestAddress() {
        return params.getCollectedInformationManifestAddress();
    }

    @Override
    public String getPermissionRequestUsedAddress() {
        return params.getPermissionRequestUsedAddress();
    }

    @Override
    public String getThreedSdkDirAddress() {
        return params.getThreedSdkDirAddress();
    }

    @Override
    public String getShareLogUrl() {
        return params.getShareLogUrl();
    }

    @Override
    public String getPreventDisconnectSetting() {
        return params.getPreventDisconnectSetting();
    }

    /**
     * Checks run in a fixed order. The LHU, EasyRide and MotorGy flavours return false even in SDK
     * mode. Other flavours follow the SDK setting in SDK mode and otherwise return true, without
     * asking params.
     */
    @Override
    public boolean supportXMLY() {
        if (Config.isLHU() || Config.isEasyRide() || Config.isMotorGy()) return false;
        if (Config.isSdk()) return sdkConfig().supportXMLY();
        return true;
    }

    /**
     * Same answer as supportXMLY(), so both switches always agree.
     */
    public boolean supportRadio() {
        return supportXMLY();
    }

    @Override
    public boolean supportUseHelp() {
        if (Config.isSdk()) return ecSdkConfig.supportUseHelp();
        return params.supportUseHelp();
    }

    @Override
    public boolean supportThirdApp() {
        if (Config.isSdk()) return ecSdkConfig.supportThirdApp();
        return params.supportThirdApp();
    }

    @Override
    public boolean supportScreenMirror() {
        if (Config.isSdk()) return ecSdkConfig.supportScreenMirror();
        return params.supportScreenMirror();
    }

    @Override
    public boolean supportNavi() {
        if (Config.isSdk()) return ecSdkConfig.supportNavi();
        return params.supportNavi();
    }

    @Override
    public boolean supportQQMusic() {
        if (Config.isSdk()) return ecSdkConfig.supportQQMusic();
        return params.supportQQMusic();
    }

    @Override
    public boolean supportCarStatusBar() {
        if (Config.isSdk()) return ecSdkConfig.supportCarStatusBar();
        return params.supportCarStatusBar();
    }

    @Override
    public boolean supportPhoneSpeech() {
        if (Config.isSdk()) return ecSdkConfig.supportPhoneSpeech();
        return params.supportPhoneSpeech();
    }

    @Override
    public boolean supportMainTitle() {
        if (Config.isSdk()) return ecSdkConfig.supportMainTitle();
        return params.supportMainTitle();
    }

    @Override
    public boolean supportBluetoothVoice() {
        if (Config.isSdk()) return ecSdkConfig.supportBluetoothVoice();
        return params.supportBluetoothVoice();
    }

    @Override
    public boolean supportEcSetting() {
        if (Config.isSdk()) return ecSdkConfig.supportEcSetting();
        return params.supportEcSetting();
    }

    @Override
    public boolean supportAboutPage() {
        if (Config.isSdk()) return ecSdkConfig.supportAboutPage();
        return params.supportAboutPage();
    }

    @Override
    public boolean supportStandardBluetoothEc() {
        if (Config.isSdk()) return ecSdkConfig.supportStandardBluetoothEc();
        return params.supportStandardBluetoothEc();
    }

    @Override
    public boolean supportDisconnection() {
        if (Config.isSdk()) return ecSdkConfig.supportDisconnection();
        return params.supportDisconnection();
    }

    @Override
    public boolean isShowPoiSelectOnNi() {
        if (Config.isSdk()) return ecSdkConfig.isShowPoiSelectOnNi();
        return params.isShowPoiSelectOnNi();
    }

    @Override
    public boolean supportWeather(){
        if (Config.isSdk()) return ecSdkConfig.supportWeather();
        return params.supportWeather();
    }

    @Override
    public boolean supportLocalMusic() {
        if (Config.isSdk()) return ecSdkConfig.supportLocalMusic();
        return params.supportLocalMusic();
    }

    /**
     * The type code is passed on unchanged, so unknown codes are settled by the flavour;
     * MotoParams, for example, returns null for any type other than 1 or 2.
     */
    @Override
    public String getH5Url(int type) {
        return params.getH5Url(type);
    }

    @Override
    public boolean supportTrueMirrorMode() {
        if (Config.isSdk()) return ecSdkConfig.supportTrueMirrorMode();
        return params.supportTrueMirrorMode();
    }

    @Override
    public boolean supportSettingTheme() {
        if (Config.isSdk()) return ecSdkConfig.supportSettingTheme();
        return params.supportSettingTheme();
    }

    @Override
    public boolean supportLockscreenFloating() {
        if (Config.isSdk()) return ecSdkConfig.supportLockscreenFloating();
        return params.supportLockscreenFloating();
    }

    @Override
    public boolean supportWakeUp() {
        if (Config.isSdk()) return ecSdkConfig.supportWakeUp();
        return params.supportWakeUp();
    }

    @Override
    public boolean supportWakeUpViaPhoneMic() {
        if (Config.isSdk()) return ecSdkConfig.supportWakeUpViaPhoneMic();
        return params.supportWakeUpViaPhoneMic();
    }

    /**
     * In SDK mode this gives the same answer as supportDisconnection(). Outside it, it returns
     * true without consulting params, so the two methods can differ there.
     */
    public boolean supportDisconnect() {
        if (Config.isSdk()) return ecSdkConfig.supportDisconnection();
        return true;
    }

    @Override
    public boolean supportNiMessageNotice() {
        if (Config.isSdk()) return ecSdkConfig.supportNiMessageNotice();
        return params.supportNiMessageNotice();
    }

    @Override
    public boolean supportReadPhoneStatePermission() {
        if (Config.isSdk()) return ecSdkConfig.supportReadPhoneStatePermission();
        return params.supportReadPhoneStatePermission();
    }

    @Override
    public boolean supportTouchTips() {
        if (Config.isSdk()) return ecSdkConfig.supportTouchTips();
        return params.supportTouchTips();
    }

    @Override
    public boolean supportLogin() {
        if (Config.isSdk()) return ecSdkConfig.supportLogin();
        return params.supportLogin();
    }

    @Override
    public boolean supportExitNaviWhenDisconnectEc() {
        if (Config.isSdk()) return ecSdkConfig.supportExitNaviWhenDisconnectEc();
        return params.supportExitNaviWhenDisconnectEc();
    }

    @Override
    public boolean supportAutoAimless() {
        if (Config.isSdk()) return ecSdkConfig.supportAutoAimless();
        return params.supportAutoAimless();
    }

    @Override
    public boolean supportQuitMirror() {
        if (Config.isSdk()) return ecSdkConfig.supportQuitMirror();
        return params.supportQuitMirror();
    }

    @Override
    public boolean supportMotoHome() {
        if (Config.isSdk()) return ecSdkConfig.supportMotoHome();
        return params.supportMotoHome();
    }

    @Override
    public int supportNaviMode() {
        if (Config.isSdk()) return ecSdkConfig.supportNaviMode();
        return params.supportNaviMode();
    }

    /**
     * Read from params even in SDK mode, so the flavour alone decides this switch.
     */
    @Override
    public boolean supportAutoCruise() {
        return params.supportAutoCruise();
    }

    @Override
    public boolean supportPhoneStatusBarBack() {
        if (Config.isSdk()) return ecSdkConfig.supportPhoneStatusBarBack();
        return params.supportPhoneStatusBarBack();
    }

    @Override
    public boolean supportCarCustomTheme() {
        if (Config.isSdk()) return ecSdkConfig.supportCarCustomTheme();
        return params.supportCarCustomTheme();
    }

    @Override
    public boolean supportAntiDisconnection() {
        if (Config.isSdk()) return ecSdkConfig.supportAntiDisconnection();
        return params.supportAntiDisconnection();
    }

    @Override
    public boolean supportBrowser() {
        if (Config.isSdk()) return ecSdkConfig.supportBrowser();
        return params.supportBrowser();
    }

    /**
     * The function code goes through unchanged to whichever source the mode selects, and that
     * source's int result is returned as is.
     */
    @Override
    public int supportFunction(int function) {
        if (Config.isSdk()) return ecSdkConfig.supportFunction(function);
        return params.supportFunction(function);
    }

    @Override
    public boolean supportBluetoothShade() {
        if (Config.isSdk()) return ecSdkConfig.supportBluetoothShade();
        return params.supportBluetoothShade();
    }

    @Override
    public boolean supportCarSlideBar() {
        if (Config.isSdk()) return ecSdkConfig.supportCarSlideBar();
        return params.supportCarSlideBar();
    }

    @Override
    public boolean supportHUD() {
        if (Config.isSdk()) return ecSdkConfig.supportHUD();
        return params.supportHUD();
    }

    /**
     * The connection type is passed through the same way as in supportFunction; the int result is
     * the source's own.
     */
    @Override
    public int supportConnect(int type) {
        if (Config.isSdk()) return ecSdkConfig.supportConnect(type);
        return params.supportConnect(type);
    }

    @Override
    public boolean supportNetShare() {
        if (Config.isSdk()) return ecSdkConfig.supportNetShare();
        return params.supportNetShare();
    }

    @Override
    public boolean supportSettingWallpaper() {
        if (Config.isSdk()) return ecSdkConfig.supportSettingWallpaper();
        return params.supportSettingWallpaper();
    }

    @Override
    public boolean supportTalkie() {
        if (Config.isSdk()) return ecSdkConfig.supportTalkie();
        return params.supportTalkie();
    }

    @Override
    public boolean supportOtaUpdateAllOnly() {
        if (Config.isSdk()) return ecSdkConfig.supportOtaUpdateAllOnly();
        return params.supportOtaUpdateAllOnly();
    }

    @Override
    public boolean supportTelephone() {
        if (Config.isSdk()) return ecSdkConfig.supportTelephone();
        return params.supportTelephone();
    }

    @Override
    public boolean supportWechatSendDestination() {
        if (Config.isSdk()) return ecSdkConfig.supportWechatSendDestination();
        return params.supportWechatSendDestination();
    }

    /**
     * Convenience overload that passes an empty process name on to preInit(String).
     */
    public void preInit() {
        preInit("");
    }

    /**
     * Picks the flavour by taking the first true check in the order Neutral, Ford, LHU, Moto,
     * EasyRide, MotorGy, and falls back to StandardParams. If both isNeutral() and isFord() were
     * true, NeutralParams would win. Each call builds a fresh params object.
     */
    public void preInit(String processName) {
        params = Config.isNeutral() ? new NeutralParams() : Config.isFord() ? new FordpassParams() : Config.isLHU() ? new LHUParams()
                : Config.isMoto() ? new MotoParams() : Config.isEasyRide() ? new EasyRideParams() : Config.isMotorGy() ? new MotorGYParams() : new StandardParams();
        // SDK-only setup: the cache is pre-initialised first, and the dispatch URL from the
        // current environment is set on ecSdkConfig before its own preInit runs with the same
        // process name.
        if (Config.isSdk()) {
            PSNCache.getCache().preInit(processName);
            ecSdkConfig.setDispatchUrl(Config.get().getEnvironment().getUrl_japi());
            ecSdkConfig.preInit(processName);
        }
    }

    /**
     * Outside SDK mode there is nothing to initialise, because params needs no setup beyond
     * preInit.
     */
    public void init() {
        if (Config.isSdk())
            ecSdkConfig.init();
    }

    /**
     * Mirrors init: only the SDK side is torn down, and params stays in place.
     */
    public void onDestroy() {
        if (Config.isSdk())
            ecSdkConfig.onDestroy();
    }
}
