/*
 * Connects the phone app to the car over the PXC link, to the media projection service and to the
 * phone's screen state. The constructor gives pxcCallback to PXCService and projectionListener to
 * MediaProjectService, then subscribes to screen events. Car messages therefore arrive in
 * pxcCallback's handlers, which pass them to managers and presenters and send replies through
 * pxcForCar.addSendCmdIfConnected. startListen starts the PXC and projection listeners on pool
 * threads, stopListener releases them, and onDestroy undoes the constructor's registrations. State
 * shared across callbacks includes reversingState and bluetoothState from car info, the
 * allowMirror flag, the per-device map of Bluetooth check runnables and the cached locker bitmap
 * used for the lock-screen overlay.
 */
package net.fennora.sytaren.ecsdk;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.amap.api.location.AMapLocation;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.AppStackChecker;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.NiLockFloatManager;
import net.fennora.sytaren.PermissionRequestActivity;
import net.fennora.sytaren.RunnableWithName;
import net.fennora.sytaren.RunnableWithParameter;
import net.fennora.sytaren.TrueMirrorService;
import net.fennora.sytaren.WLModeKeyManager;
import net.fennora.sytaren.ble.BleDispatcher;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.bridge.TBoxBridge;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.MediaBitmapCache;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.SendService;
import net.fennora.sytaren.common.SoundMixTrack;
import net.fennora.sytaren.common.TrueMirrorPayManager;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ConnectType;
import net.fennora.sytaren.common.base.IBaseActivityImpl;
import net.fennora.sytaren.common.base.IMediaProjectionListener;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.MultifunctionKeyThread;
import net.fennora.sytaren.common.base.OnRequestMediaProjectionCallback;
import net.fennora.sytaren.common.base.PresentationImageAvailableListener;
import net.fennora.sytaren.common.base.ProjectionStopReason;
import net.fennora.sytaren.common.base.ProjectionType;
import net.fennora.sytaren.common.base.WifiDirectHandler;
import net.fennora.sytaren.common.base.WifiDirectScanner;
import net.fennora.sytaren.common.base.WifiDirectService;
import net.fennora.sytaren.common.base.WifiDirectUtil;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.base.mirror.MirrorDialog;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.base.mirror.SplitScreenStatusBarManager;
import net.fennora.sytaren.common.base.mirror.VirtualScreenRootManager;
import net.fennora.sytaren.common.bluetoothpair.BluetoothAutoLinkHelper;
import net.fennora.sytaren.common.bluetoothpair.EcBlueToothDevice;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.ftp.OtaManager;
import net.fennora.sytaren.common.httpapi.HttpPsnApiBase;
import net.fennora.sytaren.common.httpapi.response.CustomMadeResponse;
import net.fennora.sytaren.common.orientation.ChangeOrientationHandle;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.EcManager;
import net.fennora.sytaren.ec.ProjectionPermission;
import net.fennora.sytaren.ec.ReflectUtil;
import net.fennora.sytaren.ec.mcu.IMCUManager;
import net.fennora.sytaren.ec.mcu.MCUManager;
import net.fennora.sytaren.ec.twinspace.TwinSpaceApp;
import net.fennora.sytaren.ecsocksserver.Socks5Manager;
import net.fennora.sytaren.layer.VirtualMachineLayer;
import net.fennora.sytaren.layer.VmBaseLayer;
import net.fennora.sytaren.mirror.presenter.DrivingHelper;
import net.fennora.sytaren.mirror.vm.VmAppListStatusCallback;
import net.fennora.sytaren.mirror.vm.VmBackgroundPresenter;
import net.fennora.sytaren.mirror.vm.VmFlowManager;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.qq.QQMusicController;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.map_license.MapLicenseManager;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.state.NavigationPage;
import net.fennora.sytaren.navi.state.NavigationStopType;
import net.fennora.sytaren.sdk.ECSDKService;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CAR_SUPPORT_CMDS;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CUSTOM_PROTOCOL;
import net.fennora.sytaren.sdk_communication.CarAudioPlayEndDispatcher;
import net.fennora.sytaren.sdk_communication.ECP_AUDIO_TYPE;
import net.fennora.sytaren.sdk_communication.FennoRaRVHelper;
import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.M2P.MI_M2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.MDNSClient;
import net.fennora.sytaren.sdk_communication.MultifunctionKey;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_APPSTATUS_SCREEN_LOCKED;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_APPSTATUS_SCREEN_UNLOCKED;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_SET_VOLUME;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_HU_BT_NOT_MATCH;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_NOTIFY_FUNCTION_STATE;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_PAGE_ICON_RESULT;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_PAGE_INSTALL_RESULT;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_PAGE_LIST_RESULT;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_VR_STATUS;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_VR_TIPS_RESULT;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.sdk_communication.PxcServiceCallBack;
import net.fennora.sytaren.sdk_communication.RemoveableRunnable;
import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.engine.EngineSwitcher;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.presenter.TTSPlayEntry;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.tts.TTS_SPEAK_LEVEL;
import net.fennora.sytaren.speech.utils.SpeechUtils;
import net.fennora.sytaren.system.utils.BleConnectTimerHelper;
import net.fennora.sytaren.theme.ThemeGroup;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.theme.ThemeMode;
import net.fennora.sytaren.theme.ThemeSetting;
import net.fennora.sytaren.utils.AdbGuideManager;
import net.fennora.sytaren.utils.BacKMirrorTools;
import net.fennora.sytaren.utils.BleConnectHelper;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DAShortcutManager;
import net.fennora.sytaren.utils.DangerPermissionCheckHelper;
import net.fennora.sytaren.utils.DeviceInfoUtil;
import net.fennora.sytaren.utils.DrivingModeUtils;
import net.fennora.sytaren.utils.EncodeQuality;
import net.fennora.sytaren.utils.FloatWindowOnBackgroudManager;
import net.fennora.sytaren.utils.FrameClockUtil;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.IconDataUtil;
import net.fennora.sytaren.utils.JsbManager;
import net.fennora.sytaren.utils.KeyCodeEventUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.LocationPermissionManager;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.PageSetting;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.ProjectionFloatWindowUtil;
import net.fennora.sytaren.utils.Protocol;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.sytaren.utils.SettingsCompat;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.Switch2AppPageDispatcher;
import net.fennora.sytaren.view.model.SoTimeout;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the screen-state listener so that ScreenBrightnessUtils can call whenScreenOff and
 * whenScreenUserPresent once the constructor has registered this instance. Each construction
 * re-points PXCService's callback and MediaProjectService's listener at the new instance. The last
 * DisplayService built is therefore the one that receives car and projection events.
 */
public class DisplayService implements ScreenBrightnessUtils.OnScreenStateUpdateListener {

    private static final String TAG = "DisplayService";
    /**
     * Created lazily by the reversing-disconnect runnable or by onReceiveCarInfo, whichever runs
     * first. Code that reads it must go through one of those paths, or it may still be null.
     */
    private MusicPlayerStatusManager musicPlayerStatusManager;
    /**
     * Shared instance whose running flag lets whenScreenUserPresent skip queuing a second
     * unlock-overlay task while one is still executing.
     */
    private final StopOverlayRunnable stopOverlayRunnable = new StopOverlayRunnable("screenOnRunnable");
    /**
     * Shared instance whose running flag is checked by updateLockTimerWhenScreenOff, so that a
     * screen-off event arriving during a send does not queue another lock-bitmap send.
     */
    private final StartOverlayRunnable startOverlayRunnable = new StartOverlayRunnable("ScreenOffRunnable");
    /**
     * Decoded once from the locker drawable the first time a lock overlay is sent, then reused for
     * every later overlay. onDestroy recycles it and sets it back to null.
     */
    protected Bitmap mRawLockerBitmap = null;
    /**
     * Written by the PXC callback's setAllowMirror. Only SDK builds read it back: isAllowMirror
     * returns true in every other build, whatever this field holds.
     */
    private boolean allowMirror = true;

    /**
     * Removes the runnable entry for this phone/car pair from the map before reporting. A later
     * onReceiveBluetoothConnected for the same pair therefore creates a fresh runnable with a full
     * retry count. It then sends the given function state and phone MAC to the car, but only if
     * the car link is up.
     */
    static void notifyPhoneStateByInfo(DisplayService service, int state, MacInfo info) {
        service.bluetoothStateRunnables.remove(info);
        String phoneBtMac = info.phoneMac;
        ECP_P2C_NOTIFY_FUNCTION_STATE functionState = new ECP_P2C_NOTIFY_FUNCTION_STATE(MainApplication.getInstance());
        functionState.setPhoneState(state, phoneBtMac);
        service.pxcForCar.addSendCmdIfConnected(functionState);
    }

    /**
     * Ensures the flavor-mismatch toast appears at most once for the life of this instance;
     * showFlavorMismatch sets it and nothing clears it.
     */
    private boolean flavorMismatchShown = false;
    /**
     * Bound once so that every onVerifyFlavorFailure posts the same Runnable object to the main
     * thread.
     */
    private final Runnable flavorMismatchRunnable = this::showFlavorMismatch;
    /**
     * Registered with pxcForCar as a disconnect callback when the car reports reversing state
     * 4112. If the link drops while that state is still set, it turns driving mode off, moves the
     * state to 4113 and resumes music that reversing had paused. It does nothing when the state
     * has already moved on.
     */
    private final RemoveableRunnable reversingDisconnectRunnable = new RemoveableRunnable() {
        @Override
        public void run() {
            if (musicPlayerStatusManager == null) {
                musicPlayerStatusManager = MusicPlayerStatusManager.getInstance(MainApplication.getInstance());
            }
            if (DisplayService.this.reversingState == 4112) {
                DrivingModeUtils.setDrivingMode(MainApplication.getInstance(), false);
                DisplayService.this.reversingState = 4113;
                musicPlayerStatusManager.resumePlayByReversingCar();
            }
        }
    };
    /**
     * Receives every message and connection event from the car-side PXC link. Where a handler
     * touches views it switches to the main thread, and where the work is slow it switches to the
     * pool. The int and boolean results it returns go back to PXCService as the reply decision for
     * the car.
     */
    private final IPxcCallback pxcCallback = new PxcServiceCallBack() {

        // Shows the 5G scan-error dialog on the phone. The mirror loading dialog is dismissed only
        // when the factory actually returned a dialog, so a null result leaves the loading state
        // visible.
        private static void showScanError5gDialog() {
            MirrorStandardDialog dialog = DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
            if (dialog != null) {
                dialog.setContent(R.string.scan_error_hint_5g);
                dialog.setEnterText(R.string.dialog_enter);
                dialog.show();
                WifiDirectHandler.getInstance(MainApplication.getInstance()).dismissMirrorLoadingDialog();
            }
        }

        // Called when the PXC link closes because its send queue grew too large. The toast is
        // posted to the main thread because this callback may arrive on a worker thread.
        @Override
        public void onPxcCloseByQueueTooBig() {
            CBThreadPoolExecutor.runOnMainThread(this::showTransferDisconnectToast);
        }

        private void showTransferDisconnectToast() {
            Toast.makeText(MainApplication.getInstance(), baseActivityImpl.getTransferDisconnectText(), Toast.LENGTH_LONG).show();
        }

        // Main-thread part of a PXC car connection. It resets the car night mode first, then
        // notifies the reflected SDK and the BLE dispatcher, then sends the connect status with
        // mode 1. After that it starts the per-connection services: weather query, ROM info
        // update, frame clock timer, app stack checker and the projection float view.
        // onPxcDisconnected2 undoes these steps on disconnect.
        private void onPxcConnected3() {
            ThemeManager.get().resetCarNightMode("PXCForCar onConnect()");
            ReflectUtil.ecPXCConnected();
            BleDispatcher.get().onPxcConnected();
            NiLockFloatManager.get().onReceiveClientInfo();
            notifyConnectStatus(DisplayService.this, 1);
            ClientVerify.saveWifiDirectAddress(MainApplication.getInstance());
            weatherQuery.initQuery2();
            VmFlowManager.getInstance().getToUpdateRomInfo(null);
            KeyCodeEventUtil.onPxcConnectStatusChanged(true);
            TrueMirrorService.onEcConnected(MainApplication.getInstance());
            FrameClockUtil.startTimer(MainApplication.getInstance());
            AppStackChecker.getInstance().start();
            ProjectionFloatWindowUtil.get().checkAddFloatView();
        }

        // Main-thread part of a PXC car disconnect, the mirror of onPxcConnected3. It stops the
        // socks server, the weather query and the media projection (reason code 12), resets the
        // page the next launch layer opens to, and lights the phone screen.
        private void onPxcDisconnected2() {
            Switch2AppPageDispatcher.get().reset();
            ThemeManager.get().resetCarNightMode("PXCForCar onDisconnect()");
            ReflectUtil.ecPXCDisconnected();
            BleDispatcher.get().onPxcDisconnected();
            TrueMirrorService.onEcDisconnected(MainApplication.getInstance());
            FrameClockUtil.stopTimer(MainApplication.getInstance());
            AppStackChecker.getInstance().stop();
            Socks5Manager.getInstance().stopSocksServer();
            weatherQuery.releaseQuery2();
            MirrorBasePresentation.resetLaunchLayerPage(-100);
            KeyCodeEventUtil.onPxcConnectStatusChanged(false);
            TrueMirrorService.stopMediaProjection(12);
            ProjectionFloatWindowUtil.get().checkRemoveFloatView();
            baseActivityImpl.lightScreen();
        }

        // The MAIN action passed to the constructor is replaced by setAction, so the intent fires
        // only the home action, carrying the ori_guid_code extra. CheckFrontAppUtils performs the
        // launch.
        private void startHomeActivity() {
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.setAction("net.fennora.sytaren.action.home");
            intent.putExtra("ori_guid_code", 10000);
            CheckFrontAppUtils.startActivity(MainApplication.getInstance(), intent);
        }

        // A status other than "1" counts as activation failure, but the customer-service prompt
        // appears only on builds where Config.isLHU() holds. Other builds only log the status.
        @Override
        public void onActivateResultCode(String status) {
            L.d(TAG, "onActivateResultCode status  == " + status);
            if (Config.isLHU() && !TextUtils.equals(status, "1")) {
                baseActivityImpl.showSeekCustomerService(MainApplication.getInstance()
                        .getString(net.fennora.sytaren.ec.R.string.car_cert_not_valid));
            }
        }

        // Queues car-supplied text for speech on the phone; null or empty text is dropped. Level 1
        // maps to LOW priority and every other level, such as 0 or 2, maps to HIGH.
        @Override
        public void onPxcForCarReceiveTTS(String text, int level) {
            if (text != null && !text.isEmpty()) {
                TTSPresenter.getPresenter(MainApplication.getInstance()).addEntry(new TTSPlayEntry() {
                    @Override
                    public String ttsContentHead() {
                        return text;
                    }

                    @Override
                    public TTS_SPEAK_LEVEL playLevel() {
                        if (level != 1) {
                            return TTS_SPEAK_LEVEL.HIGH;
                        }
                        return TTS_SPEAK_LEVEL.LOW;
                    }
                });
            }
        }

        @Override
        public void onReceiveAudioPlayEnd(ECP_AUDIO_TYPE dispatcherType) {
            CarAudioPlayEndDispatcher.get().dispatchAudioPlayEnd(dispatcherType);
        }

        // The MCU payload is handled on the main thread, and only when EcManager's MCU manager is
        // the concrete MCUManager. Any other implementation, or null, silently ignores the data.
        // The two handlers that follow use the same pattern.
        @Override
        public void onReceiveMCUUploadTyrePress(byte[] uploadTyrePressData) {
            CBThreadPoolExecutor.runOnMainThread(() -> {
                IMCUManager mcuManager = EcManager.getMCUManager();
                if (mcuManager instanceof MCUManager) ((MCUManager) mcuManager).onReceiveMCUUploadTyrePress(uploadTyrePressData);
            });
        }

        @Override
        public void onReceiveMCUUploadMXCData(byte[] uploadMXCData) {
            CBThreadPoolExecutor.runOnMainThread(() -> {
                IMCUManager mcuManager = EcManager.getMCUManager();
                if (mcuManager instanceof MCUManager) ((MCUManager) mcuManager).onReceiveMCUUploadMXCData(uploadMXCData);
            });
        }

        @Override
        public void onReceiveMCUClientInfo(MI_M2P_CLIENT_INFO m2p_client_info) {
            CBThreadPoolExecutor.runOnMainThread(() -> {
                IMCUManager mcuManager = EcManager.getMCUManager();
                if (mcuManager instanceof MCUManager) ((MCUManager) mcuManager).onReceiveClientInfo(m2p_client_info);
            });
        }

        // Runs on a pool thread after an RV connection. It returns early if the application is
        // exiting, because starting listeners then would outlive the app. Otherwise it opens the
        // projection listener with the saved Wi-Fi setting and the older RV listener.
        private void startRvListen() {
            if (CBThreadPoolExecutor.isApplicationExit()) return;
            final boolean wifiEnable = SettingsDao.getInstance(MainApplication.getInstance()).queryEasyConnectWifiEnable(MainApplication.getInstance());
            mediaProjectService.startListener(wifiEnable);
            mediaProjectService.startOldRVStartListen();
        }

        // Works out the mirror orientation from the car-sent width and height and the default
        // display id. It marks the old-style connection as up only when no PXC car link is
        // connecting. When the app is in front or the car shows a virtual map, true mirror is
        // turned off only in cover mode. When the app is in the background, true mirror is forced
        // on and counted in statistics.
        @Override
        public void onRVSetMirrorStateOn(int width, int height) {
            CBThreadPoolExecutor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    int displayId = mediaProjectService.getDefaultDisplayId();
                    int result = OrientationManager.calculateMirrorOrientation(width, height, displayId);
                    OrientationManager.get().setMirrorOrientation(result, "PXCForRV-setMirrorState()");
                    if (!pxcForCar.isConnecting()) {
                        baseActivityImpl.onOldEasyConnected(true);
                    }
                    baseActivityImpl.lightScreenAndDarkLater();
                    ScreenBrightnessUtils.lightScreenAndRelease();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (baseActivityImpl.isOnForeground() || pxcForCar.isVirtualMap()) {
                            if (pxcForCar.isCoverMode()) {
                                mediaProjectService.setTrueMirror(false);
                            } else {
                                L.d(TAG, "using rv mirring");
                            }
                        } else {
                            mediaProjectService.setTrueMirror(true);
                            MobclickAgent.onAction(NewMotion.GLOBAL_MIRROR, "RV");
                        }
                    }
                }
            });
        }

        // Turning RV mirroring off always re-enables true mirror on Lollipop and later, and
        // records the statistic. Then, on the main thread, the screen is lit, the orientation
        // resets to ROTATION_0 and the old-style connection is marked down unless a PXC car link
        // is connecting.
        @Override
        public void onRVSetMirrorStateOff() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaProjectService.setTrueMirror(true);
                MobclickAgent.onAction(NewMotion.GLOBAL_MIRROR, "RV");
            }
            CBThreadPoolExecutor.runOnMainThread(() -> {
                baseActivityImpl.lightScreen();
                OrientationManager.get().setMirrorOrientation(Surface.ROTATION_0, "PXCForRV-setMirrorState()");
                if (!pxcForCar.isConnecting()) {
                    baseActivityImpl.onOldEasyConnected(false);
                }
            });
        }

        // Ignores the event if key or value is null or empty. When key equals value, the source
        // event is logged with the value alone; otherwise with both. In both cases a car-info
        // event with the pair is logged as well, all on a pool thread.
        @Override
        public void onReceiveStatistics(String key, String value) {
            if (key != null && key.length() > 0 && value != null && value.length() > 0) {
                CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
                    if (key.equals(value)) {
                        MobclickAgent.onAction(NewMotion.EC_SERVER_FROM, value);
                    } else {
                        MobclickAgent.onAction(NewMotion.EC_SERVER_FROM, key, value);
                    }
                    MobclickAgent.onAction(NewMotion.GLOBAL_CAR_INFO, key, value);
                });
            }
        }

        // Builds icon data for the requested page types and sends it only when it is non-empty. An
        // IOException while building is logged and nothing is sent to the car.
        private void sendPageIcon(int[] pageTypes) {
            try {
                byte[] buff = IconDataUtil.getIconData(MainApplication.getInstance(), pageTypes);
                if (buff != null && buff.length > 0) {
                    ECP_P2C_PAGE_ICON_RESULT cmd = new ECP_P2C_PAGE_ICON_RESULT(MainApplication.getInstance(), buff);
                    pxcForCar.addSendCmdIfConnected(cmd);
                }
            } catch (IOException e) {
                L.e(TAG, e);
            }
        }

        // Sets net-share support on before deciding, and returns whether the car may use the
        // phone's network. SDK builds with net share enabled in KeyConfig start the socks server
        // if it is not running, and report network AND server started. Other SDK builds report
        // plain network state. Non-SDK builds follow the user's net-share switch: when the switch
        // is off they return false and notify not-connecting, even if the phone is online.
        @Override
        public boolean onReceiveCheckNetwork() {
            Socks5Manager.getInstance().setSupportNetShare(true);
            Application application = MainApplication.getInstance();
            boolean isNetOpen = NetUtils.isOpenNetWork(application);
            if (Config.isSdk()) {
                if (KeyConfig.get().supportNetShare()) {
                    if (!Socks5Manager.getInstance().isServiceStarted()) {
                        Socks5Manager.getInstance().startSocksServer(pxcForCar.getClientInfo());
                    }
                    isNetOpen = isNetOpen && Socks5Manager.getInstance().isServiceStarted();
                    return isNetOpen;
                } else return isNetOpen;

            } else {
                boolean isNetShareSwitchOpen = SettingsDao.getInstance(application).queryNetShareEnable(application);
                L.d(TAG, "isNetOpen: " + isNetOpen + ", isNetShareSwitchOpen: " + isNetShareSwitchOpen);
                if (isNetShareSwitchOpen) {
                    if (!Socks5Manager.getInstance().isServiceStarted()) {
                        Socks5Manager.getInstance().startSocksServer(pxcForCar.getClientInfo());
                    }
                    isNetOpen = isNetOpen && Socks5Manager.getInstance().isServiceStarted();
                    Socks5Manager.getInstance().notifyConnecting(isNetOpen);
                    return isNetOpen;
                }
                Socks5Manager.getInstance().notifyConnecting(false);
                return false;
            }
        }

        // Only the selection handler catches exceptions from the back-mirror tools; the
        // text-change and action handlers below pass any exception up to the caller.
        @Override
        public void onReceiveInputSelection(int selStart, int selEnd) {
            try {
                BacKMirrorTools.Companion.onReceiveInputSelection(selStart, selEnd);
            } catch (Exception e) {
                L.d(TAG, "exception = " + e);
            }
        }

        @Override
        public void onReceiveInputTextChange(String text) {
            BacKMirrorTools.Companion.onReceiveInputTextChange(text);
        }

        @Override
        public void onReceiveInputTextAction(int action, int actionId) {
            BacKMirrorTools.Companion.onReceiveInputTextAction(action, actionId);
        }

        @Override
        public void onReceiveInstallPage(int[] pageTypeArray) {
            installVmApkByDA(pageTypeArray);
        }

        // Uninstall and update first run the base class handling, then go through the same DA
        // install or uninstall helpers as install requests. An update is therefore treated as a
        // reinstall of the page's app.
        @Override
        public void onReceiveUnInstallPage(int[] pageTypeArray) {
            super.onReceiveUnInstallPage(pageTypeArray);
            uninstallVmApkByDA(pageTypeArray);
        }

        @Override
        public void onReceiveUpdatePage(int[] pageTypeArray) {
            super.onReceiveUpdatePage(pageTypeArray);
            installVmApkByDA(pageTypeArray);
        }

        // Rounds the car's screen size to a multiple of 16 before asking for a capture area. A
        // remainder over 8 rounds up and a remainder of 8 or less rounds down. Example: width 1930
        // has floor 1920 and remainder 10, so it becomes 1945, then 1936 after masking. Width 1921
        // keeps remainder 1 and masks to 1920. The log line shows the adjusted size, not the one
        // the car sent.
        @Override
        public void onReceiveOpenAndroidAppVirtualMachine(int deviceWidth, int deviceHeight) {
            int sixteenBitWidth = deviceWidth & ~0x0F;
            int sixteenBitHeight = deviceHeight & ~0x0F;
            if (deviceWidth - sixteenBitWidth > 8) {
                deviceWidth += 15;
            }
            if (deviceHeight - sixteenBitHeight > 8) {
                deviceHeight += 15;
            }
            L.d(TAG, String.format("onReceiveOpenAndroidAppVirtualMachine() deviceSize(%s,%s) sixteenBitSize(%s,%s)", deviceWidth, deviceHeight, sixteenBitWidth, sixteenBitHeight));
            // The adjusted width and height are masked again here, so the capture area is always
            // asked for with multiples of 16.
            Point outSize = Protocol.ReqConfigCapture.useAreaCalculate((byte) 0, deviceWidth & ~0x0F, deviceHeight & ~0x0F, false);
            int carWidth = outSize.x;
            int carHeight = outSize.y;
            // The DPI starts as the phone's own density. If the client info allows an explicit
            // DPI, the car's value is used instead, scaled down in proportion to encoder height
            // when the encode quality is LOW, using integer division. Otherwise the DPI is derived
            // from the link channel and the capture size, treating a wider-than-tall area as
            // landscape.
            int targetDpi = MainApplication.getInstance().getResources().getDisplayMetrics().densityDpi;
            ECP_C2P_CLIENT_INFO clientInfo = pxcForCar.getClientInfo();
            if (clientInfo != null) {
                if (clientInfo.enableDpi()) {
                    targetDpi = clientInfo.getDPI();
                    EncodeQuality encodeQuality = MediaProjectService.getInstance().getEncodeQuality();
                    if (encodeQuality == EncodeQuality.LOW) {
                        targetDpi = encodeQuality.height() * targetDpi / EncodeQuality.MIDDLE.height();
                    }
                } else {
                    String ecLinkChannel = clientInfo.getChannel();
                    targetDpi = PresentationImageAvailableListener.calculateDpi(ecLinkChannel, outSize.x, outSize.y, outSize.x > outSize.y);
                }
            }
            VmFlowManager.getInstance().onReceiveCarSize(carWidth, carHeight, targetDpi, pxcForCar.isDAProduct());
        }

        // Mode 1 selects the light theme, mode 2 the dark theme, and any other value changes
        // nothing. On the channel checked by ChannelUtil the theme goes through ThemeManager's
        // car-theme path. Elsewhere it is written to the user's theme setting.
        private static void applyThemeMode(int mode) {
            if (mode == 1) {
                if (ChannelUtil.isGWM05Channel()) {
                    ThemeManager.get().onReceiveUploadCarTheme(ThemeMode.LIGHT);
                } else {
                    ThemeSetting.setThemeMode(MainApplication.getInstance(), ThemeMode.LIGHT);
                }
            } else if (mode == 2) {
                if (ChannelUtil.isGWM05Channel()) {
                    ThemeManager.get().onReceiveUploadCarTheme(ThemeMode.DARK);
                } else {
                    ThemeSetting.setThemeMode(MainApplication.getInstance(), ThemeMode.DARK);
                }
            }
        }

        @Override
        public void onReceiveControlCommand() {
            MultifunctionKeyThread.getInstance().start();
        }

        // The key is queued for the multifunction-key thread only when both setKeyType and
        // setAction return 0. If either rejects its input, the key is dropped and only a log line
        // is written.
        @Override
        public void onReceiveSendBtnEventToPhone(final int keyCode, final int type) {
            MultifunctionKey multifunctionKey = new MultifunctionKey();
            int result1 = multifunctionKey.setKeyType(keyCode);
            int result2 = multifunctionKey.setAction(type);
            L.d(TAG, "receive key: " + keyCode + " type: " + type);
            if (result1 == 0 && result2 == 0) {
                MultifunctionKeyThread.getInstance().addKey(multifunctionKey);
            } else {
                L.d(TAG, "add fail!!!");
            }
        }

        // The TTS and VR download flags are ANDed with whether the speech engine is enabled, so
        // the car's request cannot turn them on without an engine. The final flags then go to
        // pxcForCar and to the sound mix track. These are the same values the log line prints.
        @Override
        public void onReceiveEnabledDownloadPhoneAudio(boolean ttsEnable, boolean vrEnable, boolean imEnable, boolean mcEnable, boolean btEnable) {
            ttsEnable = ttsEnable && EngineManager.enableEngine();
            vrEnable = vrEnable && EngineManager.enableEngine();
            pxcForCar.setPhoneTTSAudioDownload2Car(ttsEnable);
            pxcForCar.setPhoneVRAudioDownload2Car(vrEnable);
            pxcForCar.setPhoneIMAudioDownload2Car(imEnable);
            pxcForCar.setPhoneMusicAudioDownload2Car(mcEnable);
            pxcForCar.setAutoChangeMusicOverBluetooth(btEnable);
            // 同步手机当前的音量给车机
            ECP_P2C_AUDIO_SET_VOLUME.sendCurrentVolume(MainApplication.getInstance());

            L.e(TAG, "final flag,tts:" + ttsEnable + ",vr:" + vrEnable + ",talkie:" + imEnable + ",music:" + mcEnable + ",bt:" + btEnable);
            SoundMixTrack.getInstance().setFlag(ttsEnable, vrEnable, imEnable, mcEnable, btEnable);

            if (!ChannelUtil.isQQMusicEnable(MainApplication.getInstance())) {
                // 未启用QQ音乐时，暂停正在播放的QQ音乐
                QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
                if (instance.isConnected() && instance.isPlaying()) {
                    instance.pause("BTN_CLICK");
                }
            }

            // The current player's voice strategy is re-applied only when the in-app music API is
            // disabled for the channel, matching the pause just above.
            MusicPlaying play = MusicPlayingManager.get().getMusicPlaying();
            if (play != null && !ChannelUtil.isQQMusicEnable(MainApplication.getInstance())) {
                play.changePlayingByVoiceStrategy();
            }
            // Event code 1602 tells EventBus subscribers that the audio download flags have
            // changed.
            EventBus.getDefault().post(new EventCenter<>(1602));

            BluetoothAutoLinkHelper.getInstance().onEasyConnect(true);
        }

        @Override
        public void onReceiveDisableDownloadPhoneAudio() {
            pxcForCar.disablePhoneAudioDownload2Car();
        }

        // Each of the three HUD flags is set independently from the car's request. The disable
        // handler below clears all three together.
        @Override
        public void onReceiveEnabledDownloadPhoneHud(boolean hudDownload, boolean roadPictureDownload, boolean laneGuidancePictureDownload) {
            pxcForCar.setPhoneHUDDownload2Car(hudDownload);
            pxcForCar.setPhoneHudDownloadRoadPicture(roadPictureDownload);
            pxcForCar.setEnableDownloadLaneGuidancePicture(laneGuidancePictureDownload);
        }

        @Override
        public void onReceiveDisableDownloadPhoneHud() {
            pxcForCar.setPhoneHUDDownload2Car(false);
            pxcForCar.setPhoneHudDownloadRoadPicture(false);
            pxcForCar.setEnableDownloadLaneGuidancePicture(false);
        }

        @Override
        public void onDeviceNotSupport5G() {
            baseActivityImpl.refreshConnectState();
        }

        // The 5G dialog is skipped when no activity remains or the last one is destroyed, because
        // the dialog needs a live activity behind it.
        @Override
        public void onNotSupport5G() {
            Activity activity = ActivityStackManager.getInstance().getLastRemainActivity();
            if (activity == null || activity.isDestroyed()) return;
            CBThreadPoolExecutor.runOnMainThread(() -> showScanError5gDialog());
        }

        // Decides whether to accept the car's client info. A return of 0 means accepted and
        // replied. -2147483644 covers a 5G mismatch, a rejected HUID, a restart in progress or a
        // pending speech-engine switch. -2147483643 covers a deferred fetch, a HUID result of
        // Integer.MAX_VALUE or an auth prompt. -2147483647 is returned when the reply throws. Only
        // the 0 path schedules updateChannel2.
        @Override
        public int onReceiveClientInfo(final ECP_C2P_CLIENT_INFO client) {
            BleConnectTimerHelper.get().stopTimer();
            BleConnectHelper.get().onReceiveClientInfo(client);
            // Debug timing only: if a Wi-Fi P2P connect start time was recorded, it logs the
            // elapsed connect and mDNS times. The start value is then reset to 0 so the same
            // connect is reported once.
            Object object = DebugManager.get().getParameterValue("connectToDevice_WifiP2pDevice");
            if (object instanceof Long) {
                long value = (long) object;
                if (value != 0) {
                    Object connect = DebugManager.get().getParameterValue("connectToDevice_WifiP2pDevice_connect");
                    if (connect instanceof Long) {
                        long value2 = (long) connect;
                        L.e(TAG, "connectToDevice_WifiP2pDevice cost:" +
                                (System.currentTimeMillis() - value) + ",mdns connect cost:" +
                                (System.currentTimeMillis() - value2));
                    }
                    DebugManager.get().setParameter("connectToDevice_WifiP2pDevice", 0);
                }
            }
            int type = client.getTransportType();
            // 非NI的直连，且设备不支持5g
            if (type == 6 && client.calculateCarConnectType() != ConnectType.NI && !WifiDirectUtil.support5G()) {
                // This branch covers transport type 6 on a non-NI link when the phone lacks 5G.
                // The dialog callback fires only the first time the check-state flag is unset. The
                // Wi-Fi Direct disconnect and the state refresh happen on every such connection.
                if (!WifiDirectUtil.getCheckState()) {
                    WifiDirectUtil.setCheckState(true);
                    DisplayService.this.pxcCallback.onNotSupport5G();
                }
                WifiDirectService.disconnect(MainApplication.getInstance());
                DisplayService.this.pxcCallback.onDeviceNotSupport5G();
                return -2147483644;
            }
            String carHuid = client.getHUID();
            String carUuid = client.getUUID();
            String carName = client.getHUName();
            // rc is 1 when the HUID is accepted and -1 when it is rejected; in that case the
            // loading dialog is dismissed. Integer.MAX_VALUE returns quietly. Any other value
            // prompts for authorization if the app is started, or otherwise just brings the app's
            // top activity to the front.
            int rc = ClientVerify.checkHUID(MainApplication.getInstance(), carHuid, carUuid, carName);
            L.d(TAG, "authPass is:" + rc);
            if (rc == 1) {
                ClientVerify.savePXCVersion(MainApplication.getInstance(), client.getPxCVersion());
                ClientVerify.saveHUID(MainApplication.getInstance(), carHuid);

                Application app = MainApplication.getInstance();
                // Starts the socks server here for net sharing, using the same SDK-build and
                // user-switch rules as onReceiveCheckNetwork. This way the server is already up
                // when the car asks.
                if (Config.isSdk()) {
                    if (KeyConfig.get().supportNetShare()) {
                        if (!Socks5Manager.getInstance().isServiceStarted()) {
                            Socks5Manager.getInstance().startSocksServer(client);
                        }
                    }
                } else {
                    boolean isNetShareSwitchOpen = SettingsDao.getInstance(app).queryNetShareEnable(app);
                    L.d(TAG, "isNetShareSwitchOpen: " + isNetShareSwitchOpen);
                    if (isNetShareSwitchOpen) {
                        if (!Socks5Manager.getInstance().isServiceStarted()) {
                            Socks5Manager.getInstance().startSocksServer(client);
                        }
                    }
                }
                // The connection is refused while the app is restarting, after the HUID and
                // version have already been saved above.
                if (baseActivityImpl.isRestarting()) {
                    return -2147483644;
                }
                int speechEngineType = client.getSupportSpeechEngine();
                int savedSpeechEngineType = client.getSupportSpeechEngine();
                boolean supportOtaFtp = client.isSupportOTAUpdate();
                SpUtil.put(MainApplication.getInstance(), "KEY_SPEECH_ENGINE", savedSpeechEngineType);
                SpUtil.put(MainApplication.getInstance(), "KEY_SUPPORT_OTA", supportOtaFtp);
                SpUtil.setCarHuid(MainApplication.getInstance(), client.getHUID());
                if (LocationPermissionManager.getInstance().isRequesting()) {
                    L.d(TAG, "location permission is requesting");
                }
                // For engine types 2, 2001 and 2002, the high-level speech setting should be on
                // only for 2002 with echo cancellation in the car or via the phone. When the
                // stored flag disagrees, it is flipped, a restart prompt is shown if the engine is
                // enabled, and the connection is refused. The next connect then finds the flags
                // matching and goes on.
                if (speechEngineType == 2 || speechEngineType == 2002
                        || speechEngineType == 2001) {
                    boolean supportPro = client.isSupportEchoCancellation() || client.isSupportEchoCancellationViaPhone();
                    supportPro = supportPro && speechEngineType == 2002;
                    L.d(TAG, "supportPro " + supportPro);
                    if (supportPro) {
                        if (!SpUtil.getSpeechEngineHighLevel(MainApplication.getInstance())) {
                            SpUtil.setSpeechEngineHighLevel(MainApplication.getInstance(), true);
                            if (EngineManager.enableEngine()) {
                                baseActivityImpl.showRestartDialog(MainApplication.getInstance().getString(net.fennora.sytaren.ec.R.string.please_restart_app_for_voice));
                            }
                            return -2147483644;
                        }
                    } else {
                        if (SpUtil.getSpeechEngineHighLevel(MainApplication.getInstance())) {
                            SpUtil.setSpeechEngineHighLevel(MainApplication.getInstance(), false);
                            if (EngineManager.enableEngine()) {
                                baseActivityImpl.showRestartDialog(MainApplication.getInstance().getString(net.fennora.sytaren.ec.R.string.please_restart_app_for_voice));
                            }
                            return -2147483644;
                        }
                    }
                }

                // Extra fields sent back in the reply. supportFunction is added only for
                // twin-space cars; speechEngineType is always added.
                HashMap<String, Object> extra = new HashMap<>();
                String channel = client.getChannel();
                // In non-SDK builds, a twin-space car whose channel has no cached custom-made
                // response triggers a fetch and defers the connection, but only while the phone is
                // online. A VM server level of 0 with network and VM enabled likewise triggers an
                // upload check and defers.
                if (client.isSupportTwinsSpace()) {
                    if (!Config.isSdk()) {
                        boolean hasMade = CustomMadeManager.get().hasCacheResponse(channel);
                        L.d(TAG, "onReceiveClientInfo() hasCacheResponse:" + hasMade);
                        if (!hasMade && NetUtils.isOpenNetWork(MainApplication.getInstance())) {
                            CustomMadeManager.get().onReceiveChannel(channel, carHuid);
                            return -2147483643;
                        }
                    }
                    int serverLevel = DeviceInfoUtil.getVmDeviceServerLevel();
                    L.d(TAG, "onReceiveClientInfo() vmDeviceServerLevel:" + serverLevel);
                    if (serverLevel == 0 && NetUtils.isOpenNetWork(MainApplication.getInstance())
                            && VMBridge.getImpl().enableVm()) {
                        DeviceInfoUtil.checkUpload();
                        return -2147483643;
                    }
                    int supportFunction = client.getSupportFunction();
                    // When VM is not supported, bit 0x1000 is cleared in the function mask.
                    extra.put("supportFunction", !VMBridge.getImpl().supportVM() ? supportFunction & ~0x1000 : supportFunction);
                }
                // If the reply throws, the connection fails with -2147483647 and none of the
                // channel updates below run.
                try {
                    extra.put("speechEngineType", client.getSupportSpeechEngine());
                    client.reply(extra);
                } catch (Exception e) {
                    return -2147483647;
                }
                // Turns net-share support off once the reply has gone out. onReceiveCheckNetwork
                // turns it back on for each later network check. Channel-dependent setup then runs
                // on the main thread, after this method has already returned 0.
                Socks5Manager.getInstance().setSupportNetShare(false);
                CBThreadPoolExecutor.runOnMainThread(() -> updateChannel2(channel, carHuid, type, client));
                return 0;
            } else if (rc == -1) {
                WifiDirectHandler.getInstance(MainApplication.getInstance()).dismissMirrorLoadingDialog();
                return -2147483644;
            } else if (rc == Integer.MAX_VALUE) {
                return -2147483643;
            } else {
                boolean carRunning = ActivityStackManager.getInstance().isAppStarted();
                L.d(TAG, "appStarted: " + carRunning);
                if (carRunning) {
                    baseActivityImpl.showAuthDialog(client);
                } else {
                    CheckFrontAppUtils.moveTopActivity2Front();
                }
                return -2147483643;
            }
        }

        // Applies everything that depends on the link channel and the client info after a
        // successful handshake: theme group, page settings, VM and driving helpers, the music
        // type, the ADB guide, speech engine, status bar, Bluetooth info, wakeup word, watermark
        // and the reflected SDK fields.
        private void updateChannel2(String channel, String huid, int type, ECP_C2P_CLIENT_INFO client) {
            // Read before initLinkChannel so that the log line shows the channel cached before
            // this connection. The custom-made refresh runs only when initLinkChannel reports a
            // change.
            String cachedLinkChannel = ChannelUtil.getCachedLinkChannel();
            if (ChannelUtil.initLinkChannel(MainApplication.getInstance(), channel)) {
                CustomMadeManager.get().onReceiveChannel(channel, huid, true);
            }
            // The first matching channel check chooses the theme group; a channel that matches
            // none of them resets the group to the default.
            if (ChannelUtil.isWLChannel(channel)) {
                ThemeManager.get().setThemeGroup(ThemeGroup.WL);
            } else if (ChannelUtil.isAPFU02Channel(channel)) {
                ThemeManager.get().setThemeGroup(ThemeGroup.APFU02);
            } else if (ChannelUtil.isJieDaChannel(channel)) {
                ThemeManager.get().setThemeGroup(ThemeGroup.JD);
            } else if (ChannelUtil.isFordChannel(channel)) {
                ThemeManager.get().setThemeGroup(ThemeGroup.FORD);
            } else {
                ThemeManager.get().resetThemeGroup();
            }
            PageSetting.getInstance().checkChannel(channel);
            L.d(TAG, "updateChannel() channel:" + channel + " cachedLinkChannel:" + cachedLinkChannel);
            // The VM and driving helpers are told about the channel only on builds that are
            // neither the motorcycle variants nor the easy-ride variant.
            if (!Config.isMotoOrEasyRide() && !Config.isMotorGy()) {
                VmMirrorAppHelper.getInstance().onReceiveChannel(channel);
                DrivingHelper.getInstance().onReceiveChannel(channel);
            }
            if (ChannelUtil.isAPFUChannel(MainApplication.getInstance())) {
                MusicPlaying play = MusicPlayingManager.get().getMusicPlaying();
                // On APFU channels a player left on the "qplay" music type is switched back to
                // "local".
                if (play != null && "qplay".equals(play.getCurrentMusicType())) {
                    play.checkAndSetMusicType("local");
                }
            }
            AdbGuideManager.getInstance().updateNeedShowAdbGuideSP(type);
            EngineSwitcher.onReceiveClientInfo(MainApplication.getInstance(), client);
            SplitScreenStatusBarManager.get().onReceiveClientInfo(EngineManager.getSettings().isGlobalMVW(), client.isSupportSpeechVrShowText());
            WLModeKeyManager.get().onReceiveClientInfo();
            // 保存车机蓝牙信息
            BluetoothAutoLinkHelper.getInstance().setClientBlueToothInfo(client.getBTName(),
                    client.getBTAddress(), client.getBTPin());
            // 更新车机唤醒词
            if (!TextUtils.isEmpty(client.getWakeupWord())) {
                // The car's wakeup word is compared with the stored one and handled only when it
                // differs. A new word of at least 2 characters is stored; a 1-character word
                // removes the stored key. Either change posts speech_change_mvw_words so listeners
                // reload the wakeup words.
                String newMvwKeywords = client.getWakeupWord();
                String oldMvwKeywords = SettingsDao.getInstance(MainApplication.getInstance()).getCarMvwKeywords();
                boolean isNewCarMvwKeywords;
                if (TextUtils.isEmpty(newMvwKeywords)) {
                    isNewCarMvwKeywords = TextUtils.isEmpty(oldMvwKeywords);
                } else {
                    isNewCarMvwKeywords = newMvwKeywords.equals(oldMvwKeywords);
                }
                if (!isNewCarMvwKeywords) {
                    if (!TextUtils.isEmpty(newMvwKeywords) &&
                            newMvwKeywords.length() >= 2) {
                        SpUtil.put(MainApplication.getInstance(), "key_car_mwv_keywords", newMvwKeywords);
                    } else {
                        L.d(TAG, "wakeup word = " + newMvwKeywords);
                        SpUtil.remove(MainApplication.getInstance(), "key_car_mwv_keywords");
                    }
                    EventBus.getDefault().post("speech_change_mvw_words");
                }
            }
            ImDispatcher.get().onReceiveClientInfo();
            baseActivityImpl.onReceiveClientInfo(client);
            // The watermark is turned off for paid clients. Nothing here turns it back on for free
            // ones.
            if (!client.isFreeVersion()) {
                mediaProjectService.setShowWaterPrint(false);
            }

            ReflectUtil.onReceiveHuid(client.getHUID());
            ReflectUtil.onReceiveHuName(client.getHUName());

            // 车机连接类型
            ReflectUtil.onReceiveTransportType(client.getTransportType());
            KeyCodeEventUtil.onReceiveClientInfo(client);
        }

        // VR tips are built and sent on a pool thread. They contain only the wakeup-word tips
        // list, and are sent only if the car link is up.
        @Override
        public void onReceiveQueryVrTips() {
            CBThreadPoolExecutor.getThreadPoolExecutor().executeImmediately(this::sendVrTips);
        }

        private void sendVrTips() {
            ECP_P2C_VR_TIPS_RESULT result = new ECP_P2C_VR_TIPS_RESULT(MainApplication.getInstance());
            result.addMvwWords(SpeechUtils.getMvmTipsList());
            pxcForCar.addSendCmdIfConnected(result);
        }

        @Override
        public void exitVM() {
            baseActivityImpl.exitVM();
        }

        // mDNS connects are allowed only while mirroring is allowed. When an mDNS entry is found,
        // listening starts with resume=false, so a port conflict shows no dialog.
        @Override
        public boolean isMdnsConnectReady() {
            return DisplayService.this.isAllowMirror();
        }

        @Override
        public void onMdnsFindEntry() {
            DisplayService.this.startListen(false);
        }

        // On connect, all the work goes to onPxcConnected3 on the main thread. On disconnect, only
        // onPxcDisconnected2 is posted to the main thread; the remaining cleanup runs on the
        // calling thread. In both cases the always-light screen setting is re-applied from
        // settings.
        @Override
        public void onPxcForCarConnectChanged(boolean isConnected) {
            L.d(TAG, "onPxcForCarConnectChanged() connected:" + isConnected);
            if (isConnected) {
                CBThreadPoolExecutor.runOnMainThread(this::onPxcConnected3);
            } else {
                CBThreadPoolExecutor.runOnMainThread(this::onPxcDisconnected2);
                OrientationManager.get().setMirrorOrientation(0, "onPxcForCarDisconnect");
                EngineSwitcher.onPxcDisconnected(MainApplication.getInstance());
                OtaManager.get().stopFtpServer();
                // The virtual screen roots are released on disconnect except on builds where
                // Config.isLHU() holds.
                if (!Config.isLHU())
                    VirtualScreenRootManager.get().release();
                SplitScreenStatusBarManager.get().onPxcDisconnect();
                WLModeKeyManager.get().onPxcDisconnected();
                NiLockFloatManager.get().onPxcDisconnected();
                FloatWindowOnBackgroudManager.getInstance(MainApplication.getInstance()).closeDragWindow();
                VMBridge.getImpl().loadSupportVmSwitch("onPxcForCarConnectChanged disconnect");
                // Restores the player's volume change rate from its volume as a 0–1 fraction; for
                // example, a volume of 80 gives 0.8.
                MusicPlaying play = MusicPlayingManager.get().getMusicPlaying();
                if (play != null) {
                    play.setVolumeChangeRate(play.getVolume() / 100f);
                }
                MediaProjectService.getInstance().resetMirrorFlag();
            }
            ScreenBrightnessUtils.refreshScreenAlwaysLight(SettingsDao.getInstance(MainApplication.getInstance()).queryScreenAlwaysLight(MainApplication.getInstance()));
        }

        @Override
        public void setAllowMirror(boolean isAllowMirror) {
            DisplayService.this.setAllowMirror(isAllowMirror);
        }

        @Override
        public void openPage(int src) {
            baseActivityImpl.openPage(src);
        }

        // A car-side stop request tears down the whole EC connection through EcManager, after the
        // base class handling.
        @Override
        public void onReceiveStopService() {
            super.onReceiveStopService();
            EcManager.getManager().disconnectEc();
        }

        @Override
        public void onClientInfoConnectionDisconnect() {
            super.onClientInfoConnectionDisconnect();
            baseActivityImpl.removeCoverWhenClearClientInfo();
        }

        // Page-close handling for VM apps runs on a new sub thread, so this callback returns
        // without waiting.
        @Override
        public void onReceiveClosePage(int source, int pageCode, int type) {
            super.onReceiveClosePage(source, pageCode, type);
            CBThreadPoolExecutor.runOnNewSubThread(() -> VmMirrorAppHelper.getInstance().onReceiveClosePage(source, pageCode, type));
        }

        // Only the connect edge does anything: it sends status mode 2 and starts RV listening on
        // the pool. An RV disconnect is only logged.
        @Override
        public void onPxcForRvConnectChanged(boolean isConnected) {
            L.d(TAG, "onPxcForRvConnectChanged() connected: " + isConnected);
            if (isConnected) {
                notifyConnectStatus(DisplayService.this, 2);
                CBThreadPoolExecutor.getThreadPoolExecutor().execute(this::startRvListen);
            }
        }

        // Shows the slow-Wi-Fi toast at most once every 5000 ms. lastQueueTooBigTime starts at 0,
        // so the first report always shows. Reports at 3 s and 6 s after it would skip and then
        // show, respectively.
        @Override
        public void onPxcQueueTooBig() {
            if (System.currentTimeMillis() - lastQueueTooBigTime > 5000) {
                CBThreadPoolExecutor.runOnMainThread(() -> showWifiSlowToast());
                lastQueueTooBigTime = System.currentTimeMillis();
            }
        }

        private static void showWifiSlowToast() {
            Toast.makeText(MainApplication.getInstance(), MainApplication.getInstance().getString(net.fennora.sytaren.ec.R.string.wifi_slow), Toast.LENGTH_LONG).show();
        }

        // Time of the last slow-Wi-Fi toast, written only by onPxcQueueTooBig.
        private long lastQueueTooBigTime;

        // Expects {"words":[[cmd, similar...], ...]}. For each group, element 0 is the command
        // word and the rest are its similar-sounding words; for example, ["open","opem","oven"]
        // registers "opem" and "oven" for "open". A group with only the command is logged and
        // skipped. A parse error stops at that point, so groups already added stay registered.
        @Override
        public void onReceiveSimilarSoundingWords(final String response) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            try {
                JSONArray words = jsonObject.getJSONArray("words");  // 命令词
                JSONArray wordGroup;  // 每条命令词对应的相似词
                String w;   // 命令词
                String[] v; // 相似词
                if (words != null) {
                    for (int i = 0; i < words.length(); i++) {
                        wordGroup = words.getJSONArray(i);
                        if (wordGroup.length() > 1) {
                            v = new String[wordGroup.length() - 1];
                            w = wordGroup.getString(0);
                            for (int k = 1; k < wordGroup.length(); k++)
                                v[k - 1] = wordGroup.getString(k);
                            SRData.addSimilarSoundingWords(w, v);
                        } else {
                            L.e(TAG, "onReceiveSimilarSoundingWords error size:" + wordGroup);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceiveUploadGpsInfo() {

        }

        // Nothing is checked without a car MAC. If the phone's adapter is missing or off, or
        // Bluetooth permission is missing, the car gets a not-match message plus state 4097 or
        // 4096, and the SDK is asked to request enable or permission. Otherwise a
        // BluetoothStateRunnable polls A2DP on a pool thread.
        @Override
        public void onReceiveBluetoothConnected(String carName, String carMac, String phoneName, String phoneMac) {
            L.d(TAG, "onReceiveBluetoothConnected: carBtName=" + carName + " ,carBtMac=" + carMac
                    + " ,phoneBtName=" + phoneName + " ,phoneBtMac=" + phoneMac);
            if (carMac == null || carMac.length() == 0) {
                L.d(TAG, "onReceiveBluetoothConnected: carBtMac is null!");
                return;
            }
            BluetoothAdapter adapter = BluetoothUtil.getDefaultBluetoothAdapter();
            // 手机不支持蓝牙 || 手机的蓝牙没有打开
            if (adapter == null || !adapter.isEnabled()) {
                L.w(TAG, "onReceiveBluetoothConnected: mBluetoothAdapter is null");
                sendBtNotMatch(DisplayService.this);
                notifyPhoneState(DisplayService.this, 4097, phoneMac);
                ReflectUtil.onReceiveRequestBluetoothEnable(carName);
                return;
            }
            // 申请&校验蓝牙权限
            if (isBluetoothPermissionNeeded()) {
                sendBtNotMatch(DisplayService.this);
                notifyPhoneState(DisplayService.this, 4096, phoneMac);
                ReflectUtil.onReceiveRequestBluetoothPermission(carName);
                L.w(TAG, "onReceiveBluetoothConnected: Bluetooth check Permission not grant");
                return;
            }
            final MacInfo macInfo = new MacInfo(phoneName, phoneMac, carName, carMac);
            // Reuses the runnable already stored for this phone/car MAC pair. Only a new runnable
            // gets setParameter, so a repeated event keeps the remaining retry count. Any delayed
            // retry is cancelled first, so at most one run per pair is pending, and then the
            // runnable runs at once.
            BluetoothStateRunnable runnable = bluetoothStateRunnables.get(macInfo);
            if (runnable == null) {
                runnable = new BluetoothStateRunnable();
                runnable.setParameter(macInfo);
            }
            bluetoothStateRunnables.put(macInfo, runnable);
            CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(runnable);
            CBThreadPoolExecutor.getThreadPoolExecutor().execute(runnable);
        }

        @Override
        public void onReceiveBluetoothInfo(String name, String mac, String pin) {
            EcBlueToothDevice device = new EcBlueToothDevice();
            device.setMac(mac);
            device.setName(name);
            device.setPin(pin);
            BluetoothAutoLinkHelper.getInstance().setClientBlueToothInfo(device);
        }

        // Car-info fields are processed independently; each missing key is skipped. Both codes and
        // their effects are read straight from the keys: reversing, bluetooth, audio focus, auto
        // start, mic, run status and driving mode.
        @Override
        public void onReceiveCarInfo(JSONObject car) {
            if (musicPlayerStatusManager == null) {
                musicPlayerStatusManager = MusicPlayerStatusManager.getInstance(MainApplication.getInstance());
            }
            // 倒车
            if (car.has("reversing")) {
                // Reversing 4112 pauses music (except on DA products), tells the speech engine,
                // and registers the disconnect runnable so a dropped link undoes the reversing
                // state. 4113 reverses each of those steps. Other values are stored without any
                // action.
                DisplayService.this.reversingState = car.optInt("reversing");
                if (DisplayService.this.reversingState == 4112) {
                    pxcForCar.setCarReversing(true);
                    if (!pxcForCar.isDAProduct()) {
                        musicPlayerStatusManager.pausePlayByReversingCar();
                    }
                    EngineManager.getInstance().setCarReverseState(true);
                    pxcForCar.addDisconnectCallBack(reversingDisconnectRunnable);
                } else if (DisplayService.this.reversingState == 4113) {
                    pxcForCar.setCarReversing(false);
                    if (!pxcForCar.isDAProduct()) {
                        musicPlayerStatusManager.resumePlayByReversingCar();
                    }
                    EngineManager.getInstance().setCarReverseState(false);
                }
            }
            if (car.has("bluetooth")) {
                DisplayService.this.bluetoothState = car.optInt("bluetooth");
                // Bluetooth state 4130 pauses original-source music when the car both switches
                // music over Bluetooth automatically and downloads phone music. It then re-runs
                // the A2DP check against the car's BT address from client info, with empty phone
                // fields. The state is always passed on to the auto-link helper.
                if (DisplayService.this.bluetoothState == 4130) {
                    if (pxcForCar.getAutoChangeMusicOverBluetoothFlag() && pxcForCar.isPhoneMusicAudioDownload2Car()) {
                        if (MusicPlayerStatusManager.isOriginalPlaying()) {
                            musicPlayerStatusManager.pauseMusicBecauseUsbMusicSwitchBT();
                        }
                    }
                    ECP_C2P_CLIENT_INFO clientInfo = pxcForCar.getClientInfo();
                    String btAddress = null;
                    if (clientInfo != null) btAddress = clientInfo.getBTAddress();
                    onReceiveBluetoothConnected("", btAddress, "", "");
                }
                BluetoothAutoLinkHelper.getInstance().setBlueToothSate(bluetoothState);
            }
            // Focus codes follow the SoundMixTrack calls they trigger: 4147 is a short loss and
            // pauses, 4144 a long gain and 4146 a short gain, both of which resume. 4145 is a long
            // loss and pauses music only when phone music is downloaded to the car.
            if (car.has("audioFocusChange")) {
                int status = car.optInt("audioFocusChange");
                if (status == 4147) {
                    musicPlayerStatusManager.pausePlayByAudioShortFocus();
                    pxcForCar.setShotFocusLoss(true);
                    SoundMixTrack.getInstance().onAudioShortFocusLoss("ECP_C2P_CAR_INFO");
                } else if (status == 4144 || status == 4146) {
                    pxcForCar.setShotFocusLoss(false);
                    musicPlayerStatusManager.resumePlayByAudioShortFocus();
                    if (status == 4144) {
                        SoundMixTrack.getInstance().onAudioLongFocusGain("ECP_C2P_CAR_INFO");
                    } else {
                        SoundMixTrack.getInstance().onAudioShortFocusGain("ECP_C2P_CAR_INFO");
                    }
                } else if (status == 4145) {
                    // 长焦点丢失, 暂停音乐
                    if (pxcForCar.isPhoneMusicAudioDownload2Car()) {
                        musicPlayerStatusManager.pauseMusicBecauseCarFocusLoss();
                    }
                    SoundMixTrack.getInstance().onAudioLongFocusLoss("ECP_C2P_CAR_INFO");
                }
            }
            if (car.has("isAutoStartFennora")) {
                boolean isAuto = car.optBoolean("isAutoStartFennora");
                pxcForCar.setEcAutoStart(isAuto);
            }
            if (car.has("micStatus")) {
                int micStatus = car.optInt("micStatus");
                VoicePresenter.getPresenter().setCarMicStatus(micStatus, true);
            }
            // 是否在后台运行
            if (car.has("runStatus")) {
                // Run status 4176 resumes the top layer and marks the car foreground. 4177
                // dismisses every dialog, pauses the top layer, re-sends VR tips and marks it
                // background. Layer callbacks are posted to the main thread.
                int status = car.optInt("runStatus");
                Layer layer = LayerManager.get().getTop();
                if (status == 4176) {
                    if (layer instanceof BaseLayer) {
                        CBThreadPoolExecutor.runOnMainThread(((BaseLayer) layer)::onResume);
                    }
                    MVWPresenter.getInstance().updatePageDomain();
                    pxcForCar.setForegroundState(true);
                } else if (status == 4177) {
                    DialogFactory.dismissAll();
                    if (layer instanceof BaseLayer) {
                        CBThreadPoolExecutor.runOnMainThread(((BaseLayer) layer)::onPause);
                    }
                    onReceiveQueryVrTips();
                    MVWPresenter.getInstance().resetCarPage();
                    pxcForCar.setForegroundState(false);
                }
            }
            // 驾驶模式
            if (car.has("drivingMode")) {
                // The default of -1 means a missing or non-numeric drivingMode leaves driving mode
                // as it is; only 4112 and 4113 change it.
                int mode = car.optInt("drivingMode", -1);
                if (mode == 4112) {
                    DrivingModeUtils.setDrivingMode(MainApplication.getInstance(), true);
                } else if (mode == 4113) {
                    DrivingModeUtils.setDrivingMode(MainApplication.getInstance(), false);
                }
            }
        }

        @Override
        public void onReceiveUploadCarTheme(int mode) {
            super.onReceiveUploadCarTheme(mode);
            CBThreadPoolExecutor.runOnMainThread(() -> applyThemeMode(mode));
        }

        // Skipped for the package variant checked by Config.isCFPackage(). Otherwise OtaManager
        // handles the file notice and, when its callback fires, brings EC to the front and opens
        // page 18.
        @Override
        public void onReceiveNotifyOtaFtpFile(JSONObject info) {
            if(Config.isCFPackage()) {
                L.d(TAG, "skip when cfmoto");
                return;
            }
            OtaManager.get().onReceiveNotifyOtaFtpFile(MainApplication.getInstance(), info, () -> {
                pxcForCar.switchEc2Front("OTA DAProduct");
                Switch2AppPageDispatcher.get().dispatchSwitch2AppPage(18);
            });
        }

        @Override
        public void onReceiveNotifyOtaFtpFileDownload(JSONObject info) {
            OtaManager.get().onReceiveNotifyOtaFtpFileDownload(info);

        }

        @Override
        public boolean onReceiveCheckAppNetworkingCapability() {
            return NetUtils.isOpenNetWork(MainApplication.getInstance());
        }

        @Override
        public void onReceiveSwitchFront() {
            baseActivityImpl.switchForegroundIfOnBackground();
        }

        // A dangerous-permission fragment on top, or the Bluetooth cover shown when this is not
        // the first permission request, produces a TTS prompt. Non-positive page types are then
        // dispatched at once. Positive page types fall through to the screen-lock check, which is
        // the last gate before dispatch.
        @Override
        public void onReceiveSwitchToAppPage(int pageType, int channel) {
            if (ActivityBridge.getImpl().isTopDangerFragment()) {
                DangerPermissionCheckHelper.showTTSForPermission(String.format(" page type = %s, channel = %s",
                        Integer.valueOf(pageType), Integer.valueOf(channel)));
                // The app is brought to the front unless it is already on top or the permission
                // request activity is the top activity.
                if (!CheckFrontAppUtils.isAppRunningOnTop()
                        && !(ActivityStackManager.getInstance().getTopActivity() instanceof PermissionRequestActivity)) {
                    CheckFrontAppUtils.switchForegroundIfOnBackground();
                }
                if (pageType <= 0) {
                    Switch2AppPageDispatcher.get().dispatchSwitch2AppPage(pageType, channel);
                    return;
                }
            }
            BluetoothAutoLinkHelper helper = BluetoothAutoLinkHelper.getInstance();
            if (helper.isShowBluetoothCover() && !DangerPermissionCheckHelper.isFirstRequest()) {
                helper.showTTSForBlueTooth(String.format(" page type = %s, channel = %s", Integer.valueOf(pageType),
                        Integer.valueOf(channel)));
                if (pageType <= 0) {
                    Switch2AppPageDispatcher.get().dispatchSwitch2AppPage(pageType, channel);
                    return;
                }
            }
            L.d(TAG, "isDataReceiving = " + MediaProjectService.isDataReceiving() + ",canUseTrueMirror = "
                    + mediaProjectService.canUseTrueMirror() + ",isForegroundState = "
                    + pxcForCar.isForegroundState() + ",supportVM = " + VMBridge.getImpl().supportVM()
                    + ", pageType = " + pageType);
            // Page types strictly between 100000 and 200000 are blocked while the phone is off or
            // locked and true mirror is unavailable, if either no projection data is flowing or
            // the car is not in the foreground. Example: 150000 with a locked screen and no data
            // triggers the TTS and sends EC to the background.
            if (pageType > 100000 && pageType < 200000
                    && (!MediaProjectService.isDataReceiving() || !pxcForCar.isForegroundState())
                    && !mediaProjectService.canUseTrueMirror() && ScreenBrightnessUtils.isScreenOffOrLocked()) {
                BluetoothAutoLinkHelper.getInstance()
                        .showTTS("Permission -- isScreenOffOrLocked", R.string.d_permission_screen_off);
                pxcForCar.switchEc2Background("Permission -- isScreenOffOrLocked");
                return;
            }
            Switch2AppPageDispatcher.get().dispatchSwitch2AppPage(pageType, channel);
        }

        // Runs on the main thread. The home activity starts only after the resume that follows
        // switching to the foreground has finished, so it launches over a resumed app.
        @Override
        public void onReceiveSwitchToMainPage() {
            CBThreadPoolExecutor.runOnMainThread(() -> {
                baseActivityImpl.switchForegroundIfOnBackground();
                baseActivityImpl.runOnResumeFinish(() -> startHomeActivity());
            });
        }

        @Override
        public void onReceiveStartOtaFtpService(String carAddress, String carFtpAddress, int carFtpPort, int carFtpTimeout) {
            OtaManager.get().startFtpServer(carAddress, carFtpAddress, carFtpPort, carFtpTimeout);
        }

        @Override
        public void onReceiveFtpSpeed(int expectRate, int expectBlockTime) {
            OtaManager.get().setFtpSpeed(expectRate, expectBlockTime);
        }

        @Override
        public void onReceiveHudIconMax(int iconMax) {
            pxcForCar.setHudMaxNaviIcon(iconMax);
        }

        @Override
        public void onReceiveQueryWeather() {
            weatherQuery.queryWeather2();
        }

        // Builds the GPS reply map. The "location" key is always present, and is null unless
        // navigation is supported and a fix exists. Address keys are added only when the stored
        // AMap location JSON parses.
        @Override
        public Map<String, Object> onReceiveQueryGps() {
            Map<String, Object> values = new HashMap<>();
            Location location = null;
            if (CustomMadeManager.config().supportNavi()) {
                AMapNaviLocation gps = NaviDataManager.get().getCurrentLocation();
                if (gps != null && gps.getCoord() != null) {
                    location = new Location("PXC");
                    NaviLatLng latLng = gps.getCoord();
                    location.setLatitude(latLng.getLatitude());
                    location.setLongitude(latLng.getLongitude());
                    // The navigation fix speed is divided by 3.6 to get Location's metres per
                    // second; for example, 72 becomes 20. Location.setSpeed expects m/s.
                    location.setSpeed(gps.getSpeed() / 3.6f);
                    location.setAltitude(gps.getAltitude());
                    location.setBearing(gps.getBearing());
                    location.setTime(gps.getTime());
                }
                // Fallback when navigation has no coordinate: the location proxy's last point,
                // carrying only latitude, longitude and time.
                if (location == null) {
                    LocationInfo lastLocation = LocationProviderProxy.get().getCurrentLocation();
                    if (lastLocation != null) {
                        location = new Location("PXC");
                        location.setLatitude(lastLocation.latitude);
                        location.setLongitude(lastLocation.longitude);
                        location.setTime(lastLocation.time);
                    }
                }
            }
            values.put("location", location);
            AMapLocation aLocation = GsonUtils.fromJson(LocationProviderProxy.get().getAMapLocationString(), AMapLocation.class);
            if (aLocation != null) {
                values.put("province", aLocation.getProvince());
                values.put("city", aLocation.getCity());
                values.put("district", aLocation.getDistrict());
                values.put("road", aLocation.getStreet());
                values.put("number", aLocation.getStreetNum());
                values.put("poiname", aLocation.getPoiName());
            }
            return values;
        }

        // Navigation is stopped on the main thread, and only when the navigation bridge is
        // enabled.
        @Override
        public void onReceiveStopNavigation() {
            if (NaviBridge.getImpl().enableNavi()) {
                CBThreadPoolExecutor.runOnMainThread(() -> NaviDataManager.get().stopNavigation(NavigationPage.PXC_STOP, NavigationStopType.PXC));
            }
        }

        @Override
        public void onReceiveStopVR() {
            baseActivityImpl.stopVRFromPXC(true);
        }

        @Override
        public void onStartMicRecordSucceed() {
            EngineManager.getInstance().onStartCarMicRecord();
        }

        @Override
        public void onReceiveUploadNetLinkInfo(boolean isLinked, int linkType) {
            super.onReceiveUploadNetLinkInfo(isLinked, linkType);
            ReflectUtil.ecUploadNetLinkInfo(isLinked, linkType);
        }

        @Override
        public void onReceiveCarSupportCmds(JSONObject object) {
            CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> handleSupportCmds(object));
        }

        // Parses {"type":n,"cmds":[...]}. Defaults are responser 0 and thresholdLevel 1000 for
        // each entry. Entries whose RegCmd fails Pattern.compile are logged, shown in a toast and
        // left out. The PauseMusic flag is read only for entries that pass.
        private void handleSupportCmds(JSONObject object) {
            JSONArray cmdsJ = object.optJSONArray("cmds");
            int cmdsType = object.optInt("type", 0);

            ArrayList<ECP_C2P_CAR_SUPPORT_CMDS.CMDS_DATA> cmdsDataList = null;

            if (cmdsJ != null && cmdsJ.length() > 0) {
                cmdsDataList = new ArrayList<>(cmdsJ.length());

                for (int i = 0; i < cmdsJ.length(); i++) {
                    JSONObject cmd = cmdsJ.optJSONObject(i);

                    if (cmd != null) {
                        ECP_C2P_CAR_SUPPORT_CMDS.CMDS_DATA cmds_data = new ECP_C2P_CAR_SUPPORT_CMDS.CMDS_DATA();
                        cmds_data.setFunId(cmd.optString("FunId"));
                        cmds_data.setRegCmd(cmd.optString("RegCmd"));
                        cmds_data.setResponse(cmd.optInt("responser", 0));
                        cmds_data.setThresholdLevel(cmd.optInt("thresholdLevel", 1000));

                        try {
                            // 校验正则表达式
                            Pattern.compile(cmds_data.getRegCmd());
                            cmds_data.setPauseMusic(cmd.optBoolean("PauseMusic"));
                            cmdsDataList.add(cmds_data);
                        } catch (Throwable throwable) {
                            L.e(TAG, throwable);
                            CToast.show(cmds_data.getFunId() + " 正则表达式不合法：" + throwable.getMessage());
                        }
                    }
                }
            }

            // Type 0 replaces the base command list without a scene check. Types 1 and 2 set the
            // page or global lists, then refresh the car scene words from the combined wakeup
            // list. Any other type drops the list. A missing or empty cmds array leaves the list
            // null and only logs.
            if (cmdsDataList != null) {
                if (cmdsType == 0) {
                    pxcForCar.setCmdsDataList(cmdsDataList);
                } else {
                    if (cmdsType == 1) {
                        pxcForCar.setCmdsDataListForpage(cmdsDataList);
                    } else if (cmdsType == 2) {
                        pxcForCar.setCmdsDataListForGlobal(cmdsDataList);
                    } else {
                        return;
                    }
                    JsbManager.getInstance().checkCarSceneStateForWords(pxcForCar.getCmdsDataMvwList());
                }
            } else {
                L.e(TAG, "cmdsDataList == null");
            }
        }

        // Serialised on the callback object, so two custom-protocol messages are never handled at
        // once. SDK builds forward every sub-command's raw body to the reflected SDK and stop
        // there. Cases ending in break are echoed to AutoTestHelper afterwards; cases that return
        // are not.
        @Override
        synchronized public void onCustomDataReceive(ECP_C2P_CUSTOM_PROTOCOL protocol) {
            if (protocol == null) {
                L.d(TAG, "receive customRequestData null");
                return;
            }
            // Sub-command -2 bodies are only logged as UTF-8 text; processing then goes on to the
            // checks below.
            if (protocol.getSubCmd() == -2) {
                byte[] body = protocol.getBody();
                if (body != null && body.length > 0) {
                    String log = "receive CUSTOM_HEART_BEAT: " + protocol + " " + new String(body, StandardCharsets.UTF_8);
                    L.d(TAG, log);
                }
            }
            if (Config.isSdk()) {
                ReflectUtil.onReceiveCustomProtocol(protocol.getSubCmd(), protocol.getBody());
                return;
            }
            String customRequestData = protocol.getRequestBody();
            switch (protocol.getSubCmd()) {
                case 66384: {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(customRequestData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (json != null) {
                        onReceiveSendBtnEventToPhone(json.optInt("code"), json.optInt("type"));
                    }
                    break;
                }
                // Closes any dialog open on the top BaseActivity's presentation before switching
                // pages. channel defaults to 0 when absent, and the switch happens only when the
                // JSON has a "type".
                case 66544: {
                    Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
                    MirrorBasePresentation currentPresentation;
                    if (topActivity instanceof BaseActivity && (currentPresentation = ((BaseActivity) topActivity).getPresentation()) != null) {
                        MirrorDialog dialog = currentPresentation.getCurrentDialog();
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                    JSONObject action = null;
                    try {
                        action = new JSONObject(customRequestData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (action != null) {
                        if (action.has("type")) {
                            int channel = 0;
                            if (action.has("channel")) {
                                channel = action.optInt("channel");
                            }
                            onReceiveSwitchToAppPage(action.optInt("type"), channel);
                        }
                    }
                    break;
                }
                case 66592:
                    onReceiveStopNavigation();
                    break;
                case 66624:
                    onReceiveStopVR();
                    break;
                case 66656: {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(customRequestData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (json != null) {
                        onReceiveCarInfo(json);
                    }
                    break;
                }
                case 872415360: {
                    String data = protocol.getRequestBody();
                    L.d(TAG, "pageInfo request = " + data);
                    JsbManager.getInstance().checkCarSceneStateForDomain(data);
                    return;
                }
                // Only "value" is used, as the search keyword. The search and play step runs on a
                // pool thread and does nothing when the value is empty. Bad JSON is printed and
                // ignored.
                case 872415376:
                    try {
                        JSONObject json = new JSONObject(customRequestData);
                        json.optString("type");
                        json.optString("source");
                        String keyword = json.optString("value");
                        json.optString("action");
                        String finalKeyword = keyword;
                        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
                            if (TextUtils.isEmpty(finalKeyword)) {
                                return;
                            }
                            QQMusicController.getInstance(MainApplication.getInstance()).searchKeywordAndPlay(finalKeyword);
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                // Unlisted sub-commands go to AutoTestHelper together with the projection
                // listener, which returns without the echo below.
                default:
                    AutoTestHelper.handleCustomProrotal(protocol, DisplayService.this.projectionListener);
                    return;
            }
            AutoTestHelper.replayCustomprotocol(null, protocol);
        }

        // A remote download request only opens page 18 on DA products, on the main thread;
        // otherwise it is ignored. A null message is dropped at once.
        @Override
        public void onReceiveDownloadFromRemote(JSONObject msgObject) {
            if (msgObject == null) return;
            if (mediaProjectService.isDAProduct()) {
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    Switch2AppPageDispatcher.get().dispatchSwitch2AppPage(18);
                });
            }
        }

        // The mismatch toast is posted only once, only while a live activity remains and only
        // outside SDK and pipe-SDK builds. The mirror loading dialog is dismissed in every case,
        // but only after the Wi-Fi P2P connect-state query calls back.
        @Override
        public void onVerifyFlavorFailure(String flavor, int flavor_code) {

            if (!flavorMismatchShown) {
                Activity activity = ActivityStackManager.getInstance().getLastRemainActivity();
                boolean isOpenSDK = Config.isSdk() || Config.isPipeSdk();
                if (activity != null && !activity.isDestroyed()) {
                    if (!isOpenSDK) {
                        CBThreadPoolExecutor.runOnMainThread(flavorMismatchRunnable);
                    }
                }
            }

            L.d(TAG, "dismiss loading when verify error connect = " + WifiDirectService.mWifiDirectConnected);
            WifiDirectScanner.getInstance(MainApplication.getInstance())
                    .getWifiP2pConnectState(() -> {
                        L.d(TAG, "dismiss loading when verify error");
                        WifiDirectHandler.getInstance(MainApplication.getInstance()).dismissMirrorLoadingDialog();
                    });
        }

        @Override
        public void onReceiveNotifyBleHidStatus(int value) {
            KeyCodeEventUtil.onReceiveNotifyBleHidStatus(value);
        }

        // After the base class handling, the MCU connection change is passed on, on the main
        // thread, only to a concrete MCUManager.
        @Override
        public void onPxcForMCUConnectChanged(boolean isConnected) {
            super.onPxcForMCUConnectChanged(isConnected);
            L.d(TAG, "onPxcForMCUConnectChanged() connected: " + isConnected);
            CBThreadPoolExecutor.runOnMainThread(() -> {
                IMCUManager mcuManager = EcManager.getMCUManager();
                if (mcuManager instanceof MCUManager) ((MCUManager) mcuManager).onReceiveMCUConnectStatusChanged(isConnected);
            });
        }

        @Override
        public void onReceiveCarInfoNightMode(Boolean night_mode) {
            if (night_mode != null) {
                CBThreadPoolExecutor.runOnMainThread(() -> ThemeManager.get().setCarNightMode(night_mode,
                        "ECP_C2P_CARINFO_NIGHTMODE"));
            }
        }

        // An empty TBox serial is dropped. Otherwise setTBoxId runs on the main thread and stores
        // the serial only when the user is logged in.
        @Override
        public void onReceiveCarVehicleInfo(String tboxSn) {
            if (TextUtils.isEmpty(tboxSn)) return;
            CBThreadPoolExecutor.runOnMainThread(() -> setTBoxId(tboxSn));
        }

        // Final step of the client-info exchange. It passes the info to BLE, requests a map PSN
        // token in SDK builds where that check is configured, refreshes NI lock and map license
        // state, sets the navigation mode when navigation is enabled, and finally notifies the
        // activity layer.
        @Override
        public void onReceiveClientInfoEnd(ECP_C2P_CLIENT_INFO clientInfo) {
            BleConnectHelper.get().onReceiveClientInfoEnd(clientInfo);
            if (Config.isSdk() && KeyConfig.sdkConfig().isSupportCheckMapPSN()) {
                new HttpPsnApiBase(EcManager.getManager().getHttpResponseCallback().getCallback()).requestToken("login", true);
            }
            NiLockFloatManager.get().onReceiveClientInfo();
            MapLicenseManager.getManager().onReceiveClientInfoEnd(clientInfo);
            if (NaviBridge.getImpl().enableNavi()) {
                NaviDataManager.get().setSupportNaviMode(KeyConfig.get().getNaviMode());
            }
            baseActivityImpl.onReceiveClientInfoEnd();
        }

        private static void setTBoxId(String tboxSn) {
            if (!SpUtil.isOnLogin(MainApplication.getInstance())) {
                L.e(TAG, "onReceiveCarVehicleInfo() return because no login");
                return;
            }
            TBoxBridge.getImpl().setTBoxIdByPxc(tboxSn);
        }

        @Override
        public void onReceiveGetPageIcon(int[] pageTypes) {
            CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> sendPageIcon(pageTypes));
        }

        // The page list is not sent while VmMirrorAppHelper is uninitialised or DA shortcuts are
        // preloading. Otherwise it is sent after the custom-made config is fetched.
        @Override
        public void onReceiveGetPageList() {
            L.d(TAG, "onReceiveGetPageList");
            if (!VmMirrorAppHelper.getInstance().isInit()) {
                L.e(TAG, "onReceiveGetPageList() return because VmMirrorAppHelper not init");
                return;
            }
            if (DAShortcutManager.onPreload()) {
                L.e(TAG, "onReceiveGetPageList() return because DAShortcutManager on preload");
                return;
            }
            CustomMadeManager.get().getCustomMade(response -> sendPageListOnCustomMade(response));
        }

    };

    /**
     * Must run off the main thread and only on DA products; otherwise it returns after logging.
     * The shortcut list becomes a page-list command sent only if the car link is up, and the
     * result is logged.
     */
    public static void sendPageListWithSubThread(Context context) {
        if (CBThreadPoolExecutor.onMainThread()) {
            L.e(TAG, "sendPageListWithSubThread() return because onMainThread");
            return;
        }
        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        if (!pxcForCar.isDAProduct()) {
            L.e(TAG, "sendPageListWithSubThread() return because not DA product");
            return;
        }
        List data = DAShortcutManager.getShortcuts(context);
        ECP_P2C_PAGE_LIST_RESULT result = new ECP_P2C_PAGE_LIST_RESULT(context, data);
        boolean add = pxcForCar.addSendCmdIfConnected(result);
        L.d(TAG, "sendPageList() ret: " + add);
    }

    /**
     * On API 31 (S) and later, a missing BLUETOOTH_CONNECT means permission is needed. If it is
     * granted but the app targets below 31, the legacy BLUETOOTH permission must also be granted.
     * Below API 31 only BLUETOOTH is checked.
     */
    private static boolean checkBluetoothPermissionNeeded() {
        boolean needPermission = false;
        // 需申请蓝牙权限的版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!PermissionCheck.checkPermissionGrant("android.permission.BLUETOOTH_CONNECT")) {
                needPermission = true;
                L.w(TAG, "needBluetoothPermission: Manifest.permission.BLUETOOTH_CONNECT");
            } else if (AppUtil.getAppTargetSdkVersion() < Build.VERSION_CODES.S) {
                if (!PermissionCheck.checkPermissionGrant("android.permission.BLUETOOTH")) {
                    needPermission = true;
                    L.w(TAG, "needBluetoothPermission: Manifest.permission.BLUETOOTH");
                }
            }
        } else {
            if (!PermissionCheck.checkPermissionGrant("android.permission.BLUETOOTH")) {
                needPermission = true;
                L.w(TAG, "needBluetoothPermission: Manifest.permission.BLUETOOTH");
            }
        }
        L.d(TAG, String.format("needBluetoothPermission: %s ,SDK_INT=%s ,appTargetSdkVersion=%s",
                needPermission, Build.VERSION.SDK_INT, AppUtil.getAppTargetSdkVersion()));
        return needPermission;
    }

    /**
     * The custom-made response is not read; it only marks that the fetch has finished before the
     * page list goes out.
     */
    private static void sendPageListOnCustomMade(CustomMadeResponse response) {
        Context context = MainApplication.getInstance();
        sendPageList(context);
    }

    private final PXCService pxcService;

    private final PXCForCar pxcForCar;

    private final MediaProjectService mediaProjectService;

    private final IBaseActivityImpl baseActivityImpl;

    /**
     * Last reversing code from car info, compared with 4112 and 4113 by onReceiveCarInfo and by
     * the disconnect runnable.
     */
    private int reversingState;

    /**
     * Last Bluetooth code from car info, passed to BluetoothAutoLinkHelper.
     */
    private int bluetoothState;

    /**
     * Final and assigned in the constructor. The PXC connect and disconnect paths start and
     * release its queries.
     */
    private final AMapWeatherQuery weatherQuery;

    /**
     * Clears any pending lock or unlock message and sends the locked status (what 2) straight
     * away. The overlay timer is updated unless the device is on Lollipop or later without true
     * mirror; on earlier versions it always runs.
     */
    @Override
    public void whenScreenOff() {
        L.d(TAG, "whenScreenOff()");
        if (screenStatusHandler != null) {
            screenStatusHandler.removeCallbacksAndMessages(null);
            screenStatusHandler.sendEmptyMessage(2);
        }
        //TrueMirror开启， 才在息屏时刷新覆盖View
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                && !mediaProjectService.isTrueMirror()) {
            L.d(TAG, "not true mirror");
        } else {
            updateLockTimerWhenScreenOff();
        }
        // While connecting to a car without car input support, the safe-drive overlay is stopped
        // when the screen turns off.
        if (pxcForCar.isConnecting() && !pxcForCar.supportCarInput()) {
            BacKMirrorTools.Companion.stopSafeDriveOverlay();
        }
        if (!pxcForCar.isFixTrueMirror()) {
            FloatWindowOnBackgroudManager.getInstance(MainApplication.getInstance()).closeDragWindow();
        }
    }

    /**
     * Posts the unlocked status (what 3) after 600 ms, or 900 ms on the channel checked by
     * ChannelUtil. Pending messages are cleared first, so locking again before the delay sends
     * only the locked status.
     */
    @Override
    public void whenScreenUserPresent() {
        L.d(TAG, "whenScreenUserPresent()");
        if (screenStatusHandler != null) {
            screenStatusHandler.removeCallbacksAndMessages(null);
            int delay = ChannelUtil.isGWM05Channel() ? 900 : 600;
            screenStatusHandler.sendEmptyMessageDelayed(3, delay);
        }
        // True mirror is restored only when projection is connected and neither cover mode nor
        // virtual map is active.
        if (!pxcForCar.isCoverMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mediaProjectService.isProjectionConnected() && !pxcForCar.isVirtualMap()) {
            mediaProjectService.setTrueMirror(true);
        }
        EventBus.getDefault().post("phone_screen_on");
        VmBackgroundPresenter.get().hideBackgroundLayer("whenUserPresent");
        // The unlock overlay task is skipped while a previous one is still running. It is also
        // skipped on the channel checked by ChannelUtil.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && !stopOverlayRunnable.running) {
            if (ChannelUtil.isGWM05Channel()) {
                L.d(TAG, "skip send unlock Bitmap");
            } else {
                CBThreadPoolExecutor.getThreadPoolExecutor().executeImmediately(this.stopOverlayRunnable);
            }
        }
    }

    private static Context getAppContext() {
        return MainApplication.getInstance();
    }

    private A2dpReceiver a2dpReceiver;
    private SyncScreenStatusHandler screenStatusHandler;

    /**
     * Field initialisers such as pxcCallback, projectionListener and vmAppListCallback run before
     * this body. They are non-null when handed to the services here, even though they appear later
     * in the source.
     */
    public DisplayService() {
        L.d(TAG, "newInstance pid: " + android.os.Process.myPid());
        pxcService = PXCService.getInstance(getAppContext());
        pxcService.setPxcCallback(pxcCallback);
        pxcForCar = pxcService.getPXCForCar();
        mediaProjectService = MediaProjectService.getInstance();
        mediaProjectService.setMediaProjectListener(projectionListener);
        baseActivityImpl = IBaseActivityImpl.getInstance(getAppContext());
        ScreenBrightnessUtils.initWakeLockAndKeyguardLock(getAppContext());
        ScreenBrightnessUtils.addScreenListener(this);
        ScreenBrightnessUtils.refreshScreenAlwaysLight(SettingsDao.getInstance(getAppContext()).queryScreenAlwaysLight(getAppContext()));
        VmMirrorAppHelper.getInstance().registerVmAppListStatusCallback(vmAppListCallback);
        weatherQuery = new AMapWeatherQuery(getAppContext());

        // Screen lock and unlock messages are handled on the main looper. onDestroy clears the
        // handler and sets it to null, which makes the screen callbacks skip sending.
        screenStatusHandler = new SyncScreenStatusHandler(Looper.getMainLooper());
        if (a2dpReceiver == null) {
            a2dpReceiver = new A2dpReceiver();
            a2dpReceiver.registerBluetoothReceiver();
        }
    }

    /**
     * Both listen helpers run on the pool because starting a listener blocks. The PXC and
     * projection listeners start independently, so either may fail alone.
     */
    private void startPxcListenAsync(boolean resume, boolean wifiEnable, long timeout) {
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> startPxcListen(timeout, wifiEnable, resume));
    }

    /**
     * Only timeouts between 6000 and 60000 ms inclusive become a socket timeout; any other value
     * passes null. For example, the -1 from startListen(boolean) gives null and 30000 gives a 30 s
     * SoTimeout.
     */
    private void startPxcListen(long timeout, boolean wifiEnable, boolean resume) {
        SoTimeout soTimeout = null;
        if (timeout >= 6000L && timeout <= 60000L) {
            soTimeout = new SoTimeout((int) timeout, 0);
        }
        if (pxcService.startListener(wifiEnable, soTimeout)) {
            L.d(TAG, "PxcService startListen success");
            // mDNS is restarted only when Wi-Fi connect is enabled: init, stop any running
            // discovery, then discover again.
            if (wifiEnable) {
                MDNSClient.getInstance().init(MainApplication.getInstance());
                MDNSClient.getInstance().stop();
                MDNSClient.getInstance().startDiscovery();
            }
        } else {
            // The port-in-use dialog appears only for resume starts; other failures are only
            // logged.
            if (resume) {
                BluetoothAutoLinkHelper.getInstance().showPortUsedDialog();
            }
            L.e(TAG, "PxcService startListen failure");
        }
    }

    private void startProjectionListenAsync(boolean resume, boolean wifiEnable, long timeout) {
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> startProjectionListen(timeout, wifiEnable, resume));
    }

    /**
     * Same timeout range and failure handling as startPxcListen. Whatever the listen result, it
     * then applies the inner-projection tips setting and registers a callback so later changes to
     * that setting are applied too.
     */
    private void startProjectionListen(long timeout, boolean wifiEnable, boolean resume) {
        SoTimeout soTimeout = null;
        if (timeout >= 6000L && timeout <= 60000L) {
            soTimeout = new SoTimeout((int) timeout, 0);
        }
        if (mediaProjectService.startListener(wifiEnable, soTimeout)) {
            L.d(TAG, "MediaProjectService startListen success");
        } else {
            if (resume) {
                BluetoothAutoLinkHelper.getInstance().showPortUsedDialog();
            }
            L.e(TAG, "MediaProjectService startListen failure");
        }
        Context context = MainApplication.getInstance();
        mediaProjectService.setShowTips(SettingsDao.getInstance(context).queryInnerProjectTipsEnable(context));
        SettingsDao.getInstance(context).addValueChangeCallBack("key_inner_project_tips1", this::refreshProjectionTips);
    }

    /**
     * Settings value-change callback; it re-reads the tips setting and returns null because the
     * callback's result is not used here.
     */
    private Object refreshProjectionTips() {
        Context context = MainApplication.getInstance();
        boolean isEnable = SettingsDao.getInstance(context).queryInnerProjectTipsEnable(context);
        mediaProjectService.setShowTips(isEnable);
        return null;
    }

    /**
     * Does nothing when mirroring is not allowed, which can happen only in SDK builds. The Wi-Fi
     * setting is read once and passed to both listeners.
     */
    public void startListen(boolean resume, long timeout) {
        if (!isAllowMirror()) {
            L.w(TAG, "skip startListen because not allow mirror");
            return;
        }
        final boolean wifiEnable = SettingsDao.getInstance(getAppContext()).queryEasyConnectWifiEnable(getAppContext());
        L.d(TAG, "startListen() wifiEnable:" + wifiEnable);
        startPxcListenAsync(resume, wifiEnable, timeout);
        startProjectionListenAsync(resume, wifiEnable, timeout);
    }

    public void startListen(boolean resume) {
        startListen(resume, -1L);
    }

    /**
     * Releases PXC, then the projection socket, the old RV listener and the projection socket
     * resources, then the SDK service. Nothing here removes the screen listeners; onDestroy
     * handles those.
     */
    public void stopListener() {
        L.d(TAG, "stopListener()");
        pxcService.release();
        mediaProjectService.stopAndCloseSocket();
        mediaProjectService.releaseOldRVListen();
        mediaProjectService.releaseSocket();
        ECSDKService.getInstance().release();
    }

    /**
     * Undoes the constructor's registrations and frees the locker bitmap. After this, the screen
     * handler is null and the A2DP receiver is unregistered.
     */
    public void onDestroy() {
        ScreenBrightnessUtils.removeScreenListener(this);
        ScreenBrightnessUtils.onDestroy();
        if (mRawLockerBitmap != null) {
            mRawLockerBitmap.recycle();
            mRawLockerBitmap = null;
        }
        VmMirrorAppHelper.getInstance().unregisterVmAppListStatusCallback(vmAppListCallback);
        MultifunctionKeyThread.getInstance().release();
        if (screenStatusHandler != null) {
            screenStatusHandler.removeCallbacksAndMessages(null);
            screenStatusHandler = null;
        }
        if (a2dpReceiver != null) {
            a2dpReceiver.unRegisterBluetoothReceiver();
        }
    }

    /**
     * Keyed by phone and car MAC only, so two events for the same pair share one retry runnable.
     * Entries are removed when a match is found or a final state is reported.
     */
    private final ConcurrentMap<MacInfo, BluetoothStateRunnable> bluetoothStateRunnables = new ConcurrentHashMap<>();

    /**
     * Polls the A2DP profile for one phone/car pair. It retries every 200 ms until A2DP is
     * connected or the tries run out, then checks whether the connected device has the car's MAC.
     */
    private class BluetoothStateRunnable implements RunnableWithParameter<MacInfo> {

        private MacInfo macInfo;

        /**
         * Set to 10 by setParameter and decreased once per poll that passes the adapter and
         * permission checks. At 0 the next run reports no match.
         */
        private int remainingTries;

        @Override
        public void setParameter(MacInfo info) {
            macInfo = info;
            remainingTries = 10;
            L.d(TAG, "BluetoothStateRunnable: setParameter: macInfo=" + macInfo + " ,hash=" + hashCode());
        }

        @Override
        public MacInfo getParameter() {
            return macInfo;
        }

        /**
         * Trace: setParameter gives 10. Each run that finds A2DP not connected lowers the count
         * and re-posts after 200 ms. After ten such polls, about 2 s, the eleventh run sees 0 and
         * sends state 4098. A missing adapter or permission ends the polling at once with 4097 or
         * 4096.
         */
        @Override
        public void run() {
            L.d(TAG, "BluetoothStateRunnable: run: mMaxTry=" + remainingTries + " hash=" + hashCode());
            if (remainingTries == 0) {
                sendBtNotMatch(DisplayService.this);
                ReflectUtil.onReceiveBluetoothIsConnected(false);
                notifyPhoneStateByInfo(DisplayService.this, 4098, macInfo);
                return;
            }
            BluetoothAdapter adapter = BluetoothUtil.getDefaultBluetoothAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                L.w(TAG, "BluetoothStateRunnable: mBluetoothAdapter is null");
                sendBtNotMatch(DisplayService.this);
                notifyPhoneStateByInfo(DisplayService.this, 4097, macInfo);
                return;
            }
            if (isBluetoothPermissionNeeded()) {
                sendBtNotMatch(DisplayService.this);
                notifyPhoneStateByInfo(DisplayService.this, 4096, macInfo);
                ReflectUtil.onReceiveRequestBluetoothPermission(macInfo.carName);
                L.w(TAG, "BluetoothStateRunnable: Bluetooth check Permission not grant");
                return;
            }
            remainingTries--;
            // A2DP connected: asks for the profile proxy to compare connected device addresses.
            // Not connected: re-posts itself after a delay.
            if (adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED) {
                L.d(TAG, "BluetoothStateRunnable: getProfileConnectionState == STATE_CONNECTED");
                BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        boolean findMatch = false;
                        L.d(TAG, "BluetoothStateRunnable: A2DP onServiceConnected: profile=" + profile
                                + " ,BluetoothProfile.A2DP=" + BluetoothProfile.A2DP);
                        try {
                            if (profile == BluetoothProfile.A2DP) {
                                L.d(TAG, "BluetoothStateRunnable: profile==BluetoothProfile.A2DP");
                                List<BluetoothDevice> list = proxy.getConnectedDevices();
                                if (list != null && list.size() > 0) {
                                    for (BluetoothDevice device : list) {
                                        L.d(TAG, "BluetoothStateRunnable: check bt mac:"
                                                + device.getAddress() + " == " + macInfo.carMac);
                                        // MACs are compared ignoring case, so the car's address
                                        // matches whatever letter case the system reports.
                                        if (device.getAddress().equalsIgnoreCase(macInfo.carMac)) {
                                            findMatch = true;
                                            break;
                                        }
                                    }
                                } else {
                                    L.w(TAG, "BluetoothStateRunnable: proxy.getConnectedDevices.size = " + (list == null ? null : list.size()));
                                }
                            } else {
                                L.w(TAG, "BluetoothStateRunnable: profile!=BluetoothProfile.A2DP");
                            }
                        } finally {
                            L.d(TAG, "BluetoothStateRunnable: A2DP onServiceConnected: findMatch=" + findMatch);
                            // The proxy is closed in finally, so a throw while reading devices
                            // still releases it. A match reports 4099 and drops the map entry; no
                            // match reports not-matched and 4098.
                            adapter.closeProfileProxy(profile, proxy);
                            if (findMatch) {
                                bluetoothStateRunnables.remove(macInfo);
                                ReflectUtil.onReceiveBluetoothIsConnected(true);
                                notifyPhoneStateByInfo(BluetoothStateRunnable.this.outerService(), 4099, macInfo);
                            } else {
                                sendBtNotMatch(BluetoothStateRunnable.this.outerService());
                                ReflectUtil.onReceiveBluetoothIsConnected(false);
                                notifyPhoneStateByInfo(BluetoothStateRunnable.this.outerService(), 4098, macInfo);
                            }
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                        L.w(TAG, "BluetoothStateRunnable: A2DP onServiceDisconnected:");
                    }
                };
                try {
                    // getProfileProxy returning false, or throwing, means the listener will never
                    // run. Either case reports no match at once so the car is not left waiting.
                    boolean getProfileProxy = adapter.getProfileProxy(getAppContext(), listener, BluetoothProfile.A2DP);
                    if (!getProfileProxy) {
                        L.w(TAG, "BluetoothStateRunnable: getProfileProxy by BluetoothProfile.A2DP return false ");
                        sendBtNotMatch(DisplayService.this);
                        ReflectUtil.onReceiveBluetoothIsConnected(false);
                        notifyPhoneStateByInfo(DisplayService.this, 4098, macInfo);
                    } else {
                        L.d(TAG, "BluetoothStateRunnable: getProfileProxy by BluetoothProfile.A2DP return true ");
                    }
                } catch (Throwable e) {
                    L.e(TAG, e, "mBluetoothAdapter.getProfileProxy by BluetoothProfile.A2DP exception");
                    sendBtNotMatch(DisplayService.this);
                    ReflectUtil.onReceiveBluetoothIsConnected(false);
                    notifyPhoneStateByInfo(DisplayService.this, 4098, macInfo);
                }
            } else {
                L.d(TAG, "BluetoothStateRunnable: getProfileConnectionState != STATE_CONNECTED, executeDelay 200");
                CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(this, 200);
            }
        }

        final DisplayService outerService() {
            return DisplayService.this;
        }
    }

    /**
     * Receives projection events from MediaProjectService. Most methods hand the event straight to
     * the activity layer; connection and projection-type changes also drive VM, layer and mirror
     * state here.
     */
    private final IMediaProjectionListener projectionListener = new IMediaProjectionListener() {

        // On connect, it sends status mode 3, which skips the lock state, and does main-thread
        // setup. On disconnect, it clears DA true mirror, cancels pending VM shutdown and finishes
        // the driving layer. Both edges light the screen, notify the activity layer and SDK,
        // broadcast the version-change intent and start the app stack checker.
        @Override
        public void onProjectionConnectStatusChange(boolean isConnected) {
            L.d(TAG, "onProjectionConnectStatusChange() connected: " + isConnected);
            if (isConnected) {
                notifyConnectStatus(DisplayService.this, 3);
                CBThreadPoolExecutor.runOnMainThread(this::onProjectionConnected);
            } else {
                CBThreadPoolExecutor.runOnMainThread(this::onProjectionDisconnected);
                if (MediaProjectService.getInstance().isDAProduct()) {
                    MediaProjectService.getInstance().setTrueMirror(false);
                }
                String cancelReason = "onProjectionConnectStatusChange disConnected";
                VmFlowManager.getInstance().cancelShutdownVMWithMirror(cancelReason);
                // If the VM layer is showing, the VM goes back to launcher3 and records the real
                // page of the app that was showing. MirrorBasePresentation can then reopen it next
                // time through launch page -100.
                Layer layer = LayerManager.get().findLayerByTag("VirtualMachineLayer");
                if (layer != null) {
                    VmMirrorAppHelper.getInstance().launchApp("com.android.launcher3", "onProjectionConnectStatusChange");
                    if (layer instanceof VirtualMachineLayer) {
                        String realPkgName = ((VirtualMachineLayer) layer).getShowAppPackageName();
                        int realPage = VMBridge.InstallAppInfo.getEcpAppPage(realPkgName);
                        Bundle data = new Bundle();
                        data.putInt("KEY_REAL_PAGE", realPage);
                        MirrorBasePresentation.setLaunchLayerPage(-100, data);
                    }
                }
                Layer layerDrive = LayerManager.get().findLayerByTag("DrivingLayer");
                if (layerDrive != null) {
                    layerDrive.finish();
                }

            }
            baseActivityImpl.lightScreenAndDarkLater();
            baseActivityImpl.onProjectionConnectStatusChange(isConnected);
            ECSDKService.getInstance().setConnectStatus(isConnected);
            MainApplication.getInstance().sendBroadcast(new Intent("fennora_version_update_last_change"));
            AppStackChecker.getInstance().start();
        }

        // Main-thread cleanup after projection ends. It releases the orientation lock and also
        // stops media projection (reason 13) on the channel checked by ChannelUtil.
        private void onProjectionDisconnected() {
            Switch2AppPageDispatcher.get().reset();
            ChangeOrientationHandle.setOrientation(ChangeOrientationHandle.STATE_RELEASE, MainApplication.getInstance());
            TrueMirrorService.onProjectionDisconnected(getAppContext());
            KeyCodeEventUtil.onProjectionConnectStatusChange(false);
            if (ChannelUtil.isGWM05Channel()) {
                TrueMirrorService.stopMediaProjection(13);
            }
        }

        private void onProjectionConnected() {
            TrueMirrorService.onProjectionConnected(getAppContext());
            ProjectionFloatWindowUtil.get().checkAddFloatView();
            KeyCodeEventUtil.onProjectionConnectStatusChange(true);
        }

        @Override
        public void onReceiveConfigCaptureByEC5_0() {
            TrueMirrorService.onProjectionConnected(getAppContext());
        }

        @Override
        public void onSetTrueMirror(boolean isNeedSet) {
            baseActivityImpl.onSetTrueMirror(isNeedSet);
        }

        @Override
        public void lightScreenAndDarkLater() {
            baseActivityImpl.lightScreenAndDarkLater();
        }

        // Releases the virtual screen root for the window only when no PXC car link is connecting.
        @Override
        public void onDetachedDisplayFromWindow(int windowId) {
            baseActivityImpl.onDetachedDisplayFromWindow(windowId);
            if (!pxcForCar.isConnecting()) {
                VirtualScreenRootManager.get().release(windowId);
            }
        }

        // SDK builds treat a started app as foreground; other builds ask the activity layer.
        @Override
        public boolean isOnForeground() {
            if (Config.isSdk()) {
                return ActivityStackManager.getInstance().isAppStarted();
            } else {
                return baseActivityImpl.isOnForeground();
            }
        }

        @Override
        public void onAttachedDisplayToWindow(Display display, int width, int height) {

            baseActivityImpl.onAttachedDisplayToWindow(display, width, height);
        }

        @Override
        public View getDisplayRootView(int displayId) {
            return baseActivityImpl.getDisplayRootView(displayId);
        }

        @Override
        public boolean isStandardType() {
            return baseActivityImpl.isStandardType();
        }

        @Override
        public boolean isSplitScreenType() {
            return baseActivityImpl.isSplitScreenType();
        }

        @Override
        public boolean isVirtualMapType() {
            return baseActivityImpl.isVirtualMapType();
        }

        @Override
        public void requestMediaProjection(OnRequestMediaProjectionCallback callback) {
            CBThreadPoolExecutor.runOnMainThread(() -> {
                requestProjectionWithPermission(callback);
            });
        }

        // Runs on the main thread. The overlay-permission gate applies only when true mirror is
        // fixed. A pending overlay request returns without calling the callback. A missing
        // permission in the foreground shows a toast and asks for it, then projects on grant or
        // calls onResult(null, 0) on denial. In the background it returns without a callback.
        private void requestProjectionWithPermission(OnRequestMediaProjectionCallback callback) {
            if (pxcForCar.isFixTrueMirror()) {
                Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
                boolean isForeground = topActivity != null && ActivityStackManager.getInstance().isAppStarted();
                boolean alertPermissionGranted = SettingsCompat.hasSystemAlertWindowPermission(MainApplication.getInstance());
                L.d(TAG, "isForeground:" + isForeground + ", hasSystemAlertWindowPermission:" + alertPermissionGranted);

                if (ReflectUtil.isRequestAlertWindowPermission()) {
                    L.e(TAG, "requestMediaProjection return because isRequestAlertWindowPermission()");
                    return;
                }

                if (!alertPermissionGranted) {
                    if (isForeground) {
                        Toast.makeText(MainApplication.getInstance(),
                                MainApplication.getInstance().getString(net.fennora.sytaren.ec.R.string.true_mirror_projection_need_system_alert_window_permission),
                                Toast.LENGTH_LONG).show();
                        EcManager.getManager().requestAlertWindowPermission((FragmentActivity) topActivity, new ProjectionPermission.PermissionRequestCallback() {
                            @Override
                            public void onResult(boolean granted) {
                                if (granted) {
                                    baseActivityImpl.requestMediaProjection(callback);
                                } else {
                                    callback.onResult(null, 0);
                                }
                            }
                        });
                    } else {
                        if (topActivity != null) {
                            L.e(TAG, "requestMediaProjection return because no SystemAlertWindowPermission and onBackground");
                        }
                    }
                    return;
                }
            }
            baseActivityImpl.requestMediaProjection(callback);
        }

        @Override
        public void showAuthDialog(String huid, String huName) {
        }

        @Override
        public void switchForegroundIfOnBackground() {
            baseActivityImpl.switchForegroundIfOnBackground();
        }

        @Override
        public Display onCreateSystemDisplay(int displayId, int width, int height, int density, Surface surface) {
            return baseActivityImpl.onCreateSystemDisplay(displayId, width, height, density, surface);
        }

        @Override
        public void onReleaseSystemDisplay(int displayId) {
        }

        @Override
        public boolean isKeyboardShowed() {
            return baseActivityImpl.isKeyboardShowed();
        }

        @Override
        public void onCarOrientationChanged(int orientation) {
            VirtualScreenRootManager.get().release(orientation);
        }

        @Override
        public void onCarBackPressed(int displayId) {
            baseActivityImpl.onCarBackPressed(displayId);
        }

        @Override
        public void dispatchTouchEventFromCar(MotionEvent motionEvent, int displayId) {
            baseActivityImpl.dispatchTouchEventFromCar(motionEvent, displayId);
        }

        @Override
        public AccessibilityService getAccessibilityService() {
            return SendService.getInstance();
        }

        @Override
        public boolean isDisplayAttached(int displayId) {
            return baseActivityImpl.isDisplayAttached(displayId);
        }

        @Override
        public void onProjectionDataStartTransfer() {
            baseActivityImpl.onProjectionDataStartTransfer();
        }

        @Override
        public void onProjectionDataStopTransfer(ProjectionStopReason stopReason) {
            baseActivityImpl.onProjectionDataStopTransfer(stopReason);
        }

        @Override
        public void onProjectionOverlayStartTransfer(int status) {
            baseActivityImpl.onProjectionOverlayStartTransfer(status);
        }

        @Override
        public String getForegroundPackageName() {
            return baseActivityImpl.getForegroundPackageName();
        }

        @Override
        public boolean isAccessibilityEnable() {
            return baseActivityImpl.isAccessibilityEnable();
        }

        @Override
        public void lightScreen() {
            baseActivityImpl.lightScreen();
        }

        @Override
        public void clearSplitScreenLayerStack(int displayId) {
            baseActivityImpl.clearSplitScreenLayerStack(displayId);
        }

        // True mirror pauses the top VM layer and may move the VM to launcher3 if the car's top
        // layer is the VM and no VM main icon is configured. It releases the virtual screen roots
        // for EC true mirror and schedules VM shutdown. Virtual map and split screen resume the VM
        // layer and cancel that shutdown. The activity layer is told last.
        @Override
        public void onProjectionTypeChanged(ProjectionType type, int projectionDisplayId) {
            Layer topLayer = LayerManager.get().getTop();
            L.d(TAG, "onProjectionTypeChanged() type:" + type + ", topLayer:" + topLayer);
            switch (type) {
                case TRUE_MIRROR: {
                    if (TrueMirrorPayManager.get().showTrueMirrorVip()) {
                        if (!TrueMirrorPayManager.get().isPaid()) {
                            TrueMirrorPayManager.get().reduceTrialCount();
                        } else {
                            return;
                        }
                    }
                    ReflectUtil.ecMirrorProjectionSuccess();
                    LayerManagerImpl layerManagerImpl = LayerManager.get().getCarImpl();
                    if (layerManagerImpl != null && layerManagerImpl.getTop() instanceof VirtualMachineLayer
                            && !Config.supportVmMainIcon()) {
                        VmMirrorAppHelper.getInstance().launchApp("com.android.launcher3", "onProjectionTypeChanged");
                    }
                    if (topLayer instanceof VmBaseLayer) {
                        ((VmBaseLayer) topLayer).onPause();
                    }
                    if (PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isEcTrueMirror()
                            && VirtualScreenRootManager.get().getVirtualScreenRoot(projectionDisplayId) != null) {
                        VirtualScreenRootManager.get().release();
                    }
                    VmFlowManager.getInstance().shutdownVMWithMirror("onProjectionTypeChanged TRUE_MIRROR", false);
                    break;
                }
                case VIRTUAL_MAP:
                case SPLIT_SCREEN:
                    ReflectUtil.ecVirtualProjectionSuccess();
                    if (topLayer instanceof VmBaseLayer) {
                        ((VmBaseLayer) topLayer).onResume();
                    }
                    VmFlowManager.getInstance().cancelShutdownVMWithMirror("onProjectionTypeChanged SPLIT_SCREEN");
                    break;
                default:
                    break;
            }
            baseActivityImpl.onProjectionTypeChanged(type, projectionDisplayId);
        }

    };

    private final VmAppListStatusCallback vmAppListCallback = new VmAppListStatusCallback() {
        @Override
        public void onReceiveChannel(List<VMBridge.InstallAppInfo> list) {
            super.onReceiveChannel(list);
            sendPageList(MainApplication.getInstance());
        }

        // Maps VM install states to the codes the car expects: 1 to 2, 2 to 3, 6 to 12, and
        // anything else to 4. One result for the app's page is sent with an empty message and 0
        // progress.
        @Override
        public void onInstallAppStatusChanged(List<VMBridge.InstallAppInfo> install, VMBridge.InstallAppInfo app, int state) {
            super.onInstallAppStatusChanged(install, app, state);
            ECP_P2C_PAGE_INSTALL_RESULT result = new ECP_P2C_PAGE_INSTALL_RESULT(MainApplication.getInstance());
            int ecpState = 4;
            if (state == 1) {
                ecpState = 2;
            } else if (state == 2) {
                ecpState = 3;
            } else if (state == 6) {
                ecpState = 12;
            }
            List<ECP_P2C_PAGE_INSTALL_RESULT.InstallResult> data = new ArrayList<>();
            int page = VMBridge.InstallAppInfo.getEcpAppPage(app.packageName);
            data.add(new ECP_P2C_PAGE_INSTALL_RESULT.InstallResult(page, app.type, ecpState, "", 0.0F, app.size));
            result.setInstallResultList(data);
            pxcForCar.addSendCmdIfConnected(result);
        }

        // Uninstall states map 1 to 8, and 2 to 11 when the app's vmInstallState is 5 or to 1
        // otherwise. Anything else maps to 9. The result is sent the same way as for installs.
        @Override
        public void onUnInstallAppStatusChanged(List<VMBridge.InstallAppInfo> install, VMBridge.InstallAppInfo app, int state) {
            super.onUnInstallAppStatusChanged(install, app, state);
            ECP_P2C_PAGE_INSTALL_RESULT result = new ECP_P2C_PAGE_INSTALL_RESULT(MainApplication.getInstance());
            int ecpState = 9;
            if (state == 1) {
                ecpState = 8;
            } else if (state == 2) {
                if (app.vmInstallState == 5) {
                    ecpState = 11;
                } else {
                    ecpState = 1;
                }
            }
            List<ECP_P2C_PAGE_INSTALL_RESULT.InstallResult> data = new ArrayList<>();
            int page = VMBridge.InstallAppInfo.getEcpAppPage(app.packageName);
            data.add(new ECP_P2C_PAGE_INSTALL_RESULT.InstallResult(page, app.type, ecpState, "", 0.0F, app.size));
            result.setInstallResultList(data);
            pxcForCar.addSendCmdIfConnected(result);
        }
    };


    /**
     * Removes the car-side overlay on user-present, but only if the screen is really unlocked when
     * the task runs. The running flag makes overlapping runs return at once.
     */
    private static class StopOverlayRunnable extends RunnableWithName {
        boolean running = false;

        /**
         * @param name Runnable's name
         */
        public StopOverlayRunnable(String name) {
            super(name);
        }

        @Override
        public void run() {
            if (running) {
                return;
            }
            running = true;
            try {
                boolean locked = ScreenBrightnessUtils.isScreenOffOrLocked();
                L.d(TAG, getName() + " screenOffOrLocked: " + locked);
                if (!locked) {
                    FennoRaRVHelper.getInstance().stopOverLay(Integer.MAX_VALUE);
                }
            } finally {
                running = false;
            }
        }
    }

    /**
     * Draws the lock image on the car while the phone is locked and projection data is flowing. It
     * is skipped when a third-party app image or a system virtual display is showing; those checks
     * happen before the running guard.
     */
    private class StartOverlayRunnable extends RunnableWithName {

        boolean running = false;

        /**
         * @param name Runnable's name
         */
        public StartOverlayRunnable(String name) {
            super(name);
        }

        @Override
        public void run() {
            if (ECSDKService.getInstance().showThirdAppImageToCar()) {
                L.v(TAG, "third app show, skip send Locked Bitmap");
                return;
            }
            if (mediaProjectService.canUseSystemVirtualDisplay()) {
                L.v(TAG, "system virtual display show, skip send Locked Bitmap");
                return;
            }
            if (running) {
                return;
            }
            running = true;
            try {
                boolean locked = ScreenBrightnessUtils.isScreenOffOrLocked();
                if (locked && MediaProjectService.isDataReceiving()) {
                    Context context = MainApplication.getInstance();
                    // The raw locker image is decoded only once. Each send fills a cached bitmap
                    // from it, which goes back to MediaBitmapCache in finally even if the send
                    // throws.
                    if (mRawLockerBitmap == null)
                        mRawLockerBitmap = BitmapFactory.decodeResource(context.getResources(), net.fennora.sytaren.ec.R.drawable.locker);
                    Bitmap bitmap = MediaBitmapCache.fillLockedBitmap(context, mRawLockerBitmap);
                    // send bitmap
                    try {
                        L.d(TAG, "send Locked Bitmap");
                        FennoRaRVHelper.getInstance().startOverLay(Integer.MAX_VALUE);
                        FennoRaRVHelper.getInstance().sendImg(Integer.MAX_VALUE, bitmap);
                    } finally {
                        MediaBitmapCache.pushBackBitmaptoCache(bitmap);
                    }
                }
            } finally {
                running = false;
            }
        }
    }

    /**
     * Registered by the constructor for A2DP connection-state broadcasts. onReceive only logs the
     * new state; the A2DP check itself is done by BluetoothStateRunnable.
     */
    public class A2dpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
                int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", BluetoothProfile.STATE_DISCONNECTED);
                L.d(TAG, "A2dpReceiver: onReceive: onReceiveBluetoothConnected state=" + state);
            }
        }

        public void registerBluetoothReceiver() {
            L.d(TAG, "A2dpReceiver: registerBluetoothReceiver");
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
            MainApplication.getInstance().registerReceiver(this, filter);
        }

        /**
         * Unregistering catches the exception Android throws when the receiver is not registered,
         * so calling onDestroy twice is harmless.
         */
        public void unRegisterBluetoothReceiver() {
            L.d(TAG, "A2dpReceiver: unRegisterBluetoothReceiver");
            try {
                MainApplication.getInstance().unregisterReceiver(this);
            } catch (Exception e) {
                L.e(TAG, "e = " + e.getMessage());
            }
        }
    }

    /**
     * What 2 sends the screen-locked status and what 3 the screen-unlocked status, each only if
     * the car link is up. Any other code is ignored.
     */
    private static class SyncScreenStatusHandler extends Handler {

        public SyncScreenStatusHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SendCmdProcessor processor = null;
            switch (msg.what) {
                case 3:
                    processor = new ECP_P2C_APPSTATUS_SCREEN_UNLOCKED(MainApplication.getInstance());
                    break;
                case 2:
                    processor = new ECP_P2C_APPSTATUS_SCREEN_LOCKED(MainApplication.getInstance());
                    break;
            }
            if (processor != null) {
                PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().addSendCmdIfConnected(processor);
            }
        }
    }

    private void showFlavorMismatch() {
        if (!flavorMismatchShown) {
            flavorMismatchShown = true;
            Toast.makeText(getAppContext(), R.string.flavor_not_match, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Works only when VM is supported, and on a pool thread. Page codes above 200000 name VM apps,
     * and page 100 asks for a ROM download install.
     */
    public static void installVmApkByDA(int[] pageTypeArray) {
        if (VMBridge.getImpl().supportVM()) {
            CBThreadPoolExecutor.getThreadPoolExecutor().executeImmediately(() -> installVmApps(pageTypeArray));
        }
    }

    private static void installVmApps(int[] pageTypeArray) {
        for (int page : pageTypeArray) {
            // For a VM app missing from the running VM, bit 0x4000 installs from the phone's copy
            // if the package exists on the phone, otherwise by the marker path. Bit 0x2000
            // installs by download. If both bits are set, 0x4000 wins. Pages not in the VM app
            // list are skipped.
            if (page > 200000) {
                String packageName = VMBridge.InstallAppInfo.getPackageName(page);
                L.d(TAG, "vmInstallApp() page:" + page + ", packageName:" + packageName);
                if (VMBridge.getImpl().isRunning()) {
                    TwinSpaceApp installApp = null;
                    final List<VMBridge.InstallAppInfo> list = VmMirrorAppHelper.getInstance().getVmAppList();
                    for (VMBridge.InstallAppInfo info : list) {
                        if (info.packageName.equals(packageName)) {
                            installApp = new TwinSpaceApp(info);
                            break;
                        }
                    }
                    L.d(TAG, "vmInstallApp() installApp:" + installApp);
                    if (installApp != null) {
                        if (TextUtils.isEmpty(VMBridge.getImpl().getInstalledAppPath(packageName))) {
                            if ((installApp.getType() & 0x4000) == 0x4000) {
                                try {
                                    MainApplication.getInstance().getPackageManager().getApplicationInfo(packageName, 0);
                                    ReflectUtil.onReceiveCarInstallApp(installApp);
                                } catch (PackageManager.NameNotFoundException e) {
                                    L.e(TAG, e);
                                    ReflectUtil.onReceiveCarInstallAppByMarker(installApp);
                                }
                            } else if ((installApp.getType() & 0x2000) == 0x2000) {
                                ReflectUtil.onReceiveCarInstallAppByDownload(installApp);
                            }
                        } else {
                            L.w(TAG, "onReceiveInstallPage: vm have installed this app: page=" + page
                                    + " ,packageName=" + packageName);
                        }
                    }
                } else {
                    // When the VM is not running, a "VM not launched" message is shown instead,
                    // with a separate string for one package name. The SDK toast is tried first
                    // and MToast is the fallback.
                    String message;
                    if (MainApplication.getInstance().getPackageName().equals("com.navinfo.gw")) {
                        message = MainApplication.getInstance().getString(net.fennora.sytaren.ec.R.string.vm_not_launched_gwm05);
                    } else {
                        message = MainApplication.getInstance().getString(net.fennora.sytaren.ec.R.string.vm_not_launched);
                    }
                    final boolean isShow = ReflectUtil.showEcToast(message);
                    if (!isShow) {
                        MToast.show(message);
                    }
                }

            } else if (page == 100) {
                ReflectUtil.onReceiveCarDownloadInstallRom();
            }
        }
    }

    public static void uninstallVmApkByDA(int[] pageTypeArray) {
        if (VMBridge.getImpl().supportVM()) {
            CBThreadPoolExecutor.getThreadPoolExecutor().executeImmediately(() -> uninstallVmApps(pageTypeArray));
        }
    }

    /**
     * Same page rules as installVmApps. A missing package name is skipped.
     */
    private static void uninstallVmApps(int[] pageTypeArray) {
        for (int page : pageTypeArray) {
            if (page > 200000) {
                String packageName = VMBridge.InstallAppInfo.getPackageName(page);
                L.d(TAG, "vmUnInstallApp() page:" + page + ", packageName:" + packageName);
                if (packageName != null && packageName.length() > 0) {
                    // The pre-install entry is removed first. If the VM is stopped and nothing was
                    // removed, the "VM not launched" message appears; a successful pre-install
                    // removal is enough without the VM.
                    boolean removePreInstallResult = VmMirrorAppHelper.getInstance().removePreInstallApp(packageName);
                    if (VMBridge.getImpl().isRunning()) {
                        VmMirrorAppHelper.getInstance().unInstallApk(packageName);
                    } else if (!removePreInstallResult) {
                        String message;
                        if (MainApplication.getInstance().getPackageName().equals("com.navinfo.gw")) {
                            message = MainApplication.getInstance().getString(net.fennora.sytaren.ec.R.string.vm_not_launched_gwm05);
                        } else {
                            message = MainApplication.getInstance().getString(net.fennora.sytaren.ec.R.string.vm_not_launched);
                        }
                        final boolean isShow = ReflectUtil.showEcToast(message);
                        if (!isShow) {
                            MToast.show(message);
                        }
                    }
                }
            } else if (page == 100) {
                ReflectUtil.onReceiveCarUninstallRom();
            }
        }
    }

    /**
     * Moves the send onto a pool thread because sendPageListWithSubThread refuses to run on the
     * main thread.
     */
    public static void sendPageList(final Context context) {
        CBThreadPoolExecutor.getThreadPoolExecutor().executeImmediately(() -> sendPageListWithSubThread(context));
    }

    /**
     * Queues the lock-bitmap overlay only when the screen is off or locked, no overlay send is
     * running, projection data is flowing, and the activity layer is in mirror mode with true
     * mirror on. It is skipped on the channel checked by ChannelUtil.
     */
    public void updateLockTimerWhenScreenOff() {
        boolean isLock = ScreenBrightnessUtils.isScreenOffOrLocked() && !startOverlayRunnable.running;
        boolean ready = isLock && MediaProjectService.isDataReceiving();
        if (!ready) {
            L.d(TAG, "ScreenOffRunnable running or not connecting.");
            return;
        }
        if (!baseActivityImpl.isMirrorType() || !MediaProjectService.getInstance().isTrueMirror()) {
            L.d(TAG, "not supportScreenTouch! skip update lock timer");
            return;
        }
        if (ChannelUtil.isGWM05Channel()) {
            L.d(TAG, "skip send lock Bitmap");
        } else {
            CBThreadPoolExecutor.getThreadPoolExecutor().execute(startOverlayRunnable);
        }
    }

    /**
     * The stored flag counts only in SDK builds; every other build always allows mirroring.
     */
    public boolean isAllowMirror() {
        if (Config.isSdk()) {
            return allowMirror;
        }
        return true;
    }

    public void setAllowMirror(boolean allowMirror) {
        this.allowMirror = allowMirror;
    }

    /**
     * Mode 1 comes from the PXC car connection, 2 from RV and 3 from projection. Each mode
     * re-sends VR status if the voice presenter is alive and navigation and HUD status if
     * navigation is supported. Lock status is added except for mode 3.
     */
    private static void notifyConnectStatus(DisplayService service, int mode) {
        final Context context = getAppContext();
        if (VoicePresenter.getPresenter().isAlive()) {
            ECP_P2C_VR_STATUS vrStatus = new ECP_P2C_VR_STATUS(context);
            vrStatus.setSource(ECP_P2C_VR_STATUS.VR_STATUS_SOURCE.VR);
            vrStatus.setStatus(true);
            service.pxcForCar.addSendCmdIfConnected(vrStatus);
        }
        if (CustomMadeManager.config().supportNavi()) {
            NaviDataManager.get().sendNavigationStatus2Car();
            NaviDataManager.get().sendHudInfo2Car();
        }
        // 投屏连接时不同步锁屏状态
        if (mode != 3) {
            boolean locked = ScreenBrightnessUtils.isScreenOffOrLocked();
            SendCmdProcessor cmd = locked ?
                    new ECP_P2C_APPSTATUS_SCREEN_LOCKED(context) : new ECP_P2C_APPSTATUS_SCREEN_UNLOCKED(context);
            service.pxcForCar.addSendCmdIfConnected(cmd);
        }
    }

    /**
     * Key for the Bluetooth check map. phoneName is accepted but not kept. Equality and hash use
     * only phoneMac and carMac, so carName does not affect which runnable is reused.
     */
    private static final class MacInfo {
        MacInfo(String phoneName, String phoneMac, String carName, String carMac) {
            this.phoneMac = phoneMac;
            this.carName = carName;
            this.carMac = carMac;
        }

        final String phoneMac;
        final String carName;
        final String carMac;

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || MacInfo.class != obj.getClass()) {
                return false;
            }
            MacInfo macInfo = (MacInfo) obj;
            return Objects.equals(phoneMac, macInfo.phoneMac) && Objects.equals(carMac, macInfo.carMac);
        }

        @Override
        public int hashCode() {
            return Objects.hash(phoneMac, carMac);
        }
    }

    private static boolean isBluetoothPermissionNeeded() {
        return checkBluetoothPermissionNeeded();
    }

    /**
     * Sends a function-state update for a raw phone MAC without touching the runnable map, unlike
     * notifyPhoneStateByInfo.
     */
    private static void notifyPhoneState(DisplayService service, int status, String phoneMacAddress) {
        ECP_P2C_NOTIFY_FUNCTION_STATE functionState = new ECP_P2C_NOTIFY_FUNCTION_STATE(MainApplication.getInstance());
        functionState.setPhoneState(status, phoneMacAddress);
        service.pxcForCar.addSendCmdIfConnected(functionState);
    }

    /**
     * Tells the car that Bluetooth does not match. It sends only while the car link is up, like
     * every other helper here.
     */
    private static void sendBtNotMatch(DisplayService service) {
        ECP_P2C_HU_BT_NOT_MATCH btNotMatch = new ECP_P2C_HU_BT_NOT_MATCH(MainApplication.getInstance());
        service.pxcForCar.addSendCmdIfConnected(btNotMatch);
    }
}
