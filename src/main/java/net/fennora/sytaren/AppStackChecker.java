/*
 * Runs a background check loop and an activity lifecycle listener that decide when the phone side
 * should leave true-mirror projection and when to ask the user to keep the app open. init() must
 * run first: it creates a dedicated HandlerThread and the handler. start() registers the listener
 * and begins a CHECKED_FRONT_APP poll that runs checkSwitch2 once a second; stop() unregisters the
 * listener and sends a single IS_EXIT check. Resume events schedule DelayCheckerRunnable and a
 * background-hide task on the shared CBThreadPoolExecutor, and pause events cancel both. The
 * static needStartDelayCheck flag lets callers skip that scheduling for one resume.
 */
package net.fennora.sytaren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.ProjectionType;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.base.mirror.SpeechBaseLayer;
import net.fennora.sytaren.common.bluetoothpair.BluetoothAutoLinkHelper;
import net.fennora.sytaren.common.dialog.RequestPermissionDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.orientation.ChangeOrientationHandle;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.voice.record.RecordManager;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.ec.ReflectUtil;
import net.fennora.sytaren.mirror.vm.VmBackgroundPresenter;
import net.fennora.sytaren.navi.layer.AMapLayer;
import net.fennora.sytaren.navi.layer.driver.MirrorRouteDriver;
import net.fennora.sytaren.sdk_communication.FennoRaRVHelper;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.speech.task.VoiceHelperTask;
import net.fennora.sytaren.utils.AppInfoUtil;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.sytaren.utils.WeakReferenceHandler;

public class AppStackChecker {

    private static final String TAG = "AppStackChecker";
    /**
     * Holds the last usage-permission dialog so that a second one is not created while the first
     * is still showing.
     */
    private RequestPermissionDialog permissionDialog;
    /**
     * Null until init() and null again after destroy(). Every caller checks it before posting, so
     * start(), stop() and requestUsagePermission() do nothing to the poll loop outside that
     * window.
     */
    private Handler handler;
    /**
     * volatile makes the double-checked locking in getInstance() see a fully constructed object.
     */
    private static volatile AppStackChecker instance = null;

    /**
     * Scheduled one second after each resume and cancelled on pause, so the background layer is
     * hidden only if the activity stays resumed for that second.
     */
    private static final Runnable hideBackgroundRunnable = () -> VmBackgroundPresenter.get().hideBackgroundLayer("DelayCheckerRunnable");

    private AppStackChecker() {
    }

    /**
     * One-shot switch. When stopStartDelayCheckOnce() clears it, the next onActivityResume skips
     * the true-mirror delay check and sets it back to true.
     */
    private static boolean needStartDelayCheck = true;

    /**
     * The lock is taken only while the instance is still null; later calls return the cached
     * object without synchronizing.
     */
    public static AppStackChecker getInstance() {
        if (instance == null) {
            synchronized (AppStackChecker.class) {
                if (instance == null) {
                    instance = new AppStackChecker();
                }
            }
        }
        return instance;
    }

    /**
     * Static and shared by every caller; start() adds it to ActivityStackManager, and stop() and
     * destroy() remove it.
     */
    private static final ActivityStackManager.OnActivityLifeListener lifeListener = new ActivityStackManager.OnActivityLifeListener() {
        @Override
        public boolean removeWhenCallback(String tag) {
            return false;
        }

        @Override
        public void onActivityResume(Activity activity) {
            L.d(TAG, "onActivityResume needStartDelayCheckerRunnable = " + isNeedStartDelayCheck());
            // When the flag was cleared, this resume consumes it: nothing is scheduled and the
            // flag is restored for later resumes.
            if (isNeedStartDelayCheck()) {
                boolean isTrueMirror = MediaProjectService.getInstance().isTrueMirror();
                L.d(TAG, "onActivityResume isTrueMirror = " + isTrueMirror);
                if (isTrueMirror) {
                    // Removing before re-adding keeps at most one pending check, so repeated
                    // resumes restart the 1000 ms timer instead of queuing several runs.
                    CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(delayCheckerRunnable);
                    CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(delayCheckerRunnable, 1000);
                }
            } else {
                needStartDelayCheck = true;
            }
            boolean exit = CBThreadPoolExecutor.isApplicationExit();
            if (!exit) {
                final boolean isEnableWakeupAudio = EngineManager.getSettings().isSpeechWakeup();
                final boolean isConnecting = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting();

                // The voice helper starts only when wake-up is enabled, the app counts as started
                // and the car link is connecting.
                if (isEnableWakeupAudio && ActivityStackManager.getInstance().isAppStarted() && isConnecting) {
                    VoiceHelperTask.getInstance(false).execute(true, false);
                }
            }
            BluetoothAutoLinkHelper.getInstance().setRequestBlueToothSetting(true);

            // 延迟隐藏后台背景层
            CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(hideBackgroundRunnable);
            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(hideBackgroundRunnable, 1000);
        }

        @Override
        public void onActivityPause(Activity activity) {
            super.onActivityPause(activity);
            boolean exit = CBThreadPoolExecutor.isApplicationExit();
            boolean isAppStarted = ActivityStackManager.getInstance().isAppStarted();
            L.d(TAG, "onActivityPause exit = " + exit + ", isStart = " + isAppStarted);
            // Cancelling both delayed tasks means a pause within one second of a resume stops the
            // true-mirror check and the background hide from running at all.
            CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(delayCheckerRunnable);
            CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(hideBackgroundRunnable);
        }

        @Override
        public void onActivityStop(Activity activity, int changeConfigurations) {
            boolean exit = CBThreadPoolExecutor.isApplicationExit();
            boolean isAppStart = ActivityStackManager.getInstance().isAppStarted();
            L.d(TAG, "onActivityStop exit = " + exit + ", isStart = " + isAppStart);
            // Acts only when the app is not exiting and ActivityStackManager no longer reports it
            // started, that is, when it has left the foreground.
            if (!exit && !isAppStart) {
                Context context = MainApplication.getInstance();
                PXCForCar pxc = PXCService.getInstance(context).getPXCForCar();
                // While connecting outside mirror mode on a non-Ni product, only the recorder is
                // stopped, and only when the voice presenter is not alive. In every other case all
                // speech UI, route speech and the multi-page speech state are torn down first.
                if (pxc.isConnecting() && !pxc.isMirrorMode() && !pxc.isNiProduct()) {
                    if (!VoicePresenter.getPresenter().isAlive() && EngineManager.getSettings().supportWakeUpByPhone()) {
                        RecordManager.getManager().stopRecorder(false, "on pause");
                    }
                } else {
                    SpeechBaseLayer layer = EngineManager.getTop();
                    Layer driverLayer = LayerManager.get().getTop();
                    if (layer != null) {
                        EngineManager.dismissAllSpeech();
                    }
                    if (driverLayer instanceof AMapLayer) {
                        AMapLayer aMapLayer = (AMapLayer) driverLayer;
                        if (aMapLayer.getTopDriver() instanceof MirrorRouteDriver) {
                            ((MirrorRouteDriver) aMapLayer.getTopDriver()).cancelRouteSpeech();
                        }
                    }
                    VoiceStateProxy.get().exitSpeechMultiPage(true);
                    if (EngineManager.getSettings().supportWakeUpByPhone()) {
                        RecordManager.getManager().stopRecorder(false, "on pause");
                    }
                }

                // Runs in both branches: it shows the keep-app-open prompt, formatted with this
                // app's own name.
                VmBackgroundPresenter.get().showBackgroundDialogOrToast("onAppPause", String.format(context.getString(R.string.please_keep_app_open), AppInfoUtil.getSelfAppName(context)));

                // The card-click listener is optional; it is told to destroy its layer only when
                // one is set.
                if (WebviewContainManager.getInstance().getOnCardClickListener() != null) {
                    WebviewContainManager.getInstance().getOnCardClickListener().onLayerDestroy();
                }
            }
        }
    };

    /**
     * Quitting the looper ends the HandlerThread. Nulling the handler makes later start()/stop()
     * calls no-ops until init() runs again.
     */
    public void destroy() {
        L.d(TAG, "destroy");
        ActivityStackManager.getInstance().removeActivityLifeListener(lifeListener);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.getLooper().quit();
            handler = null;
        }
    }

    public void init() {
        // Poll messages run on this thread rather than the main thread. Its uncaught exceptions go
        // to the shared handler from CBThreadPoolExecutor.
        HandlerThread thread = new HandlerThread(TAG);
        thread.setUncaughtExceptionHandler(CBThreadPoolExecutor.sThreadUncaughtExceptionHandler);
        thread.start();
        handler = new AppStackCheckerHandler(this, thread.getLooper());
    }

    /**
     * On Lollipop and later without usage-access permission, shows a dialog unless the screen is
     * locked. If permission is held, or on older versions, it instead restarts the poll loop, but
     * only when the app is not started.
     */
    public void requestUsagePermission(boolean isLockScreen) {
        L.d(TAG, "requestUsagePermission");
        Context context = MainApplication.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!CheckFrontAppUtils.hasUsagePermission(context)) {
                if (!isLockScreen) {
                    if (permissionDialog != null && permissionDialog.isShowing()) {
                        return;
                    }
                    permissionDialog = VirtualDialogFactory.createRequestPermissionDialog(context.getString(R.string.useage_perssion), new RequestPermissionDialog.OnActionListener() {
                        @Override
                        public void onEnterClick(boolean needDarkLater) {
                            // On confirm, a BaseActivity on top is lit and set to darken later
                            // when asked. The usage-access settings screen is then opened from the
                            // top activity with request code 10002.
                            Activity top = ActivityStackManager.getInstance().getTopActivity();
                            if (needDarkLater && top instanceof BaseActivity) {
                                MToast.show(R.string.please_operation_phone);
                                ((BaseActivity) top).lightScreenAndDarkLater();
                            }
                            permissionDialog.dismiss();
                            if (top != null) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                intent.putExtra("packageName", top.getPackageName());
                                top.startActivityForResult(intent, 10002);
                            }
                        }
                    });
                    if (permissionDialog != null) {
                        permissionDialog.show();
                    }
                }
            } else {
                // Clearing the queue first restarts the poll chain with an immediate check instead
                // of adding a second chain.
                if (!ActivityStackManager.getInstance().isAppStarted() && handler != null) {
                    handler.removeCallbacksAndMessages(null);
                    handler.sendEmptyMessage(AppStackCheckerHandler.CHECKED_FRONT_APP);
                }
            }
        } else {
            if (!ActivityStackManager.getInstance().isAppStarted() && handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler.sendEmptyMessage(AppStackCheckerHandler.CHECKED_FRONT_APP);
            }
        }
    }

    public void start() {
        L.d(TAG, "start");
        ActivityStackManager.getInstance().addActivityLifeListener(lifeListener);
        if (handler != null) {
            // Clearing pending messages first makes a repeated start() restart the chain at once
            // rather than add to it.
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessage(AppStackCheckerHandler.CHECKED_FRONT_APP);
        }
    }

    public void stop() {
        L.d(TAG, "stop");
        ActivityStackManager.getInstance().removeActivityLifeListener(lifeListener);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            // IS_EXIT runs checkSwitch2 once and does not re-post, so the once-a-second polling
            // ends here.
            handler.sendEmptyMessage(AppStackCheckerHandler.IS_EXIT);
        }
    }

    /**
     * Holds the checker weakly. If the checker is collected, messages still report state to the
     * car and CHECKED_FRONT_APP keeps re-posting, but checkSwitch2 is skipped.
     */
    static class AppStackCheckerHandler extends WeakReferenceHandler<AppStackChecker> {

        public static final int CHECKED_FRONT_APP = 1000;
        public static final int IS_EXIT = 1001;

        public AppStackCheckerHandler(AppStackChecker instance, Looper looper) {
            super(instance, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs for both message types before the switch, so the car gets the current state on
            // every poll.
            MediaProjectService.getInstance().sendCurrentStateToCar();
            AppStackChecker instance = mWeakReferenceInstance.get();
            switch (msg.what) {
                case CHECKED_FRONT_APP:
                    // Drops any queued duplicate so at most one CHECKED_FRONT_APP is pending after
                    // this one re-posts.
                    removeMessages(CHECKED_FRONT_APP);
                    if (instance != null) {
                        checkSwitch2(instance);
                    }
                    // 每秒轮询一次
                    sendEmptyMessageDelayed(CHECKED_FRONT_APP, 1000);
                    break;
                case IS_EXIT:
                    if (instance != null) {
                        checkSwitch2(instance);
                    }
                    break;
            }
        }
    }

    /**
     * Except on the GWM05 channel, first dispatches a screen event. With the screen on, it stops
     * any active overlay and may leave true mirror for a HomeBaseActivity on top. With the screen
     * off or locked, it updates the lock timer for mirror-type activities or two specific OPPO
     * models.
     */
    static void checkSwitch2(AppStackChecker instance) {
        if (ChannelUtil.isGWM05Channel()) {
            L.d(TAG, "checkSwitch isGWM05Channel");
        } else {
            ScreenBrightnessUtils.dispatchScreenEvent();
        }
        Context context = MainApplication.getInstance();
        if (!ScreenBrightnessUtils.isScreenOffOrLocked()) {
            if (MediaProjectService.getInstance().getCurrentOverlayType() > 0) {
                FennoRaRVHelper.getInstance().stopOverLay(Integer.MAX_VALUE);
            }
            Activity top = ActivityStackManager.getInstance().getTopActivity();
            if (top instanceof HomeBaseActivity) {
                HomeBaseActivity activity = ((HomeBaseActivity) top);
                if (Config.isMotoOrEasyRide()) {
                    // Acts only when the home activity is showing, projection is connected and
                    // true mirror is on, all under the moto/easy-ride configuration.
                    if (activity.isShowing()
                            && MediaProjectService.getInstance().isProjectionConnected()
                            && MediaProjectService.getInstance().isTrueMirror()) {
                        PXCForCar pxc = PXCService.getInstance(context).getPXCForCar();
                        if (pxc.isConnecting()) {
                            // Cover mode on a DA product: a showing presentation only clears the
                            // true-mirror flag; otherwise the app moves to background and releases
                            // orientation. Non-DA products just clear the flag.
                            if (pxc.isCoverMode()) {
                                if (pxc.isDAProduct()) {
                                    MirrorBasePresentation presentation = ((HomeBaseActivity) top).getPresentation();
                                    if (presentation != null && presentation.isShowing()) {
                                        MediaProjectService.getInstance().setTrueMirror(false);
                                    } else {
                                        pxc.switchEc2Background("checkSwitch() ->>>");
                                        ChangeOrientationHandle.setOrientation(ChangeOrientationHandle.STATE_RELEASE, activity);
                                    }
                                } else {
                                    MediaProjectService.getInstance().setTrueMirror(false);
                                }
                            } else {
                                // Outside cover mode, only Ni products react: they clear true
                                // mirror and switch the projection type to VIRTUAL_MAP.
                                if (pxc.isNiProduct()) {
                                    MediaProjectService.getInstance().setTrueMirror(false);
                                    ActivityBridge.getImpl().onProjectionTypeChanged(ProjectionType.VIRTUAL_MAP);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            Activity top = ActivityStackManager.getInstance().getTopActivity();
            if (top instanceof BaseActivity) {
                if(((BaseActivity) top).isMirrorType()){
                    ReflectUtil.onUpdateLockTimerWhenScreenOff();
                }else{
                    // Non-mirror activities update the lock timer only on the two OPPO model codes
                    // listed below.
                    boolean isOppo = "OPPO".equalsIgnoreCase(Build.MANUFACTURER);
                    if(isOppo){
                        String model = Build.MODEL;
                        if("PCGM00".equalsIgnoreCase(model) || "PCGM10".equalsIgnoreCase(model)){
                            ReflectUtil.onUpdateLockTimerWhenScreenOff();
                        }
                    }
                }
            }
        }
    }

    // 延迟检查是否需要退出真镜像
    private static final Runnable delayCheckerRunnable = new DelayCheckerRunnable();

    static boolean isNeedStartDelayCheck() {
        return needStartDelayCheck;
    }

    /**
     * Cancels a pending delayed check without touching needStartDelayCheck.
     */
    public static void removeRunnable() {
        L.d(TAG, "removeRunnable()");
        CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(delayCheckerRunnable);
    }

    public static void resetStartDelayCheck() {
        L.d(TAG, "resetStartDelayCheck() needStartDelayCheckerRunnable:" + needStartDelayCheck);
        if (!needStartDelayCheck) {
            needStartDelayCheck = true;
        }
    }

    /**
     * Affects only the next onActivityResume, which restores the flag itself.
     */
    public static void stopStartDelayCheckOnce() {
        L.d(TAG, "stopStartDelayCheckOnce() needStartDelayCheckerRunnable:" + needStartDelayCheck);
        if (needStartDelayCheck) {
            needStartDelayCheck = false;
        }
    }

    /**
     * Returns at once for a fixed true mirror. Otherwise it acts only when the app is started,
     * true mirror is on and data is arriving, and keeps true mirror when front-mirror or
     * mirror-only is configured. Example: not fixed, started, true mirror, receiving, no
     * front-mirror support, not DA gives setTrueMirror(false); a DA product would instead switch
     * to background.
     */
    private static class DelayCheckerRunnable implements Runnable {

        @Override
        public void run() {
            Context context = MainApplication.getInstance();
            PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
            boolean isFixTureMirror = pxcForCar.isFixTrueMirror();
            boolean isDAProduct = pxcForCar.isDAProduct();
            boolean isAppStarted = ActivityStackManager.getInstance().isAppStarted();
            boolean isTrueMirror = MediaProjectService.getInstance().isTrueMirror();
            boolean isDataReceiving = MediaProjectService.isDataReceiving();
            L.d(TAG, String.format("DelayCheckerRunnable run() isFixTureMirror:%s, isAppStarted:%s, isTrueMirror:%s, isDataReceiving:%s, isDAProduct:%s",
                    isFixTureMirror, isAppStarted, isTrueMirror, isDataReceiving, isDAProduct));
            if (isFixTureMirror) {
                return;
            }
            if (isAppStarted && isTrueMirror && isDataReceiving) {
                boolean supportFrontMirror = Config.supportFrontMirror() || Config.isOnlySupportMirror();
                if (supportFrontMirror) {
                    L.w(TAG, "DelayCheckerRunnable: retain trueMirror!");
                } else {
                    L.w(TAG, "DelayCheckerRunnable: quit trueMirror!");
                    if (isDAProduct) {
                        pxcForCar.switchEc2Background("DAProduct type with DelayCheckerRunnable");
                    } else {
                        MediaProjectService.getInstance().setTrueMirror(false);
                    }
                }
            }
        }
    }

}
