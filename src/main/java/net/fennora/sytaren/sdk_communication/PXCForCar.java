/*
 * Represents the phone side of the phone-to-car link. The constructor registers one receive
 * handler per car-to-phone command, and the client info sent by the car then answers most
 * capability queries. setClientInfo binds that info to the control thread that delivered it, and
 * onControlThreadQuit clears it when that thread ends, so queries fall back to per-method defaults
 * once the link is gone. Outgoing commands go through addSendCmdIfConnected, and
 * sendAcquireBtA2dpCommand blocks its caller for up to one second while it waits for a reply.
 * Audio and HUD routing flags, voice command lists and mirror mode are per-connection state that
 * reset and onDisconnect clear, and static helpers decode stored connection and function bit masks
 * from preferences.
 */
package net.fennora.sytaren.sdk_communication;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.RunnableWithName;
import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.RecordCallBack;
import net.fennora.sytaren.common.SoundMixTrack;
import net.fennora.sytaren.common.base.ConnectType;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.ProjectionType;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_AUDIO_PLAY_END;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_BLUETOOTH_CONNECTED;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CARINFO_NIGHTMODE;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CARINFO_VEHICLEINFO;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CAR_BLUETOOTH_INFO;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CAR_INFO;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CAR_ROUND_SCREEN_MIRROR_POS;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CAR_SUPPORT_CMDS;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CHECK_APP_NETWORKING_CAPABILITY;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CHECK_CAR_UUID;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CHECK_NETWORK;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CHECK_SN;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLOSE_APP_PAGE;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_DISABLE_DOWNLOAD_PHONE_AUDIO;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_DISABLE_DOWNLOAD_PHONE_HUD;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_DOWNLOAD_CAR_UUID_LICENSE;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_ENABLE_DOWNLOAD_PHONE_AUDIO;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_ENABLE_DOWNLOAD_PHONE_HUD;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_GET_PAGE_ICON;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_GET_PAGE_LIST;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_HARDWARE_AUTH_STATE;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_INPUT_SELECTION;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_INPUT_TEXT_ACTION;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_INPUT_TEXT_CHANGE;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_MICRECORD_DATA;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_NOTIFY_BLE_HID_STATUS;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_NOTIFY_OTA_FTP_FILE;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_NOTIFY_OTA_FTP_FILE_DOWNLOAD;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_OPEN_ANDROID_APP_VIRTUAL_MACHINE;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_OTA_DOWNLOAD_FROM_REMOTE;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_PHONE_CONTROL_CAR_RESULT;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_PHONE_FTP_SPEED;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_PLAY_CAR_TTS;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_QUERY_GPS;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_QUERY_TIME;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_QUERY_VR_TIPS;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_QUERY_WEATHER;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_REGISTER_CAR_UUID;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_REGISTER_SIMILAR_SOUNDING_WORDS;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_REQUEST_INSTALL_PAGE;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_REQUEST_PHONE_SYSTEM_MESSAGE_NOTIFICATION;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_REQUEST_STOP_SERVICE;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_SEND_BTN_EVENT_TO_PHONE;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_START_OTA_FTP_SERVICE;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_STATISTICS;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_STOP_NAVIGATION;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_STOP_VR;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_SWITCH_FRONT;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_SWITCH_TO_APP_PAGE;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_SWITCH_TO_MAIN_PAGE;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_UPLOAD_CAR_THEME;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_UPLOAD_GPS_INFO;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_UPLOAD_NET_LINK_INFO;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_ACQUIRE_BT_A2DP;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_STOP;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_START_CAR_MICRECORD;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_STOP_CAR_MICRECORD;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_SWITCH_FENNORA_TO_BACKGROUND;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_SWITCH_FRONT;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_SWITCH_TO_SYSTEM_MAIN_PAGE;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MirrorUtils;
import net.fennora.sytaren.utils.SpUtil;

public class PXCForCar extends PXCBasePair {
    /**
     * Per-connection routing flags set through the setters below. disablePhoneAudioDownload2Car
     * and reset clear the four audio flags, and the public audio getters also return false while
     * not connected.
     */
    private boolean phoneTTSAudioDownload2Car;
    private boolean phoneVRAudioDownload2Car;
    private boolean phoneIMAudioDownload2Car;
    private boolean phoneMusicAudioDownload2Car;
    /**
     * Wall-clock time of the last acquire-A2DP request that was actually queued. It is written
     * only in sendAcquireBtA2dpCommand.
     */
    private long mLastSendBtA2DPCmdTime;
    private boolean mLastOriginalPlaying;
    /**
     * When true, the IM and music getters check the live A2DP state instead of returning their
     * flags directly. disablePhoneAudioDownload2Car sets it back to true, but reset leaves it
     * unchanged.
     */
    private boolean autoChangeMusicOverBluetooth = true;
    private boolean phoneHUDDownload2Car = false;
    private boolean phoneRoadPictureDownload2Car = false;

    /**
     * Derived by inferProjectionScreenType from the client info, with STANDARD when there is none.
     * It is null until that method first runs, so every is...Product check returns false before
     * then.
     */
    private ConnectType mCarConnectType;

    /**
     * 是否开启 下载车机 车道信息
     */
    private boolean enableDownloadLaneGuidancePicture = false;
    /**
     * Chosen by calculateRecommendType right after mCarConnectType, which it reads. It is null
     * until inferProjectionScreenType runs.
     */
    private ProjectionType mProjectionScreenType;

    /**
     * @param hudMaxNaviIcon this navi image max num of hud
     */
    public void setHudMaxNaviIcon(int hudMaxNaviIcon) {
        // Only stored here; reset puts it back to 19.
        this.hudMaxNaviIcon = hudMaxNaviIcon;
    }

    /**
     * Registered as a receive handler in the constructor and kept here so getDrivingMode can read
     * the latest driving mode it holds.
     */
    private ECP_C2P_CAR_INFO mCarInfo;
    private int hudMaxNaviIcon = 19;

    public List<ECP_C2P_CAR_SUPPORT_CMDS.CMDS_DATA> getCmdsDataList() {
        // Full command list as last set by setCmdsDataList. reset and resetCmds set it to null, so
        // callers must handle null.
        return cmdsDataList;
    }

    /**
     * The full list, the current page list with global entries merged in, and the global list.
     * resetCurrentPageList is what fills the page list.
     */
    private List<ECP_C2P_CAR_SUPPORT_CMDS.CMDS_DATA> cmdsDataList;
    private List<ECP_C2P_CAR_SUPPORT_CMDS.CMDS_DATA> cmdsDataPageList;
    private List<ECP_C2P_CAR_SUPPORT_CMDS.CMDS_DATA> cmdsDataGlobalList;

    /**
     * -1 means no restriction: supportUsbConnect, supportWifiConnect and supportWifiDirectConnect
     * each return true for it, as they do for 0.
     */
    public static final int DEFAULT_SUPPORT_CONNECT = -1;

    /**
     * 默认支持功能
     */
    public static final int DEFAULT_SUPPORT_FUNCTION = 0b000000000;


    public List<ECP_C2P_CAR_SUPPORT_CMDS.CMDS_DATA> getCmdsDataMvwList() {
        // Prefers the page list and falls back to the global list when the page list is empty or
        // null. The global list can itself be null after resetCmds, so the result may be null.
        if(cmdsDataPageList == null || cmdsDataPageList.isEmpty()){
            return cmdsDataGlobalList;
        }
        return cmdsDataPageList;
    }


    public List<ECP_C2P_CAR_SUPPORT_CMDS.CMDS_DATA> getCmdsDataGlobalList() {
        return cmdsDataGlobalList;
    }

    public boolean isIsShowJoviCard() {
        // Reads a boolean preference whose key is the car's channel followed by a fixed suffix,
        // defaulting to false. Without client info the preference is not read at all.
        ECP_C2P_CLIENT_INFO client = getClientInfo();
        if(client != null){
            String channel = client.getChannel();
            return SpUtil.getBoolean(MainApplication.getInstance(), channel + ".sp_is_show_jovi_card", false);
        }
        return false;
    }


    public boolean isPhoneTTSAudioDownload2Car() {
        // The connection check comes first, so a flag left set from an earlier session never
        // reports true while disconnected.
        if (!isConnecting()) {
            return false;
        }
        return phoneTTSAudioDownload2Car;
    }

    public boolean isSettingPhoneVRAudioDownload2Car() {
        // Raw setting, unlike isPhoneVRAudioDownload2Car, which also requires a live connection.
        return phoneVRAudioDownload2Car;
    }

    public boolean isPhoneVRAudioDownload2Car() {
        if (!isConnecting()) {
            return false;
        }
        return phoneVRAudioDownload2Car;
    }

    public ECP_C2P_MICRECORD_DATA getMicRecordDataInstance() {
        return mMicrecordDataInstance;
    }

    public boolean isPhoneIMAudioDownload2Car() {
        if (!isConnecting()) {
            return false;
        }
        boolean isBlueToothA2DPConnected;
        // With auto-switching on, the flag alone is not enough: audio goes to the car only while
        // A2DP is down, plus one second of grace after it comes back. Example: A2DP is seen down
        // at t=5000 ms, so mBlueToothCloseTime=5000. At t=5600 it is up and 600<1000, giving true;
        // at t=6200 it is up and 1200 ms have passed, giving false. The timestamp is shared with
        // the music getter, so a check in either one moves the window for both.
        if (phoneIMAudioDownload2Car && autoChangeMusicOverBluetooth) {
            isBlueToothA2DPConnected = BluetoothUtil.isBlueToothA2DPConnected();
            if (!isBlueToothA2DPConnected) {
                // Each poll that sees A2DP down refreshes the timestamp, so the grace window
                // starts from the last poll that saw it down, not from the moment it reconnected.
                mBlueToothCloseTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - mBlueToothCloseTime < 1000) {
                return true;
            }
        } else {
            return phoneIMAudioDownload2Car;
        }
        // Reached when A2DP is down (true) or when it is up past the grace window (false).
        return !isBlueToothA2DPConnected;
    }

    public boolean isPhoneMusicAudioDownload2Car() {
        if (!isConnecting()) {
            return false;
        }
        boolean isBlueToothA2DPConnected;
        // Same A2DP rule and one-second grace window as the IM getter, using the same shared
        // timestamp field.
        if (phoneMusicAudioDownload2Car && autoChangeMusicOverBluetooth) {
            isBlueToothA2DPConnected = BluetoothUtil.isBlueToothA2DPConnected();
            if (!isBlueToothA2DPConnected) {
                mBlueToothCloseTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - mBlueToothCloseTime < 1000) {
                return true;
            }
        } else {
            return phoneMusicAudioDownload2Car;
        }
        return !isBlueToothA2DPConnected;
    }

    public boolean getPhoneMusicAudioDownload2CarFlag() {
        // Raw flag, without the connection and A2DP checks that isPhoneMusicAudioDownload2Car
        // applies.
        return phoneMusicAudioDownload2Car;
    }

    public boolean getPhoneIMAudioDownload2CarFlag() {
        return phoneIMAudioDownload2Car;
    }

    public boolean getAutoChangeMusicOverBluetoothFlag() {
        return autoChangeMusicOverBluetooth;
    }

    public boolean isPhoneHUDDownload2Car() {
        return phoneHUDDownload2Car;
    }

    public boolean isDownloadRoadPicture2Car() {
        return phoneRoadPictureDownload2Car;
    }

    public boolean isEnableDownloadLaneGuidancePicture() {
        return enableDownloadLaneGuidancePicture;
    }

    public long getLastSendBtA2DPCmdTime() {
        return mLastSendBtA2DPCmdTime;
    }

    public boolean isLastOriginalPlaying() {
        return mLastOriginalPlaying;
    }


    public synchronized void setClientInfo(ECP_C2P_CLIENT_INFO client) {
        // Null is rejected and logged, leaving the previous client info and its thread binding
        // untouched.
        if (null == client) {
            L.e("PXCForCar", "client must not null!");
            return;
        }
        // Order matters here. closeC2P uses the thread id of the previous client info, so it must
        // run before that id is overwritten. The audio flags are cleared so the new car starts
        // with nothing routed to it.
        closeC2P();
        disablePhoneAudioDownload2Car();
        // The caller's thread becomes the owner of this client info. onControlThreadQuit clears
        // mClientInfo only when the quitting thread's id matches this one, so this must be called
        // on the control thread that received the info.
        mClientInfoThreadId = Thread.currentThread().getId();
        mClientInfo = client;
    }

    public void closeC2P() {
        // -1 means no client info is bound. Only the first thread with the matching id is
        // considered, and if it has already stopped, nothing is quit.
        if (mClientInfoThreadId > 0) {
            // Locks the thread list so it cannot change while it is scanned.
            synchronized (mCtrlThreads) {
                for (ServerCtrlExecuteThread executeThread : mCtrlThreads) {
                    if (executeThread.getId() == mClientInfoThreadId) {
                        if (executeThread.isAlive()) {
                            L.e("PXCForCar", "disconnect C2P connection!");
                            executeThread.quit();
                        }
                        break;
                    }
                }
            }
        }
    }

    public void inferProjectionScreenType() {
        L.d("PXCForCar", "inferProjectionScreenType: ");
        // Starts from the build default and uses the car's value instead when client info exists.
        // The result is then persisted so the static getSupportConnect sees it.
        int supportConnect = PXCForCar.getDefaultSupportConnect();
        if (mClientInfo != null) {
            supportConnect = mClientInfo.getSupportConnect();
        }
        SpUtil.putSupportConnect((supportConnect));
        // The connect type must be computed before calculateRecommendType, which branches on it.
        // Both the type and the recommendation are persisted to preferences.
        mCarConnectType = calculateCarConnectType();
        SpUtil.put(mContext, "KEY_RECORD_CONNECT_TYPE", mCarConnectType.value());
        mProjectionScreenType = calculateRecommendType();
        L.d("PXCForCar", "inferProjectionScreenType() supportConnect: " + supportConnect + " mCarConnectType: " + mCarConnectType + ", mProjectionScreenType: " + mProjectionScreenType);
    }

    public ECP_C2P_CLIENT_INFO getClientInfo() {
        return mClientInfo;
    }

    public ECP_C2P_QUERY_VR_TIPS getVrTips() {
        return vrTips;
    }

    public void disablePhoneAudioDownload2Car() {
        // Clears only the four audio flags and re-enables auto-switching. The HUD, road picture
        // and lane flags stay as they were.
        phoneTTSAudioDownload2Car = false;
        phoneVRAudioDownload2Car = false;
        phoneIMAudioDownload2Car = false;
        phoneMusicAudioDownload2Car = false;
        autoChangeMusicOverBluetooth = true;
        L.e("PXCForCar", "disablePhoneAudioDownload2Car");
    }

    public void setCmdsDataList(final List<ECP_C2P_CAR_SUPPORT_CMDS.CMDS_DATA> cmdsDataList) {
        this.cmdsDataList = cmdsDataList;
    }

    public void setCmdsDataListForpage(final List<ECP_C2P_CAR_SUPPORT_CMDS.CMDS_DATA> cmdsDataList) {
        new ArrayList<>(cmdsDataList);
        // resetCurrentPageList appends global entries to this very list and then keeps it as the
        // page list. The caller's list must therefore accept add, and it will be changed.
        resetCurrentPageList(cmdsDataList);
    }

    /**
     * 将全局唤醒词补充到当前页面的唤醒词列表中，页面已包含的唤醒词跳过
     */
    private void resetCurrentPageList(List<ECP_C2P_CAR_SUPPORT_CMDS.CMDS_DATA> pageList) {
        // Merge rule by example: page [A] and global [a, B, B] give [A, B]. 'a' matches 'A'
        // ignoring case, the first B is appended, and the second B then matches the B just added.
        // Null global entries are skipped, a global entry with a null command is always appended,
        // and a page entry whose command is null matches nothing. Page entries must not be null.
        // With no global list, the page list is kept as it is.
        if (cmdsDataGlobalList != null) {
            for (ECP_C2P_CAR_SUPPORT_CMDS.CMDS_DATA cmdsData : cmdsDataGlobalList) {
                if (cmdsData != null) {
                    final String cmdGlobal = cmdsData.getRegCmd();
                    boolean contain = false;
                    for (ECP_C2P_CAR_SUPPORT_CMDS.CMDS_DATA cmdsDataPage : pageList) {
                        final String cmdPage = cmdsDataPage.getRegCmd();
                        if(cmdPage != null && cmdPage.equalsIgnoreCase(cmdGlobal)){
                            L.d("PXCForCar", "skip add when page contain cmdsData = " + cmdsData);
                            contain = true;
                            break;
                        }
                    }
                    if (!contain) {
                        pageList.add(cmdsData);
                    }
                }
            }
        }
        this.cmdsDataPageList = pageList;
    }

    public void resetCmds(){
        L.d("PXCForCar", "reset cmds");
        // Unlike reset, which only nulls the full list, this also drops the page and global lists.
        cmdsDataList = null;
        cmdsDataGlobalList = null;
        cmdsDataPageList = null;
    }

    public void setCmdsDataListForGlobal(final List<ECP_C2P_CAR_SUPPORT_CMDS.CMDS_DATA> cmdsDataList) {
        // A new global list is merged into the current page list at once. Entries from the
        // previous global list that were already appended stay there, because merging only adds.
        this.cmdsDataGlobalList = cmdsDataList;
        final List<ECP_C2P_CAR_SUPPORT_CMDS.CMDS_DATA> list = cmdsDataPageList;
        if (list != null) {
            resetCurrentPageList(list);
        }
    }

    public void setPhoneHUDDownload2Car(boolean phoneHUDDownload2Car) {
        this.phoneHUDDownload2Car = phoneHUDDownload2Car;
    }

    public void setPhoneHudDownloadRoadPicture(boolean t) {
        this.phoneRoadPictureDownload2Car = t;
    }

    public void setEnableDownloadLaneGuidancePicture(boolean t) {
        this.enableDownloadLaneGuidancePicture = t;
    }

    public void setCarMicRecordCallBack(RecordCallBack recordCallBack) {
        mMicrecordDataInstance.setRecordCallBack(recordCallBack);
    }

    public void setCarMicRecordCallBackOfSystem(RecordCallBack recordCallBack) {
        mMicrecordDataInstance.setRecordCallBackOfSystem(recordCallBack);
    }

    public void setRecordMVMCallBack(RecordCallBack recordMVMCallBack) {
        mMicrecordDataInstance.setRecordMVMCallBack(recordMVMCallBack);
    }

    public void startCarMICRecord(boolean wideband) {
        // Uses 8 kHz unless wideband is requested, and passes the fixed values 4 and 2 for channel
        // and encoding.
        final int rate = wideband ? 16000 : 8000;
        startCarMICRecord(rate, 4, 2);
    }

    public void startCarMICRecord(int rate, int channel, int encoding) {
        // isSupportMic() also requires a live connection, so nothing is sent and no callback fires
        // when disconnected or when the car lacks a microphone.
        if (isSupportMic()) {
            ECP_P2C_START_CAR_MICRECORD cmd = ECP_P2C_START_CAR_MICRECORD.getInstance(mContext);
            cmd.setDefault(rate, channel, encoding);
            // The rate stored for incoming mic data is read back from the shared command instance
            // after setDefault, not taken from the argument.
            mMicrecordDataInstance.setRate(cmd.getDefaultSampleRate());
            addSendCmdIfConnected(cmd);
            // The start callback fires whether or not the command was queued, because the result
            // of addSendCmdIfConnected is ignored. onStartMicRecordSucceed later reports the same
            // rate and channel again.
            RecordCallBack recordCallBack = mMicrecordDataInstance.getRecordCallBack();
            if (null != recordCallBack) {
                recordCallBack.recordStart(cmd.getDefaultSampleRate(), cmd.getDefaultChannel());
            }
        }else {
            L.e("PXCForCar", "startCarMICRecord to car without support mic!");
        }
    }

    public void stopCarMICRecord(boolean force) {
        // A forced stop does nothing here: no stop command goes to the car and recordEnd is not
        // called.
        if (!force) {
            addSendCmdIfConnected(ECP_P2C_STOP_CAR_MICRECORD.getInstance(mContext));
            RecordCallBack recordCallBack = mMicrecordDataInstance.getRecordCallBack();
            if (null != recordCallBack) {
                recordCallBack.recordEnd();
            }
        }
    }

    public void onStartMicRecordError(int error) {
        RecordCallBack recordCallBack = mMicrecordDataInstance.getRecordCallBack();
        if (null != recordCallBack) {
            recordCallBack.OnRecordError(error);
        }
    }

    public boolean isSupportBTCall() {
        // All three conditions must hold: connected, client info present, and the car reporting
        // the capability.
        if (!isConnecting() || mClientInfo == null || !mClientInfo.isSupportBTCall()) {
            return false;
        }
        return true;
    }

    /**
     * support mic will check ec connection
     */
    public boolean isSupportMic() {
        return isSupportMic(true);
    }

    public boolean isSupportMic(boolean checkConnect) {
        if (checkConnect && !isConnecting()) {
            return false;
        }
        // Without client info this is false even when checkConnect is false.
        return !(mClientInfo == null || !mClientInfo.isSupportMic());
    }

    public boolean supportScreenMirroring() {
        // Defaults differ when client info is missing: screen mirroring is assumed supported here,
        // while floating mirror below is not.
        if (null != mClientInfo) {
            return mClientInfo.isSupportScreenMirroring();
        } else {
            L.d("PXCForCar", "supportScreenMirroring() clineInfo null");
            return true;
        }
    }

    public boolean supportFloatingMirror() {
        if (null != mClientInfo) {
            return mClientInfo.isSupportFloatingMirror();
        } else {
            L.d("PXCForCar", "supportFloatingMirror() clineInfo null -> false");
            return false;
        }
    }

    public boolean supportBackDesktop() {
        // The debug switch overrides the car's answer in both desktop checks.
        if (DebugManager.get().disableCarDesktop()) {
            return false;
        }
        if (null != mClientInfo) {
            return mClientInfo.supportBackDesktop();
        } else {
            return false;
        }
    }

    public boolean supportBackDesktopNew() {
        if (DebugManager.get().disableCarDesktop()) {
            return false;
        }
        if (null != mClientInfo) {
            return mClientInfo.supportBackDesktopNew();
        } else {
            return false;
        }
    }

    public boolean supportBleHid() {
        if (null != mClientInfo) {
            return mClientInfo.supportBleHid();
        } else {
            return false;
        }
    }

    public boolean supportDownloadScreenEvt() {
        if (null != mClientInfo) {
            return mClientInfo.supportDownloadScreenEvt();
        } else {
            return false;
        }
    }

    /**
     * 仅指定渠道的车机需要提示切换蓝牙A2DP
     */
    public boolean shouldShowSwitchBtA2dpTip() {
        if (null != mClientInfo) {
            boolean result = false;
            String chanel = mClientInfo.getChannel();
            L.e("PXCForCar", "shouldShowSwitchBtA2dpTip: " + chanel);
            // Exact channel list, compared ignoring case. Any other channel, or no client info,
            // gives false. Three of these channels are the ones switchEc2Front skips.
            if ("4710".equalsIgnoreCase(chanel) || "9939".equalsIgnoreCase(chanel)
                    || "5414".equalsIgnoreCase(chanel) || "5417".equalsIgnoreCase(chanel)
                    || "5418".equalsIgnoreCase(chanel)) {
                result = true;
            }
            return result;
        }
        return false;
    }

    private boolean shouldSendAcquireBtA2dpCommand() {
        // Only bit 0 of the policy is used. Clear means A2DP is requested only when A2DP is
        // connected; set means it is also requested when a headset profile is connected. Example:
        // policy 3 masks to 1, so a headset connection alone is enough. Without client info the
        // policy counts as 0.
        int bluetoothPolicy = 0;
        if (null != mClientInfo) {
            bluetoothPolicy = mClientInfo.getBluetoothPolicy() & 1;
        }
        switch (bluetoothPolicy) {
            case 0:
                return BluetoothUtil.isBlueToothA2DPConnected();
            case 1:
                return BluetoothUtil.isBlueToothHeadsetConnected() || BluetoothUtil.isBlueToothA2DPConnected();
            default:
                return false;
        }
    }

    public boolean shouldAcceptPxcCmd() {
        // Only bit 1 decides: policy 2 or 3 gives true, 0 or 1 gives false, and no client info
        // gives false.
        int bluetoothPolicy = 0;
        if (null != mClientInfo) {
            bluetoothPolicy = mClientInfo.getBluetoothPolicy() & 2;
        }
        switch (bluetoothPolicy) {
            case 2:
                return true;
            default:
                return false;
        }
    }

    /**
     * 按蓝牙策略向车机发送获取A2DP命令，最多等待1秒响应
     */
    public void sendAcquireBtA2dpCommand(String from, boolean originalPlaying) {
        // When the policy says not to send, only a log line is written and no timestamps change.
        if (shouldSendAcquireBtA2dpCommand()) {
            // The latch is released by whichever of the four callbacks fires first (reply, error,
            // removal from the queue, or error reply), so the wait below ends on any outcome.
            final CountDownLatch count = new CountDownLatch(1);
            ECP_P2C_ACQUIRE_BT_A2DP cmd = new ECP_P2C_ACQUIRE_BT_A2DP(mContext) {
                @Override
                public int onResponse() {
                    count.countDown();
                    return super.onResponse();
                }

                @Override
                public void onError(Throwable t) {
                    count.countDown();
                    super.onError(t);
                }

                @Override
                public void onRemove() {
                    count.countDown();
                    super.onRemove();
                }

                @Override
                public void onResponseError() {
                    count.countDown();
                    super.onResponseError();
                }

                @Override
                public String toString() {
                    return super.toString() + "ECP_P2C_ACQUIRE_BT_A2DP";
                }
            };
            // Start time for the cost printed in the log.
            long cur = System.currentTimeMillis();
            final boolean success = addSendCmdIfConnected(cmd);
            // Only a queued command is waited on, and the calling thread blocks for up to 1000 ms.
            // A timeout or interrupt is not treated differently: the timestamp and playing state
            // are recorded either way.
            if (success) {
                synchronized (count) {
                    try {
                        count.await(1000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                L.e("PXCForCar", "send ECP_P2C_ACQUIRE_BT_A2DP when " + from + ",Orig:" + originalPlaying + ",cost:" + (System.currentTimeMillis() - cur));
                mLastSendBtA2DPCmdTime = System.currentTimeMillis();
                mLastOriginalPlaying = originalPlaying;
            }
            // The mixer is notified even when the command was not queued.
            SoundMixTrack.getInstance().sendAcquireBtA2DP(from + ",Orig:" + originalPlaying);
        } else {
            L.e("PXCForCar", "skip send " + from);
        }
    }

    public boolean supportThirdPartyApp() {
        // Build flags are checked before the car, and two build configurations turn this off
        // regardless of the car. With client info, an NI connect type also enables it. Without
        // client info, the answer depends only on whether the build is neutral.
        if (BuildConfigBridge.getImpl().isFord()
                || (BuildConfigBridge.getImpl().isSdk() && !BuildConfigBridge.getImpl().getSdkSupportThirdApp())) {
            return false;
        }

        if (null != mClientInfo) {
            final boolean supportThirdPartyApp = mClientInfo.isSupportThirdPartyApp();
            return supportThirdPartyApp || isNiProduct();
        }
        return !BuildConfigBridge.getImpl().isNeutral();
    }

    public boolean getSupportScreenTouchFlag() {
        // Channel 21304 never gets touch support. With client info the car's channel is checked;
        // without it, the link channel from ChannelUtil is checked.
        if (null != mClientInfo) {
            String chanel = mClientInfo.getChannel();
            if ("21304".equalsIgnoreCase(chanel)) {
                return false;
            }
            return mClientInfo.isSupportScreenTouch();
        } else {
            return !"21304".equalsIgnoreCase(ChannelUtil.getLinkChannel(mContext));
        }
    }

    public boolean supportLandscapeAdaptive() {
        if (null != mClientInfo) {
            return mClientInfo.isSupportLandscapeAdaptive();
        } else {
            // Without client info, every non-neutral build is assumed to support landscape
            // adaptation.
            return !BuildConfigBridge.getImpl().isNeutral();
        }
    }

    public boolean supportBTSetting() {
        if (null != mClientInfo) {
            return mClientInfo.ismSupportBTSetting();
        } else {
            return false;
        }
    }

    public boolean supportPhoneControlCar() {
        if (null != mClientInfo) {
            return mClientInfo.isSupportPhoneControlCar();
        } else {
            return false;
        }
    }

    public boolean supportCarInput() {
        if (null != mClientInfo) {
            return mClientInfo.isSupportCarInput();
        } else {
            return false;
        }
    }


    public boolean supportTwinsSpace() {
        if (null != mClientInfo) {
            return mClientInfo.isSupportTwinsSpace();
        } else {
            // Assumed supported when no client info is known.
            return true;
        }
    }

    public boolean isSupportSpeechWake() {
        if (null != mClientInfo) {
            return mClientInfo.isSupportSpeechWake();
        }
        return false;
    }

    public boolean isSupportSpeechVrShowText() {
        if (null != mClientInfo) {
            return mClientInfo.isSupportSpeechVrShowText();
        }
        return false;
    }

    public boolean isSupportBtMusic() {
        if (null != mClientInfo) {
            return mClientInfo.isSupportBtMusic();
        }
        return false;
    }

    public boolean isSupportBtAutoPair() {
        if (null != mClientInfo) {
            return mClientInfo.isSupportBtAutoPair();
        }
        return false;
    }

    public boolean isSupportEchoCancellation() {
        if (null != mClientInfo) {
            return mClientInfo.isSupportEchoCancellation();
        }
        return false;
    }

    public boolean isSupportEchoCancellationViaPhone() {
        if (null != mClientInfo) {
            return mClientInfo.isSupportEchoCancellationViaPhone();
        }
        return false;
    }

    public boolean echoCancellationViaPhoneLeftIsMicData() {
        if (null != mClientInfo) {
            return mClientInfo.echoCancellationViaPhoneLeftIsMicData();
        }
        return false;
    }

    public boolean isCtrlSupportHeartBeat() {
        // Heartbeat support depends on the car's control-protocol version, compared against 1.0.1
        // by comparePxcVersion. Missing info or a missing version gives false.
        if (mClientInfo == null) {
            return false;
        }
        String ctrlVersion = mClientInfo.getPxCVersion();
        if (ctrlVersion == null) {
            return false;
        }
        return mClientInfo.comparePxcVersion(ctrlVersion, "1.0.1");
    }

    public static boolean isFactoryInstall() {
        // Reads the stored flavour, defaulting to 4; only a stored 2 counts.
        return SpUtil.getInt(MainApplication.getInstance(), "sp_flavor", 4) == 2;
    }

    public void switchEc2MainPage(String from) {
        L.d("PXCForCar", "switchEc2MainPage :" + from);
        addSendCmdIfConnected(ECP_P2C_SWITCH_TO_SYSTEM_MAIN_PAGE.getInstance(mContext));
    }

    public void switchEc2Background(String from) {
        L.d("PXCForCar", "switchEc2Background :" + from + " isDataReceiving: " + MediaProjectService.isDataReceiving());
        // A new command instance is created on every call, unlike the main-page switch, which
        // reuses a shared instance from getInstance.
        addSendCmdIfConnected(new ECP_P2C_SWITCH_FENNORA_TO_BACKGROUND(mContext));
    }

    public void switchEc2Front(String from) {
        L.d("PXCForCar", "switchEc2Front :" + from);
        // Front switching is skipped for channels 5414, 5417 and 5418. For every other channel,
        // the command is queued.
        if (channelSD14()
                || channelSD17()
                || channelSD18()
        ) {
            if (mClientInfo == null) {
                L.e("PXCForCar", "skip switchEc2Front :" + from + " CLIENT_INFO is null");
            } else {
                L.w("PXCForCar", "skip switchEc2Front :" + from + " channel: " + mClientInfo.getChannel());
            }
        } else {
            addSendCmdIfConnected(new ECP_P2C_SWITCH_FRONT(mContext));
        }
    }

    public void setPhoneTTSAudioDownload2Car(boolean phoneTTSAudioDownload2Car) {
        this.phoneTTSAudioDownload2Car = phoneTTSAudioDownload2Car;
    }

    public void setPhoneVRAudioDownload2Car(boolean phoneVRAudioDownload2Car) {
        this.phoneVRAudioDownload2Car = phoneVRAudioDownload2Car;
    }

    public void setPhoneIMAudioDownload2Car(boolean phoneIMAudioDownload2Car) {
        this.phoneIMAudioDownload2Car = phoneIMAudioDownload2Car;
    }

    public void setPhoneMusicAudioDownload2Car(boolean phoneMusicAudioDownload2Car) {
        this.phoneMusicAudioDownload2Car = phoneMusicAudioDownload2Car;
    }

    public void setAutoChangeMusicOverBluetooth(boolean autoChangeMusicOverBluetooth) {
        this.autoChangeMusicOverBluetooth = autoChangeMusicOverBluetooth;
    }

    private ECP_C2P_MICRECORD_DATA mMicrecordDataInstance;//车机发来的mic数据

    private long mBlueToothCloseTime = 0;

    /**
     * Tri-state value that is null until setEcAutoStart is called. reset returns it to null, so
     * callers must treat null as unknown.
     */
    private Boolean mIsEcAutoStart = null;

    private ECP_C2P_CLIENT_INFO mClientInfo;

    private ECP_C2P_QUERY_VR_TIPS vrTips;

    /**
     * Cleared three seconds after being set to true, by the delayed task that setShotFocusLoss
     * schedules.
     */
    private boolean isShotFocusLoss = false;
    private final SetShortFocusLoss loss = new SetShortFocusLoss();

    /**
     * Static, so the queued task holds no reference to this instance. It reaches the flag through
     * the PXCService singleton and clears it on whatever PXCForCar that service holds when the
     * task runs.
     */
    private static class SetShortFocusLoss extends RunnableWithName {

        public SetShortFocusLoss() {
            super("setShotFocusLoss");
        }

        @Override
        public void run() {
            PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isShotFocusLoss = false;
        }
    }

    @Override
    public String dump() {
        StringBuilder builder = new StringBuilder();
        // Lists each command in the full list, marked when it pauses music. The page and global
        // lists are not included.
        if (null != cmdsDataList) {
            builder.append("\nCar cmds:");
            for (ECP_C2P_CAR_SUPPORT_CMDS.CMDS_DATA cmd : cmdsDataList) {
                builder.append(cmd.getRegCmd());
                builder.append(cmd.getPauseMusic() ? "[PauseMusic]" : "");
                builder.append("\n");
            }
        }
        return "CAR:" + super.dump() + "\nClient:" + mClientInfo + "\n" + builder;
    }

    private boolean isForegroundState = true;
    private final AtomicBoolean onC2PConnected = new AtomicBoolean(false);

    public PXCForCar(Context context, IPxcCallback pxcCallback,ICarActivateCallBack carActivateCallBack) {
        super(context, "PXCForCar", pxcCallback);
        // Each car-to-phone command gets one handler. The mic data, car info and VR tips handlers
        // are also kept in fields so getters can reach them later.
        registerReceiveCommand(new ECP_C2P_CLIENT_INFO(pxcCallback));//注册C->P的provider
        registerReceiveCommand(new ECP_C2P_SEND_BTN_EVENT_TO_PHONE(pxcCallback));
        registerReceiveCommand(new ECP_C2P_DISABLE_DOWNLOAD_PHONE_AUDIO(pxcCallback));
        registerReceiveCommand(new ECP_C2P_DISABLE_DOWNLOAD_PHONE_HUD(pxcCallback));
        registerReceiveCommand(new ECP_C2P_ENABLE_DOWNLOAD_PHONE_AUDIO(pxcCallback));
        registerReceiveCommand(new ECP_C2P_ENABLE_DOWNLOAD_PHONE_HUD(pxcCallback));
        registerReceiveCommand(new ECP_C2P_STATISTICS(pxcCallback));
        registerReceiveCommand(new ECP_C2P_BLUETOOTH_CONNECTED(pxcCallback));
        registerReceiveCommand(new ECP_C2P_SWITCH_TO_MAIN_PAGE(pxcCallback));
        registerReceiveCommand(new ECP_C2P_SWITCH_TO_APP_PAGE(pxcCallback));
        registerReceiveCommand(new ECP_C2P_CAR_SUPPORT_CMDS(pxcCallback));
        registerReceiveCommand(new ECP_C2P_CHECK_CAR_UUID(pxcCallback,carActivateCallBack));
        registerReceiveCommand(new ECP_C2P_REGISTER_CAR_UUID(pxcCallback,carActivateCallBack));
        registerReceiveCommand(new ECP_C2P_DOWNLOAD_CAR_UUID_LICENSE(pxcCallback,carActivateCallBack));
        registerReceiveCommand(new ECP_C2P_CHECK_SN(pxcCallback,carActivateCallBack));
        registerReceiveCommand(new ECP_C2P_STOP_NAVIGATION(pxcCallback));
        registerReceiveCommand(new ECP_C2P_STOP_VR(pxcCallback));
        registerReceiveCommand(new ECP_C2P_AUDIO_PLAY_END(pxcCallback));
        registerReceiveCommand(new ECP_C2P_QUERY_GPS(pxcCallback));
        registerReceiveCommand(new ECP_C2P_PLAY_CAR_TTS(pxcCallback));
        registerReceiveCommand(new ECP_C2P_QUERY_TIME(pxcCallback));
        registerReceiveCommand(new ECP_C2P_SWITCH_FRONT(pxcCallback));
        // Must exist before any mic method runs, because every mic setter and start/stop call uses
        // it without a null check.
        mMicrecordDataInstance = new ECP_C2P_MICRECORD_DATA(pxcCallback);
        registerReceiveCommand(mMicrecordDataInstance);
        registerReceiveCommand(new ECP_C2P_CAR_BLUETOOTH_INFO(pxcCallback));
        registerReceiveCommand(new ECP_C2P_CHECK_NETWORK(pxcCallback));
        registerReceiveCommand(new ECP_C2P_CHECK_APP_NETWORKING_CAPABILITY(pxcCallback));
        mCarInfo = new ECP_C2P_CAR_INFO(pxcCallback);
        registerReceiveCommand(mCarInfo);
        registerReceiveCommand(new ECP_C2P_CARINFO_NIGHTMODE(pxcCallback));
        registerReceiveCommand(new ECP_C2P_CARINFO_VEHICLEINFO(pxcCallback));
        registerReceiveCommand(new ECP_C2P_START_OTA_FTP_SERVICE(pxcCallback));
        registerReceiveCommand(new ECP_C2P_NOTIFY_OTA_FTP_FILE(pxcCallback));
        registerReceiveCommand(new ECP_C2P_NOTIFY_OTA_FTP_FILE_DOWNLOAD(pxcCallback));
        registerReceiveCommand(new ECP_C2P_PHONE_FTP_SPEED(pxcCallback));
        registerReceiveCommand(new ECP_C2P_INPUT_SELECTION(pxcCallback));
        registerReceiveCommand(new ECP_C2P_INPUT_TEXT_ACTION(pxcCallback));
        registerReceiveCommand(new ECP_C2P_INPUT_TEXT_CHANGE(pxcCallback));
        registerReceiveCommand(new ECP_C2P_GET_PAGE_LIST(pxcCallback));
        registerReceiveCommand(new ECP_C2P_GET_PAGE_ICON(pxcCallback));
        registerReceiveCommand(new ECP_C2P_REQUEST_INSTALL_PAGE(pxcCallback));
        registerReceiveCommand(new ECP_C2P_QUERY_WEATHER(pxcCallback));
        vrTips = new ECP_C2P_QUERY_VR_TIPS(pxcCallback);
        registerReceiveCommand(vrTips);
        registerReceiveCommand(new ECP_C2P_OTA_DOWNLOAD_FROM_REMOTE(pxcCallback));
        registerReceiveCommand(new ECP_C2P_UPLOAD_GPS_INFO(pxcCallback));
        registerReceiveCommand(new ECP_C2P_REGISTER_SIMILAR_SOUNDING_WORDS(pxcCallback));
        registerReceiveCommand(new ECP_C2P_PHONE_CONTROL_CAR_RESULT(pxcCallback));
        registerReceiveCommand(new ECP_C2P_CAR_ROUND_SCREEN_MIRROR_POS(pxcCallback));
        registerReceiveCommand(new ECP_C2P_REQUEST_STOP_SERVICE(pxcCallback));
        registerReceiveCommand(new ECP_C2P_UPLOAD_NET_LINK_INFO(pxcCallback));
        registerReceiveCommand(new ECP_C2P_UPLOAD_CAR_THEME(pxcCallback));
        registerReceiveCommand(new ECP_C2P_CLOSE_APP_PAGE(pxcCallback));
        registerReceiveCommand(new ECP_C2P_OPEN_ANDROID_APP_VIRTUAL_MACHINE(pxcCallback));
        registerReceiveCommand(new ECP_C2P_REQUEST_PHONE_SYSTEM_MESSAGE_NOTIFICATION(pxcCallback));
        registerReceiveCommand(new ECP_C2P_NOTIFY_BLE_HID_STATUS(pxcCallback));
        registerReceiveCommand(new ECP_C2P_HARDWARE_AUTH_STATE(pxcCallback));
    }

    protected void reset() {
        // Clears per-connection state but leaves the page and global command lists, the client
        // info, the connect and projection types, and autoChangeMusicOverBluetooth as they are.
        phoneTTSAudioDownload2Car = false;
        phoneVRAudioDownload2Car = false;
        phoneIMAudioDownload2Car = false;
        phoneMusicAudioDownload2Car = false;
        phoneHUDDownload2Car = false;
        phoneRoadPictureDownload2Car = false;
        enableDownloadLaneGuidancePicture = false;
        hudMaxNaviIcon = 19;
        cmdsDataList = null;
        mIsEcAutoStart = null;
        roundScreenPos = null;
        showParams = null;
        enabledPhoneMsg = false;
    }

    @Override
    public void release() {
        // Local state is cleared before the base class releases its resources.
        reset();
        super.release();
    }

    public boolean isLC_Project() {
        return isLC_Project(mContext);
    }

    public boolean isJCDZ_Project() {
        return "21304".equals(ChannelUtil.getLinkChannel(mContext));
    }

    private static boolean isLC_Project(Context context) {
        String channel = ChannelUtil.getLinkChannel(context);
        // Exact list of four link channels, compared ignoring case; isJSDB_LC_Project reuses it.
        return "321".equalsIgnoreCase(channel) ||
                "328".equalsIgnoreCase(channel) ||
                "331".equalsIgnoreCase(channel) ||
                "333".equalsIgnoreCase(channel);
    }

    public static boolean isLY10_Project(Context context) {
        String channel = ChannelUtil.getLinkChannel(context);
        return "2810".equalsIgnoreCase(channel);
    }

    public boolean isYKT_XX_Project() {
        return isYKT_XX_Project(mContext);
    }

    private static boolean isYKT_XX_Project(Context context) {
        String channel = ChannelUtil.getLinkChannel(context);
        // Matches any five-character link channel that starts with 266. For example, 26601 is
        // true, while 2660 and 266011 are false; null is false.
        if (channel == null || channel.length() != 5) {
            return false;
        }
        return channel.startsWith("266");
    }

    public static boolean isJiZhiProject() {
        String channel = ChannelUtil.getLinkChannel(MainApplication.getInstance());
        return "29123".equalsIgnoreCase(channel) ||
                "29125".equalsIgnoreCase(channel);
    }

    private static boolean isJSBD_Project(Context context) {
        String channel = ChannelUtil.getLinkChannel(context);
        return "29101".equalsIgnoreCase(channel) ||
                "29102".equalsIgnoreCase(channel) ||
                "29110".equalsIgnoreCase(channel);
    }

    private static boolean isJSDB_LC_Project(Context context) {
        // True when either channel group matches.
        return isLC_Project(context) || isJSBD_Project(context);
    }

    public static boolean isBXDQ08Project(String linkChannel) {
        return "66660008".equalsIgnoreCase(linkChannel);
    }

    public boolean isJSDB_LC_Project() {
        return isJSDB_LC_Project(mContext);
    }

    public ProjectionType getChannelMirrorType() {
        return mProjectionScreenType;
    }

    private ProjectionType calculateRecommendType() {
        // NI cars always get the virtual map. Otherwise a forced true mirror wins, and split
        // screen is the fallback. Only the virtual map and split screen results are written as the
        // persisted default; a true-mirror result leaves the stored value unchanged.
        if (mCarConnectType == ConnectType.NI) {
            SpUtil.put(mContext, "KEY_DEFAULT_PROJECTION_SCREEN_TYPE_62", ProjectionType.VIRTUAL_MAP.value());
            return ProjectionType.VIRTUAL_MAP;
        }
        if (isFixTrueMirror()) {
            return ProjectionType.TRUE_MIRROR;
        }
        SpUtil.put(mContext, "KEY_DEFAULT_PROJECTION_SCREEN_TYPE_62", ProjectionType.SPLIT_SCREEN.value());
        return ProjectionType.SPLIT_SCREEN;
    }

    private ConnectType calculateCarConnectType() {
        // Delegates to the client info, with STANDARD as the fallback when none is bound.
        if (mClientInfo != null) {
            return mClientInfo.calculateCarConnectType();
        }
        return ConnectType.STANDARD;
    }

    public boolean isVirtualMap() {
        return getChannelMirrorType() == ProjectionType.VIRTUAL_MAP;
    }

    public boolean isCoverMode() {
        return getChannelMirrorType() == ProjectionType.SPLIT_SCREEN;
    }

    public boolean isMirrorMode() {
        return getChannelMirrorType() == ProjectionType.TRUE_MIRROR;
    }

    /**
     * 是否强制真镜像：SDK配置开启真镜像；
     * 或车机支持悬浮窗镜像、车机镜像模式为真镜像，且未拒绝投屏权限
     */
    public boolean isFixTrueMirror() {
        // An SDK build configured for true mirror forces it with no further checks. Otherwise the
        // car must either support floating mirror with the build's floating-mirror switch on, or
        // report mirror mode 2. In both cases the projection permission must not have been denied.
        if (BuildConfigBridge.getImpl().isSdk()
                && BuildConfigBridge.getImpl().supportTrueMirrorMode()) {
            return true;
        }
        if (null != mClientInfo && mClientInfo.isSupportFloatingMirror() && BuildConfigBridge.getImpl().isPxcFloatMirror()) {
            return !MirrorUtils.denyProjectionPermission();
        } else if (mClientInfo != null && mClientInfo.getMirrorMode() == 2) {
            return !MirrorUtils.denyProjectionPermission();
        }
        return false;
    }

    /**
     * 车机配置的镜像模式是否为真镜像
     */
    public boolean isEcTrueMirror() {
        // Unlike isFixTrueMirror, this ignores build settings and projection permission.
        if (null != mClientInfo && mClientInfo.getMirrorMode() == 2) {
            return true;
        }
        return false;
    }

    public boolean isDisableInRVMapForCallPhone() {
        // Bit mask from the car: bit 1 covers calls, bit 2 music and bit 4 messages. Example:
        // value 5 disables calls and messages but not music. No client info disables none.
        return mClientInfo != null && (mClientInfo.getDisablePageInRVMap() & 1) == 1;
    }

    public boolean isDisableInRVMapForMusic() {
        return mClientInfo != null && (mClientInfo.getDisablePageInRVMap() & 2) == 2;
    }

    public boolean isDisableInRVMapForMessage() {
        return mClientInfo != null && (mClientInfo.getDisablePageInRVMap() & 4) == 4;
    }

    public ConnectType getConnectType() {
        return mCarConnectType;
    }

    public boolean isStandardProduct() {
        return this.mCarConnectType == ConnectType.STANDARD;
    }

    public boolean isDAProduct() {
        return this.mCarConnectType == ConnectType.DA;
    }

    public boolean isTWICCProduct() {
        return this.mCarConnectType == ConnectType.TWICC;
    }


    public boolean isFWNCCProduct() {
        return this.mCarConnectType == ConnectType.FWNCC;
    }

    public boolean isNiProduct() {
        return this.mCarConnectType == ConnectType.NI;
    }

    public int getDisplayProductType(int phoneMethod) {
        // Returns 0 when no client info is known.
        if (null != mClientInfo) {
            return mClientInfo.getDisplayProductType(phoneMethod);
        }

        return 0;
    }

    public boolean isLHU() {
        return this.mCarConnectType == ConnectType.LIGHT_VEHICLE_ENGINE;
    }

    public void removeNotSendFromQueue(final ECP_P2C_AUDIO_STOP audioStop) {
        // Locks the send queue while scanning. Matches are collected first and removed afterwards,
        // so the list is not changed during iteration. Every queued audio stop with the same audio
        // type as the argument is dropped and told through onRemove; the argument itself is not
        // queued here.
        synchronized (mCmdQueue) {
            List<SendCmdProcessor> removeQueue = new ArrayList<>();
            for (final SendCmdProcessor helper : mCmdQueue) {
                if (helper instanceof ECP_P2C_AUDIO_STOP) {
                    final ECP_P2C_AUDIO_STOP old = (ECP_P2C_AUDIO_STOP) helper;
                    if (audioStop.getAudioType() == old.getAudioType()) {
                        removeQueue.add(helper);
                    }
                }
            }
            for (SendCmdProcessor helper : removeQueue) {
                mCmdQueue.remove(helper);
                helper.onRemove();
            }
        }
    }

    @Override
    protected synchronized void onConnect() {
        // The callback learns of the connection before the base class runs its own connect
        // handling. onDisconnect uses the same order.
        mPxcCallback.onPxcForCarConnectChanged(true);
        super.onConnect();
    }

    /**
     * Id of the control thread that delivered mClientInfo, or -1 when none. It is set in
     * setClientInfo and read by closeC2P and onControlThreadQuit.
     */
    private long mClientInfoThreadId = -1;

    @Override
    public void onControlThreadQuit(long threadId) {
        // Only the quit of the thread that owns the client info clears it; other control threads
        // ending leave it in place.
        if (mClientInfoThreadId == threadId) {
            mClientInfo = null;
            mClientInfoThreadId = -1;
            mPxcCallback.onClientInfoConnectionDisconnect();
            L.d("PXCForCar", "clear client info!");
        }
    }

    @Override
    protected synchronized void onDisconnect() {
        mPxcCallback.onPxcForCarConnectChanged(false);
        // Also clears the RV side's mirror state and releases the mic data handler before
        // resetting local state.
        PXCService.getInstance(mContext).getPXCForRV().setMirrorState(false);
        disablePhoneAudioDownload2Car();
        mMicrecordDataInstance.release();
        reset();
        super.onDisconnect();
    }

    public Boolean isEcAutoStart() {
        return mIsEcAutoStart;
    }

    public void setEcAutoStart(boolean isStart) {
        mIsEcAutoStart = isStart;
    }

    private boolean mCarReversing;

    public boolean isCarReversing() {
        return mCarReversing;
    }

    public void setCarReversing(boolean carReversing) {
        this.mCarReversing = carReversing;
    }

    public void startTestThread(final Socket socket) {
        // Runs a loopback integrity test on its own thread until the link drops, the socket closes
        // or a check fails. The socket is closed on every exit path.
        new Thread("send test " + socket.getRemoteSocketAddress()) {
            @Override
            public void run() {
                // The 4-byte header buffer and the 1 MiB body buffer are reused for both sending
                // and receiving, and both use little-endian byte order.
                byte[] buffer = new byte[4];
                final ByteBuffer headBuffer = ByteBuffer.wrap(buffer);
                headBuffer.order(ByteOrder.LITTLE_ENDIAN);
                byte[] md5Bytes = new byte[16];
                byte[] b = new byte[1024 * 1024];
                final ByteBuffer bodyBuffer = ByteBuffer.wrap(b);
                bodyBuffer.order(ByteOrder.LITTLE_ENDIAN);
                final IntBuffer intBuffer = bodyBuffer.asIntBuffer();
                Random random = new Random();
                try {
                    OutputStream out = socket.getOutputStream();
                    InputStream in = socket.getInputStream();
                    while (isConnecting() && !socket.isClosed()) {
                        int length = random.nextInt(1024 * 1024);
                        // Lengths under 512 are drawn again, so each packet carries between 512
                        // and 1048575 bytes.
                        if (length < 512) {
                            continue;
                        }
                        // Fills the body with one random int repeated. The loop stops before
                        // length-4: for length 1000 it writes 249 ints (996 bytes), and the last
                        // bytes keep earlier contents, which the digest still covers.
                        intBuffer.rewind();
                        final int write = random.nextInt();
                        for (int i = 0; i < length - 4; i += 4) {
                            intBuffer.put(write);
                        }
                        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                        messageDigest.update(b, 0, length);
                        final byte[] sendDigest = messageDigest.digest();
                        // 包格式：4字节长度 + 16字节MD5 + 数据
                        headBuffer.putInt(0, length);
                        // Header, digest and body are written in that order and flushed before the
                        // thread waits for the reply.
                        out.write(buffer);
                        out.write(sendDigest);
                        out.write(b, 0, length);
                        out.flush();
                        // The reply uses the same layout, and any short read ends the test.
                        if (!CmdBaseHead.receiveByteArray(in, 4, buffer)) {
                            L.e("PXCForCar", "receive head error!");
                            return;
                        }
                        length = headBuffer.getInt(0);
                        // Reply lengths outside 16 to 1048560 bytes end the test before the body
                        // is read, so the reused 1 MiB buffer is never read past its end.
                        if (length < 16 || length > 1024 * 1024 - 16) {
                            L.e("PXCForCar", "receive wrong data length:" + length);
                            return;
                        }
                        if (!CmdBaseHead.receiveByteArray(in, 16, md5Bytes)) {
                            L.e("PXCForCar", "receive md5 error!");
                            return;
                        }
                        if (!CmdBaseHead.receiveByteArray(in, length, b)) {
                            L.e("PXCForCar", "receive data error!");
                            return;
                        }
                        // The reply's MD5 is recomputed and compared byte by byte with the 16
                        // bytes received, and the first mismatch ends the test.
                        MessageDigest md5 = MessageDigest.getInstance("MD5");
                        md5.update(b, 0, length);
                        final byte[] digest = md5.digest();
                        for (int i = 0; i < digest.length; i++) {
                            if (digest[i] != md5Bytes[i]) {
                                L.e("PXCForCar", "receive data error!");
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Exceptions, including a missing MD5 provider, are only logged.
                    L.e("PXCForCar", e);
                } finally {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }.start();
    }

    public static int getDefaultSupportConnect() {
        // Build default for the connect mask. One configuration returns 3 (bits 1 and 2: USB yes,
        // Wi-Fi and Wi-Fi direct no), SDK builds take their configured value with -1 as fallback,
        // and all others get -1, which each support check treats as allowing everything.
        if (BuildConfigBridge.getImpl().isFord()) {
            return 3;
        }
        if (BuildConfigBridge.getImpl().isSdk()) {
            return BuildConfigBridge.getImpl().getSdkSupportConnect(DEFAULT_SUPPORT_CONNECT);
        }
        return DEFAULT_SUPPORT_CONNECT;
    }

    /**
     * 获取连接方式【HU是否支持】
     */
    public static int getSupportConnect() {
        // The persisted value written by inferProjectionScreenType wins; the build default is only
        // the fallback.
        return SpUtil.getSupportConnect((getDefaultSupportConnect()));
    }

    public static boolean supportWifiDirectFunc() {
        // True when the stored connect mask allows Wi-Fi direct or the function mask has the QR
        // bit set.
        boolean res = supportWifiDirectConnect(getSupportConnect());
        res |= supportQrConnect();
        L.d("PXCForCar", "supportWifiDirectFunc: " + res);
        return res;
    }


    /**
     * 默认支持功能
     */
    public static int getDefaultSupportFunction() {
        if (BuildConfigBridge.getImpl().isFord()) {
            // Same shape as getDefaultSupportConnect. 128 sets only the QR bit, so
            // supportQrConnect is true and supportBleConnect is false for that configuration.
            // Other builds default to 0, which disables both.
            return 128;
        }
        if (BuildConfigBridge.getImpl().isSdk()) {
            return BuildConfigBridge.getImpl().getSdkSupportFunction(DEFAULT_SUPPORT_FUNCTION);
        }
        return DEFAULT_SUPPORT_FUNCTION;
    }

    /**
     * 判断二维码连接
     */
    public static boolean supportQrConnect() {
        int supportFunction = SpUtil.getSupportFunction((getDefaultSupportFunction()));
        // Example: a stored 8320 (0x80 | 0x2000) makes both this and supportBleConnect true, while
        // 0 makes both false.
        if (supportFunction == 0) {
            return false;
        } else {
            return (supportFunction & 0x80) == 128;
        }
    }

    /**
     * 判断蓝牙连接
     */
    public static boolean supportBleConnect() {
        int supportFunction = SpUtil.getSupportFunction((getDefaultSupportFunction()));
        if (supportFunction == 0) {
            return false;
        } else {
            return (supportFunction & 0x2000) == 8192;
        }
    }

    /**
     * EC 整机控制通话 有这个能力 电话就走整机
     */
    public static boolean isSupportBTCallByHU(){
        int supportFunction = SpUtil.getSupportFunction((getDefaultSupportFunction()));
        boolean result;
        // Checks bit 0x100. Unlike the QR and BLE checks there is no zero shortcut, but 0 gives
        // false anyway.
        if ((supportFunction & 0x100) == 256) {
            result = true;
        }else {
            result = false;
        }
        L.d("PXCForCar", "isSupportBTCallByHU: supportFunction="+ supportFunction+" ,result="+result);
        return result;
    }

    /**
     * 是否为无线网络传输模式
     */
    public static boolean isWifiTransportType() {
        // Reads through the service singleton, so it reflects the instance PXCService holds.
        // Returns false when no client info is bound.
        ECP_C2P_CLIENT_INFO clientInfo = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().getClientInfo();
        if (clientInfo != null) {
            return clientInfo.isWifiTransportType();
        }
        return false;
    }

    /**
     * 获取传输方式
     */
    public static int getTransportType() {
        return SpUtil.getInt(MainApplication.getInstance(),"transportType",0);
    }

    public boolean needSwitchConnectType(int connectType, String from) {
        return false;
    }

    public static boolean supportUsbConnect(int connectType) {
        // -1 and 0 allow every type; otherwise bit 1 or bit 2 means USB. Example: 6 (0b110) passes
        // the USB and Wi-Fi checks but not Wi-Fi direct.
        return connectType == DEFAULT_SUPPORT_CONNECT ||
                connectType == 0 ||
                (connectType & 1) == 1 ||
                (connectType & 2) == 2;
    }

    public static boolean supportWifiConnect(int connectType) {
        // Wi-Fi is bit 4 or bit 0x200 (512).
        return connectType == DEFAULT_SUPPORT_CONNECT ||
                connectType == 0 ||
                (connectType & 4) == 4 ||
                (connectType & 0x200) == 512;
    }

    public static boolean supportWifiDirectConnect(int connectType) {
        // Wi-Fi direct is bit 8 only.
        return connectType == DEFAULT_SUPPORT_CONNECT ||
                connectType == 0 ||
                (connectType & 8) == 8;
    }

    @Override
    public String toString() {
        return "PXCForCar";
    }


    public boolean channelSD14() {
        // Exact, case-sensitive channel match that is false without client info. The channel
        // checks below follow the same rule.
        return null != mClientInfo && "5414".equals(mClientInfo.getChannel());
    }


    public boolean channelSD17() {
        return null != mClientInfo && "5417".equals(mClientInfo.getChannel());
    }


    public boolean channelSD18() {
        return null != mClientInfo && "5418".equals(mClientInfo.getChannel());
    }

    public boolean channelLATD05(){
        return null != mClientInfo && "34505".equals(mClientInfo.getChannel());
    }

    public boolean channelDDP01(){
        return null != mClientInfo && "39201".equals(mClientInfo.getChannel());
    }

    public boolean channelJSBD28(){
        return null != mClientInfo && "29128".equals(mClientInfo.getChannel());
    }

    public boolean channelJSBD30(){
        return null != mClientInfo && "29130".equals(mClientInfo.getChannel());
    }

    /**
     * 30206，30204，4714 never speak
     * other will speak when execute car cmd via phone
     */
    public boolean isSpeakOKWhenSlaverCmdExecute() {
        // No client info maps to an empty channel, which matches none of the three, so the answer
        // is true.
        String channel = (null != mClientInfo) ? mClientInfo.getChannel() : "";
        return !"30206".equalsIgnoreCase(channel) && !"30204".equalsIgnoreCase(channel) && !"4714".equalsIgnoreCase(channel);
    }

    public void onStartMicRecordSucceed() {
        // Reads the rate and channel from the shared start command, so it reports what the last
        // startCarMICRecord configured.
        ECP_P2C_START_CAR_MICRECORD cmd = ECP_P2C_START_CAR_MICRECORD.getInstance(mContext);
        RecordCallBack recordCallBack = mMicrecordDataInstance.getRecordCallBack();
        if (null != recordCallBack) {
            recordCallBack.recordStart(cmd.getDefaultSampleRate(), cmd.getDefaultChannel());
        }
        if (mPxcCallback != null) {
            mPxcCallback.onStartMicRecordSucceed();
        }
    }

    public boolean isForegroundState() {
        // While disconnected the phone always counts as foreground, whatever was last set.
        if (isConnecting()) {
            return isForegroundState;
        }
        return true;
    }

    public boolean isDisableVR() {
        if (null != mClientInfo) {
            return mClientInfo.isDisableVR();
        } else {
            return false;
        }
    }

    public boolean isSupportMediaTransportViaEC() {
        if (null != mClientInfo) {
            return mClientInfo.isSupportMediaTransportViaEC();
        } else {
            return false;
        }
    }

    public void setForegroundState(boolean foregroundState) {
        isForegroundState = foregroundState;
    }

    public void setShotFocusLoss(boolean shotFocusLoss) {
        L.d("PXCForCar", "setShotFocusLoss = " + shotFocusLoss);
        // Any pending reset is cancelled first, so a new true restarts the three-second timer and
        // a false cancels it outright.
        isShotFocusLoss = shotFocusLoss;
        CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(loss);
        if(shotFocusLoss){
            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(loss,3*1000);
        }
    }

    private ECP_C2P_CAR_ROUND_SCREEN_MIRROR_POS.RoundScreenPos roundScreenPos;
    private ECP_C2P_CAR_ROUND_SCREEN_MIRROR_POS.RoundScreenShowParams showParams;

    @Deprecated
    public void setRoundScreenPos(ECP_C2P_CAR_ROUND_SCREEN_MIRROR_POS.RoundScreenPos roundScreenPos) {
        this.roundScreenPos = roundScreenPos;
    }

    @Deprecated
    public ECP_C2P_CAR_ROUND_SCREEN_MIRROR_POS.RoundScreenShowParams getRoundScreenShowParams() {
        // Null unless a position was set. After that, a stored showParams is returned if present;
        // otherwise new params are built from the position on each call.
        if(roundScreenPos != null){
            if(showParams == null){
                return new ECP_C2P_CAR_ROUND_SCREEN_MIRROR_POS.RoundScreenShowParams(roundScreenPos);
            }else {
                return showParams;
            }
        }
        return null;
    }

    public boolean isShotFocusLoss() {
        return isShotFocusLoss;
    }

    public ECP_C2P_CAR_INFO.CarDrivingModeStatus getDrivingMode() {
        // Returns Undefine when no car info handler exists.
        if (mCarInfo != null) {
            return mCarInfo.getDrivingMode();
        }
        return ECP_C2P_CAR_INFO.CarDrivingModeStatus.Undefine;
    }

    @Override
    protected void onCtrlPipeConnected(boolean connected) {
        // Kept in an AtomicBoolean so readers on other threads see the latest value.
        onC2PConnected.set(connected);
    }

    public boolean isC2PConnected() {
        return onC2PConnected.get();
    }

    /**
     * Cleared by reset, so each connection starts with phone messages disabled.
     */
    private boolean enabledPhoneMsg = false;

    public boolean isEnabledPhoneMsg() {
        return enabledPhoneMsg;
    }

    public void setEnabledPhoneMsg(boolean enable) {
        enabledPhoneMsg = enable;
    }
}
