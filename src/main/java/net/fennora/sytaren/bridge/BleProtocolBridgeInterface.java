/*
 * Lists the callbacks for commands and states that come from the car over Bluetooth, plus init and
 * the current channel. BleRespBridgeImpl reaches it through BleProtocolBridge.getImpl(). It calls
 * onBleHandShakeResponse with the handshake body, and one of the onBuildNet* methods according to
 * the build-net status.
 */
package net.fennora.sytaren.bridge;

import java.util.HashMap;

/**
 * 车机蓝牙协议（仪表/HUD）收到的指令
 */
public interface BleProtocolBridgeInterface {

    void init();

    void onReceiveSyncTime();

    void onReceiveQueryWeather();

    void onReceiveQueryAltitude();

    void onReceiveLocation();

    void onReceiveVanReportSupportMode();

    void onReceiveVan(HashMap<Byte, Integer> vanMap);

    void onReceiveConsumeOilHistory(String consumeJson);

    void onReceiveAppMessageConfig(boolean isSmsOpen, boolean isNotificationOpen, boolean isPhoneCallOpen);

    void onReceiveCallConfig(boolean isSupport);

    void onBleHandShakeResponse(String bleHandShakeResponse, boolean isNewProtocol);

    void onBuildNetUsePhoneAp();

    void onBuildNetNeedPhoneBuild(String hotspotName);

    void onBuildNetSucceed(String json);

    /**
     * BleRespBridgeImpl calls this with the status JSON one second after the pending status
     * arrives.
     */
    void onBuildNetAuthPending(String json);

    void onBuildNetAuthFail(String json);

    void onReceiveEcBtpNotifyCarNetInfo(String object);

    void onReceiveQueryTime();

    void onReceiveQueryWeatherNew();

    void onReceiveQueryGps();

    void onReceiveNaviHud(boolean hudOn, int maxNaviIcon);

    void onDeviceConnected();

    void verifyResult(boolean isRight, String imei);

    String getBleChannel();

}
