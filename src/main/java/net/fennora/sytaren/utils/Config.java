/*
 * Central place for build-variant and feature switches. preInit stores the build flavor and hash
 * in static fields and applies environment and log settings taken from DebugManager. After that,
 * the static is* checks compare the stored flavor against fixed strings. Most support* switches
 * return the value from the SDK's EcVmConfig when the flavor is "sdk" and that config exists, and
 * otherwise fall back to a fixed default, so their answers depend on preInit having run first.
 * Instance methods are reached through the single Config kept by the Singleton helper.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.text.TextUtils;

import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.ConnectType;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.debug.Environment;
import net.fennora.sytaren.common.debug.EnvironmentType;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.config.local.EcVmConfig;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;

public class Config {
    private static final String TAG = "Config";
    /**
     * Supplies the one Config instance; the constructor is private, so get() is the only way
     * callers outside this class obtain it.
     */
    private static final Singleton<Config> singleton = new Singleton<Config>() {
        @Override
        protected Config create() {
            return new Config();
        }
    };

    private Config(){
    }

    public static Config get() {
        return singleton.get();
    }


    /**
     * Empty until preInit runs, so every flavor check returns false before that. Each check calls
     * equals on the literal, so a null flavor passed to preInit also gives false instead of
     * throwing.
     */
    private static String buildFlavor = "";
    private static String buildHash = "";

    public static String getBuildFlavor(){
        return buildFlavor;
    }

    public static String getBuildHash(){
        return  buildHash;
    }

    /**
     * Formats the string resource id with this app's display name as its single format argument;
     * for example, a resource "Open %s" yields "Open " followed by the name. Any failure, such as
     * an unknown id, is printed and an empty string is returned.
     */
    public String getAppNameStr(int id) {
        String appName = (String) AppInfoUtil.getSelfAppName(MainApplication.getInstance());
        try {
            return MainApplication.getInstance().getString(id, appName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Must run before anything reads the flavor or environment. It stores flavor and hash, then
     * pushes DebugManager's environment type into BuildConfigBridge before reading the Environment
     * back, so the environment reported afterwards reflects that choice.
     */
    public static void preInit(Context appContext, String flavor, String hash){
        buildFlavor = flavor;
        buildHash = hash;
        BuildConfigBridge.setEnvironmentType(DebugManager.get().getEnvironmentType());
        Environment env = BuildConfigBridge.getImpl().getEnvironment();
        L.init(appContext.getApplicationContext());
        L.setLogLevel(DebugManager.get().getWriteLogLevel());
        // The IM log switch is taken from DebugManager here once; later changes in DebugManager
        // are not picked up unless preInit runs again.
        LogUtil.enableLog(DebugManager.get().isWriteIMLog());
        L.e(TAG, String.format("environment:%s, buildFlavor:%s, buildHash:%s, logLevel:%s",
                env.getType(), buildFlavor, buildHash, DebugManager.get().getWriteLogLevelStr()));
    }


    /**
     * 是否是在线
     */
    public boolean isOnline(){
        // Any EnvironmentType other than ONLINE, including SANDBOX, gives false here; isSandbox is
        // likewise false for every type but SANDBOX.
        return  BuildConfigBridge.getImpl().getEnvironment().getType() == EnvironmentType.ONLINE;
    }

    /**
     * 是否是Sandbox
     */
    public boolean isSandbox(){
        return  BuildConfigBridge.getImpl().getEnvironment().getType() == EnvironmentType.SANDBOX;
    }

    public Environment getEnvironment(){
       return BuildConfigBridge.getImpl().getEnvironment();
    }


    /** =========================================================针对不同发布类型支持功能类==========================================================*/
    /**
     *  仅仅镜像 不支持本地
     */
    public static boolean isOnlySupportMirror(){
        boolean isOpen = true;
        // True only when none of these features is supported: VM, browsing, local music,
        // telephone, weather or navigation. Enabling any single one of them turns the build away
        // from mirror-only.
        boolean result = !VMBridge.getImpl().supportVM() && !CustomMadeManager.config().supportBrowse() &&
                !KeyConfig.get().supportLocalMusic()  && !KeyConfig.get().supportTelephone() &&
                !CustomMadeManager.config().supportWeather() && !CustomMadeManager.config().supportNavi();
        if (isOpen && result){
            result = true;
        } else{
            result = false;
        }
        L.d(TAG, "isOnlySupportMirror: " + "isOpen="+isOpen + " ,result=" +result);
        return  result;
    }


    /**
     * PipeSdk
     * @return true 表示是PipeSdk类型
     */
    public static boolean isPipeSdk(){
        // Flavor names are compared exactly and case-sensitively. "pipeSdk" and "sdk" carry no
        // leading underscore, unlike the other flavor strings.
        return  "pipeSdk".equals(getBuildFlavor());
    }

    /**
     * EasyRide
     * @return  true表示是EasyRide
     */
    public static boolean isEasyRide(){
        return  "_easyRide".equals(getBuildFlavor());
    }

    /**
     * LHU
     * @return true 表示是LHU
     */
    public static boolean isLHU(){
        return  "_lhu".equals(getBuildFlavor());
    }

    /**
     * Moto
     * @return true 表示是Moto
     */
    public static boolean isMoto(){
        return  "_moto".equals(getBuildFlavor());
    }

    /**
     * Moto or EasyRide
     * @return true
     */
    public static boolean isMotoOrEasyRide(){
        return  isMoto() || isEasyRide();
    }

    /**
     * MotoGy
     * @return true 表示是MotoGy
     */
    public static boolean isMotorGy(){
        // Matches only "_moto_gy", so isMoto and isMotoOrEasyRide are both false for this flavor.
        return  "_moto_gy".equals(getBuildFlavor());
    }


    /**
     * Neutral（含 LHU 与 Vivo）
     * @return true 表示是Neutral
     */
    public static boolean isNeutral(){
        // Also true for the LHU flavor and for both flavors matched by isVivo, so code that
        // branches on isNeutral covers those builds as well.
        return  "_neutral".equals(getBuildFlavor()) || isLHU() || isVivo();
    }

    /**
     * Default(stand)
     * @return true 表示是默认
     */
    public static boolean isStand(){
        return  "_stand".equals(getBuildFlavor());
    }

    /**
     * VM
     * @return true 表示是VM
     */
    public static boolean isVM(){
        return  "_vm".equals(getBuildFlavor());
    }

    /**
     * Vivo
     * @return true 表示是Vivo
     */
    public static boolean isVivo(){
        // Two distinct flavor strings count as this variant.
        return  "_vivo".equals(getBuildFlavor()) || "_vivoAllChannels".equals(getBuildFlavor());
    }

    /**
     * Ford
     * @return  true
     */
    public static boolean isFord(){
        return "_ford".equals(getBuildFlavor());
    }

    public static boolean onlyStartupVmWhenShowIn(){
        boolean result = true;
        if(isSdk() ){
            result = true;
        }
        L.d(TAG, "onlyStartupVmWhenShowIn: " + result);
        return result;
    }

    /**
     * SDK
     * @return true 表示是SDK
     */
    public static boolean isSdk(){
        return  "sdk".equals(getBuildFlavor());
    }

    public static boolean isSHCarPoc(){
        return true;
    }

    /**
     * SDK 支持系统导航栏
     */
    public static boolean supportVmSystemNaviBar() {
        // Only the sdk flavor with a non-null VM config can enable this; every other case falls
        // through to false.
        if(isSdk()) {
            EcVmConfig config = KeyConfig.sdkConfig().getVmConfig();
            if (config != null) {
                return config.isSupportSystemNaviBar();
            }
        }
        L.d(TAG, "supportVmSystemNaviBar: " + false);
        return false;
    }

    /**
     * 是否可设置前屏
     *
     * @return true 可设置前屏
     */
    public static boolean supportFrontMirror() {
        // Enabled by one channel check or one exact package name. The same pair of conditions is
        // repeated in getDefaultImportAppMaxNum and supportUnInstallAppOnPhone, so the three must
        // change together.
        boolean result = ChannelUtil.isYQHQ02Channel() || TextUtils.equals("com.sunao.qm.qm_android", AppUtil.getPackageName());
        L.d(TAG, "supportFrontMirror: " + result);
        return result;
    }


    public static int getDefaultImportAppMaxNum(){
        // 特定渠道或包名扩容到6个
        int result = ChannelUtil.isYQHQ02Channel() || TextUtils.equals("com.sunao.qm.qm_android", AppUtil.getPackageName()) ? 6 : 5;
        L.d(TAG, "getDefaultImportAppMaxNum: " + result);
        return result;
    }

    /**
     * 是否是CF包名
     * @return true 是CF包名
     */
    public static boolean isCFPackage() {
        Context context = MainApplication.getInstance();
        // Compares the application context's package name against four exact names, two of them
        // with a .dev suffix. Any other name, including one differing only in case, gives false.
        if ("com.lxt.cfmoto.dev".equals(context.getApplicationContext().getPackageName())) {
            return true;
        } else if ("com.lxt.cfmoto".equals(context.getApplicationContext().getPackageName())) {
            return true;
        } else if ("com.cfmoto.dev".equals(context.getApplicationContext().getPackageName())) {
            return true;
        } else if ("com.cfmoto".equals(context.getApplicationContext().getPackageName())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 是否支持在手机上卸载车机App
     */
    public static boolean supportUnInstallAppOnPhone() {
        boolean result = true;
        // Non-sdk flavors keep the default true. For sdk, the channel/package exception returns
        // true before the config is read; otherwise a missing VM config leaves the result false.
        if (isSdk()) {
            // 特定渠道或包名 始终远程卸载
            if (ChannelUtil.isYQHQ02Channel() || TextUtils.equals("com.sunao.qm.qm_android", AppUtil.getPackageName())) {
                return true;
            }
            result = false;
            EcVmConfig ecVmConfig = KeyConfig.sdkConfig().getVmConfig();
            if (ecVmConfig != null) {
                result = ecVmConfig.isSupportUnInstallAppOnPhone();
            }
        }
        L.d(TAG, "supportUnInstallAppOnPhone: " + result);
        return result;
    }

    /**
     * 启动虚拟屏
     */
    public static boolean supportVirtualLauncher() {
        // DebugManager's multi-VM switch overrides everything, so it is checked before the flavor.
        // Non-sdk builds, and sdk builds without a VM config, default to true.
        if (DebugManager.get().supportVmMultiple()) {
            return false;
        }
        if (isSdk()) {
            EcVmConfig ecVmConfig = KeyConfig.sdkConfig().getVmConfig();
            if (ecVmConfig != null) {
                return ecVmConfig.isSupportVirtualLauncher();
            }
        }
        return true;
    }

    /**
     * SDK 支持车企主页自定义宫格主页
     */
    public static boolean supportVmGongGePage() {
        if (isSdk()) {
            EcVmConfig ecVmConfig = KeyConfig.sdkConfig().getVmConfig();
            if (ecVmConfig != null) {
                return ecVmConfig.isSupportVmGongGePage();
            }
        }
        // Unlike supportVirtualLauncher, the fallback here is false, so only an sdk config can
        // turn the custom grid page on.
        return false;
    }

    /**
     * 支持车企APP主页图标
     * 虚拟屏模式下无需显示车企主页图标
     */
    public static boolean supportVmMainIcon() {
        // The icon is never shown while the virtual launcher is on. For non-sdk builds this
        // therefore returns false unless DebugManager's multi-VM switch is set, because
        // supportVirtualLauncher returns true for them otherwise.
        if (supportVirtualLauncher()) {
            return false;
        }
        if (isSdk()) {
            EcVmConfig ecVmConfig = KeyConfig.sdkConfig().getVmConfig();
            if (ecVmConfig != null) {
                return ecVmConfig.isSupportVmMainIcon();
            }
        }
        // DA 连接时支持车企APP主页图标
        PXCForCar pxc = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        // DA counts either when the live connection is connecting to a DA product, or when the
        // connection type last stored under KEY_RECORD_CONNECT_TYPE converts to DA. STANDARD is
        // used when nothing has been stored.
        if ((pxc.isConnecting() && pxc.isDAProduct()) || ConnectType.DA == ConnectType.convertType(SpUtil.getInt(MainApplication.getInstance(), "KEY_RECORD_CONNECT_TYPE", ConnectType.STANDARD.value()))) {
            L.d(TAG, "supportVmMainIcon: true");
            return  true;
        }
        L.d(TAG, "supportVmMainIcon: false");
        return false;
    }

    /**
     * SDK 不支持自定义组件
     */
    public static boolean supportCustomStartup() {
        boolean result = false;
        if (isSdk()) {
            return false;
        }
        L.d(TAG, "supportCustomStartup: " + result);
        return result;
    }

    /**
     * SDK 支持自定义底部导航栏
     */
    public static boolean supportCustomNaviBar() {
        if (isSdk()) {
            EcVmConfig ecVmConfig = KeyConfig.sdkConfig().getVmConfig();
            if (ecVmConfig != null) {
                return ecVmConfig.isSupportCustomNaviBar();
            }
        }
        L.d(TAG, "supportCustomNaviBar: " + false);
        return false;
    }

    /**
     * SDK 支持自定义悬浮底部导航栏
     */
    public static boolean supportCustomFloatNaviBar() {
        // Unlike supportCustomNaviBar, the fallback here is true, so non-sdk builds and sdk builds
        // without a VM config get the floating bar.
        if (isSdk()) {
            EcVmConfig ecVmConfig = KeyConfig.sdkConfig().getVmConfig();
            if (ecVmConfig != null) {
                return ecVmConfig.isSupportCustomFloatNaviBar();
            }
        }
        L.d(TAG, "supportCustomFloatNaviBar: " + true);
        return true;
    }

    /**
     * SDK 支持校验ADB
     */
    public static boolean supportVerifyADB() {
        // ADB verification stays off unless an sdk build's VM config enables it.
        boolean result = false;
        if (isSdk()) {
            EcVmConfig ecVmConfig = KeyConfig.sdkConfig().getVmConfig();
            if (ecVmConfig != null) {
                result = ecVmConfig.isSupportVerifyADB();
            }
        }
        L.d(TAG, "supportVerifyADB: " + result);
        return result;
    }

    public void destroy() {
    }
}
