/*
 * Acts as the app's speech bridge: it plays prompts through VoiceController, decides whether the
 * speech dialog may open, and opens it. A voice request passes a chain of refusal checks in
 * showSpeechDialog, then an asynchronous permission step in checkVoicePermission, then
 * showSpeechDialogOnMain, which builds a Bundle and shows a speech layer directly or through
 * runOnEasyConnect. The class also closes speech UI, forwards IM voice playback to IMVoicePlayer,
 * keeps a list of choice listeners, and reports whether map, follow or navigation screens are
 * showing by checking the presentation, the fragment stack and the LayerManager layers. The
 * constructor registers a liveness callback with VMBridge, so that bridge can ask this instance
 * whether speech is alive.
 */
package net.fennora.sytaren.bridge;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.baidumap.BMapLocationController;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.IBaseActivityImpl;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.base.mirror.SpeechBaseLayer;
import net.fennora.sytaren.common.bluetoothpair.BluetoothAutoLinkHelper;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.inter.SpeechChoiceActionListener;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.common.orientation.ChangeOrientationHandle;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.utils.PhoneListenerUtils;
import net.fennora.sytaren.common.utils.SpeechTextUtils;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.im.view.ImTalkingPopup;
import net.fennora.sytaren.im.view.MirrorTalkiePopup;
import net.fennora.sytaren.mapengine.MapEngineController;
import net.fennora.sytaren.mirror.VirtualMapPresentation;
import net.fennora.sytaren.mirror.presenter.PalaceGridThirdAppHelper;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.navi.driver.RouteSelectDriver;
import net.fennora.sytaren.navi.fragment.AMapFragment;
import net.fennora.sytaren.navi.fragment.NavigationMapFragment;
import net.fennora.sytaren.navi.layer.AMapLayer;
import net.fennora.sytaren.navi.layer.MirrorBaseDriver;
import net.fennora.sytaren.navi.layer.MirrorNaviSettingLayer;
import net.fennora.sytaren.navi.layer.NaviLayer;
import net.fennora.sytaren.navi.layer.driver.MirrorFollowDriver;
import net.fennora.sytaren.navi.layer.driver.MirrorPoiSelectDriver;
import net.fennora.sytaren.navi.layer.driver.MirrorRouteDriver;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.speech.helper.DirectStartNavHelper;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.SpeechFragment;
import net.fennora.sytaren.speech.SpeechMultiFragment;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.controller.VoiceController;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.mirror.CircleSlideSpeechLayer;
import net.fennora.sytaren.speech.mirror.SlideSpeechLayer;
import net.fennora.sytaren.speech.mirror.SpeechLayer;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.speech.tts.IMVoicePlayer;
import net.fennora.sytaren.speech.utils.ScoStateManager;
import net.fennora.sytaren.utils.AppInfoUtil;
import net.fennora.sytaren.utils.BacKMirrorTools;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DangerPermissionCheckHelper;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MediaPlayerUtils;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OpenAndSafeDriveAppState;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.PermissionRequestManager;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.sytaren.utils.SettingsCompat;

public class VoiceBridgeImpl implements VoiceBridgeInterface {
    /**
     * Application instance captured at construction and used for string lookups and singletons;
     * showSpeechDialog declares a local variable with the same name that hides this field inside
     * that method.
     */
    private final Context appContext = MainApplication.getInstance();
    /**
     * register and unregister change this list while holding the VoiceBridge.class lock; null
     * listeners are never added, and add does not check for duplicates, so one listener can appear
     * more than once.
     */
    private final List<SpeechChoiceActionListener> choiceListeners = new ArrayList<>();

    public VoiceBridgeImpl() {
        // The anonymous callback keeps a reference to this instance and answers through
        // isSpeechAlive, which reads VoicePresenter liveness at the moment of the call.
        VMBridge.getImpl().setSpeechAliveCallback(new VMBridge.SpeechAliveCallback() {
            @Override
            public boolean isSpeechAlive() {
                return VoiceBridgeImpl.this.isSpeechAlive();
            }
        });
    }

    @Override
    public void tts(int ttsType, int resId) {
        // Resolves the resource id through the application context, then delegates to the String
        // overload with the same type.
        tts(ttsType, appContext.getString(resId));
    }

    @Override
    public void tts(final int ttsType, final String text) {
        // Unlike ttsDirection, this overload does no null, empty or settings filtering; the text
        // goes straight to VoiceController.startPlay.
        VoiceController.getController().startPlay(appContext, ttsType, text);
    }

    @Override
    public void ttsDirection(int resId) {
        // Same as calling the two-argument form with keepOriginal false, so the text is passed
        // through number replacement before it is played.
        ttsDirection(resId, false);
    }

    @Override
    public void ttsDirection(int resId, boolean keepOriginal) {
        ttsDirection(appContext.getString(resId), keepOriginal);
    }

    @Override
    public void ttsDirection(String text) {
        ttsDirection(text, false);
    }

    @Override
    public void ttsDirection(String text, boolean keepOriginal) {
        // Returns silently on null or empty text, or when the voice broadcast setting from
        // SettingsDao is off; that setting is queried again on every call.
        if (text == null || text.length() <= 0 || !SettingsDao.getInstance(appContext).queryVoiceBroadcast(appContext)) {
            return;
        }
        // Unless keepOriginal is true, the text goes through
        // SpeechTextUtils.replaceSpecialOtherNumber before it is played.
        if (!keepOriginal) {
            text = SpeechTextUtils.replaceSpecialOtherNumber(text);
        }
        // Direction prompts are played with TTS type 1, the same type used for the
        // background-voice tip in showSpeechDialog.
        tts(1, text);
    }

    /**
     * Runs an else-if chain in which only the first matching refusal applies and is logged. For
     * example, with no engine and the car reversing, only the engine message appears. Refusals
     * before the phone-state branch only log; during a call the last else shows a failure toast.
     * If nothing refuses, the method starts the asynchronous permission check, and the dialog
     * opens only from that callback.
     */
    @Override
    public void showSpeechDialog(final int type, final int speechFrom, final byte[] cacheByte) {
        final Context context = MainApplication.getInstance();
        PXCService pxcService = PXCService.getInstance(context);
        final PXCForCar pxcForCar = pxcService.getPXCForCar();
        // Runs before any refusal check, so a route countdown on top is stopped even when the
        // dialog is later refused.
        Layer topLayer = LayerManager.get().getTop();
        if (topLayer instanceof AMapLayer) {
            AMapLayer aMapLayer = (AMapLayer) topLayer;
            if (aMapLayer.getTopDriver() instanceof MirrorRouteDriver) {
                MirrorRouteDriver driver = (MirrorRouteDriver) aMapLayer.getTopDriver();
                if (driver != null) {
                    driver.stopCountdown();
                    L.d("VoiceBridgeImpl", "show speech stopCountdown ! ");
                }
            }
        }
        // pxc and pxcForCar come from the same PXCService; pxc drives the checks here, and
        // pxcForCar is the one handed to showSpeechDialogOnMain.
        Context appContext = MainApplication.getInstance();
        PXCForCar pxc = PXCService.getInstance(appContext).getPXCForCar();
        // A WechatBridge send-message type of 6 blocks the dialog; the log below names it the
        // wechat voice-sending process.
        boolean isWechatVoiceSending = WechatBridge.getImpl().getSendMsgType() == 6;
        boolean needShow = true;
        if (isWechatVoiceSending) {
            needShow = false;
            L.d("VoiceBridgeImpl", "not open speech dialog in send wechat voice process");
        } else if (!EngineManager.enableEngine()) {
            needShow = false;
            L.d("VoiceBridgeImpl", "not open speech dialog when not have engine");
        } else if (Config.isSdk() && KeyConfig.sdkConfig().getSpeechEngine() == -1) {
            needShow = false;
            L.d("VoiceBridgeImpl", "not open speech dialog when sdk not support");
        } else if (pxc.isCarReversing()) {
            needShow = false;
            L.d("VoiceBridgeImpl", "not open speech dialog in car Reversing");
        } else if (!VoicePresenter.getPresenter().isCarMicOpen()) {
            needShow = false;
            L.d("VoiceBridgeImpl", "not open speech dialog in car mic state");
        } else if (MVWPresenter.getInstance().isPauseByGame()) {
            needShow = false;
            L.e("VoiceBridgeImpl", "skip show speech when paused by game");
        } else if (EngineManager.isDisableVR() && !EngineManager.getSettings().supportWakeUpByPhone()) {
            needShow = false;
            L.e("VoiceBridgeImpl", "skip show speech when paused by disable vr");
        } else if (DirectStartNavHelper.isShowingProtocol()) {
            needShow = false;
            L.e("VoiceBridgeImpl", "skip show speech when show Protocol");
        } else if (PermissionRequestManager.getManager().isRequestState()) {
            needShow = false;
            L.e("VoiceBridgeImpl", "skip show speech when request permission");
        } else if (!PhoneListenerUtils.getInstance(appContext).isIncoming() && !PhoneListenerUtils.getInstance(appContext).isOutcoming()) {
            MusicPlayerStatusManager musicPlay = MusicPlayerStatusManager.getInstance(appContext);
            // If music cannot play, playback is resumed with resumePlayByPHONE before the dialog
            // decision continues.
            if (!musicPlay.canPlay()) {
                L.d("VoiceBridgeImpl", "resumePlayByPHONE by voice");
                musicPlay.resumePlayByPHONE();
            }
            // When voice is already alive and a route driver opened from speech is on top, that
            // route speech is cancelled and the mirror back press is sent, and the method returns;
            // any other alive state just keeps the dialog from opening again.
            if (VoicePresenter.getPresenter().isAlive()) {
                Layer aliveTop = LayerManager.get().getTop();
                if (aliveTop instanceof AMapLayer && ((AMapLayer) aliveTop).getTopDriver() instanceof MirrorRouteDriver
                        && ((MirrorRouteDriver) ((AMapLayer) aliveTop).getTopDriver()).isFromSpeech()) {
                    ((MirrorRouteDriver) ((AMapLayer) aliveTop).getTopDriver()).cancelRouteSpeech();
                    LayerManager.get().pressMirrorBack();
                    L.d("VoiceBridgeImpl", "show speech return ! pressMirrorBack ");
                    return;
                }
                needShow = false;
                L.d("VoiceBridgeImpl", "voice isAlive");
            } else if (pxc.isConnecting() && !pxc.isSupportMic()) {
                if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
                    if (pxc.isNiProduct()) {
                        TTSPresenter.getPresenter(appContext).directionSpeak(appContext.getString(net.fennora.sytaren.ec.R.string.please_unlock_screen));
                    } else {
                        MToast.show(net.fennora.sytaren.ec.R.string.please_unlock_screen);
                    }
                    needShow = false;
                } else if (!ActivityStackManager.getInstance().isAppStarted()) {
                    if (SettingsCompat.hasSystemAlertWindowPermission(appContext)) {
                        CheckFrontAppUtils.moveToFrontNew("checkVoiceCondition");
                        L.d("VoiceBridgeImpl", "checkVoiceCondition: onMirroring, not show background Dialog or Toast!");
                    } else {
                        CharSequence appName = AppInfoUtil.getSelfAppName(appContext);
                        // On Ni products the background tip appears on the virtual map and is also
                        // spoken with TTS type 1.
                        if (pxc.isNiProduct() && pxc.isConnecting()) {
                            String tips = appContext.getString(net.fennora.sytaren.ec.R.string.can_not_use_voice_in_background_2, appName);
                            MToast.showOnVirtualMap(tips);
                            VoiceController.getController().startPlay(appContext, 1, tips);
                        } else {
                            MToast.show(appContext.getString(net.fennora.sytaren.ec.R.string.can_not_use_voice_in_background_2, appName));
                        }
                        needShow = false;
                    }
                }
            }
            if (needShow) {
                // The top layer and top speech layer are read again here instead of reusing the
                // value read at the start of the method.
                topLayer = LayerManager.get().getTop();
                SpeechBaseLayer topSpeech = EngineManager.getTop();
                if ((topLayer instanceof AMapLayer) && ((AMapLayer) topLayer).getTopDriver() instanceof MirrorRouteDriver) {
                    MirrorRouteDriver driver = (MirrorRouteDriver) ((AMapLayer) topLayer).getTopDriver();
                    if (driver != null && driver.isFromSpeech() && VoicePresenter.getPresenter().isAlive()) {
                        driver.cancelRouteSpeech();
                        LayerManager.get().pressMirrorBack();
                        L.d("VoiceBridgeImpl", "show speech return ! pressMirrorBack ");
                        return;
                    }
                } else if (topSpeech instanceof SpeechLayer) {
                    VoiceStateProxy.get().destroyVoice();
                    // Integer.MIN_VALUE requests a reset: the speech dialog is shown again
                    if (type != Integer.MIN_VALUE) {
                        L.d("VoiceBridgeImpl", "show speech return ! SHOW_SPEECH_RESET ");
                        return;
                    }
                } else if (topSpeech instanceof SlideSpeechLayer && ((speechFrom & 8) == 8 || (speechFrom & 16) == 16)) {
                    ((SlideSpeechLayer) topSpeech).clickClose();
                    L.d("VoiceBridgeImpl", "show SlideSpeechLayer return ! key control ");
                    return;
                }
            }
        } else {
            // Call in progress: the failure text goes to MToast when the car is connecting and not
            // in virtual-map mode, and to CToast otherwise.
            needShow = false;
            if (pxc.isConnecting() && !pxc.isVirtualMap()) {
                MToast.show(net.fennora.sytaren.ec.R.string.voice_start_fail);
            } else {
                CToast.show(net.fennora.sytaren.ec.R.string.voice_start_fail);
            }
        }
        if (!needShow) {
            return;
        }
        // The listener may run later; the orientation check below runs right after the check is
        // started, not after the dialog appears.
        checkVoicePermission(context, (isGranted) -> {
            showSpeechDialogOnMain(context, type, speechFrom, cacheByte, pxcForCar, isGranted);
        });
        // When mirroring and the orientation state equals 100, enforceLandscapeOrPortrait(false,
        // 0) is called; showSpeechDialogOnMain makes the same call again once permission is
        // granted.
        if (SplitMirrorManager.getInstance().onMirroring() && ChangeOrientationHandle.getState() == 100) {
            ActivityBridge.getImpl().enforceLandscapeOrPortrait(false, 0);
        }
    }

    /**
     * Does nothing when result is false. On grant it stops current TTS, the safe-drive overlay,
     * talk popups and media playback, builds the speech Bundle, and then shows the speech UI
     * through showSpeechRunnable.
     */
    private void showSpeechDialogOnMain(Context context, int type, int speechFrom,
                                        byte[] cacheByte, PXCForCar pxcForCar, boolean result) {
        if (result) {
            // Ends the navigation speech and stops the TTS presenter only when it is currently
            // speaking.
            if (TTSPresenter.getPresenter(context).isSpeaking()) {
                L.d("VoiceBridgeImpl", "removeAll");
                TTSPresenter.getPresenter(context).naviEndSpeak("");
                TTSPresenter.getPresenter(context).stopSpeak();
            }
            BacKMirrorTools.Companion.stopSafeDriveOverlay();
            if (ImTalkingPopup.isTalkingPopupShowing()) {
                ImTalkingPopup.destroy(false);
            }
            if (MirrorTalkiePopup.isTalkingPopupShowing()) {
                MirrorTalkiePopup.destroy(false);
            }
            // Checked separately from the popup check above, so destroy(false) can run twice when
            // the popup shows in both places.
            if (MirrorTalkiePopup.isTalkingPopupShowingOnVirtualMap()) {
                MirrorTalkiePopup.destroy(false);
            }
            L.ps("VoiceBridgeImpl", "show speech dialog");
            if (SplitMirrorManager.getInstance().onMirroring()) {
                ActivityBridge.getImpl().enforceLandscapeOrPortrait(false, 0);
            }

            // The media stop is posted to the main thread, so it can run after the code that
            // follows it here.
            CBThreadPoolExecutor.runOnMainThread(() -> MediaPlayerUtils.getInstance().stopPlay());

            // Bundle keys: type -2, -5 and -6 set only a speech source; -3, -7 and -4 also request
            // the simple UI; -4 also replaces speechFrom with -4. Any other type adds only
            // speechFrom.
            Bundle bundle = new Bundle();
            bundle.putInt("speechFrom", speechFrom);

            if (type == -2) {
                bundle.putString("speechSource", SpeechSource.WEIXIN.getValue());
            } else if (type == -5) {
                bundle.putString("speechSource", SpeechSource.HOME_ADDRESS.getValue());
            } else if (type == -6) {
                bundle.putString("speechSource", SpeechSource.COMPANY_ADDRESS.getValue());
            } else if (type == -3) {
                bundle.putBoolean("showSimpleUI", true);
                bundle.putString("speechSource", SpeechSource.SEARCH_MUSIC.getValue());
            } else if (type == -7) {
                bundle.putBoolean("showSimpleUI", true);
                bundle.putString("speechSource", SpeechSource.SEARCH_XMLY.getValue());
            } else if (type == -4) {
                bundle.putString("speechSource", SpeechSource.SIMPLE_NAVI.getValue());
                bundle.putBoolean("showSimpleUI", true);
                bundle.putInt("speechFrom", -4);
            }
            // Applied after the type mapping, so with type -4 and speechFrom 32, speechFrom is
            // first set to -4 and then back to 32, and the cache bytes are attached.
            if (speechFrom == 32) {
                bundle.putByteArray("cacheByte", cacheByte);
                bundle.putInt("speechFrom", speechFrom);
            }
            L.d("VoiceBridgeImpl", "speechFrom = " + speechFrom + ", type = " + type + "size = " + (cacheByte != null ? cacheByte.length : ""));
            // Chooses one of three outcomes: a dangerous-permission prompt, a Bluetooth prompt, or
            // the speech UI itself.
            Runnable showSpeechRunnable = () -> {
                BluetoothAutoLinkHelper helper = BluetoothAutoLinkHelper.getInstance();
                // True only on the first danger-permission request while the car is connected, is
                // not a Ni product and is not in mirror mode; DA products lose the flag when no
                // presentation is showing.
                boolean isAccessDangeDriver = DangerPermissionCheckHelper.isFirstRequest() && pxcForCar.isConnecting() && !pxcForCar.isNiProduct() && !pxcForCar.isMirrorMode();
                MirrorBasePresentation presentation = ActivityBridge.getImpl().getPresentation();
                if ((presentation == null || !presentation.isShowing()) && pxcForCar.isDAProduct() && isAccessDangeDriver) {
                    L.d("VoiceBridgeImpl", "DA Project First permission");
                    isAccessDangeDriver = false;
                }
                // The danger-permission prompt is used only for non-Ni, non-LHU setups.
                // showTTSForDAVoice is called inside the else-if condition, so it runs whenever
                // the Bluetooth cover is not showing; if either call blocks, the Bluetooth branch
                // runs.
                if ((ActivityBridge.getImpl().isTopDangerFragment() || isAccessDangeDriver)
                        && !pxcForCar.isNiProduct() && !Config.isLHU()) {
                    helper.showTTS("showSpeechDialog", net.fennora.sytaren.ec.R.string.d_permission_tts);
                } else if (!helper.isBluetoothCoverShowing() && !helper.showTTSForDAVoice()) {
                    // A connected car that can display VR text receives the voice through
                    // VoiceStateProxy.initVoice instead of a local speech layer.
                    if (pxcForCar.isSupportSpeechVrShowText() && pxcForCar.isConnecting()) {
                        VoiceStateProxy.get().initVoice(context, bundle);
                    } else {
                        if (MirrorTalkiePopup.isTalkingPopupShowing()) {
                            MirrorTalkiePopup.destroy();
                        }
                        boolean isMirrorType = IBaseActivityImpl.getInstance(context).isMirrorType();
                        // In mirror mode with the app not started, this call only brings the app
                        // to the foreground, and no speech layer is shown.
                        if (isMirrorType && !ActivityStackManager.getInstance().isAppStarted()) {
                            CheckFrontAppUtils.switchForegroundIfOnBackground();
                        } else {
                            bundle.putBoolean("needTrueMirror", isMirrorType);
                            // Open dialogs are dismissed only when a speech layer is already on
                            // top, before the new layer is shown.
                            if (EngineManager.getTop() != null) {
                                DialogFactory.dismissAll();
                            }
                            // CircleSlideSpeechLayer is used only for a connected Ni product whose
                            // build supports it and when speechFrom is neither -1 nor -100; for
                            // example, speechFrom 8 gets the circle layer and -1 gets SpeechLayer.
                            EngineManager.showSpeech(((pxcForCar.isNiProduct()
                                    && pxcForCar.isConnecting() &&
                                    BuildConfigBridge.getImpl().supportCircleSlideSpeech()
                                    && speechFrom != -1 && speechFrom != -100) ? new CircleSlideSpeechLayer() : new SpeechLayer()), bundle);
                        }
                    }
                } else {
                    // On API 31 and above, missing BLUETOOTH_CONNECT or BLUETOOTH_SCAN grants
                    // switch to the message that also asks to allow nearby devices; the prompt is
                    // spoken and then the Bluetooth permission UI is requested.
                    int messageId = net.fennora.sytaren.speech.R.string.please_connect_bluetooth;
                    if (Build.VERSION.SDK_INT >= 31) {
                        boolean hasBluetoothPermission = PermissionCheck.checkPermissionGrant(new String[]{
                                android.Manifest.permission.BLUETOOTH_CONNECT,
                                android.Manifest.permission.BLUETOOTH_SCAN});
                        if (!hasBluetoothPermission) {
                            messageId = net.fennora.sytaren.speech.R.string.please_connect_bluetooth_and_enable_connect_nearby_devices;
                        }
                    }
                    helper.showTTS("showSpeechDialog", messageId);
                    EngineManager.getInstance().showBlueToothPermission();
                }
            };
            // A connected car without VR text display defers the runnable to runOnEasyConnect;
            // otherwise it runs at once on whatever thread invoked the permission listener.
            boolean isToConnected = pxcForCar.isConnecting();
            boolean isSwitchFront = !pxcForCar.isSupportSpeechVrShowText();
            L.d("VoiceBridgeImpl", "isToConnected = " + isToConnected + ",isSwitchFront" + isSwitchFront);
            if (isToConnected && isSwitchFront) {
                OpenAndSafeDriveAppState.getInstance().runOnEasyConnect(showSpeechRunnable);
            } else {
                showSpeechRunnable.run();
            }
        }
    }

    /**
     * Starts a one-shot location fix first when none is known, the network is open and fine
     * location is granted, choosing the Baidu or the LocationProviderProxy path from the previous
     * map type. A car that supports the mic then gets true at once, without any permission
     * request.
     */
    private void checkVoicePermission(Context context, PermissionCheck.RequestResultListener listener) {
        if (MapEngineController.get().getActions().getCurrentLocation() == null && NetUtils.isOpenNetWork(context)
                && PermissionCheck.checkPermissionGrant(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (NaviBridge.getImpl().enableBaidu() && MapEngineController.get().isPreMapTypeBd()) {
                BMapLocationController.get().startLocationIfEmpty(context);
            } else if (NaviBridge.getImpl().enableNavi() && MapEngineController.get().isPreMapTypeGd()) {
                LocationProviderProxy.get().startLbsOnce();
            }
        }
        // Holds the permissions still to be requested for code 11; an empty array skips that
        // request step entirely.
        String[] bluetoothPermissions = PermissionCheck.getRequestPermissions(11);
        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        boolean isSupportMic = pxcForCar.isSupportMic();
        if (isSupportMic) {
            listener.onResult(true);
        } else {
            // Pauses music through SCO, waits for the SCO state, then requests permission code 2;
            // on denial the paused music is resumed, and the listener always receives the result.
            Runnable checkRunnable = () -> {
                ScoStateManager scoStateManager = ScoStateManager.getInstance();
                scoStateManager.pauseMusicByScoWhenStartVoice(context);
                scoStateManager.runAfterScoState(() -> PermissionCheck.startCheckPermission(2, isGranted -> {
                    listener.onResult(isGranted);
                    if (!isGranted) {
                        scoStateManager.resumeMusicByScoWhenStartVoice(context);
                    }
                }));
            };
            // The code 11 request runs only when permissions remain, Bluetooth voice is supported
            // and an A2DP or headset device is connected; if it is denied, code 2 is requested
            // directly, without the SCO pause and resume.
            if (bluetoothPermissions.length != 0 &&
                    EngineManager.getSettings().supportBluetoothVoice() &&
                    (BluetoothUtil.isBlueToothA2DPConnectedOrHeadsetConnected())) {
                PermissionCheck.startCheckPermission(11, isBluetoothPermissionGranted -> {
                    if (isBluetoothPermissionGranted) {
                        checkRunnable.run();
                    } else {
                        PermissionCheck.startCheckPermission(2, listener);
                    }
                });
            } else {
                checkRunnable.run();
            }
        }
    }

    @Override
    public boolean isSpeechAlive() {
        // Also answers the VMBridge liveness callback registered in the constructor.
        return VoicePresenter.getPresenter().isAlive();
    }

    @Override
    public void dismissSpeechDialog() {
        // Assumes that when an AMapFragment reports top driver 5, its current driver is a
        // RouteSelectDriver; a route selection opened from speech is cancelled, and the speech
        // dialog is left as it is.
        BaseFragment baseFragment = ActivityBridge.getImpl().getTopFragment();
        boolean isSpeech = baseFragment instanceof SpeechFragment || baseFragment instanceof SpeechMultiFragment;
        if (baseFragment instanceof AMapFragment) {
            AMapFragment aMapFragment = (AMapFragment) baseFragment;
            if (aMapFragment.getTopDriver() == 5) {
                RouteSelectDriver driver = (RouteSelectDriver) aMapFragment.getvMapView().getmCurrentDriver();
                if (driver != null && driver.isFromSpeech()) {
                    driver.cancelRouteSelectSpeech(true);
                    L.d("VoiceBridgeImpl", "show speech return AMapFragment ");
                    return;
                }
            }
        }
        // With a speech fragment on top and voice alive, all speech fragments are popped;
        // otherwise any live presenter is dismissed, reset and destroyed, and all speech layers
        // are dismissed in every case.
        if (isSpeech && VoicePresenter.getPresenter().isAlive()) {
            ActivityBridge.getImpl().popAllSpeechFragment();
        } else {
            if (VoicePresenter.getPresenter().isAlive()) {
                VoiceStateProxy.get().dismissMyDialog();
                VoiceStateProxy.get().resetWaitState();
                VoicePresenter.getPresenter().destroy(true);
            }
            EngineManager.dismissAllSpeech();
        }
    }

    @Override
    public void onBlueToothReConnect(final boolean reopen) {
        // Ignored unless Bluetooth voice is supported and the app has started; reopen is passed
        // unchanged to the SCO state reset.
        if (!EngineManager.getSettings().supportBluetoothVoice() || !ActivityStackManager.getInstance().isAppStarted()) {
            return;
        }
        L.d("VoiceBridgeImpl", "onBlueToothReConnect reopen = " + reopen);
        ScoStateManager.getInstance().resetBluetoothScoState(reopen);
    }

    @Override
    public void imStartPlay() {
        // This method and the three IM methods below only forward to the IMVoicePlayer singleton
        // obtained with the application context.
        IMVoicePlayer.getInstance(appContext).imStartPlay();
    }

    @Override
    public void imSpeaking(String userId, byte[] data, int frequency, int channel) {
        IMVoicePlayer.getInstance(appContext).imSpeaking(userId, data, frequency, channel);
    }

    @Override
    public void imEndPlay() {
        IMVoicePlayer.getInstance(appContext).imEndPlay();
    }

    @Override
    public void imReleaseCache() {
        IMVoicePlayer.getInstance(appContext).imReleaseCache();
    }

    @Override
    public boolean isContainMap(boolean isContainSetting) {
        // A virtual map presentation returns true whatever the flag. Otherwise the fragment stack
        // is searched by self tag, ignoring case. For example, with no map fragment,
        // isContainSetting true and a navigation settings layer on top, the result is false even
        // if an AMapLayer lies below it.
        if (ActivityBridge.getImpl().getPresentation() instanceof VirtualMapPresentation) {
            return true;
        }
        boolean containMap = false;
        List<BaseFragment> list = ActivityBridge.getImpl().getStackFragments();
        if (list != null && list.size() != 0) {
            for (BaseFragment fragment : list) {
                if ("AMapFragment".equalsIgnoreCase(fragment.getSelfTag()) || "NavigationMapFragment".equalsIgnoreCase(fragment.getSelfTag())) {
                    containMap = true;
                    break;
                }
            }
        }
        if (!containMap && isContainSetting) {
            Layer topLayer = LayerManager.get().getTopExcludeSpeech();
            if (topLayer instanceof MirrorNaviSettingLayer) {
                return false;
            }
        }
        if (!containMap) {
            containMap = LayerManager.get().findLayerByTag("AMapLayer") != null || LayerManager.get().findLayerByTag("NaviLayer") != null;
        }
        return containMap;
    }

    @Override
    public void unRegisterMulSpeechChoiceAction(SpeechChoiceActionListener actionListener) {
        // Locks on VoiceBridge.class rather than on this instance; List.remove drops only the
        // first matching entry.
        synchronized (VoiceBridge.class) {
            choiceListeners.remove(actionListener);
        }
    }

    @Override
    public void registerSpeechChoiceAction(SpeechChoiceActionListener actionListener) {
        synchronized (VoiceBridge.class) {
            if (actionListener != null) {
                choiceListeners.add(actionListener);
            }
        }
    }

    @Override
    public void clearAllCallBackWaitSpeechFinish() {
        L.ps("VoiceBridgeImpl", "clearAllCallBackWaitSpeechFinish");
        // Clears the list without taking the VoiceBridge.class lock used by register and
        // unregister.
        choiceListeners.clear();
    }

    @Override
    public List<SpeechChoiceActionListener> getChoiceListener() {
        // Returns a new list, so callers cannot change choiceListeners through it; the top driver
        // of the AMapLayer found by tag is added when it implements the listener type and is not
        // already present.
        List<SpeechChoiceActionListener> choiceActionListenerList = new ArrayList<>();
        if (choiceListeners.size() > 0) {
            choiceActionListenerList.addAll(choiceListeners);
        }
        Layer topLayer = LayerManager.get().findLayerByTag("AMapLayer");
        if (topLayer instanceof AMapLayer) {
            MirrorBaseDriver driver = ((AMapLayer) topLayer).getTopDriver();
            if (driver instanceof SpeechChoiceActionListener && !choiceActionListenerList.contains(driver)) {
                choiceActionListenerList.add((SpeechChoiceActionListener) driver);
            }
        }
        // Logs the internal list, not the returned list that may include the driver.
        L.d("VoiceBridgeImpl", "getChoiceListener = " + choiceListeners);
        return choiceActionListenerList;
    }

    @Override
    public void toSpeechSpecialMulSelectPage(String searchParams, List<SpeechConstant.ItemEntry> itemEntries,
                                             SpeechConstant.CustomItem customItem, int currentPage) {
        // Skipped when the previous map type is Bd or the SDK config does not support navigation.
        if (MapEngineController.get().isPreMapTypeBd() || !KeyConfig.sdkConfig().supportNavi()) {
            L.d("VoiceBridgeImpl", "skip toSpeechSpecialMulSelectPage when baidu");
            return;
        }
        PXCService pxcService = PXCService.getInstance(appContext);
        PXCForCar pxcForCar = pxcService.getPXCForCar();
        Layer topLayer = LayerManager.get().findLayerByTag("AMapLayer");
        // The listener captures the arguments as given; getCustomItemType dereferences customItem,
        // so a null customItem throws only when that getter is called.
        MirrorPoiSelectDriver.SpeechPoiSearchListener listener = new MirrorPoiSelectDriver.SpeechPoiSearchListener() {
            @Override
            public List<SpeechConstant.ItemEntry> getItemEntries() {
                return itemEntries;
            }

            @Override
            public SpeechConstant.CustomItem getCustomItem() {
                return customItem;
            }

            @Override
            public int getCustomItemType() {
                return customItem.getCustomItemType();
            }

            @Override
            public String getSearchText() {
                return searchParams;
            }

            @Override
            public int getCurrentPage() {
                return currentPage;
            }
        };
        int from = VoicePresenter.getPresenter().getSpeechFrom();
        // The Ni path needs the config flag, a connected Ni product and a speechFrom other than -1
        // and -100; when the presentation is not a VirtualMapPresentation, nothing is shown.
        if (KeyConfig.sdkConfig().isShowPoiSelectOnNi() && pxcForCar.isConnecting()
                && pxcForCar.isNiProduct() && from != -1 && from != -100) {
            MirrorBasePresentation presentation = ActivityBridge.getImpl().getPresentation();
            if (presentation instanceof VirtualMapPresentation) {
                ((VirtualMapPresentation) presentation).setPoiSelectResult(listener);
            }
        } else {
            L.d("VoiceBridgeImpl", "topLayer: " + topLayer);
            // An existing AMapLayer is popped to the top. A POI select driver already on top just
            // receives the new listener. Otherwise a route driver is told not to destroy the voice
            // presenter, and a new POI select driver replaces it with Type 9.
            if (topLayer instanceof AMapLayer) {
                LayerManager.get().popTo(topLayer);
                AMapLayer aMapLayer = (AMapLayer) topLayer;
                MirrorBaseDriver baseDriver = aMapLayer.getTopDriver();
                if (baseDriver instanceof MirrorPoiSelectDriver) {
                    ((MirrorPoiSelectDriver) baseDriver).setPoiSearchListener(listener);
                } else {
                    if (baseDriver instanceof MirrorRouteDriver) {
                        ((MirrorRouteDriver) baseDriver).setDestroyVoicePresenter(false);
                    }
                    Bundle bundle = new Bundle();
                    aMapLayer.setPoiSearchListener(listener);
                    bundle.putInt("Type", 9);
                    MirrorPoiSelectDriver poiSelectDriver = new MirrorPoiSelectDriver();
                    aMapLayer.replaceDriver(poiSelectDriver, bundle);
                    poiSelectDriver.setPoiSearchListener(listener);
                }
            } else {
                // When no AMapLayer exists, a new one is added with Type 9 and carries the
                // listener.
                AMapLayer aMapLayer = new AMapLayer();
                aMapLayer.setPoiSearchListener(listener);
                Bundle bundle = new Bundle();
                bundle.putInt("Type", 9);
                LayerManager.get().add(aMapLayer, bundle);
            }
        }
    }

    @Override
    public boolean supportThirdApp() {
        // Requires both the Ni-connected record and third-app display support.
        return PalaceGridThirdAppHelper.isNiConnectedRecord() && PalaceGridThirdAppHelper.supportDisplayThirdApp(appContext);
    }


    @Override
    public Map<String, Boolean> getTopFollowOrNavMap() {
        // Builds a new map on each call; a virtual map presentation fills it itself and returns,
        // and the map stays empty when no branch matches.
        Map<String, Boolean> values = new HashMap<>();
        MirrorBasePresentation presentation = ActivityBridge.getImpl().getPresentation();
        if (presentation instanceof VirtualMapPresentation) {
            ((VirtualMapPresentation) presentation).getTopFollowState(values);
            return values;
        }
        BaseFragment topFragment = ActivityBridge.getImpl().getTopFragmentExcludeSpeech();
        if (topFragment instanceof NavigationMapFragment) {
            values.put("map", true);
            // head is isHeadUp and not isHeadUp_3D: head-up true with 3D false gives true, and 3D
            // true gives false whatever head-up is; lock is set to true.
            values.put("head", !(NaviDataManager.get().isHeadUp_3D() || !NaviDataManager.get().isHeadUp()));
            values.put("lock", true);
            values.put("navi3DModel", NaviDataManager.get().isHeadUp_3D());
        } else if (topFragment instanceof AMapFragment) {
            AMapFragment aMapFragment = ((AMapFragment) topFragment);
            // Only top driver 9 counts as a map here; the fragment adds its own head-up values.
            if (aMapFragment.getTopDriver() == 9) {
                values.put("map", true);
                aMapFragment.putHeadUp(values);
            }
        } else {
            Layer topLayer = LayerManager.get().getTopExcludeSpeech();
            if (topLayer instanceof AMapLayer) {
                AMapLayer aMapLayer = (AMapLayer) topLayer;
                if (aMapLayer.getTopDriver() instanceof MirrorFollowDriver) {
                    values.put("map", true);
                    aMapLayer.putHeadUp(values);
                }
            } else if (topLayer instanceof NaviLayer || topLayer instanceof MirrorNaviSettingLayer) {
                values.put("map", true);
                values.put("head", !(NaviDataManager.get().isHeadUp_3D()
                        || !NaviDataManager.get().isHeadUp()));
                values.put("lock", true);
                values.put("navi3DModel", NaviDataManager.get().isHeadUp_3D());
            }
        }
        return values;
    }
}
