/*
 * Declares every key, page address and feature switch that a product flavour must supply, with the
 * concrete flavour classes filling them in. KeyConfig both extends this type and holds one
 * instance of it, forwarding most calls to that instance. Only getQQMusicScheme and getXProject
 * have bodies here. getQQMusicScheme reads the installed app's manifest meta-data, so its answer
 * does not depend on the flavour unless a subclass overrides it.
 */
package net.fennora.sytaren.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import net.fennora.sytaren.common.base.MainApplication;

public abstract class KeyParams {
    /**
     * Config
     */
    public abstract String getUMengAppKey();

    public abstract String getUMengWxValue();

    public abstract String getUMengWxKey();

    public abstract String getUMengQQValue();

    public abstract String getUMengQQkey();

    public abstract String getPushXiaoMiId();

    public abstract String getPushXiaoMiKey();
    public abstract String getUMengPushSecret();

    public abstract String getBuglyAppId();

    public abstract String getWeChatProductId();

    public abstract String getQQMusicAppId();

    public abstract String getQQMusicPrivateKey();

    public abstract String getQQMusicPublicKey();

    /**
     * Reads the SCHEME_QQ_MUSIC meta-data entry of the running application's own package through
     * the application context, so it needs MainApplication to be available.
     */
    public String getQQMusicScheme() {
        try {
            Context ctx = MainApplication.getInstance();
            PackageManager pm = ctx.getPackageManager();
            // GET_META_DATA is required for the returned ApplicationInfo to carry the metaData
            // bundle read on the next line.
            ApplicationInfo info = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            String code = info.metaData.getString("SCHEME_QQ_MUSIC");
            if (code != null && code.length() > 0) return String.format("%s://vendor.example", code);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached when the package lookup throws NameNotFoundException or the entry is null or
        // empty; callers then get an empty string, not null.
        return "";
    }

    public abstract String getUserAgreement();

    public abstract String getUserPrivacyPolicy();

    /**
     * Default for flavours that do not override it.
     */
    public String getXProject() {
        return "";
    }

    /**
     * Separate from supportNaviMode(); KeyConfig uses this one only outside SDK mode.
     */
    public abstract int getNaviMode();

    public abstract String getXmlyKey();

    public abstract String getXmlySecret();


    public abstract String getMemberAgreement();

    /**
     * 共享信息清单地址
     */
    public abstract String getSharedInformationManifestAddress();

    /**
     * 个人信息收集清单
     */
    public abstract String getCollectedInformationManifestAddress();

    /**
     * 权限申请用途说明地址
     */
    public abstract String getPermissionRequestUsedAddress();

    public abstract String getThreedSdkDirAddress();

    /**
     * 获取日志分享地址
     */
    public abstract String getShareLogUrl();

    /**
     * 获取阻止移动应用断开蓝牙设置地址
     */
    public abstract String getPreventDisconnectSetting();

    /**
     * The meaning of type is defined by each flavour; MotoParams accepts 1 and 2.
     */
    public abstract String getH5Url(int type);

    /**
     * 功能
     */
    public abstract boolean supportXMLY();

    public abstract boolean supportThirdApp();

    public abstract boolean supportLocalMusic();

    public abstract boolean supportMainTitle();

    public abstract boolean supportCarStatusBar();

    public abstract boolean supportScreenMirror();

    public abstract boolean supportBluetoothVoice();

    public abstract boolean supportNavi();

    public abstract boolean supportQQMusic();

    public abstract boolean supportPhoneSpeech();

    public abstract boolean supportEcSetting();

    public abstract boolean supportAboutPage();

    public abstract boolean supportUseHelp();

    public abstract boolean supportStandardBluetoothEc();

    public abstract boolean supportDisconnection();

    public abstract boolean supportSettingTheme();

    public abstract boolean supportTrueMirrorMode();

    public abstract boolean supportLockscreenFloating();

    public abstract boolean supportWakeUp();

    /**
     * 优先使用手机麦克风唤醒
     */
    public abstract boolean supportWakeUpViaPhoneMic();

    /**
     * KeyConfig answers this from EcSdkConfig in SDK mode and from the flavour otherwise.
     */
    public abstract boolean isFullConnect();

    public abstract boolean supportNiMessageNotice();

    public abstract boolean supportReadPhoneStatePermission();

    public abstract boolean supportTouchTips();

    public abstract boolean supportLogin();

    public abstract boolean supportExitNaviWhenDisconnectEc();

    public abstract boolean supportAutoAimless();

    public abstract boolean supportQuitMirror();

    public abstract boolean supportMotoHome();

    public abstract int supportNaviMode();

    public abstract boolean supportAutoCruise();

    public abstract boolean supportPhoneStatusBarBack();

    public abstract boolean supportCarCustomTheme();

    public abstract boolean supportAntiDisconnection();

    public abstract boolean supportBrowser();

    /**
     * 兼容其他的功能
     */
    public abstract int supportFunction(int function);

    /**
     * The switches from here to the end are grouped with no blank lines, but they follow the same
     * routing in KeyConfig as the earlier ones.
     */
    public abstract boolean supportBluetoothShade();
    public abstract boolean supportCarSlideBar();
    public abstract boolean supportHUD();
    /**
     * Takes a connection type and returns an int rather than a boolean, like supportFunction.
     */
    public abstract int supportConnect(int type);
    public abstract boolean supportNetShare();
    public abstract boolean supportSettingWallpaper();
    public abstract boolean supportTalkie();
    public abstract boolean supportOtaUpdateAllOnly();
    public abstract boolean supportWeather();
    public abstract boolean supportTelephone();
    public abstract boolean supportWechatSendDestination();
    public abstract boolean isShowPoiSelectOnNi();
}
