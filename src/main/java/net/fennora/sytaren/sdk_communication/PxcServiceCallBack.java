/*
 * Relays connection-pair events to an app-side IPxcCallback while keeping a little pair state
 * itself. Every method checks mOuter and forwards to it when it is set. Four methods first update
 * a pair: onReceiveRvInfo and onReceiveRvMirrorStart/Stop write to mPxcForRV, and
 * onReceiveRoundScreenPos writes to mPxcForCar. That update happens before forwarding, so the
 * outer callback already sees the new pair state. Methods that return a value fall back to a fixed
 * default when no outer callback is set.
 */
package net.fennora.sytaren.sdk_communication;

import java.util.Map;

import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CAR_ROUND_SCREEN_MIRROR_POS;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CUSTOM_PROTOCOL;
import net.fennora.sytaren.sdk_communication.M2P.MI_M2P_CLIENT_INFO;

import org.json.JSONObject;

/**
 * The callback that PXCService hands to its connection pairs. It keeps the rear-view pair's
 * mirror state and the car's round-screen position itself, and forwards every event to the outer
 * callback that the app sets (DisplayService's). Without an outer callback, queries answer "no"
 * and the client info is refused (0x80000001).
 */
public abstract class PxcServiceCallBack implements IPxcCallback {
    /**
     * App-side receiver of all events. While it is null, void events are dropped and nothing is
     * queued for later delivery.
     */
    private IPxcCallback mOuter;
    /**
     * Rear-view pair that receives the mirror size and the on/off mirror state. While null, those
     * updates are skipped, but the events are still forwarded.
     */
    private PXCForRV mPxcForRV;
    /**
     * Car pair that receives the round-screen position. While null, the position is not stored
     * anywhere.
     */
    private PXCForCar mPxcForCar;

    /**
     * Replaces any earlier outer callback, and passing null restores the default behaviour. Events
     * that arrived before this call are not replayed to the new callback.
     */
    public void setOuterPxcCallBack(IPxcCallback outer) {
        mOuter = outer;
    }

    /**
     * Only later rear-view events reach the new pair, so a size or mirror state received earlier
     * is not copied to it.
     */
    public void setPxcForRV(PXCForRV pxcForRV) {
        mPxcForRV = pxcForRV;
    }

    public void setPxcForCar(PXCForCar pxcForCar) {
        mPxcForCar = pxcForCar;
    }

    /**
     * Only forwards the change. The mirror state kept on mPxcForRV is left as it is, and only
     * onReceiveRvMirrorStart/Stop change it.
     */
    @Override
    public void onPxcForRvConnectChanged(boolean bConnected) {
        if (mOuter != null) {
            mOuter.onPxcForRvConnectChanged(bConnected);
        }
    }

    @Override
    public void onPxcForCarConnectChanged(boolean bConnected) {
        if (mOuter != null) {
            mOuter.onPxcForCarConnectChanged(bConnected);
        }
    }

    @Override
    public void onReceiveClientInfoEnd(ECP_C2P_CLIENT_INFO clientInfo) {
        if (mOuter != null) {
            mOuter.onReceiveClientInfoEnd(clientInfo);
        }
    }

    /**
     * Returns whatever status the outer callback gives. Without one it answers 0x80000001, the
     * same value the R2A processors return when their JSON cannot be parsed.
     */
    @Override
    public int onReceiveClientInfo(ECP_C2P_CLIENT_INFO clientInfo) {
        return mOuter != null ? mOuter.onReceiveClientInfo(clientInfo) : 0x80000001;
    }

    @Override
    public void onClientInfoConnectionDisconnect() {
        if (mOuter != null) {
            mOuter.onClientInfoConnectionDisconnect();
        }
    }

    @Override
    public void onReceiveCarInfo(JSONObject result) {
        if (mOuter != null) {
            mOuter.onReceiveCarInfo(result);
        }
    }

    @Override
    public void onReceiveCarVehicleInfo(String oemCarInfo) {
        if (mOuter != null) {
            mOuter.onReceiveCarVehicleInfo(oemCarInfo);
        }
    }

    @Override
    public void onReceiveCarInfoNightMode(Boolean mode) {
        if (mOuter != null) {
            mOuter.onReceiveCarInfoNightMode(mode);
        }
    }

    @Override
    public void onReceiveCarSupportCmds(JSONObject supportCmds) {
        if (mOuter != null) {
            mOuter.onReceiveCarSupportCmds(supportCmds);
        }
    }

    @Override
    public void onReceiveStatistics(String key, String value) {
        if (mOuter != null) {
            mOuter.onReceiveStatistics(key, value);
        }
    }

    @Override
    public void onReceiveUploadCarTheme(int carTheme) {
        if (mOuter != null) {
            mOuter.onReceiveUploadCarTheme(carTheme);
        }
    }

    @Override
    public void onReceiveHudIconMax(int iconMax) {
        if (mOuter != null) {
            mOuter.onReceiveHudIconMax(iconMax);
        }
    }

    @Override
    public void onReceiveFtpSpeed(int up, int down) {
        if (mOuter != null) {
            mOuter.onReceiveFtpSpeed(up, down);
        }
    }

    @Override
    public void onReceiveAudioPlayEnd(ECP_AUDIO_TYPE type) {
        if (mOuter != null) {
            mOuter.onReceiveAudioPlayEnd(type);
        }
    }

    /**
     * Stores the size on the rear-view pair before forwarding. For a payload
     * {"width":800,"height":480}, this calls setMirrorSize(800, 480) and then
     * outer.onReceiveRvInfo(800, 480). Missing keys arrive as 0 and are stored as 0.
     */
    @Override
    public void onReceiveRvInfo(int ecWidth, int ecHeight) {
        if (mPxcForRV != null) {
            mPxcForRV.setMirrorSize(ecWidth, ecHeight);
        }
        if (mOuter != null) {
            mOuter.onReceiveRvInfo(ecWidth, ecHeight);
        }
    }

    /**
     * Unlike onReceiveRvMirrorStart, this leaves mPxcForRV untouched and only forwards the width
     * and height.
     */
    @Override
    public void onRVSetMirrorStateOn(int width, int height) {
        if (mOuter != null) {
            mOuter.onRVSetMirrorStateOn(width, height);
        }
    }

    @Override
    public void onRVSetMirrorStateOff() {
        if (mOuter != null) {
            mOuter.onRVSetMirrorStateOff();
        }
    }

    /**
     * The values are shorts because ECP_R2A_SCREEN_TOUCH casts them, so any wrap-around has
     * already happened before this method runs. They are forwarded unchanged.
     */
    @Override
    public void onReceiveRvScreenTouch(short action, short x, short y, short pointerId, short pressure) {
        if (mOuter != null) {
            mOuter.onReceiveRvScreenTouch(action, x, y, pointerId, pressure);
        }
    }

    @Override
    public void onReceiveDisableDownloadPhoneHud() {
        if (mOuter != null) {
            mOuter.onReceiveDisableDownloadPhoneHud();
        }
    }

    @Override
    public void onReceiveEnabledDownloadPhoneHud(boolean isEnable, boolean needDelete, boolean needWifi) {
        if (mOuter != null) {
            mOuter.onReceiveEnabledDownloadPhoneHud(isEnable, needDelete, needWifi);
        }
    }

    /**
     * Marks the rear-view pair as mirroring even when no outer callback is set. speedLevel and
     * connType are only forwarded and are not stored on the pair.
     */
    @Override
    public void onReceiveRvMirrorStart(int speedLevel, int connType) {
        if (mPxcForRV != null) {
            mPxcForRV.setMirrorState(true);
        }
        if (mOuter != null) {
            mOuter.onReceiveRvMirrorStart(speedLevel, connType);
        }
    }

    /**
     * Clears the pair's mirror state unconditionally, even if no start was seen before, and then
     * forwards.
     */
    @Override
    public void onReceiveRvMirrorStop() {
        if (mPxcForRV != null) {
            mPxcForRV.setMirrorState(false);
        }
        if (mOuter != null) {
            mOuter.onReceiveRvMirrorStop();
        }
    }

    @Override
    public void onReceiveInputTextAction(int action, int editorInt) {
        if (mOuter != null) {
            mOuter.onReceiveInputTextAction(action, editorInt);
        }
    }

    @Override
    public void onReceiveInputTextChange(String text) {
        if (mOuter != null) {
            mOuter.onReceiveInputTextChange(text);
        }
    }

    @Override
    public void onReceiveInputSelection(int selStart, int selEnd) {
        if (mOuter != null) {
            mOuter.onReceiveInputSelection(selStart, selEnd);
        }
    }

    @Override
    public void onReceiveControlCommand() {
        if (mOuter != null) {
            mOuter.onReceiveControlCommand();
        }
    }

    @Override
    public void onReceiveBluetoothInfo(String adapter, String name, String mac) {
        if (mOuter != null) {
            mOuter.onReceiveBluetoothInfo(adapter, name, mac);
        }
    }

    @Override
    public void onReceiveBluetoothConnected(String adapter, String name, String mac, String profile) {
        if (mOuter != null) {
            mOuter.onReceiveBluetoothConnected(adapter, name, mac, profile);
        }
    }

    @Override
    public void onReceiveDisableDownloadPhoneAudio() {
        if (mOuter != null) {
            mOuter.onReceiveDisableDownloadPhoneAudio();
        }
    }

    @Override
    public void onReceiveEnabledDownloadPhoneAudio(boolean isEnable, boolean hideThirdApp, boolean isP2a, boolean delete, boolean wifi) {
        if (mOuter != null) {
            mOuter.onReceiveEnabledDownloadPhoneAudio(isEnable, hideThirdApp, isP2a, delete, wifi);
        }
    }

    @Override
    public void onReceiveStopService() {
        if (mOuter != null) {
            mOuter.onReceiveStopService();
        }
    }

    /**
     * Without an outer callback, the answer is false.
     */
    @Override
    public boolean onReceiveCheckAppNetworkingCapability() {
        return mOuter != null ? mOuter.onReceiveCheckAppNetworkingCapability() : false;
    }

    @Override
    public void onReceiveStartOtaFtpService(String strClientSSID, String strServiceSSID, int port, int clientPort) {
        if (mOuter != null) {
            mOuter.onReceiveStartOtaFtpService(strClientSSID, strServiceSSID, port, clientPort);
        }
    }

    @Override
    public void onReceiveNotifyOtaFtpFile(JSONObject jResultGroup) {
        if (mOuter != null) {
            mOuter.onReceiveNotifyOtaFtpFile(jResultGroup);
        }
    }

    @Override
    public void onReceiveNotifyOtaFtpFileDownload(JSONObject jResultGroup) {
        if (mOuter != null) {
            mOuter.onReceiveNotifyOtaFtpFileDownload(jResultGroup);
        }
    }

    /**
     * Returns null both when no outer callback is set and when the outer callback itself returns
     * null, so callers must handle null in either case.
     */
    @Override
    public Map<String, Object> onReceiveQueryGps() {
        return mOuter != null ? mOuter.onReceiveQueryGps() : null;
    }

    @Override
    public void onReceiveUploadGpsInfo() {
        if (mOuter != null) {
            mOuter.onReceiveUploadGpsInfo();
        }
    }

    @Override
    public void onReceiveSendBtnEventToPhone(int command, int state) {
        if (mOuter != null) {
            mOuter.onReceiveSendBtnEventToPhone(command, state);
        }
    }

    @Override
    public void onReceiveDownloadFromRemote(JSONObject jResultGroup) {
        if (mOuter != null) {
            mOuter.onReceiveDownloadFromRemote(jResultGroup);
        }
    }

    @Override
    public void onReceiveNotifyBleHidStatus(int status) {
        if (mOuter != null) {
            mOuter.onReceiveNotifyBleHidStatus(status);
        }
    }

    @Override
    public void onNotSupport5G() {
        if (mOuter != null) {
            mOuter.onNotSupport5G();
        }
    }

    @Override
    public void onDeviceNotSupport5G() {
        if (mOuter != null) {
            mOuter.onDeviceNotSupport5G();
        }
    }

    @Override
    public void onReceiveQueryVrTips() {
        if (mOuter != null) {
            mOuter.onReceiveQueryVrTips();
        }
    }

    @Override
    public void onReceiveQueryWeather() {
        if (mOuter != null) {
            mOuter.onReceiveQueryWeather();
        }
    }

    @Override
    public void onReceiveSwitchFront() {
        if (mOuter != null) {
            mOuter.onReceiveSwitchFront();
        }
    }

    @Override
    public void onReceiveStopVR() {
        if (mOuter != null) {
            mOuter.onReceiveStopVR();
        }
    }

    @Override
    public void onReceiveStopNavigation() {
        if (mOuter != null) {
            mOuter.onReceiveStopNavigation();
        }
    }

    @Override
    public void onReceiveUploadNetLinkInfo(boolean connect, int netType) {
        if (mOuter != null) {
            mOuter.onReceiveUploadNetLinkInfo(connect, netType);
        }
    }

    @Override
    public void exitVM() {
        if (mOuter != null) {
            mOuter.exitVM();
        }
    }

    @Override
    public void onReceiveGetPageList() {
        if (mOuter != null) {
            mOuter.onReceiveGetPageList();
        }
    }

    /**
     * The same array reference is handed on, so the sender and the outer callback share it. The
     * same holds for the other int[] and byte[] parameters here.
     */
    @Override
    public void onReceiveGetPageIcon(int[] pageIds) {
        if (mOuter != null) {
            mOuter.onReceiveGetPageIcon(pageIds);
        }
    }

    @Override
    public void onReceiveUnInstallPage(int[] pageIds) {
        if (mOuter != null) {
            mOuter.onReceiveUnInstallPage(pageIds);
        }
    }

    @Override
    public void onReceiveUpdatePage(int[] pageIds) {
        if (mOuter != null) {
            mOuter.onReceiveUpdatePage(pageIds);
        }
    }

    @Override
    public void openPage(int pageId) {
        if (mOuter != null) {
            mOuter.openPage(pageId);
        }
    }

    @Override
    public void onReceiveInstallPage(int[] pageId) {
        if (mOuter != null) {
            mOuter.onReceiveInstallPage(pageId);
        }
    }

    @Override
    public void onReceiveSwitchToMainPage() {
        if (mOuter != null) {
            mOuter.onReceiveSwitchToMainPage();
        }
    }

    @Override
    public void onReceiveSwitchToAppPage(int pageId, int packageId) {
        if (mOuter != null) {
            mOuter.onReceiveSwitchToAppPage(pageId, packageId);
        }
    }

    @Override
    public void onReceiveOpenAndroidAppVirtualMachine(int pageId, int closePageAfterTime) {
        if (mOuter != null) {
            mOuter.onReceiveOpenAndroidAppVirtualMachine(pageId, closePageAfterTime);
        }
    }

    @Override
    public void onReceiveClosePage(int pageId, int topEcUrl, int delayTime) {
        if (mOuter != null) {
            mOuter.onReceiveClosePage(pageId, topEcUrl, delayTime);
        }
    }

    @Override
    public void onReceiveMCUClientInfo(MI_M2P_CLIENT_INFO clientInfo) {
        if (mOuter != null) {
            mOuter.onReceiveMCUClientInfo(clientInfo);
        }
    }

    /**
     * The raw MCU bytes pass through as they are, with no parsing or length check at this level.
     */
    @Override
    public void onReceiveMCUUploadMXCData(byte[] mxcData) {
        if (mOuter != null) {
            mOuter.onReceiveMCUUploadMXCData(mxcData);
        }
    }

    @Override
    public void onReceiveMCUUploadTyrePress(byte[] tyrePress) {
        if (mOuter != null) {
            mOuter.onReceiveMCUUploadTyrePress(tyrePress);
        }
    }

    /**
     * The annotation silences deprecation warnings for the round-screen types used here. The
     * position is stored on mPxcForCar first, in the same order as the rear-view updates above.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceiveRoundScreenPos(ECP_C2P_CAR_ROUND_SCREEN_MIRROR_POS.RoundScreenPos ecRoundScreenPos) {
        if (mPxcForCar != null) {
            mPxcForCar.setRoundScreenPos(ecRoundScreenPos);
        }
        if (mOuter != null) {
            mOuter.onReceiveRoundScreenPos(ecRoundScreenPos);
        }
    }

    @Override
    public void getUserInfo() {
        if (mOuter != null) {
            mOuter.getUserInfo();
        }
    }

    @Override
    public void onCustomDataReceive(ECP_C2P_CUSTOM_PROTOCOL cmd) {
        if (mOuter != null) {
            mOuter.onCustomDataReceive(cmd);
        }
    }

    /**
     * Only forwards the close. No pair state held here is reset.
     */
    @Override
    public void onPxcCloseByQueueTooBig() {
        if (mOuter != null) {
            mOuter.onPxcCloseByQueueTooBig();
        }
    }

    @Override
    public void getDriveMode() {
        if (mOuter != null) {
            mOuter.getDriveMode();
        }
    }

    @Override
    public void onActivateResultCode(String json) {
        if (mOuter != null) {
            mOuter.onActivateResultCode(json);
        }
    }

    @Override
    public void onPxcQueueTooBig() {
        if (mOuter != null) {
            mOuter.onPxcQueueTooBig();
        }
    }

    @Override
    public void onReceiveSimilarSoundingWords(String words) {
        if (mOuter != null) {
            mOuter.onReceiveSimilarSoundingWords(words);
        }
    }

    /**
     * Reports not ready when no outer callback is set.
     */
    @Override
    public boolean isMdnsConnectReady() {
        return mOuter != null ? mOuter.isMdnsConnectReady() : false;
    }

    @Override
    public void installApk(String apkPath) {
        if (mOuter != null) {
            mOuter.installApk(apkPath);
        }
    }

    /**
     * Reports no network when no outer callback is set.
     */
    @Override
    public boolean onReceiveCheckNetwork() {
        return mOuter != null ? mOuter.onReceiveCheckNetwork() : false;
    }

    @Override
    public void onVmReceiveGetPageList() {
        if (mOuter != null) {
            mOuter.onVmReceiveGetPageList();
        }
    }

    @Override
    public void onVmReceiveGetPageIcon(int[] pageIds) {
        if (mOuter != null) {
            mOuter.onVmReceiveGetPageIcon(pageIds);
        }
    }

    @Override
    public void onPxcForMCUConnectChanged(boolean bConnected) {
        if (mOuter != null) {
            mOuter.onPxcForMCUConnectChanged(bConnected);
        }
    }

    @Override
    public void onMdnsFindEntry() {
        if (mOuter != null) {
            mOuter.onMdnsFindEntry();
        }
    }

    /**
     * Forwards both flavour values exactly as received.
     */
    @Override
    public void onVerifyFlavorFailure(String flavorSytaren,int flavorServer) {
        if (mOuter != null) {
            mOuter.onVerifyFlavorFailure(flavorSytaren, flavorServer);
        }
    }

    @Override
    public void onPxcForCarReceiveTTS(String text, int playStyle) {
        if (mOuter != null) {
            mOuter.onPxcForCarReceiveTTS(text, playStyle);
        }
    }

    @Override
    public void onStartMicRecordSucceed() {
        if (mOuter != null) {
            mOuter.onStartMicRecordSucceed();
        }
    }

    /**
     * The allow flag is only forwarded and is not applied to mPxcForRV here.
     */
    @Override
    public void setAllowMirror(boolean allow) {
        if (mOuter != null) {
            mOuter.setAllowMirror(allow);
        }
    }
}
