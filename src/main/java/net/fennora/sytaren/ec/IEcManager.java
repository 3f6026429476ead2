/*
 * Declares the package-private contract for the EC manager. It covers setup through preInit, init
 * and attachBaseContext, forwarding of application lifecycle events, navigation and route
 * planning, and auth replies. It also covers registering listener callbacks and controlling the
 * PXC link and mirror projection. Device connection takes a Wi-Fi Direct or BLE result listener.
 * Overlay and battery requests answer through ProjectionPermission.PermissionRequestCallback.
 */
package net.fennora.sytaren.ec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import net.fennora.sytaren.common.base.WifiDirectConnectHelper;
import net.fennora.sytaren.config.EcConfig;
import net.fennora.sytaren.config.ThirdKeyConfig;
import net.fennora.sytaren.ecsdk.inter.EcInitCallback;
import net.fennora.sytaren.theme.CustomThemeConfig;
import net.fennora.sytaren.utils.BleConnectHelper;

interface IEcManager {
    void init();
    /**
     * The second init overload also takes an EcInitCallback.
     */
    void init(EcInitCallback ecInitCallback);
    int  getEcStatus();
    void planRoute(Activity context, Uri uri);
    void toEcActivity(Activity context, Intent intent);
    boolean isOnNavigation();
    void stopNavigation();
    /**
     * These carry the names and parameters of the Android application lifecycle callbacks, so a
     * host can forward those events one to one.
     */
    void onLowMemory();
    void onTrimMemory(int level);
    void onConfigurationChanged(Configuration newConfig);
    void onTerminate();
    void onDestroy();
    /**
     * authAgree and authRefuse take the same key and did pair.
     */
    void authAgree(String key, String did);
    void authRefuse(String key, String did);
    void sendPhoneSignal(int signalType, int signalStrength);
    /**
     * Each setter registers one listener type, and the interface declares no matching getters or
     * removal methods.
     */
    void setEcDataCallback(EcDataCallback ecDataCallback);
    void setEcAuthCallback(EcAuthCallback ecAuthCallback);
    void setEcDialogCallback(EcDialogCallback ecDialogCallback);
    void setEcStatusCallback(EcStatusCallback ecStatusCallback);
    void setEcToastCallback(EcToastCallback ecToastCallback);
    void setEcActionCallback(EcActionCallback ecActionCallback);
    void setEcTrackStateCallback(EcTrackStateCallback ecTrackStateCallback);
    void setMotoAuthCallBack(EcMotoAuthCallBack ecMotoAuthCallBack);
    void setPrintLog(boolean isPrint);
    void setPrintPxsjLog(boolean isPrint);
    void startLbsOnce();

    void disconnectEc();
    void startPXC();
    void stopPXC();
    void requestMirrorProjection(FragmentActivity activity);
    /**
     * The overload of startPXC takes a delayMillis value, and isPxcConnected reports the link
     * state.
     */
    void startPXC(long delayMillis);
    boolean isPxcConnected();

    /**
     * There are three preInit overloads. Each takes the Application plus one of these: an app key
     * string, a ThirdKeyConfig with a CustomThemeConfig, or a screen string with an EcConfig.
     */
    void preInit(Application application, String EcAppkey);

    void preInit(Application application, ThirdKeyConfig thirdKeyConfig, CustomThemeConfig customThemeConfig);

    void preInit(Application application, String screen, EcConfig ecConfig);

    void attachBaseContext(Context base);

    void setAllowMirror(boolean isAllow);

    boolean isAllowMirror();

    boolean isProjectionConnected();

    void stopMirror();

    void connectDevice(String deviceId, WifiDirectConnectHelper.OnQrConnectResultListener onConnectResultListener);

    /**
     * This overload adds an int wifiConnectSleep. connectDeviceByBle reports through
     * BleConnectHelper's listener instead of WifiDirectConnectHelper's.
     */
    void connectDevice(String deviceId, WifiDirectConnectHelper.OnQrConnectResultListener onConnectResultListener, int wifiConnectSleep);

    void connectDeviceByBle(String deviceId, BleConnectHelper.OnConnectResultListener onConnectResultListener);

    void reconnectedEc(EcReconnectCallback callback, int delayTime);

    /**
     * Both Amap privacy updates take a Context and allowSaveEncBinFile, and only this one also
     * takes privacyAgree.
     */
    void updateAmapPrivacyShow(Context context, boolean privacyAgree, boolean allowSaveEncBinFile);

    void updateAmapPrivacyAgree(Context context, boolean allowSaveEncBinFile);

    /**
     * Both requests need a FragmentActivity and report a single boolean through the same callback
     * type.
     */
    void requestAlertWindowPermission(FragmentActivity fragmentActivity, ProjectionPermission.PermissionRequestCallback permissionRequestCallback);

    void requestIgnoreBatteryOptimization(FragmentActivity fragmentActivity, ProjectionPermission.PermissionRequestCallback permissionRequestCallback);
}
