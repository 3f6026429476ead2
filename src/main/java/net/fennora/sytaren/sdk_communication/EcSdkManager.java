package net.fennora.sytaren.sdk_communication;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.media.AudioTrack;
import android.media.projection.MediaProjection;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.BleBridge;
import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.RecordCallBack;
import net.fennora.sytaren.common.base.IMediaProjectionListener;
import net.fennora.sytaren.common.base.ImageMixPresenter;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectImageAvailableListener;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.WifiDirectConnectHelper;
import net.fennora.sytaren.common.base.WifiDirectDevice;
import net.fennora.sytaren.common.control.PhoneControlCarManager;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.debug.EnvironmentType;
import net.fennora.sytaren.ecsocksserver.Socks5Manager;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_INTERRUPT;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_MUSIC_DATA;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_START;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_STOP;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_TALKIE_DATA;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_TTS_DATA;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_VR_DATA;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_CUSTOM_PROTOCOL;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_INPUT_SELECTION;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_INPUT_START;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_INPUT_TEXT_CHANGE;
import net.fennora.sytaren.utils.CodecTypeUtil;
import net.fennora.sytaren.utils.L;

/**
 * carLink SDK management class
 */

public class EcSdkManager {
    /**
     * Lazy singleton with double-checked locking; the field is not volatile.
     */
    private static EcSdkManager sInstance = null;

    private final PhoneControlCarManager mPhoneControlCarManager = new PhoneControlCarManager();

    private PXCService mPxcService;
    private PXCForCar mPxcForCar;
    private MediaProjectService mMediaProjectService;
    private Context mAppContext;

    private EcSdkManager() {
    }

    public static EcSdkManager getInstance() {
        if (sInstance == null) {
            synchronized (EcSdkManager.class) {
                if (sInstance == null) {
                    sInstance = new EcSdkManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * set log to true or false, and delete old log files.
     * @param printLog write log
     */
    public static void setPrintLog(boolean printLog){
        DebugManager.get().setWriteLog(printLog);
        CBThreadPoolExecutor.runOnSubThread(() -> {
            try {
                L.deleteOldFiles();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * get the instance of {@link PhoneControlCarManager}
     * @return carlink PhoneControlCarManager
     */
    public static PhoneControlCarManager getPhoneControlCarManager() {
        return getInstance().mPhoneControlCarManager;
    }

    /**
     * pre init environment before init()
     * @param application Application
     */
    public void preInit(Application application) {
        preInit(application,false);
    }

    /**
     * pre init environment before init()
     * @param application Application
     * @param isSandbox use sandbox or online environment
     */
    public void preInit(Application application, boolean isSandbox) {
        mAppContext = application.getApplicationContext();
        MainApplication.setInstance(application);
        BuildConfigBridge.setEnvironmentType(isSandbox ? EnvironmentType.SANDBOX : EnvironmentType.ONLINE);
        L.init(application);
        L.setLogLevel(DebugManager.get().getWriteLogLevel());
        // Deleting old log files runs off the calling thread.
        CBThreadPoolExecutor.runOnSubThread(L::deleteOldFiles);
        // init pxc
        mPxcService = PXCService.getInstance(application);
        mPxcForCar = mPxcService.getPXCForCar();
        // init media project
        mMediaProjectService = MediaProjectService.getInstance();
        // preInit WifiDirectConnectHelper
        WifiDirectConnectHelper.getInstance(mAppContext).preInit(application);
        L.d("EcSdkManager","preInit() ->> version:"+getVersion());
    }
    /**
     * init WifiDirectConnectHelper && BleBridge
     */
    public void init() {
        // mAppContext is only set by preInit, so this check enforces the preInit-then-init order.
        if (mAppContext == null) {
            throw new RuntimeException("please invoke preInit before init()");
        }
        //init WifiDirectConnectHelper
        WifiDirectConnectHelper.getInstance(mAppContext).init();
        //init BleBridge
        BleBridge.getImpl().init(mAppContext);
        L.d("EcSdkManager","init() ->>");
    }

    /**
     * release pxc, mdns, media project, WifiDirectConnectHelper and BleBridge
     */
    public void destroy() {
        if (mPxcService != null) mPxcService.release();
        MDNSClient.getInstance().destroy();
        if (mMediaProjectService != null) mMediaProjectService.releaseSocket();
        //destroy WifiDirectConnectHelper
        WifiDirectConnectHelper.getInstance(mAppContext).destroy();
        //destroy BleBridge
        BleBridge.getImpl().destroy();
    }

    /**
     * start pxc listener
     * @param supportWifiConnect support wifi connection or not
     */
    public void startPxcListener(boolean supportWifiConnect) {
        L.d("EcSdkManager","startPxcListener() ->> wifiEnable: "+supportWifiConnect);
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(()->{
            boolean ret = mPxcService!=null?mPxcService.startListener(supportWifiConnect):false;
            L.d("EcSdkManager","startPxcListener() ->> ret: "+ret);
            // mDNS discovery runs only when wifi connection is supported and at least one usable
            // network interface exists.
            if (supportWifiConnect) {
                MDNSClient.getInstance().init(mAppContext);
                if (!MDNSClient.findValidInterface(false).isEmpty()) {
                    // retry discovery up to 10 times
                    CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
                        // Up to 10 attempts 1.5 s apart, about 15 s at most; stops at the first
                        // attempt that succeeds.
                        int count = 10;
                        while (count-- > 0) {
                            if (MDNSClient.getInstance().startDiscovery()) break;
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * stop pxc listener
     */
    public void stopPxcListener() {
        // Also tears down mDNS, so discovery started by startPxcListener stops with it.
        if (mPxcService != null) mPxcService.stopListen();
        MDNSClient.getInstance().destroy();
    }

    /**
     * stop mirror
     */
    public void stopMirror() {
        if (mMediaProjectService != null) mMediaProjectService.stopAndCloseSocket();
    }

    /**
     * add pxc status callback
     * @param callback pxc status callback
     */
    public void addPxcCallback(IPxcCallback callback) {
        if (mPxcService != null) mPxcService.setPxcCallback(callback);
    }

    /**
     * start ec2 wifi p2p background scan
     */
    public void startP2PBackgroundScan() {
        WifiDirectConnectHelper.getInstance(mAppContext).startBackgroundScan();
    }

    /**
     * stop wifi p2p background scan
     */
    public void stopP2PBackgroundScan(){
        WifiDirectConnectHelper.getInstance(mAppContext).stopBackgroundScan();
    }

    /**
     * start wifi p2p connect to ec2
     * @param device ec2 device
     * @param connectResultListener connect listener
     */
    public void tryConnectWifiDirect(WifiDirectDevice device, WifiDirectConnectHelper.OnConnectResultListener connectResultListener) {
        WifiDirectConnectHelper.getInstance(mAppContext).connectDevice(device,connectResultListener);
    }

    /**
     * connect pxc over an established wifi p2p group
     * @param wifiP2pInfo wifip2p info
     * @param wifiP2pGroup wifip2p group
     */
    public void tryConnectPxcFromWifiDirect(WifiP2pInfo wifiP2pInfo, WifiP2pGroup wifiP2pGroup) {
        WifiDirectConnectHelper.getInstance(mAppContext).connectPxc(wifiP2pInfo, wifiP2pGroup);
    }

    /**
     * start media project
     * @param supportWifiConnect support wifi connection or not
     */
    public void startProjectionListener(boolean supportWifiConnect) {
        L.d("EcSdkManager","startProjectionListener() ->> wifiListener: "+supportWifiConnect);
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(()->{
            boolean ret = mMediaProjectService!=null?mMediaProjectService.startListener(supportWifiConnect):false;
            L.d("EcSdkManager","startProjectionListener() ->> ret: "+ret);
        });
    }

    /**
     * stop media project listener
     */
    public void stopProjectionListener() {
        if (mMediaProjectService != null) mMediaProjectService.stopAndCloseSocket();
    }

    /**
     * set media project status listener
     * @param projectionListener  {@link IMediaProjectionListener}
     */
    public void setMediaProjectListener(IMediaProjectionListener projectionListener) {
        if (mMediaProjectService != null) mMediaProjectService.setMediaProjectListener(projectionListener);
    }

    /**
     * set the activity size to shot
     *
     * @param activity {@link Activity}
     */
    public void setActivitySize(Activity activity) {
        // Goes through MediaProjectService.getInstance() directly, so it does not depend on
        // preInit having run.
        MediaProjectService.getInstance().setActivitySize(activity);
    }

    /**
     * set mirror split-screen
     */
    public void requestSplitScreen() {
        if (mMediaProjectService != null) mMediaProjectService.setTrueMirror(false);
    }

    /**
     * set mirror true
     */
    public void requestTrueMirror() {
        if (mMediaProjectService != null) mMediaProjectService.setTrueMirror(true);
        // True mirror shows the whole screen, so any active image mix is released.
        ImageMixPresenter.getInstance().release();
    }

    /**
     * start net share socks server
     */
    public void startNetShare(){
        // Reads the PXC client info at call time and hands it to the socks server.
        Socks5Manager.getInstance().startSocksServer(PXCService.getInstance(mAppContext).getPXCForCar().getClientInfo());
    }

    /**
     * call out number by car-machine
     *
     * @param number call out number
     * @param name call out name
     */
    public void dialPhoneNumberByCar(String number, String name){
        PXCBasePair pxcForCar = PXCService.getInstance(mAppContext).getPXCForCar();
        ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH cmdCarCallout = new ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH(mAppContext);
        cmdCarCallout.setName(name);
        cmdCarCallout.setNumber(number);
        // Sent only when the car link is connected; otherwise the command is dropped.
        pxcForCar.addSendCmdIfConnected(cmdCarCallout);
    }

    public void sendCurrentStateToCar() {
        if (mMediaProjectService != null) {
            sendCurrentStateToCar(mMediaProjectService.isTrueMirror());
        }
    }

    /**
     * send current state to car
     *
     * @param isTrueMirror {@link Boolean}
     */
    public void sendCurrentStateToCar(boolean isTrueMirror) {
        if (mMediaProjectService != null) mMediaProjectService.sendCurrentStateToCar(isTrueMirror);
    }

    public void sendCurrentStateToCarBySelf(boolean isTrueMirror, boolean isForeground) {
        if (mMediaProjectService != null)
            mMediaProjectService.sendCurrentStateToCarBySelf(isTrueMirror, isForeground);
    }

    /**
     * switch car's desktop to main page
     */
    public void switchCarDesktop() {
        if (mPxcForCar != null) mPxcForCar.switchEc2MainPage("pipe sdk");
    }

    /**
     * switch car4live to background
     */
    public void switchCarBackground() {
        if (mPxcForCar != null) mPxcForCar.switchEc2Background("pipe sdk");
    }

    /**
     * switch car4live to front
     */
    public void switchCarForeground() {
        if (mPxcForCar != null) mPxcForCar.switchEc2Front("pipe sdk");
    }

    public boolean isTrueMirror() {
        if (mMediaProjectService != null) {
            return mMediaProjectService.isTrueMirror();
        }
        return false;
    }

    /**
     * start audio on car
     * @param type {@link ECP_AUDIO_TYPE}
     * @param sampleRateInHz sampleRateInHz
     * @param channelConfig channelConfig
     * @param audioFormat audioFormat
     */
    public void startAudio(ECP_AUDIO_TYPE type, int sampleRateInHz, int channelConfig, int audioFormat) {
        L.i("EcSdkManager","type:"+type+",rate:"+sampleRateInHz+",channel:"+channelConfig+",audioFormat:"+audioFormat);
        // The car is told the minimum AudioTrack buffer size for the same rate, channel and format
        // settings.
        int bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        ECP_P2C_AUDIO_START cmdStart = new ECP_P2C_AUDIO_START(mAppContext);
        cmdStart.setAudioType(type);
        cmdStart.setSampleRateInHz(sampleRateInHz);
        // channelConfig is passed as the channel count without conversion.
        cmdStart.setChannelCnt(channelConfig);
        cmdStart.setAudioFormat(audioFormat);
        cmdStart.setBufferSize(bufferSize);
        if (mPxcForCar != null) mPxcForCar.addSendCmdIfConnected(cmdStart);
    }

    /**
     * send audio to ec2
     * @param type audio type {@link ECP_AUDIO_TYPE}
     * @param data byte
     * @param len byte[] length
     */
    public void processAudio(ECP_AUDIO_TYPE type, byte[] data, int len) {
        // An audio type outside TTS, VR, MUSIC and IM leaves audioCmd null, so nothing is sent.
        SendCmdProcessor audioCmd = null;

        if (type == ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_TTS) {
            ECP_P2C_AUDIO_TTS_DATA audioData = new ECP_P2C_AUDIO_TTS_DATA(mAppContext);
            audioCmd = audioData;
            audioData.setAudioData(data, len);
        } else if (type == ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_VR) {
            ECP_P2C_AUDIO_VR_DATA audioData = new ECP_P2C_AUDIO_VR_DATA(mAppContext);
            audioCmd = audioData;
            audioData.setAudioData(data, len);
        } else if (type == ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_MUSIC) {
            ECP_P2C_AUDIO_MUSIC_DATA cmdData = new ECP_P2C_AUDIO_MUSIC_DATA(mAppContext);
            audioCmd = cmdData;
            // Music data uses an offset form starting at 0; the other types take only a length.
            cmdData.setAudioData(data, 0, len);
        } else if (type == ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_IM) {
            ECP_P2C_AUDIO_TALKIE_DATA audioData = new ECP_P2C_AUDIO_TALKIE_DATA(mAppContext);
            audioCmd = audioData;
            audioData.addAudioData(data, len);
        }

        if (audioCmd != null && mPxcForCar != null) {
            mPxcForCar.addSendCmdIfConnected(audioCmd);
        }
    }

    /**
     * stop audio play
     * @param type audio type {@link ECP_AUDIO_TYPE}
     */
    public void stopAudio(ECP_AUDIO_TYPE type) {
        L.i("EcSdkManager", "stop play");
        ECP_P2C_AUDIO_STOP cmdStop = new ECP_P2C_AUDIO_STOP(mAppContext);
        cmdStop.setAudioType(type);
        if (mPxcForCar != null) {
            mPxcForCar.addSendCmdIfConnected(cmdStop);
        }
    }
    /***
     * interrupt audio play
     * @param type audio type {@link ECP_AUDIO_TYPE}
     */
    public void interruptAudio(ECP_AUDIO_TYPE type) {
        L.i("EcSdkManager", "interrupt play");
        ECP_P2C_AUDIO_INTERRUPT cmdStop = new ECP_P2C_AUDIO_INTERRUPT(mAppContext,type);
        if (mPxcForCar != null) {
            mPxcForCar.addSendCmdIfConnected(cmdStop);
        }
    }

    /**
     * register a sync keyboard message to car
     *
     * @param type input type
     * @param option ime options
     * @param maxLength max length
     * @param maxLines max lines
     * @param minLines min lines
     * @param rawText raw text
     */
    public void registerSoftInput(int type, int option, int maxLength, int maxLines, int minLines, String rawText) {
        ECP_P2C_INPUT_START cmdStart = new ECP_P2C_INPUT_START(mAppContext);
        cmdStart.setImeOptions(option);
        cmdStart.setInputType(type);
        cmdStart.setMaxLength(maxLength);
        cmdStart.setMinLines(minLines);
        cmdStart.setMaxLines(maxLines);
        cmdStart.setRawText(rawText);
        if (mPxcForCar != null) mPxcForCar.addSendCmdIfConnected(cmdStart);
    }

    /**
     * sync input text to car
     *
     * @param text input text
     */
    public void syncInputText(String text) {
        ECP_P2C_INPUT_TEXT_CHANGE cmdTextChange = new ECP_P2C_INPUT_TEXT_CHANGE(mAppContext);
        cmdTextChange.setText(text);
        if (mPxcForCar != null) mPxcForCar.addSendCmdIfConnected(cmdTextChange);

    }

    /**
     * sync input cursor position to car
     *
     * @param start start position
     * @param stop stop position
     */
    public void syncSelection(int start, int stop) {
        ECP_P2C_INPUT_SELECTION cmdSelection = new ECP_P2C_INPUT_SELECTION(mAppContext);
        cmdSelection.setStart(start);
        cmdSelection.setmStop(stop);
        if (mPxcForCar != null) mPxcForCar.addSendCmdIfConnected(cmdSelection);
    }

    /**
     * send cmd to car
     * @param processor command processor
     *
     * @return is send successful
     */
    public boolean sendCmd(SendCmdProcessor processor){
        // Returns false when preInit has not run or the link is not connected.
        if (mPxcForCar != null) return mPxcForCar.addSendCmdIfConnected(processor);
        return false;
    }

    /**
     * whether car supports mic
     *
     * @return {@link Boolean}
     */
    public boolean isSupportCarMic() {
        if (mPxcForCar != null) return mPxcForCar.isSupportMic();
        return false;
    }

    /**
     * car4live is support scan qrcode to p2p
     *
     * @return isSupport qrcode
     */
    public boolean supportQrConnect() {
        return PXCForCar.supportQrConnect();
    }

    /**
     * send bt a2dp acquire command to car
     */
    public void sendAcquireBtA2dpCommand(String deviceAdress, boolean isConnectedOrDisconnectedA2dp) {
        if (mPxcForCar != null) {
            mPxcForCar.sendAcquireBtA2dpCommand(deviceAdress,isConnectedOrDisconnectedA2dp);
        }
    }

    public void setCarMicRecordCallBack(RecordCallBack callBack) {
        if (mPxcForCar != null) {
            mPxcForCar.setCarMicRecordCallBack(callBack);
        }
    }

    public void startCarMICRecord() {
        if (mPxcForCar != null) {
            mPxcForCar.startCarMICRecord(true);
        }
    }

    public void startCarMICRecord(int sampleRateInHz, int channelConfig, int audioFormat) {
        if (mPxcForCar != null) {
            mPxcForCar.startCarMICRecord(sampleRateInHz, channelConfig, audioFormat);
        }
    }

    public void stopCarMICRecord() {
        if (mPxcForCar != null) {
            mPxcForCar.stopCarMICRecord(false);
        }
    }

    /**
     * Only a missing car pair makes this return false; the result otherwise comes from the custom
     * protocol handler.
     */
    public boolean sendCustomData(int subCmd, byte[] data, long timeoutMs,
                                  IOnCustomDataResponse onCustomDataResponse) throws Exception {
        if (mPxcForCar != null) {
            ECP_P2C_CUSTOM_PROTOCOL protocol = new ECP_P2C_CUSTOM_PROTOCOL(mAppContext, data);
            protocol.setSubCmd(subCmd);
            return mPxcForCar.getCustomProtocolHandler().sendCustomData(protocol, timeoutMs, onCustomDataResponse);
        }
        return false;
    }

    /**
     * replay car4live custom protocol, the reply uses subCmd + 1
     *
     * @param data carry though data
     * @param subCmd command number of the request
     * @param index response index number
     * @throws Exception throw when error
     */
    public boolean replayCustomData(byte[] data, int subCmd, int index) throws Exception {
        if (mPxcForCar != null) {
            // The reply goes out with subCmd + 1, so callers pass the request's own subCmd, e.g.
            // request 5 is answered as 6.
            return mPxcForCar.getCustomProtocolHandler().replayCustomData(mAppContext, data, subCmd + 1, index);
        }
        return false;
    }

    /**
     * set media projection
     *
     * @param mediaProjection {@link MediaProjection}
     */
    public void setMediaProjection(MediaProjection mediaProjection) {
        MediaProjectImageAvailableListener.setMediaProjection(mediaProjection);
    }

    /**
     * whether image mix is showing
     * @return {@link Boolean}
     */
    public boolean isImageMixShowing() {
        return ImageMixPresenter.getInstance().isImageMixShowing();
    }

    /**
     * release image mix
     */
    public void releaseImageMix() {
        ImageMixPresenter.getInstance().release();
    }

    /**
     * start image mix
     * @param rect {@link Rect}
     */
    public void startImageMix(Rect rect, ImageMixPresenter.OnMediaProjectionListener listener) {
        ImageMixPresenter.getInstance().setDisplayRect(rect);
        ImageMixPresenter.getInstance().setImageShowUpper(true);
        ImageMixPresenter.getInstance().startMediaProjection(listener);
    }

    public boolean isUseSoftCodec() {
        // The soft-codec flag is stored as the negation of the hard-coded setting.
        return !CodecTypeUtil.isHardCoded(mAppContext);
    }

    public void setUseSoftCodec(boolean useSoftCodec) {
        CodecTypeUtil.setHardCoded(mAppContext, !useSoftCodec);
    }

    public static String getVersion() {
        return "4.2.56";
    }
}
