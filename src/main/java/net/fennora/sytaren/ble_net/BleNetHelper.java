/*
 * Drives the Bluetooth-triggered network setup between the phone and a car unit from one lazily
 * created instance. Depending on the incoming message, it asks the car to build a network, creates
 * or reuses a phone hotspot and sends its credentials to the car, or starts Wi-Fi Direct scanning
 * for the car's reported MAC. When the car reports its address, it probes that address before
 * telling listeners, retrying on a timer. Shared state includes the status code, the retry
 * counter, connection flags and the last hotspot SSID/password, which are kept in shared
 * preferences and restored on construction. A Wi-Fi state receiver reruns the phone-hotspot path
 * once the user has switched Wi-Fi to the state the hotspot needs.
 */
package net.fennora.sytaren.ble_net;

import android.content.IntentFilter;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.ble_net.bean.BuildNetStatusInfo;
import net.fennora.sytaren.ble_net.bean.NotifyCarNetInfo;
import net.fennora.sytaren.bridge.BleBridge;
import net.fennora.sytaren.bridge.BleRespBridge;
import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.WifiDirectConnectHelper;
import net.fennora.sytaren.common.base.WifiDirectScanner;
import net.fennora.sytaren.common.base.WifiDirectService;
import net.fennora.sytaren.sdk_communication.MDNSClient;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.WifiHotspotUtils;
import net.fennora.sytaren.utils.WifiUtls;

public class BleNetHelper {
    private static final String TAG = "BleNetHelper";

    /**
     * Shared-preferences key holding a JSON map with "ssid" and "pwd" entries; its presence at
     * construction turns on needBuildApOnAppStart and isBleNet.
     */
    private static final String SP_BLE_NET_BUILD_AP_INFO = "sp_ble_net_build_ap_info";

    private static BleNetHelper sInstance;

    private boolean isBleNet = false;
    private boolean isBleNetPhoneAP = false;

    private boolean mDeviceConnected = false;
    private boolean bleNetNeedAutoConnect = true;
    private boolean isScanBle = true;

    private boolean needBuildApOnAppStart = false;

    private final List<BleNetHelper.OnEventListener> eventListeners = new ArrayList<>();

    /**
     * Counts failed address probes in notifyCarNetInfo; retries stop once it reaches 5, and
     * reset() or onReceiveEcBtpCarNetInfo set it back to 0.
     */
    private int reTryTimes = 0;

    /**
     * Set to 1 by buildNetUsePhoneAp and to 2 by buildNetNeedPhoneBuild; the Wi-Fi receiver only
     * reruns the hotspot path while it is 1.
     */
    private int mStatus;

    /**
     * A non-empty saved string restores the SSID and password from its map, and missing keys leave
     * those fields null. Construction reads preferences through MainApplication, so the
     * application instance must exist before the first get().
     */
    private BleNetHelper() {
        String preApInfo = SpUtil.getString(MainApplication.getInstance(), SP_BLE_NET_BUILD_AP_INFO, "");
        if (TextUtils.isEmpty(preApInfo)) {
            L.e(TAG, "preApInfo is null");
        } else {
            needBuildApOnAppStart = true;
            isBleNet = true;

            Map<String, String> map = GsonUtils.parseMap(preApInfo);
            preApSsid = map.get("ssid");
            preApPwd = map.get("pwd");
        }
    }

    public boolean isNeedBuildApOnAppStart() {
        return needBuildApOnAppStart;
    }

    public void setNeedBuildApOnAppStart(boolean needBuildApOnAppStart) {
        this.needBuildApOnAppStart = needBuildApOnAppStart;
    }

    public boolean isIsScanBle() {
        return isScanBle;
    }

    public void setIsScanBle(boolean isScanBle) {
        this.isScanBle = isScanBle;
    }

    /**
     * The first call constructs the instance and loads any saved AP info; later calls return that
     * same object.
     */
    public static BleNetHelper get() {
        if (sInstance == null) {
            synchronized (BleNetHelper.class) {
                if (sInstance == null)
                    sInstance = new BleNetHelper();
            }
        }
        return sInstance;
    }

    public void setBleNetNeedAutoConnect(boolean bleNetNeedAutoConnect) {
        this.bleNetNeedAutoConnect = bleNetNeedAutoConnect;
    }

    public boolean isBleNetNeedAutoConnect() {
        return bleNetNeedAutoConnect;
    }

    /**
     * Null is ignored, but the same listener can be added twice and would then get each event
     * twice; unregistering removes one occurrence.
     */
    public void registerEventListener(OnEventListener listener) {
        if (null != listener) {
            synchronized (eventListeners) {
                eventListeners.add(listener);
            }
        }
    }

    public void unRegisterEventListener(OnEventListener listener) {
        synchronized (eventListeners) {
            eventListeners.remove(listener);
        }
    }

    /**
     * Listeners are called while the list lock is held and the list is iterated directly, so a
     * callback must not register or unregister listeners on the same thread.
     */
    private void notifyCreateAp(boolean isSuccess) {
        synchronized (eventListeners) {
            for (OnEventListener listener : eventListeners) {
                if (listener != null) {
                    listener.onCreateApp(isSuccess);
                }
            }
        }
    }

    private void notifyOpenWifi() {
        synchronized (eventListeners) {
            for (OnEventListener listener : eventListeners) {
                if (listener != null) {
                    listener.onOpenWifi();
                }
            }
        }
    }

    private void notifyCloseWifi() {
        synchronized (eventListeners) {
            for (OnEventListener listener : eventListeners) {
                if (listener != null) {
                    listener.onCloseWifi();
                }
            }
        }
    }

    private void notifyCarNetIpAddress(NotifyCarNetInfo.Data data) {
        synchronized (eventListeners) {
            for (OnEventListener listener : eventListeners) {
                if (listener != null) {
                    listener.notifyCarNetIpAddress(data);
                }
            }
        }
    }

    /**
     * Only the Wi-Fi receiver is released; listeners, flags and saved AP info stay as they are.
     */
    public void onDestroy() {
        unRegisterWifiStatusReceiver();
    }

    /**
     * @param supportBuildNet 是否支持手机创建AP
     */
    public void commandClientInfo(boolean supportBuildNet) {
        L.d(TAG, "commandClientInfo: supportBuildNet = " + supportBuildNet);

        // The request goes straight to the bridge, without the configuration gate used in
        // sendBuildNetRequest, and is skipped while the car link reports it is connecting.
        if (supportBuildNet) {
            if (!PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting()) {
                BleRespBridge.getImpl().sendBuildNetRequest();
            }
        }
    }

    public void reset() {
        reTryTimes = 0;
    }

    /**
     * The first probe runs synchronously and may schedule a retry before the counter is cleared
     * here. Example: first probe fails, count 1, then reset to 0; the delayed probes then count 0
     * to 5, giving up to six retries.
     */
    public void onReceiveEcBtpCarNetInfo(String carNetInfoStr) {
        notifyCarNetInfo(carNetInfoStr);

        reTryTimes = 0;
    }

    public void notifyCarNetInfo(final String carNetInfoStr) {
        NotifyCarNetInfo data = GsonUtils.fromJson(carNetInfoStr, NotifyCarNetInfo.class);

        L.ps(TAG, "commandNotifyCarNetInfo()");
        if (data == null) {
            L.e(TAG, "arNetInfo == null");
            return;
        }
        if (data.getData() == null) {
            L.e(TAG, "carNetInfo.getData() == null");
            return;
        }
        // The declared count must match the list size; an empty list with count 0 passes here and
        // is rejected by the next check.
        if (data.getCnt() != data.getData().size()) {
            L.e(TAG, "carNetInfo.getCnt() != carNetInfo.getData().size()");
            return;
        }
        if (data.getData().size() <= 0) {
            L.e(TAG, "carNetInfo.getData().size() <= 0");
            return;
        }
        // Only the first entry is probed and reported; any further entries are ignored.
        NotifyCarNetInfo.Data dataNotify = data.getData().get(0);
        try {
            // A literal IP string is parsed without a lookup, while a host name may trigger a DNS
            // lookup on the calling thread.
            InetAddress address = InetAddress.getByName(dataNotify.getIp());
            // Success hands the entry to listeners. Failure re-runs this method with the same JSON
            // string after 500 ms until the counter reaches 5, after which listeners hear nothing.
            if (MDNSClient.getInstance().tryConnectToServer(address, 10930, null)) {
                notifyCarNetIpAddress(dataNotify);
            } else {
                if (reTryTimes < 5) {
                    reTryTimes++;
                    L.d(TAG, "reTryTimes " + reTryTimes);
                    CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(() -> notifyCarNetInfo(carNetInfoStr), 500);
                }
            }
        } catch (UnknownHostException e) {
            // An address that cannot be resolved ends the attempt without a retry.
            e.printStackTrace();
            L.e(TAG, e);
        }
    }

    /**
     * 保存创建AP所需要的参数,
     *
     * @param preApSsid 上次连接使用的AP名称
     * @param preApPwd 上次连接使用的AP密码
     */
    public void savePreApInfo(String preApSsid, String preApPwd) {
        // Nothing is saved, and the in-memory values are left unchanged, unless a build on app
        // start is pending.
        if (!needBuildApOnAppStart) {
            L.w(TAG, "savePreApInfo not need save");
            return;
        }

        if (preApSsid != null) {
            preApSsid = preApSsid.trim();
        }
        if (preApPwd != null) {
            preApPwd = preApPwd.trim();
        }

        // Non-empty values of the current hotspot take precedence over the arguments.
        if (!TextUtils.isEmpty(WifiHotspotUtils.getWifiHotspotSsid())) {
            preApSsid = WifiHotspotUtils.getWifiHotspotSsid();
        }
        if (!TextUtils.isEmpty(WifiHotspotUtils.getWifiHotspotPwd())) {
            preApPwd = WifiHotspotUtils.getWifiHotspotPwd();
        }

        // Both values must be non-empty; otherwise neither preferences nor fields change.
        if (!TextUtils.isEmpty(preApSsid) && !TextUtils.isEmpty(preApPwd)) {
            Map<String, String> map = new HashMap<>();
            map.put("ssid", preApSsid);
            map.put("pwd", preApPwd);

            L.d(TAG, "savePreApInfo ssid = " + preApSsid);
            SpUtil.put(MainApplication.getInstance(), SP_BLE_NET_BUILD_AP_INFO, GsonUtils.toJson(map));

            this.preApSsid = preApSsid;
            this.preApPwd = preApPwd;
        } else {
            L.ps(TAG, "error empty ssid or pwd ");
        }
    }

    private String preApSsid;
    private String preApPwd;

    public String getPreApSsid() {
        L.d(TAG, "getPreApSsid return " + preApSsid);
        return preApSsid;
    }

    public String getPreApPwd() {
        // The password is masked in the log; only whether it is null shows.
        L.d(TAG, "getPreApPwd return " + (preApPwd == null ? null : "***"));
        return preApPwd;
    }

    /**
     * Clears memory, preferences and both flags, so the next process start restores nothing.
     */
    public void clearPreApInfo() {
        preApSsid = null;
        preApPwd = null;

        SpUtil.remove(MainApplication.getInstance(), SP_BLE_NET_BUILD_AP_INFO);
        needBuildApOnAppStart = false;
        isBleNet = false;
    }

    public void reBuildNet() {
        L.d(TAG, "reBuildNet");
        sendBuildNetRequest();
    }

    public void setBleNet(boolean bleNet) {
        isBleNet = bleNet;
    }

    public boolean isBleNet() {
        L.d(TAG, "isBleNet = " + isBleNet);
        return isBleNet;
    }

    public boolean isBleNetPhoneAP() {
        return isBleNetPhoneAP;
    }

    public void buildNetUsePhoneAp() {
        // Proceeds when either the build configuration check passes or Bluetooth auto-connect is
        // active.
        if (!BuildConfigBridge.getImpl().isMotoOrEasyRide() && !BleBridge.getImpl().isAutoConnectByBle()) {
            L.d(TAG, "skip auto connect when is not ble connect!");
            return;
        }

        // Marks the phone-hotspot path so the Wi-Fi receiver may call this method again after the
        // user toggles Wi-Fi.
        mStatus = 1;
        isBleNetPhoneAP = true;
        BleBridge.getImpl().setNeedScanWhenDisconnectEC(false);
        stopBuildNetResponse();

        // Sets the hotspot type that needOpenWifi reports, so it must run before the two Wi-Fi
        // checks below.
        WifiHotspotUtils.initCreateApType();

        // Wi-Fi needed but off, or not needed but on, stops here with a dialog. The registered
        // Wi-Fi receiver reruns this method once the state changes.
        if (WifiHotspotUtils.needOpenWifi() && !WifiUtls.isWifiTurnedOn(MainApplication.getInstance())) {
            L.e(TAG, "isWifiTurnedOff");

            notifyOpenWifi();

            BleBridge.getImpl().showOpenWifiDialog();
            return;
        }

        if (!WifiHotspotUtils.needOpenWifi() && WifiUtls.isWifiTurnedOn(MainApplication.getInstance())) {
            L.e(TAG, "isWifiTurnedOn");

            notifyCloseWifi();

            BleBridge.getImpl().showCloseWifiDialog();
            return;
        }

        // A valid existing hotspot is reused and sent at once; otherwise one is created.
        // onlyCallBackSuccess reports success without sending credentials or starting the wait
        // timer, and failure stops that timer.
        WifiHotspotUtils.initCreateApInfo(() -> {

            if (WifiHotspotUtils.validSsid()) {
                L.d(TAG, "WifiHotspotUtils.validSsid() == " + WifiHotspotUtils.validSsid() +
                        "   WifiConfiguration  ： " + WifiHotspotUtils.getWifiConfiguration() +
                        "   HotspotReservation ：" + WifiHotspotUtils.getHotspotReservation());

                notifyCreateAp(true);
                sendHotspot2Car(true);
            } else {

                WifiHotspotUtils.createHotspot(new WifiHotspotUtils.StatusCallback() {
                    @Override
                    public void createSuccess() {
                        notifyCreateAp(true);
                        sendHotspot2Car(true);
                    }

                    @Override
                    public void onlyCallBackSuccess() {
                        notifyCreateAp(true);
                    }

                    @Override
                    public void createFailed() {
                        notifyCreateAp(false);
                        BleBridge.getImpl().stopWaitApConnectTimer();
                    }
                });
            }
        });
    }

    /**
     * 车机通知手机创建AP
     *
     * @param carNetInfoJson 车机网络信息 (JSON)
     */
    public void buildNetNeedPhoneBuild(String carNetInfoJson) {
        // Status 2 keeps the Wi-Fi receiver from rerunning the phone-hotspot path.
        mStatus = 2;

        // With Wi-Fi off, only the dialog is shown and the JSON is not parsed.
        if (!WifiUtls.isWifiTurnedOn(MainApplication.getInstance())) {
            BleBridge.getImpl().showOpenWifiDialog();
            return;
        }

        // A null parse result passes null on, which handlerReceiveCarECInfo logs and ignores.
        BuildNetStatusInfo buildNetStatusInfo = GsonUtils.fromJson(carNetInfoJson, BuildNetStatusInfo.class);
        stopBuildNetResponse();
        handlerReceiveCarECInfo(buildNetStatusInfo == null ? null : buildNetStatusInfo.getCarNetDeviceInfo());
    }

    public void buildNetSucceed() {
        stopBuildNetResponse();

        MDNSClient.getInstance().startDiscovery();
    }

    /**
     * 等待用户授权
     */
    public void buildNetAuthPending() {
        sendBuildNetRequest();
    }

    public void buildNetAuthFail() {
        stopBuildNetResponse();
    }

    public void stopBuildNetResponse() {
    }

    private void handlerReceiveCarECInfo(BuildNetStatusInfo.CarNetDeviceInfo carNetDeviceInfo) {
        L.d(TAG, "handlerReceiveCarECInfo()");
        if (carNetDeviceInfo == null) {
            L.e(TAG, "has no car ec information");
            return;
        }

        L.d(TAG, "carNetDeviceInfo = " + carNetDeviceInfo.toString());
        // Only mode 8 acts: it starts the Wi-Fi Direct scanner and saves the car MAC. Any other
        // mode is just logged.
        if (carNetDeviceInfo.getMode() == 8) {
            L.d(TAG, "p2p连接");
            WifiDirectScanner.getInstance(MainApplication.getInstance()).startScanner(false);
            WifiDirectService.saveMacAddress(carNetDeviceInfo.getMac());
        }
    }

    /**
     * The wait timer starts only on request; the MAC sent to the car is always an empty string.
     */
    public void sendHotspot2Car(boolean needConnectTimer) {
        if (needConnectTimer) {
            BleBridge.getImpl().startWaitApConnectTimer();
        }

        String ssid = WifiHotspotUtils.getWifiHotspotSsid();
        String psw = WifiHotspotUtils.getWifiHotspotPwd();
        String auth = WifiHotspotUtils.getAuth();
        String mac = "";

        L.d(TAG, String.format("sendHotspot2Car ssid:%s、pwd:%s、auth:%s、mac:%s", ssid, "***", auth, mac));
        BleRespBridge.getImpl().sendHotspot2Car(ssid, psw, auth, mac);
    }

    public void sendBuildNetRequest() {
        L.d(TAG, "sendBuildNetRequest()");
        // The same gate as buildNetUsePhoneAp, but using the auto-send-by-BLE flag.
        if (!BuildConfigBridge.getImpl().isMotoOrEasyRide() && !BleBridge.getImpl().isAutoSendBuildNetByBle()) {
            L.e(TAG, "sdk skip send request when not scan");
            return;
        }

        BleRespBridge.getImpl().sendBuildNetRequest();
    }

    private WifiStatusChangeReceiver receiver;

    public void registerWifiReceiver() {

        L.d(TAG, "registerWifiReceiver()");
        // Registers at most once; repeat calls do nothing until unRegisterWifiStatusReceiver
        // clears the field.
        if (receiver == null) {
            receiver = new WifiStatusChangeReceiver(new WifiStatusChangeReceiver.WlanStateListener() {
                @Override
                public void onStatusChange(boolean connected) {
                    L.e(TAG, "onStatusChange（） isOpen " + connected);

                    // Two mirrored branches. A report opposite to the wanted Wi-Fi state clears
                    // the saved hotspot info. The wanted state, with status 1 and a connected
                    // device, hides the dialog and, 3000 ms later on the main thread, stops the
                    // scanner and then reruns buildNetUsePhoneAp.
                    if (WifiHotspotUtils.needOpenWifi()) {
                        // 如果Wifi关闭，则把之前保存的需要创建APP的信息清除
                        if (!connected) {
                            WifiHotspotUtils.clearApInfo();
                        } else if (mStatus == 1 && mDeviceConnected) {
                            BleBridge.getImpl().hideDialog();
                            CBThreadPoolExecutor.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    WifiDirectConnectHelper.getInstance(MainApplication.getInstance()).resetExecutorState();
                                    WifiDirectScanner.getInstance(MainApplication.getInstance()).stopScanner(BleNetHelper.this::buildNetUsePhoneAp);
                                }
                            }, 3000);
                        }
                    } else {

                        // 如果Wifi打开，且需要关闭，则把之前保存的需要创建APP的信息清除
                        if (connected) {
                            WifiHotspotUtils.clearApInfo();
                        } else if (mStatus == 1 && mDeviceConnected) {
                            BleBridge.getImpl().hideDialog();
                            CBThreadPoolExecutor.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    WifiDirectConnectHelper.getInstance(MainApplication.getInstance()).resetExecutorState();
                                    WifiDirectScanner.getInstance(MainApplication.getInstance()).stopScanner(BleNetHelper.this::buildNetUsePhoneAp);
                                }
                            }, 3000);
                        }
                    }
                }
            });
            IntentFilter filter = new IntentFilter();
            // This action string is the platform broadcast for Wi-Fi being enabled or disabled.
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            MainApplication.getInstance().registerReceiver(receiver, filter);
        }
    }

    public void unRegisterWifiStatusReceiver() {
        if (receiver != null) {
            MainApplication.getInstance().unregisterReceiver(receiver);
            // Cleared so a later registerWifiReceiver can create and register a new receiver.
            receiver = null;
        }
    }

    public void onDeviceConnected() {
        mDeviceConnected = true;
    }

    /**
     * Clears the connected and phone-AP flags, which stops the receiver from retrying; mStatus
     * keeps its value.
     */
    public void onDeviceDisconnected() {
        L.d(TAG, "onDeviceDisconnected: ");
        mDeviceConnected = false;
        isBleNetPhoneAP = false;
    }

    /**
     * Callbacks arrive on whichever thread raised the event, including the pool thread for delayed
     * probes, and while the listener lock is held.
     */
    public interface OnEventListener {
        void notifyCarNetIpAddress(NotifyCarNetInfo.Data dateNotify);

        void onCreateApp(boolean isSuccess);

        void onOpenWifi();

        void onCloseWifi();
    }

}
