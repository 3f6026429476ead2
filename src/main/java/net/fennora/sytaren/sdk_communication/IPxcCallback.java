/*
 * Declares the listener that a pairing reports link changes, received car, mirror, page and
 * protocol commands, and queue-size warnings to. PXCBasePair keeps one instance as mPxcCallback,
 * passes it to the heart-beat and custom-protocol receive handlers it registers, and calls the two
 * queue-size methods from its send path. A few methods return a value (int, boolean or a Map), so
 * the implementer answers the caller instead of only observing.
 */
package net.fennora.sytaren.sdk_communication;

import java.util.Map;

import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CAR_ROUND_SCREEN_MIRROR_POS;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CUSTOM_PROTOCOL;
import net.fennora.sytaren.sdk_communication.M2P.MI_M2P_CLIENT_INFO;

import org.json.JSONObject;

/**
 * PXCBasePair hands the same instance to ECP_RECEIVE_HEART_BEAT and ECP_C2P_CUSTOM_PROTOCOL, so
 * one implementer serves both the pair and those handlers and must tolerate calls from each of
 * them.
 */
public interface IPxcCallback {
    void onPxcForRvConnectChanged(boolean bConnected);

    void onPxcForCarConnectChanged(boolean bConnected);

    void onReceiveClientInfoEnd(ECP_C2P_CLIENT_INFO clientInfo);

    /**
     * Unlike onReceiveClientInfoEnd, this returns an int, so the implementer's answer goes back to
     * whoever delivers the client info.
     */
    int onReceiveClientInfo(ECP_C2P_CLIENT_INFO clientInfo);

    void onClientInfoConnectionDisconnect();

    void onReceiveCarInfo(JSONObject result);

    void onReceiveCarVehicleInfo(String oemCarInfo);

    void onReceiveCarInfoNightMode(Boolean mode);

    void onReceiveCarSupportCmds(JSONObject supportCmds);

    void onReceiveStatistics(String key, String value);

    void onReceiveUploadCarTheme(int carTheme);

    void onReceiveHudIconMax(int iconMax);

    void onReceiveFtpSpeed(int up, int down);


    // audio play info
    void onReceiveAudioPlayEnd(ECP_AUDIO_TYPE type);

    // mirror info
    void onReceiveRvInfo(int ecWidth, int ecHeight);

    void onRVSetMirrorStateOn(int width, int height);

    void onRVSetMirrorStateOff();

    /**
     * The touch fields arrive as shorts, so each coordinate lies between -32768 and 32767.
     */
    void onReceiveRvScreenTouch(short action, short x, short y, short pointerId, short pressure);

    void onReceiveDisableDownloadPhoneHud();

    void onReceiveEnabledDownloadPhoneHud(boolean isEnable, boolean needDelete, boolean needWifi);

    void onReceiveRvMirrorStart(int speedLevel, int connType);

    void onReceiveRvMirrorStop();


    void onReceiveInputTextAction(int action, int editorInt);

    void onReceiveInputTextChange(String text);

    void onReceiveInputSelection(int selStart, int selEnd);

    // control info
    void onReceiveControlCommand();

    // bluetooth info
    void onReceiveBluetoothInfo(String adapter, String name, String mac);

    void onReceiveBluetoothConnected(String adapter, String name, String mac, String profile);

    // audio info
    void onReceiveDisableDownloadPhoneAudio();

    void onReceiveEnabledDownloadPhoneAudio(boolean isEnable, boolean hideThirdApp, boolean isP2a, boolean delete, boolean wifi);

    void onReceiveStopService();

    /**
     * Answers with a boolean rather than reacting to an event, as do onReceiveCheckNetwork and
     * isMdnsConnectReady further down.
     */
    boolean onReceiveCheckAppNetworkingCapability();

    void onReceiveStartOtaFtpService(String strClientSSID, String strServiceSSID, int port, int clientPort);

    void onReceiveNotifyOtaFtpFile(JSONObject jResultGroup);

    void onReceiveNotifyOtaFtpFileDownload(JSONObject jResultGroup);

    //pxc receive QueryGps info
    Map<String, Object> onReceiveQueryGps();

    //pxc receive UploadGpsInfo info
    void onReceiveUploadGpsInfo();

    //pxc receive onReceiveSendBtnEventToPhone info
    void onReceiveSendBtnEventToPhone(int command, int state);

    //download from remote
    void onReceiveDownloadFromRemote(JSONObject jResultGroup);

    //notify ble hid status
    void onReceiveNotifyBleHidStatus(int status);

    void onNotSupport5G();

    void onDeviceNotSupport5G();

    //query VR Virtual screen tips
    void onReceiveQueryVrTips();

    //query weather
    void onReceiveQueryWeather();

    //switch to front
    void onReceiveSwitchFront();

    //stop voice recognition
    void onReceiveStopVR();

    //stop navigation
    void onReceiveStopNavigation();

    void onReceiveUploadNetLinkInfo(boolean connect, int netType);

    void exitVM();

    void onReceiveGetPageList();

    /**
     * Page ids come as an int array; the uninstall, update and install methods below take the same
     * form, while openPage takes a single id.
     */
    void onReceiveGetPageIcon(int[] pageIds);

    //卸载下发通知
    void onReceiveUnInstallPage(int[] pageIds);

    //更新所有入口消息
    void onReceiveUpdatePage(int[] pageIds);

    //打开页面
    void openPage(int pageId);

    //安装应用
    void onReceiveInstallPage(int[] pageId);

    void onReceiveSwitchToMainPage();

    void onReceiveSwitchToAppPage(int pageId, int packageId);

    // startAndroidAppVirtualMachine
    void onReceiveOpenAndroidAppVirtualMachine(int pageId, int closePageAfterTime);

    // closePage
    void onReceiveClosePage(int pageId, int topEcUrl, int delayTime);

    /**
     * Has an empty default body, so implementers without an MCU link may leave it out; the two MCU
     * upload methods and onPxcForMCUConnectChanged work the same way.
     */
    default void onReceiveMCUClientInfo(MI_M2P_CLIENT_INFO clientInfo){

    }

    /**
     * Receives raw bytes; their layout is not interpreted at this level.
     */
    default void onReceiveMCUUploadMXCData(byte[] mxcData){

    }

    default void onReceiveMCUUploadTyrePress(byte[] tyrePress){

    }

    /**
     * Deprecated but still abstract, so every implementer must still supply a body for it.
     */
    @Deprecated
    void onReceiveRoundScreenPos(ECP_C2P_CAR_ROUND_SCREEN_MIRROR_POS.RoundScreenPos ecRoundScreenPos);

    // 请求用户信息
    void getUserInfo();

    //自定义协议通用接口
    void onCustomDataReceive(ECP_C2P_CUSTOM_PROTOCOL cmd);

    /**
     * Called by PXCBasePair.addSendCmdIfConnected when the send queue already holds
     * MAX_CLOSE_QUEUE_SIZE (1000) items; by then the reverse connection has been told to quit and
     * the triggering command was not queued.
     */
    void onPxcCloseByQueueTooBig();

    void getDriveMode();

    void onActivateResultCode(String json);

    /**
     * Called by addSendCmdIfConnected after a command was queued while the queue already held more
     * than MAX_QUEUE_SIZE (100) items, for example at 101; it only warns, and the command stays
     * queued.
     */
    void onPxcQueueTooBig();

    void onReceiveSimilarSoundingWords(String words);

    /**
     * A synchronous query the caller waits on, not a notification.
     */
    boolean isMdnsConnectReady();

    void installApk(String apkPath);

    boolean onReceiveCheckNetwork();

    void onVmReceiveGetPageList();

    void onVmReceiveGetPageIcon(int[] pageIds);

    default void onPxcForMCUConnectChanged(boolean bConnected) {

    }

    void onMdnsFindEntry();

    void onVerifyFlavorFailure(String flavorSytaren,int flavorServer);

    void onPxcForCarReceiveTTS(String text, int playStyle);

    void onStartMicRecordSucceed();

    void setAllowMirror(boolean allow);
}
