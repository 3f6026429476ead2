/*
 * Reassembles raw BLE bytes from the HUD into packets and routes each one by command number: some
 * go to the data controller, some go to the registered listeners, and some drive the network setup
 * with the car. Bytes left over after the last whole packet are kept and put in front of the next
 * read. A build-net request from the car stores its status and picks a path: resend the response,
 * share a phone hotspot, discover the car over mDNS, or take the car's own network details. A
 * Wi-Fi state receiver re-runs the hotspot path once the Wi-Fi state matches what the hotspot
 * needs. The handshake response starts the protocol timer in BleDeviceInfoManager, and a later
 * handshake request (command 48) stops it.
 */
package net.fennora.sytaren.ble;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.ble.bean.BuildNetStatusInfo;
import net.fennora.sytaren.ble.bean.ConsumeOilHistoryInfo;
import net.fennora.sytaren.ble.bean.HandShakeReqInfo;
import net.fennora.sytaren.ble.bean.HandShakerRespInfo;
import net.fennora.sytaren.ble.bean.NotifyCarNetInfo;
import net.fennora.sytaren.ble.bean.PhoneApInfo;
import net.fennora.sytaren.ble.controller.BleDataController;
import net.fennora.sytaren.ble.listener.HudInfoCallback;
import net.fennora.sytaren.ble.listener.OnBleToAppCallBack;
import net.fennora.sytaren.ble.model.Packet;
import net.fennora.sytaren.ble.model.PacketBuildNetCompleteResponse;
import net.fennora.sytaren.ble.model.PacketBuildNetRequest;
import net.fennora.sytaren.ble.model.PacketBuildNetResponse;
import net.fennora.sytaren.ble.model.PacketConsumeOilHistoryRequest;
import net.fennora.sytaren.ble.model.PacketHandShakeRequest;
import net.fennora.sytaren.ble.model.PacketHandShakeResponse;
import net.fennora.sytaren.ble.model.PacketHotspotInfoResponse;
import net.fennora.sytaren.ble.model.PacketVANNonRealtimeRequest;
import net.fennora.sytaren.ble.model.PacketVANRealtimeRequest;
import net.fennora.sytaren.ble.receiver.WifiStatusChangeReceiver;
import net.fennora.sytaren.bridge.BleBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.WifiDirectConnectHelper;
import net.fennora.sytaren.common.base.WifiDirectScanner;
import net.fennora.sytaren.common.base.WifiDirectService;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.sdk_communication.MDNSClient;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MD5Utils;
import net.fennora.sytaren.utils.WifiHotspotUtils;
import net.fennora.sytaren.utils.WifiUtls;

public class BleParser {

    private static final String TAG = "BleParser";

    /**
     * Set to true when the car sends a build-net request; callers can also set it.
     */
    private boolean isBleNet = false;

    /**
     * Set to true once the car asks the phone to open a hotspot (status 2).
     */
    private boolean isBleNetPhoneAP = false;

    private final List<OnBleToAppCallBack> listeners = new ArrayList<>();

    private WifiStatusChangeReceiver receiver;

    private BuildNetStatusInfo mBuildNetStatusInfo;

    private HudInfoCallback hudInfoCallback;

    public BleParser() {
    }

    public void onDestroy() {
        unRegisterWifiStatusReceiver();
    }

    public void addListener(OnBleToAppCallBack listener) {
        listeners.add(listener);
    }


    public void removeListener(OnBleToAppCallBack listener) {
        listeners.remove(listener);
    }

    public void setHudInfoCallback(HudInfoCallback hudInfoCallback) {
        this.hudInfoCallback = hudInfoCallback;
    }


    public void removeHudInfoCallback() {
        this.hudInfoCallback = null;
    }

    /**
     * 停止对HUD推送
     */
    public void stopSendHudInfo() {
        if (this.hudInfoCallback != null) {
            this.hudInfoCallback.stopSendHudInfo();
        }
    }

    /**
     * Tail bytes from the last parse that did not yet form a whole packet, or null when none are
     * pending.
     */
    private byte[] remainsData;

    /**
     * Listeners get the raw array before reassembly. Only the first length bytes of data are used;
     * for example, 3 pending bytes and length 10 give a 13-byte buffer with the pending bytes
     * first.
     */
    public void onReadData(byte[] data, int length) {
        for (OnBleToAppCallBack listener : listeners) {
            listener.onRawData(data);
        }
        int extra = 0;
        if (remainsData != null && remainsData.length > 0) {
            extra = remainsData.length;
        }
        byte[] allData = new byte[length + extra];
        if (extra > 0) {
            System.arraycopy(remainsData, 0, allData, 0, remainsData.length);
        }
        System.arraycopy(data, 0, allData, extra, length);
        parsePackets(allData);
    }


    /**
     * Walks the buffer from offset 0 and keeps packet order. A null parse means the packet is not
     * complete yet, so the tail from i is saved for the next read. A bad packet skips one byte to
     * find the next start. A bad length also saves the tail, and any other error drops the buffer.
     * Remaining bytes are cleared only when the loop uses the whole buffer.
     */
    public void parsePackets(byte[] data) {
        int length = data.length;
        int i = 0;
        while (i < length) {
            try {
                Packet packet = Packet.parse(data, i);
                if (packet == null) {
                    remainsData = Arrays.copyOfRange(data, i, length);
                    return;
                }
                parsePacket(packet);
                // The next packet starts getLength() + 1 bytes on; for example, a packet at 0 with
                // length 9 moves i to 10.
                i += packet.getLength() + 1;
            } catch (Packet.IllegalPacketException pE) {
                i++;
            } catch (Exception e) {
                if (e instanceof Packet.IllegalPacketLengthException) {
                    byte[] remains = new byte[length - i];
                    System.arraycopy(data, i, remains, 0, remains.length);
                    remainsData = remains;
                } else {
                    e.printStackTrace();
                    remainsData = null;
                }
                return;
            }
        }
        remainsData = null;
    }

    /**
     * Command numbers not listed here are logged and ignored. The casts in the cases depend on
     * Packet.parse returning the matching packet subclass for that command.
     */
    public void parsePacket(Packet packet) {
        if (packet == null) {
            return;
        }
        L.d(TAG, "receive packet  == " + packet.toString());
        switch (packet.getCommand()) {
            case 1://同步时间
                commandSyncTime();
                break;
            case 2://天气
                commandWeather();
                break;
            case 3:
                commandLocation();
                break;
            case 4:
                commandTheme();
                break;
            case 7:
                commandAltitude();
                break;
            case 8:
                commandCompass();
                break;
            case 32:
                commandPhoneRing();
                break;
            case 34:
                commandAppMessage(packet);
                break;
            case 35:
                commandKeyboard();
                break;
            case 48:
                // Stops the protocol timer before the request is handled; when this arrives within
                // the timer window, the new protocol is chosen.
                BleDeviceInfoManager.get().stopTimer();
                HandShakeReqInfo handShakeReqInfo = GsonUtils.fromJson(((PacketHandShakeRequest) packet).getJSON(), HandShakeReqInfo.class);
                L.d(TAG, "handShakeReqInfo : " + handShakeReqInfo.toString());
                commandClientInfo();
                break;
            case 49://车辆handshake
                commandVanHandShake();
                break;
            case 50://车辆实时数据
                commandVanRealtime(packet);
                break;
            case 51://车辆非实时数据
                commandVanNoneRealtime(packet);
                break;
            case 53://油耗历史数据
                commandConsumeOilHistory(((PacketConsumeOilHistoryRequest) packet).getData());
                break;
            case 80://连网请求
                BuildNetStatusInfo buildNetStatusInfo = GsonUtils.fromJson(((PacketBuildNetRequest) packet).getJSON(), BuildNetStatusInfo.class);
                L.d(TAG, "buildNetStatusInfo == " + buildNetStatusInfo.toString());
                commandRequestBuildNet(buildNetStatusInfo);
                break;
            case 83:
                // The payload JSON is read from offset 3 of the packet.
                NotifyCarNetInfo carNetInfo = GsonUtils.fromJson(packet.getJSON(3), NotifyCarNetInfo.class);
                L.d(TAG, "carNetInfo == " + carNetInfo.toString());
                // Resets the retry count so each new notify gets its own set of connect attempts.
                reTryTimes = 0;
                commandNotifyCarNetInfo(carNetInfo);
                break;
            case 20:
                if (hudInfoCallback != null) hudInfoCallback.startSendHudInfo();
                break;
        }
    }


    public void commandSyncTime() {
        BleDataController.get().commandSyncTime();
    }


    public void commandWeather() {
        BleDataController.get().commandWeather();
    }


    public void commandLocation() {
        BleDataController.get().commandLocation();
    }

    public void commandTheme() {
        BleDataController.get().commandTheme();
    }

    public void commandAltitude() {
        BleDataController.get().commandAltitude();
    }


    public void commandCompass() {
        BleDataController.get().commandCompass();
    }

    public void commandPhoneRing() {
        BleDataController.get().commandPhoneRing();
    }

    public void commandAppMessage(Packet packet) {
        BleDataController.get().commandAppMessage(packet);
    }

    public void commandKeyboard() {
        BleDataController.get().commandKeyboard();
    }

    /**
     * 首先和车上进行二次handshake
     * 连接硬件之后需要发送给车机 连网请求给
     */
    public void commandClientInfo() {
        // The build-net response is sent only for the new protocol, with the HUD connected and no
        // car connection already in progress.
        if (BleDeviceInfoManager.get().needNewProtocol() && BleDispatcher.get().isHudConnected() && !PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting()) {
            sendBuildNetResponse();
        }
    }

    public void commandVanHandShake() {
        if (listeners != null) {
            for (OnBleToAppCallBack listener : listeners) {
                listener.onPacketCommand((byte) 49);
            }
        } else {
            L.e(TAG, "listeners = null");
        }
    }


    public void commandVanRealtime(Packet packet) {
        // Realtime and non-realtime values reach listeners through the same onChanged call; the
        // keys are byte-sized codes.
        HashMap<Byte, Integer> info = ((PacketVANRealtimeRequest) packet).getInfo();
        if (listeners != null) {
            for (OnBleToAppCallBack listener : listeners) {
                listener.onChanged(info);
            }
        }
    }


    public void commandVanNoneRealtime(Packet packet) {
        HashMap<Byte, Integer> info = ((PacketVANNonRealtimeRequest) packet).getInfo();
        if (listeners != null) {
            for (OnBleToAppCallBack listener : listeners) {
                listener.onChanged(info);
            }
        }
    }

    public void commandConsumeOilHistory(List<ConsumeOilHistoryInfo> info) {
        BleDataController.get().commandConsumeOilHistory(info);
    }



    /**
     * The request is stored so reBuildNet and the Wi-Fi receiver can replay it later.
     */
    public void commandRequestBuildNet(BuildNetStatusInfo buildNetStatusInfo) {
        isBleNet = true;
        mBuildNetStatusInfo = buildNetStatusInfo;
        handleCarBuildNetStatus(buildNetStatusInfo);
    }


    /**
     * The payload is rejected when it is null, has no data, has a count that does not match the
     * list size, or has an empty list. Only the first entry is used, and it is connected on port
     * 10930. A failed connect calls this method again while reTryTimes is below RETRY_TIME, so
     * there are at most three attempts: 0 fails and becomes 1, 1 fails and becomes 2, then 2 is
     * not below 2 and it stops. A host that cannot be resolved ends with no retry.
     */
    public void commandNotifyCarNetInfo(NotifyCarNetInfo carNetInfo) {
        L.d(TAG, "commandNotifyCarNetInfo()");
        if (carNetInfo == null) {
            L.e(TAG, "arNetInfo == null");
            return;
        }
        if (carNetInfo.getData() == null) {
            L.e(TAG, "carNetInfo.getData() == null");
            return;
        }
        if (carNetInfo.getCnt() != carNetInfo.getData().size()) {
            L.e(TAG, "carNetInfo.getCnt() != carNetInfo.getData().size()");
            return;
        }
        if (carNetInfo.getData().size() <= 0) {
            L.e(TAG, "carNetInfo.getData().size() <= 0");
            return;
        }
        NotifyCarNetInfo.Data data = carNetInfo.getData().get(0);
        try {
            InetAddress inetAddress = InetAddress.getByName(data.getIp());
            boolean success = MDNSClient.getInstance().tryConnectToServer(inetAddress, 10930, null);
            if (success) {
                return;
            }
            if (reTryTimes < RETRY_TIME) {
                reTryTimes++;
                L.d(TAG, "reTryTimes " + reTryTimes);
                commandNotifyCarNetInfo(carNetInfo);
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            L.e(TAG, e);
        }
    }


    /**
     * Extra connect attempts allowed after the first failed one in commandNotifyCarNetInfo.
     */
    static final int RETRY_TIME = 2;

    private int reTryTimes = 0;

    private final Handler buildNetHandler = new Handler(Looper.getMainLooper());
    private final Runnable buildNetRunnable = new Runnable() {
        @Override
        public void run() {
            L.d(TAG, "Runnable sendBuildNetResponse()");
            buildNetHandler.postDelayed(this, 1000);
            new PacketBuildNetResponse();
        }
    };


    /**
     * 开启定时 连网请求
     */
    public void reBuildNet() {
        L.d(TAG, "reBuildNet");
        if (mBuildNetStatusInfo == null) return;
        sendBuildNetResponse();
    }

    public void setBleNet(boolean bleNet) {
        isBleNet = bleNet;
    }

    public boolean isBleNet() {
        L.d(TAG, "isBleNet = " + isBleNet);
        return isBleNet;
    }

    public void setBleNetPhoneAP(boolean bleNetPhoneAP) {
        isBleNetPhoneAP = bleNetPhoneAP;
    }

    public boolean isBleNetPhoneAP() {
        return isBleNetPhoneAP;
    }

    /**
     * The status is stored as the connection type before the switch, so values the switch does not
     * handle are still recorded.
     */
    private void handleCarBuildNetStatus(BuildNetStatusInfo buildNetStatusInfo) {
        L.d(TAG, "handleCarBuildNetStatus()");
        BleDeviceInfoManager.get().setNetConnectType(buildNetStatusInfo.getStatus());
        switch (buildNetStatusInfo.getStatus()) {
            case -1: // 重新发送连网请求
                sendBuildNetResponse();
                break;
            // The phone's Wi-Fi state must match what the hotspot mode needs. If it does not, a
            // dialog asks the user to change it, and the Wi-Fi receiver re-runs this path after
            // the change. A valid saved SSID is sent again without creating a new hotspot. On a
            // failed create, the timer that waits for the AP connection is stopped.
            case 2: // 手机开启热点给车机
                stopBuildNetResponse();
                isBleNetPhoneAP = true;
                BleBridge.getImpl().setNeedScanWhenDisconnectEC(false);
                WifiHotspotUtils.initCreateApType();
                if (WifiHotspotUtils.needOpenWifi() && !WifiUtls.isWifiTurnedOn(MainApplication.getInstance())) {
                    L.e(TAG, "isWifiTurnedOff");
                    BleBridge.getImpl().showOpenWifiDialog();
                } else if (!WifiHotspotUtils.needOpenWifi() && WifiUtls.isWifiTurnedOn(MainApplication.getInstance())) {
                    L.e(TAG, "isWifiTurnedOn");
                    BleBridge.getImpl().showCloseWifiDialog();
                } else {
                    if (WifiHotspotUtils.validSsid()) {
                        L.d(TAG, "WifiHotspotUtils.validSsid() == " + WifiHotspotUtils.validSsid() +
                                "   WifiConfiguration  ： " + WifiHotspotUtils.getWifiConfiguration() + "   HotspotReservation ：" + WifiHotspotUtils.getHotspotReservation());
                        sendHotspot2Car(true);
                        return;
                    }
                    WifiHotspotUtils.createHotspot(new WifiHotspotUtils.StatusCallback() {
                        @Override
                        public void createSuccess() {
                            sendHotspot2Car(true);
                        }

                        @Override
                        public void createFailed() {
                            BleBridge.getImpl().stopWaitApConnectTimer();
                        }
                    });
                }
                break;
            case 0: // 通过 mDNS 查找车机
                stopBuildNetResponse();
                MDNSClient.getInstance().startDiscovery();
                break;
            case 1: // 车机下发自身的连网信息
                // Needs Wi-Fi on first; otherwise it asks the user and returns without handling
                // the car's details.
                if (!WifiUtls.isWifiTurnedOn(MainApplication.getInstance())) {
                    BleBridge.getImpl().showOpenWifiDialog();
                    return;
                }
                stopBuildNetResponse();
                handlerReceiveCarECInfo(buildNetStatusInfo.getCarNetDeviceInfo());
                break;
            default:
                stopBuildNetResponse();
                break;
        }
    }

    /**
     * Only mode 8 (a peer-to-peer link) is acted on: it sends the complete packet, starts a Wi-Fi
     * Direct scan and saves the car's MAC. Other modes are only logged.
     */
    private void handlerReceiveCarECInfo(BuildNetStatusInfo.CarNetDeviceInfo carNetDeviceInfo) {
        L.d(TAG, "handlerReceiveCarECInfo()");
        if (carNetDeviceInfo == null) {
            L.e(TAG, "has no car ec information");
            return;
        }
        L.d(TAG, "carNetDeviceInfo = " + carNetDeviceInfo.toString());
        if (carNetDeviceInfo.getMode() == 8) {
            L.d(TAG, "p2p连接");
            new PacketBuildNetCompleteResponse();
            WifiDirectScanner.getInstance(MainApplication.getInstance()).startScanner(false);
            WifiDirectService.saveMacAddress(carNetDeviceInfo.getMac());
        }
    }

    /**
     * The IP field is always sent empty. The packet object is not kept, so anything it sends must
     * come from its constructor. Pass false to resend the details without restarting the AP wait
     * timer.
     */
    public void sendHotspot2Car(boolean startWaitApInitTimer) {
        if (startWaitApInitTimer) {
            BleBridge.getImpl().startWaitApConnectTimer();
        }
        String ssid = WifiHotspotUtils.getWifiHotspotSsid();
        String pwd = WifiHotspotUtils.getWifiHotspotPwd();
        String auth = WifiHotspotUtils.getAuth();
        String ip = "";
        String json = GsonUtils.toJson(new PhoneApInfo(ssid, pwd, auth, ip));
        L.d(TAG, "sendHotspot2Car  ssid  = " + ssid);
        new PacketHotspotInfoResponse(json);

    }

    public void sendBuildNetResponse() {
        L.d(TAG, "sendBuildNetResponse()");
        new PacketBuildNetResponse();

    }

    public void stopBuildNetResponse() {
    }

    /**
     * The receiver is created only on the first call, but it is registered again on every call. It
     * clears the saved AP info when Wi-Fi moves away from the state the hotspot needs. When Wi-Fi
     * reaches that state, and the last request was status 2 with the HUD still connected, it waits
     * 3000 ms on the main thread. It then resets the Wi-Fi Direct helper, stops the scanner, and
     * re-runs the hotspot path.
     */
    public void registerWifiReceiver() {
        L.d(TAG, "registerWifiReceiver()");
        if (receiver == null) {
            receiver = new WifiStatusChangeReceiver(isOpen -> {
                L.e(TAG, "onStatusChange（） isOpen " + isOpen);
                if (WifiHotspotUtils.needOpenWifi()) { //需要 开启
                    if (!isOpen) {
                        WifiHotspotUtils.clearApInfo();
                    } else {
                        if (mBuildNetStatusInfo != null && mBuildNetStatusInfo.getStatus() == 2
                                && BleDispatcher.get().isHudConnected()) {
                            CBThreadPoolExecutor.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    WifiDirectConnectHelper.getInstance(MainApplication.getInstance()).resetExecutorState();
                                    WifiDirectScanner.getInstance(MainApplication.getInstance()).stopScanner(() ->
                                        handleCarBuildNetStatus(mBuildNetStatusInfo)
                                    );
                                }
                            }, 3000);
                        }
                    }
                } else { // 需要 Wi-Fi 关闭
                    if (isOpen) {
                        WifiHotspotUtils.clearApInfo();
                    } else {
                        if (mBuildNetStatusInfo != null && mBuildNetStatusInfo.getStatus() == 2
                                && BleDispatcher.get().isHudConnected()) {
                            CBThreadPoolExecutor.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    WifiDirectConnectHelper.getInstance(MainApplication.getInstance()).resetExecutorState();
                                    WifiDirectScanner.getInstance(MainApplication.getInstance()).stopScanner(() ->
                                        handleCarBuildNetStatus(mBuildNetStatusInfo)
                                    );
                                }
                            }, 3000);
                        }
                    }
                }
            });
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MainApplication.getInstance().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            MainApplication.getInstance().registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregisters only when a receiver was created by registerWifiReceiver.
     */
    public void unRegisterWifiStatusReceiver() {
        if (receiver != null) {
            MainApplication.getInstance().unregisterReceiver(receiver);
        }
    }

    /**
     * Sends status 0 with an MD5 of the device IMEI, then starts the protocol timer. On timeout,
     * stopTimer has already cleared the new-protocol flag unless the UUID forces it, so HUD push
     * usually starts here if a HUD callback is set.
     */
    public void sendBleHandShakePaket() {
        String imei = AppUtil.getImei(MainApplication.getInstance());
        String Md5 = MD5Utils.Md5(imei);

        HandShakerRespInfo info = new HandShakerRespInfo(0, Md5);
        L.d(TAG, "info :  " + GsonUtils.toJson(info));
        new PacketHandShakeResponse(GsonUtils.toJson(info));


        BleDeviceInfoManager.get().startTimer(new BleDeviceInfoManager.TimeCallBack() {
            @Override
            public void onTiming(int current_time) {
            }

            @Override
            public void onTimeOut() {
                if (!BleDeviceInfoManager.get().needNewProtocol() && hudInfoCallback != null) {
                    hudInfoCallback.startSendHudInfo();
                }
            }
        });
    }
}
