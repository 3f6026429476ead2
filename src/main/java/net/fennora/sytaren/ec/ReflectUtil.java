/*
 * Static entry points, named by the prefix convention below, that route events into the EC manager
 * and its sub-managers. Most methods pass their arguments unchanged to a method on
 * EcManager.getManager(). Twin space, music control, custom protocol, Bluetooth and settings
 * events first fetch a sub-manager through a static EcManager getter. They act only when it is the
 * concrete implementation, so null or any other type drops the event. The class keeps no state of
 * its own.
 */
package net.fennora.sytaren.ec;

import android.app.Activity;
import android.app.Application;

import androidx.fragment.app.FragmentActivity;

import net.fennora.sytaren.bridge.NaviBridgeInterface;
import net.fennora.sytaren.ec.bluetooth.BluetoothConnectManager;
import net.fennora.sytaren.ec.bluetooth.IBluetoothConnectManager;
import net.fennora.sytaren.ec.music.IMusicControlManager;
import net.fennora.sytaren.ec.music.MusicControlManager;
import net.fennora.sytaren.ec.protocol.CustomProtocolManager;
import net.fennora.sytaren.ec.protocol.ICustomProtocolManager;
import net.fennora.sytaren.ec.settings.EcSettings;
import net.fennora.sytaren.ec.settings.IEcSettings;
import net.fennora.sytaren.ec.twinspace.ITwinSpaceManager;
import net.fennora.sytaren.ec.twinspace.TwinSpaceApp;
import net.fennora.sytaren.ec.twinspace.TwinSpaceManager;
import net.fennora.sytaren.utils.L;

/**
 * SDK反射的方法
 * 有类改名建议(打印调用日志) 1.根据规则去EC端搜索名字 2.修改方法名称
 * 禁止修改类名和方法名---》新建方法
 */


/*
 *
 * 前缀说明
 * ec- 接口前缀 废弃
 * on 回调前缀--> 由EC-SDK过来的反射调用
 * request-请求，发起请求时a.使用request前缀，当在某处标记标志位b.保持request-+1+属性名的标志位c.结果通过on前缀添加
 *
 * */
public class ReflectUtil {

    // 传HUID入口
    public static void onReceiveHuid(String phdid) {
        // The id is forwarded without a null check.
        EcManager.getManager().onReceiveHuid2(phdid);
    }

    // 传输类型入口
    public static void onReceiveTransportType(int transportType) {
        EcManager.getManager().onReceiveTransportType2(transportType);
    }

    // 传车机名称入口
    public static void onReceiveHuName(String huName) {
        EcManager.getManager().onReceiveHuName2(huName);
    }

    // 虚拟投屏连接成功
    public static void ecVirtualProjectionSuccess() {
        EcManager.getManager().onVirtualProjectionSuccess();
    }

    // 是否发起虚拟投屏请求中
    public static boolean isRequestMirrorProjection() {
        // Read from the manager on every call, since nothing is cached here.
        return EcManager.getManager().isMirrorProjectionRequesting();
    }

    // 主动发起虚拟投屏
    public static void requestMirrorProjection(FragmentActivity activity) {
        EcManager.getManager().requestMirrorProjection(activity);
    }

    // 投屏连接成功
    public static void ecMirrorProjectionSuccess() {
        EcManager.getManager().onMirrorProjectionSuccess();
    }

    // 是否发起显示悬浮窗请求
    public static boolean isRequestAlertWindowPermission() {
        return EcManager.getManager().isAlertWindowRequesting();
    }

    // 发起显示悬浮窗请求
    public static void onReceiveRequestAlertPermission(Activity activity) {
        EcManager.getManager().onReceiveRequestAlertPermission(activity);
    }

    // 发起录屏请求
    public static void onReceiveRequestMediaProjection(Activity activity) {
        EcManager.getManager().onReceiveRequestMediaProjection(activity);
    }

    //处理录屏权限
    public static void onHandleMediaProjectionPermission(boolean isPermissionGranted) {
        // Reached from ProjectionPermissionFragment.onActivityResult after a waiting
        // screen-capture callback has been answered.
        EcManager.getManager().onHandleMediaProjectionPermission(isPermissionGranted);
    }

    public static boolean showEcToast(String tips) {
        // The manager's boolean is returned to the caller unchanged.
        return EcManager.getManager().showEcToast2(tips);
    }

    public static void onUpdateLockTimerWhenScreenOff() {
        // Takes no arguments and only triggers the manager's lock-timer update.
        EcManager.getManager().updateLockTimerWhenScreenOff();
    }

    public static void onReceiveOpenNaviSwitchForeground(Activity activity) {
        // Of the three Foreground entry points, only the true-mirror one keeps the Foreground
        // suffix in the manager method it calls.
        EcManager.getManager().onReceiveOpenNaviSwitch(activity);
    }

    public static void onReceiveOpenLocalMusicSwitchForeground(Activity activity) {
        EcManager.getManager().onReceiveOpenLocalMusicSwitch(activity);
    }

    public static void onReceiveTrueMirrorSwitchForeground(Activity activity) {
        EcManager.getManager().onReceiveTrueMirrorSwitchForeground(activity);
    }

    //发起后台定位权限申请回调
    public static void onReceiveRequestBackgroundLocation(Activity activity) {
        EcManager.getManager().onReceiveRequestBackgroundLocation(activity);
    }

    //存储权限
    public static void onReceiveRequestReadExternalStoragePermission(Activity activity) {
        EcManager.getManager().onReceiveRequestReadExternalStoragePermission(activity);
    }

    public static void ecPreInit(Application application, String appKey, String screen) {
        // The last two initSdk arguments are null, so only the application, app key and screen
        // come from the caller.
        EcManager.getManager().initSdk(application, appKey, screen, null, null);
    }

    public static void ecStartPXCByAccessory() {
        // An accessory-triggered start maps to enableMirror and not to startPXC.
        EcManager.getManager().enableMirror();
    }

    public static void ecPXCConnected() {
        // The connected event uses the 2-suffixed manager method, while the disconnected event
        // uses the plain one.
        EcManager.getManager().onPxcConnected2();
    }

    public static void ecPXCDisconnected() {
        EcManager.getManager().onPxcDisconnected();
    }

    public static void onReceiveCarInstallApp(TwinSpaceApp app) {
        // When the getter returns null or another implementation, the event is dropped without a
        // log line, and the same holds for every twin-space entry below.
        ITwinSpaceManager ecTwinSpaceManager = EcManager.getTwinSpaceManager();
        if (ecTwinSpaceManager instanceof TwinSpaceManager) {
            ((TwinSpaceManager) ecTwinSpaceManager).callbackCarInstallApp(app);
        }
    }

    public static void onReceiveCarInstallAppByMarker(TwinSpaceApp app) {
        ITwinSpaceManager ecTwinSpaceManager = EcManager.getTwinSpaceManager();
        if (ecTwinSpaceManager instanceof TwinSpaceManager) {
            ((TwinSpaceManager) ecTwinSpaceManager).callbackCarInstallAppByMarker(app);
        }
    }

    public static void onReceiveCarInstallAppByDownload(TwinSpaceApp app) {
        ITwinSpaceManager ecTwinSpaceManager = EcManager.getTwinSpaceManager();
        if (ecTwinSpaceManager instanceof TwinSpaceManager) {
            ((TwinSpaceManager) ecTwinSpaceManager).callbackCarInstallAppByDownload(app);
        }
    }

    public static void onReceiveCarDownloadInstallRom() {
        ITwinSpaceManager ecTwinSpaceManager = EcManager.getTwinSpaceManager();
        if (ecTwinSpaceManager instanceof TwinSpaceManager) {
            ((TwinSpaceManager) ecTwinSpaceManager).callbackDownloadInstallRom();
        }
    }

    public static void onReceiveCarUninstallRom() {
        ITwinSpaceManager ecTwinSpaceManager = EcManager.getTwinSpaceManager();
        if (ecTwinSpaceManager instanceof TwinSpaceManager) {
            ((TwinSpaceManager) ecTwinSpaceManager).callbackUninstallRom();
        }
    }

    public static void onVmAppStoped(String packageName) {
        // The same pattern applies here: the stopped package name reaches only a
        // MusicControlManager.
        IMusicControlManager ecMusicControlManager = EcManager.getMusicControlManager();
        if (ecMusicControlManager instanceof MusicControlManager) {
            ((MusicControlManager) ecMusicControlManager).onVmAppStoped(packageName);
        }
    }

    public static void onAppOpenPage(TwinSpaceApp app) {
        ITwinSpaceManager ecTwinSpaceManager = EcManager.getTwinSpaceManager();
        if (ecTwinSpaceManager instanceof TwinSpaceManager) {
            ((TwinSpaceManager) ecTwinSpaceManager).onAppOpenPage(app);
        }
    }

    public static void onAppClosePage(TwinSpaceApp app) {
        ITwinSpaceManager ecTwinSpaceManager = EcManager.getTwinSpaceManager();
        if (ecTwinSpaceManager instanceof TwinSpaceManager) {
            ((TwinSpaceManager) ecTwinSpaceManager).onAppClosePage(app);
        }
    }

    public static void onReceiveCustomProtocol(int code, byte[] data) {
        // The code and byte array are forwarded as received and are not copied here.
        ICustomProtocolManager ecCustomProtocolManager = EcManager.getCustomProtocolManager();
        if (ecCustomProtocolManager instanceof CustomProtocolManager) {
            ((CustomProtocolManager) ecCustomProtocolManager).callbackReceiveCustomProtocol(code, data);
        }
    }

    public static void onReceiveBluetoothIsConnected(boolean isConnect) {
        // Unlike the twin-space entry points, the manager is logged before the type check, so a
        // dropped Bluetooth event still leaves a trace.
        IBluetoothConnectManager ecBluetoothConnectManager = EcManager.getBluetoothConnectManager();
        L.d("ReflectUtil", "onReceiveBluetoothIsConnected() isConnect=" + isConnect+ " ,bluetoothConnectManager:" + ecBluetoothConnectManager);
        if (ecBluetoothConnectManager instanceof BluetoothConnectManager) {
            ((BluetoothConnectManager)ecBluetoothConnectManager).onReceiveBluetoothIsConnected(isConnect);
        }
    }

    /**
     * linked and localServerPort are forwarded as given to the settings callback.
     */
    public static void ecUploadNetLinkInfo(boolean linked, int localServerPort) {
        // Dropped when the settings getter does not return an EcSettings instance.
        IEcSettings ecEcSettings = EcManager.getEcSettings();
        if (ecEcSettings instanceof EcSettings) {
            ((EcSettings)ecEcSettings).callbackNetLinkInfoStatus(linked, localServerPort);
        }
    }

    public static void onUnInstallAppState(String pkg, int state) {
        IMusicControlManager ecMusicControlManager = EcManager.getMusicControlManager();
        if (ecMusicControlManager instanceof MusicControlManager) {
            ((MusicControlManager) ecMusicControlManager).onUnInstallAppState(pkg, state);
        }
    }

    public static void onReceiveRequestBluetoothEnable(String callbackTag) {
        // callbackTag is passed on unchanged, with the same logging and type check as the
        // connection event.
        IBluetoothConnectManager ecBluetoothConnectManager = EcManager.getBluetoothConnectManager();
        L.d("ReflectUtil", "onReceiveRequestBluetoothEnable() bluetoothConnectManager:" + ecBluetoothConnectManager);
        if (ecBluetoothConnectManager instanceof BluetoothConnectManager) {
            ((BluetoothConnectManager)ecBluetoothConnectManager).callbackRequestBluetoothEnable(callbackTag);
        }
    }

    public static void onReceiveRequestBluetoothPermission(String callbackTag) {
        IBluetoothConnectManager ecBluetoothConnectManager = EcManager.getBluetoothConnectManager();
        L.d("ReflectUtil", "onReceiveRequestBluetoothPermission() bluetoothConnectManager:" + ecBluetoothConnectManager);
        if (ecBluetoothConnectManager instanceof BluetoothConnectManager) {
            ((BluetoothConnectManager)ecBluetoothConnectManager).callbackRequestBluetoothPermission(callbackTag);
        }
    }

    public static void onReceiveRequestIgnoreBatteryOptimization(Activity activity) {
        // Handled by the main manager, not a sub-manager, and the activity is passed through for
        // the request.
        EcManager.getManager().onReceiveRequestIgnoreBatteryOptimization(activity);
    }

    /**
     * MOTO登录
     */
    public static void onMotoLogin(NaviBridgeInterface.OnMotoLoginListener onMotoLoginListener) {
        // The listener is handed to showMotoLogin, and this class never calls it itself.
        EcManager.getManager().showMotoLogin(onMotoLoginListener);
    }

    // 授权连接
    public static boolean onReceiveAuthConnect(String authKey, String groupId) {
        // The boolean result of onReceiveAuthConnect2 is returned to the caller as is.
        return EcManager.getManager().onReceiveAuthConnect2(authKey, groupId);
    }
}
