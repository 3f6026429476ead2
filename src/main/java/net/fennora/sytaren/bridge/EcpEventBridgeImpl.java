/*
 * Handles the EcpEventListener callbacks by turning them into phone-side actions: back navigation,
 * media transport, the speech dialog, and talkie mute and speak requests. The four media transport
 * handlers (next, play/pause, previous, play) and the pause handler inject a system media key
 * through MediaProjectService when a system virtual display is usable. Otherwise they drop the
 * event during a phone call or when isMusicNotOnUsb reports true, then act on the current
 * MusicPlaying, sending the "qplay" type to QQMusicController. The PXC channels and
 * MediaProjectService are captured once in the constructor. The only mutable state is the optional
 * music callback, which takes over next, play/pause and previous once set.
 */
package net.fennora.sytaren.bridge;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.WLModeKeyManager;
import net.fennora.sytaren.common.SendService;
import net.fennora.sytaren.common.SoundMixTrack;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.EcpEventListener;
import net.fennora.sytaren.common.base.IBaseActivityImpl;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.MusicControlEventCallback;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.bluetoothpair.BluetoothAutoLinkHelper;
import net.fennora.sytaren.common.utils.PhoneListenerUtils;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.EcManager;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.IStore;
import net.fennora.sytaren.im.view.ImTalkingPopup;
import net.fennora.sytaren.im.view.MirrorTalkiePopup;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.qq.QQMusicController;
import net.fennora.sytaren.sdk_communication.A2R.ECP_A2R_SCREEN_EVENT;
import net.fennora.sytaren.sdk_communication.ECP_AUDIO_TYPE;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_SWITCH_FENNORA_TO_BACKGROUND;
import net.fennora.sytaren.sdk_communication.PXCForAutoTest;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCForRV;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.controller.VoiceController;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DangerPermissionCheckHelper;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;

public class EcpEventBridgeImpl implements EcpEventListener {
    private static final String TAG = "EcpEventImpl";
    /**
     * These channel references are fetched once at construction; onBackEvent and onTakieEvent
     * still look PXCForCar up again from PXCService.
     */
    private final PXCForCar pxcForCar;
    private final PXCForRV pxcForRv;
    private final PXCForAutoTest pxcForAutoTest;
    private final MediaProjectService mediaProjectService;
    /**
     * When non-null, this receives next, play/pause and previous events in place of the built-in
     * handling; pause and play events never consult it.
     */
    private MusicControlEventCallback musicCallback;

    public EcpEventBridgeImpl() {
        PXCService pxcService = PXCService.getInstance(MainApplication.getInstance());
        pxcForCar = pxcService.getPXCForCar();
        pxcForRv = pxcService.getPXCForRV();
        pxcForAutoTest = pxcService.getPXCForAutoTest();
        mediaProjectService = MediaProjectService.getInstance();
    }

    /**
     * Writes each message both to logcat through L and to the SoundMixTrack ECP key event log, so
     * dropped events can be traced in either place.
     */
    private void log(final String content) {
        L.d(TAG, content);
        SoundMixTrack.getInstance().addEcpKeyEventLog(content);
    }

    /**
     * Returns the installed flag unchanged; when QQ Music is missing it also has VoiceController
     * speak the install prompt, so callers only need to skip the QQ action.
     */
    private boolean checkQQInstalled() {
        boolean isInstalled = QQMusicController.isAppInstalled();
        if (!isInstalled) {
            Context context = MainApplication.getInstance();
            VoiceController.getController().startPlay(context, 3,
                    context.getString(R.string.please_user_by_install_qq_music_app));
        }
        return isInstalled;
    }

    /**
     * Returns null when the top activity is not a BaseActivity, including when there is none,
     * after logging what was on top; every caller null-checks the result.
     */
    private BaseActivity getTopBaseActivity() {
        Activity activity = ActivityStackManager.getInstance().getTopActivity();
        if (activity instanceof BaseActivity) {
            return (BaseActivity) activity;
        }
        L.e(TAG, "activity = " + activity);
        return null;
    }

    /**
     * Returns false, letting the media event through, as soon as any one of the four checks holds:
     * virtual map, shouldAcceptPxcCmd, auto-test connecting, or phone music audio downloaded to
     * the car. Only when none of them holds does it return true, and the media handlers then drop
     * the event.
     */
    private boolean isMusicNotOnUsb() {
        if (pxcForCar.isVirtualMap()) {
            return false;
        }

        if (pxcForCar.shouldAcceptPxcCmd()) {
            return false;
        }

        if(pxcForAutoTest.isConnecting()) {
            return false;
        }

        if(pxcForCar.isPhoneMusicAudioDownload2Car()) {
            return false;
        }

        return true;
    }

    /**
     * With no current player nothing happens; for "qplay" the QQ controller skips ahead only if
     * the app is installed; any other type needs a non-empty audio list, and the current type is
     * re-applied through checkAndSetMusicType before playNext.
     */
    public void musicNext(String from) {
        MusicPlaying curMusic = MusicPlayingManager.get().getMusicPlaying();
        if (curMusic == null) return;
        if (TextUtils.equals("qplay", curMusic.getCurrentMusicType())) {
            if (checkQQInstalled()) {
                QQMusicController.getInstance(MainApplication.getInstance()).playNext(from);
            }
        } else {
            // Any exception while reading the list, such as a null list, is treated the same as an
            // empty list and ends the call.
            try {
                if (curMusic.getAudioInfoList().size() == 0) return;
            } catch (Exception e) {
                return;
            }
            curMusic.checkAndSetMusicType(curMusic.getCurrentMusicType());
            curMusic.playNext(from);
        }
    }

    @Override
    public void musicPlayPause(String from) {
        MusicPlaying curMusic = MusicPlayingManager.get().getMusicPlaying();
        if (curMusic == null) return;
        if (TextUtils.equals("qplay", curMusic.getCurrentMusicType())) {
            QQMusicController.getInstance(MainApplication.getInstance()).playOrPause(from);
        } else {
            curMusic.checkAndSetMusicType(curMusic.getCurrentMusicType());
            curMusic.playPauseOrResume(from);
        }
    }

    /**
     * Mirrors musicNext step for step, ending in playPrevious or playPrev instead.
     */
    public void musicPre(String from) {
        MusicPlaying curMusic = MusicPlayingManager.get().getMusicPlaying();
        if (curMusic == null) return;
        if (TextUtils.equals("qplay", curMusic.getCurrentMusicType())) {
            if (checkQQInstalled()) {
                QQMusicController.getInstance(MainApplication.getInstance()).playPrevious(from);
            }
        } else {
            try {
                if (curMusic.getAudioInfoList().size() == 0) return;
            } catch (Exception e) {
                return;
            }
            curMusic.checkAndSetMusicType(curMusic.getCurrentMusicType());
            curMusic.playPrev(from);
        }
    }

    @Override
    public void onBackEvent() {
        PXCForCar server = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        int ctrlType = mediaProjectService.getControlType();
        L.v(TAG, "ctrlType:" + ctrlType);
        // Checks run in order and the first match consumes the event: a true mirror on a system
        // virtual display gets a system BACK key. Cover type either sends the app to the
        // background (danger fragment on top during the first permission request) or lets
        // LayerManager handle back. Mirror type on a DA product or with back-desktop support sends
        // the app to the background. Everything else falls through to the top BaseActivity's
        // onBackPressed.
        if (ctrlType == 0 || ctrlType == 2) {
            if (mediaProjectService.canUseSystemVirtualDisplay() && mediaProjectService.isTrueMirror()) {
                mediaProjectService.sendKeyEventBySystem(KeyEvent.KEYCODE_BACK);
                return;
            }
            if (IBaseActivityImpl.getInstance(MainApplication.getInstance()).isCoverType()) {
                if(ActivityBridge.getImpl().isTopDangerFragment() && DangerPermissionCheckHelper.isFirstRequest()) {
                    server.addSendCmdIfConnected(new ECP_P2C_SWITCH_FENNORA_TO_BACKGROUND(MainApplication.getInstance()));
                    return;
                }
                LayerManager.get().pressMirrorBack();
                return;
            } else if (IBaseActivityImpl.getInstance(MainApplication.getInstance()).isMirrorType()) {
                if (server.isDAProduct() || server.supportBackDesktop()) {
                    server.addSendCmdIfConnected(new ECP_P2C_SWITCH_FENNORA_TO_BACKGROUND(MainApplication.getInstance()));
                    return;
                }
            }
            BaseActivity activity = getTopBaseActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
        } else if (ctrlType == 1) {
            // Acts only when car client info exists, its transport type is 0 and the RV channel is
            // connecting; it builds a screen event carrying a fixed synthetic touch for the
            // default display and queues it on the RV channel.
            if (pxcForCar != null && pxcForRv != null && pxcForCar.getClientInfo() != null) {
                if (pxcForCar.getClientInfo().getTransportType() == 0) {
                    if (pxcForRv.isConnecting()) {
                        WindowManager windowManager = (WindowManager) MainApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
                        ECP_A2R_SCREEN_EVENT screenEvent = new ECP_A2R_SCREEN_EVENT(MainApplication.getInstance(), pxcForRv);
                        screenEvent.sendTouchEventToRV((short) 0, (short) 0,
                                (short) 4, (short) 0, (short) 1044, windowManager.getDefaultDisplay());
                        PXCService.getInstance(MainApplication.getInstance()).getPXCForRV().addSendCmdIfConnected(screenEvent);
                    }
                }
            }
        } else if (ctrlType == 3) {
            // This path depends on SendService's accessibility instance; without it the back event
            // is logged and dropped.
            AccessibilityService service = SendService.getInstance();
            if (service == null) {
                L.i(TAG, "AccessibilityService is null");
                return;
            }

            // For a true mirror on a DA product, back brings the app to the foreground instead of
            // performing the global BACK action.
            if (MediaProjectService.getInstance().isTrueMirror() && pxcForCar.isDAProduct()) {
                BaseActivity baseActivity = getTopBaseActivity();
                if (baseActivity != null) {
                    baseActivity.switchForegroundIfOnBackground();
                }
            } else {
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
            }
        }
    }

    @Override
    public void onModeEvent() {
        WLModeKeyManager.get().onReceiveModeKeyEvent();
    }

    @Override
    public void onMusicNextEvent(String from) {
        // With a system virtual display the event becomes an injected media key, and none of the
        // call, USB or callback checks below apply.
        if (mediaProjectService.canUseSystemVirtualDisplay()) {
            mediaProjectService.sendKeyEventBySystem(KeyEvent.KEYCODE_MEDIA_NEXT);
        } else {
            Application application = MainApplication.getInstance();
            if (PhoneListenerUtils.getInstance(application).isIncoming()
                    || PhoneListenerUtils.getInstance(application).isOutcoming()) {
                log(" drop event when phong is calling");
                return;
            }
            if (isMusicNotOnUsb()) {
                log(" drop play next event when mucis not use USB");
                return;
            }
            log("onMusicNextEvent:" + musicCallback);
            // A registered callback takes precedence over musicNext and does not receive the from
            // tag.
            if (musicCallback != null) {
                musicCallback.onNextEvent();
            } else {
                musicNext(from);
            }
        }
    }


    @Override
    public void onMusicPauseEvent() {
        if (mediaProjectService.canUseSystemVirtualDisplay()) {
            mediaProjectService.sendKeyEventBySystem(KeyEvent.KEYCODE_MEDIA_PAUSE);
        } else {
            Application application = MainApplication.getInstance();
            if (PhoneListenerUtils.getInstance(application).isIncoming()
                    || PhoneListenerUtils.getInstance(application).isOutcoming()) {
                log(" drop event when phong is calling");
                return;
            }
            if (isMusicNotOnUsb()) {
                log(" drop pause event when  mucis not use USB ");
                return;
            }
            if (ChannelUtil.isGWM05Channel() && BluetoothUtil.isBlueToothA2DPConnectedOrHeadsetConnected()) {
                L.w(TAG, "onMusicPauseEvent return because GWM05 bluetooth connected");
                return;
            }
            log("onMusicPauseEvent");
            // While the voice presenter is alive the pause is ignored rather than passed to the
            // player.
            if (!VoicePresenter.getPresenter().isAlive()) {
                MusicPlaying curMusic = MusicPlayingManager.get().getMusicPlaying();
                if (curMusic == null) {
                    return;
                }
                if (TextUtils.equals("qplay", curMusic.getCurrentMusicType())) {
                    if (checkQQInstalled()) {
                        QQMusicController.getInstance(MainApplication.getInstance()).pause("ECP_EVENT");
                    }
                } else {
                    curMusic.playPause("ECP_EVENT");
                }
            }
        }


    }

    @Override
    public void onMusicPlayPauseEvent(String from) {
        if (mediaProjectService.canUseSystemVirtualDisplay()) {
            mediaProjectService.sendKeyEventBySystem(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        } else {
            Application application = MainApplication.getInstance();
            if (PhoneListenerUtils.getInstance(application).isIncoming()
                    || PhoneListenerUtils.getInstance(application).isOutcoming()) {
                log(" drop event when phong is calling");
                return;
            }
            if (isMusicNotOnUsb()) {
                log(" drop play_pause event when  mucis not use USB ");
                return;
            }
            log("onMusicPlayPauseEvent");
            if (musicCallback != null){
                musicCallback.onPlayPauseEvent();
            }else {
                musicPlayPause(from);
            }
        }


    }

    @Override
    public void onMusicPrevEvent(String from) {
        if (mediaProjectService.canUseSystemVirtualDisplay()) {
            mediaProjectService.sendKeyEventBySystem(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        } else {
            Application application = MainApplication.getInstance();
            if (PhoneListenerUtils.getInstance(application).isIncoming()
                    || PhoneListenerUtils.getInstance(application).isOutcoming()) {
                log(" drop event when phong is calling");
                return;
            }
            if (isMusicNotOnUsb()) {
                log(" drop play pref event when  mucis not use USB ");
                return;
            }
            log("onMusicPrevEvent:" + musicCallback);
            if (musicCallback != null){
                musicCallback.onPrevEvent();
            }else {
                musicPre(from);
            }
        }
    }

    @Override
    public void onNavigationEvent() {
    }


    @Override
    public void onPlayingEvent() {
        if (mediaProjectService.canUseSystemVirtualDisplay()) {
            mediaProjectService.sendKeyEventBySystem(KeyEvent.KEYCODE_MEDIA_PLAY);
        } else {
            Application application = MainApplication.getInstance();
            if (PhoneListenerUtils.getInstance(application).isIncoming()
                    || PhoneListenerUtils.getInstance(application).isOutcoming()) {
                log(" drop event when phong is calling");
                return;
            }
            if (isMusicNotOnUsb()) {
                log(" drop play event when  mucis not use USB ");
                return;
            }
            log("onPlayingEvent");
            MusicPlaying curMusic = MusicPlayingManager.get().getMusicPlaying();
            if (curMusic == null) {
                return;
            }
            if (TextUtils.equals("qplay", curMusic.getCurrentMusicType())) {
                if (checkQQInstalled()) {
                    QQMusicController.getInstance(MainApplication.getInstance()).playOrResume("ECP_EVENT");
                }
            } else {
                curMusic.playResume("ECP_EVENT");
            }
        }
    }


    @Override
    public void onSpeechEvent() {
        log("onSpeechEvent");
        if (VoicePresenter.getPresenter().isAlive()) {
            VoiceBridge.getImpl().dismissSpeechDialog();
        } else {
            VoiceBridge.getImpl().showSpeechDialog(-1, 0, null);
        }
        WLModeKeyManager.get().forceDismissModeKeyDialog();

    }

    @Override
    public void onTakieCancelMuteEvent() {
        IStore store = ImDispatcher.get().getStore();
        if (store != null) {
            boolean isMute = store.isGMute();
            if (isMute) {
                ImDispatcher.get().gUnmute();
            }
        }
    }


    @Override
    public void onTakieEvent() {
        // The top activity, or the application when no activity is on the stack, serves as the
        // Context here and later for getString.
        Activity activity = ActivityStackManager.getInstance().getTopActivity();
        Context context = activity != null ? activity : MainApplication.getInstance();
        log("onTakieEvent: " + activity);
        if (PhoneListenerUtils.getInstance(context).isIncoming()
                || PhoneListenerUtils.getInstance(context).isOutcoming()) {
            L.d(TAG, "phone state skip onTalkie event");
            return;
        }

        if (ActivityBridge.getImpl().isTopDangerFragment()) {
            DangerPermissionCheckHelper.showTTSForPermission("onTakieEvent");
            return;
        }

        BluetoothAutoLinkHelper blutBluetoothAutoLinkHelper = BluetoothAutoLinkHelper.getInstance();
        if (blutBluetoothAutoLinkHelper.isBluetoothCoverShowing()) {
            blutBluetoothAutoLinkHelper.showTTSForBlueTooth("onTakieEvent");
            return;
        }

        if (ImTalkingPopup.isTalkingPopupShowing() || MirrorTalkiePopup.isTalkingPopupShowing() ||
                MirrorTalkiePopup.isTalkingPopupShowingOnVirtualMap()) {
            ImTalkingPopup.destroy();
            MirrorTalkiePopup.destroy();
            return;
        }

        // This local shadows the field of the same name and is looked up through the chosen
        // context.
        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        if (pxcForCar.isConnecting() && pxcForCar.isCoverMode() && !MediaProjectService.getInstance().isProjectionConnected()) {
            pxcForCar.switchEc2Front(" onLeftDownKey ");
            // Records the launch action on MirrorBasePresentation so the presentation started by
            // switchEc2Front can read it.
            MirrorBasePresentation.LAUNCH_ACTION = "WRC_LEFT_DOWN";
            return;
        }

        // Any live voice session is ended before the screen check, so it is closed even when the
        // request is then refused.
        if (VoicePresenter.getPresenter().isAlive()) {
            VoiceStateProxy.get().destroyVoice();
        }

        boolean isSkip = ScreenBrightnessUtils.isScreenOffOrLocked();
        // A screen that is off or locked, or an app that has not started, gets a spoken prompt to
        // bring the app to the front instead of a talk request.
        if (isSkip || !ActivityStackManager.getInstance().isAppStarted()) {
            TTSPresenter.getPresenter(context).directionSpeak(context.getString(R.string.please_switch_app_to_front));
            L.e(TAG, "skip show speech when screen off or in background");
            return;
        }

        // The SDK build requests to speak through EcManager, and other builds through
        // ImDispatcher. When offline, a fixed spoken prompt plays only if navi is both configured
        // and enabled; otherwise nothing happens.
        if (ImDispatcher.get().isSelfOnline()) {
            if (Config.isSdk()) {
                EcManager.getManager().reqSpeak();
            } else {
                ImDispatcher.get().reqSpeak(2);
            }
        } else if (KeyConfig.sdkConfig().supportNavi() && NaviBridge.getImpl().enableNavi()) {
            VoiceBridge.getImpl().tts(1, "请登录进群后再试");
        }
    }

    @Override
    public void onTakieMuteEvent() {
        IStore store = ImDispatcher.get().getStore();
        if (store != null) {
            boolean isMute = store.isGMute();
            if (!isMute) {
                ImDispatcher.get().gMute();
            }
        }
    }

    @Override
    public void onTakieSwitchMuteEvent() {
        IStore store = ImDispatcher.get().getStore();
        if (store != null) {
            boolean isMute = store.isGMute();
            if (isMute) {
                ImDispatcher.get().gUnmute();
            } else {
                ImDispatcher.get().gMute();
            }
        }
    }

    @Override
    public void onVolumeDownEvent() {
        log("onVolumeDownEvent");
    }

    @Override
    public void onVolumeUpEvent() {
        log("onVolumeUpEvent");
    }

    @Override
    public void onVrSpeakEnd(ECP_AUDIO_TYPE type) {
        L.v(TAG, "-------on onVrSpeakEnd------ type:" + type);
        if (ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_VR == type || ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_TTS == type) {
            TTSPresenter.getPresenter(MainApplication.getInstance()).onCarVrSpeakEnd();
        }
    }

    @Override
    public void setMusicControlEventCallback(MusicControlEventCallback callback) {
        musicCallback = callback;
    }

}
