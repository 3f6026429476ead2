/*
 * Decides how a request to open an app, carried by a DialogTips, is carried out while the phone is
 * linked to a car. openSafe either goes straight to the cover path or passes through a Bluetooth
 * auto-pair wait, the safe-driving dialog, and then the overlay, mirror and cover checks in
 * showDangerousPermission2. When those checks fail, the request is parked in pendingDialogTips.
 * openAppByCar then brings a BaseActivity forward, waiting on an activity-start listener if
 * needed, and showMirrorOperateWhenReady runs the permission check and calls the tips' sure or
 * deny runnable. Separately, runOnEasyConnect queues runnables while the link is still connecting,
 * and onEasyConnect, DelayRunnable or DelayClear later run or drop that queue.
 */
package net.fennora.sytaren.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.PermissionRequestActivity;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseProjectableActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.bluetoothpair.AutoPairCover;
import net.fennora.sytaren.common.bluetoothpair.BluetoothAutoLinkHelper;
import net.fennora.sytaren.common.orientation.ChangeOrientationHandle;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.view.SafeDriverDialogInterface;
import net.fennora.sytaren.permission.CheckingPermissionEntityUtils;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;

/**
 * Implements the auto-pair listener so that a request parked behind the auto-pair cover can resume
 * in onConnected.
 */
public class OpenAndSafeDriveAppState implements BluetoothAutoLinkHelper.OnAutoPairConnectListener {
    /**
     * These are open sources stored in DialogTips. In this class only
     * OPEN_MIRROR_APP_MANAGER_CLICK is compared, to skip all checks. OPEN_APP_FROM_COVER_CLICK is
     * passed on as a launch type that showMirrorOperateWhenReady only logs.
     */
    public static final int CHANGE_LANDSCAPE = 0;
    // 首页导航点击APP
    public static final int OPEN_APP_FROM_HOME_CLICK = 1;
    // 开启语音
    public static final int OPEN_APP_FROM_OPEN_VOICE = 2;
    // 地图点击导航
    public static final int OPEN_APP_FROM_MAP_NAVI_CLICK = 3;
    // 导航导航语音
    public static final int OPEN_APP_FROM_NAVI_NAVI_VOCE = 4;
    public static final int OPEN_APP_FROM_WRC_CLICK = 5;
    public static final int OPEN_APP_FROM_COVER_CLICK = 6;
    // 应用管理点击APP
    public static final int OPEN_MIRROR_APP_MANAGER_CLICK = 7;

    /**
     * Lazily created by getInstance; every nested runnable reaches shared state through it.
     */
    private static OpenAndSafeDriveAppState instance;

    /**
     * The request waiting for a later step (cover, Bluetooth connect or permission check). It is
     * replaced by each deferring path and set to null once the permission callback finishes, so
     * later readers must handle null.
     */
    private DialogTips pendingDialogTips = new DialogTips();

    /**
     * Runnables waiting for the FennoRa switch. All access that changes the list holds a lock on
     * the list itself.
     */
    private final List<Runnable> pendingRunnables = new ArrayList<>();// 添加多个 runnable
    /**
     * Main-looper handler, used by onConnected to resume the parked request 300 ms after the
     * Bluetooth link is up.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * In-memory half of the safe-drive flag; isSafeDriveShowed also reads the persisted
     * "safe_driver" value.
     */
    private boolean safeDriveShowed = false;
    /**
     * Set to true only when a request is parked behind the auto-pair cover.
     */
    private boolean requestBlueTooth = false;

    /**
     * Example: overlay granted, canUseTrueMirror false and isShowToMirror true make success false,
     * so the tips are parked and the cover path in openAppByCar takes over.
     */
    private void showDangerousPermission2(final Activity activity, @NonNull final DialogTips dialogTips) {
        // With no phone link there is nothing to protect, so sure runs at once on the caller's
        // thread with no checks.
        if (!isConnecting(activity)) {
            final Runnable sure = dialogTips.sureRunnable;
            if (sure != null) {
                sure.run();
            }
            return;
        }
        boolean success = false;
        // Requests from the app manager skip every later check, including the overlay and
        // Bluetooth cover checks.
        if (dialogTips.getOpenSource() == OPEN_MIRROR_APP_MANAGER_CLICK) {
            if (dialogTips.sureRunnable != null) {
                L.d(TAG, "showDangerousPermission() dialogTips.getOpenSource() == OpenAndSafeDriveAppState.OPEN_MIRROR_APP_MANAGER_CLICK");
                dialogTips.sureRunnable.run();
            }
            return;
        }
        // success becomes true only if overlay drawing is allowed, true mirroring is usable or not
        // needed, and the Bluetooth cover is not shown.
        if (!ChangeOrientationHandle.checkDrawOverlay(activity)) {
            L.d(TAG, "isDangerousPermissionSuccess checkDrawOverlay = false");
        } else if (MediaProjectService.getInstance().canUseTrueMirror() || !dialogTips.isShowToMirror()) {
            if (!BluetoothAutoLinkHelper.getInstance().isShowBluetoothCover()) {
                success = true;
            } else {
                L.d(TAG, "isDangerousPermissionSuccess isShowBluetoothCover ");
            }
        } else {
            L.d(TAG, "isDangerousPermissionSuccess canUseTrueMirror = false");
        }
        if (success) {
            Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
            boolean isBaseActivity = topActivity instanceof BaseActivity;
            // A request that does not open an app, or one made while a BaseActivity is on top, can
            // run sure now; sure is posted to the main thread, not run inline.
            if (isBaseActivity || !dialogTips.isOpenApp()) {
                final Runnable sure = dialogTips.sureRunnable;
                if (sure != null) {
                    CBThreadPoolExecutor.runOnMainThread(sure);
                }
            } else {
                L.e(TAG, String.format("showDangerousPermission topActivity:%s not BaseActivity", topActivity));
                // Waits for a BaseActivity to start, lights its screen and runs sure 500 ms later.
                // removeWhenCallback returns true for "start" and otherwise defers to the base
                // class.
                ActivityStackManager.getInstance().addActivityLifeListener(new ActivityStackManager.OnActivityLifeListener() {
                    @Override
                    public void onActivityStart(@NonNull Activity activity) {
                        if (activity instanceof BaseActivity) {
                            ((BaseActivity) activity).lightScreenAndDarkLater();
                            final Runnable sure = dialogTips.sureRunnable;
                            if (sure != null) {
                                CBThreadPoolExecutor.runOnMainThread(sure, 500L);
                            }
                        }
                    }

                    @Override
                    public boolean removeWhenCallback(@NonNull String type) {
                        if ("start".equals(type)) {
                            return true;
                        }
                        return super.removeWhenCallback(type);
                    }
                });
                // Moving the app to the front is what produces the start event the listener above
                // waits for.
                CheckFrontAppUtils.moveToFront(MainApplication.getInstance());
            }
        } else {
            // Parked so that showMirrorOperateWhenReady finds it after the activity is in front.
            pendingDialogTips = dialogTips;
            openAppByCar(OpenAndSafeDriveAppState.OPEN_APP_FROM_COVER_CLICK);
        }
    }

    /**
     * True when no permission from the pending tips still needs checking; onDismiss uses it to
     * decide whether to delay.
     */
    static boolean isPermissionCheckPassed(final OpenAndSafeDriveAppState self, Context context) {
        return CheckingPermissionEntityUtils.getCheckingPermissionsFromDialogTips(context, self.pendingDialogTips).isEmpty();
    }

    /**
     * Runs the pending request's permission check. If permissions are missing while the car is in
     * cover mode and no projection data arrives, it first shows layer page 101 and defers the
     * check until FennoRa is switched in.
     */
    private void showMirrorOperateWhenReady(@NonNull final Activity activity, final int launchFragmentType) {
        // Without a link nothing is shown, and pendingDialogTips is left as it is.
        if (!isConnecting(activity)) {
            return;
        }
        L.d(TAG, "showMirrorOperateOnPhoneWhenReady() ->>> page:" + launchFragmentType);
        Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
        // A permission screen already showing means a check is in progress, so the parked request
        // is left untouched.
        if (topActivity instanceof PermissionRequestActivity) {
            if (((PermissionRequestActivity) topActivity).isShowing()) {
                L.e(TAG, "showMirrorOperateOnPhoneWhenReady: PermissionRequestActivity  isShowing");
                return;
            }
        }
        // The runnable reads pendingDialogTips when it runs, not when it is built, so a later
        // replacement is what gets checked. It clears the field after either outcome. On deny, it
        // first calls shortCutStartSpecialFragment(-1) on the presentation, if one exists.
        Runnable runnable = () -> {
            if (pendingDialogTips != null) {
                PermissionCheck.checkFennoRaPermissions(pendingDialogTips, isRequestOk -> {
                    L.d(TAG, "showMirrorOperateOnPhoneWhenReady() ->>> isRequestOk:" + isRequestOk);
                    if (isRequestOk) {
                        if (pendingDialogTips != null) {
                            if (pendingDialogTips.sureRunnable != null) {
                                pendingDialogTips.sureRunnable.run();
                            }
                        }
                    } else {
                        if (pendingDialogTips != null) {
                            if (pendingDialogTips.denyRunnable != null) {
                                MirrorBasePresentation presentation = ActivityBridge.getImpl().getPresentation();
                                L.d(TAG, "presentation = " + presentation);
                                if (presentation != null) {
                                    presentation.shortCutStartSpecialFragment(-1);
                                }
                                pendingDialogTips.denyRunnable.run();
                            }
                        }
                    }
                    pendingDialogTips = null;
                });
            }
        };
        // The check is deferred only when permissions are missing, the car is in cover mode and no
        // projection data is arriving. Then layer page 101 is set on the presentation, or stored
        // for launch if none exists yet, and runOnEasyConnect brings EC to the front before the
        // check runs.
        if (!CheckingPermissionEntityUtils.getCheckingPermissionsFromDialogTips(activity, pendingDialogTips).isEmpty()
                && PXCService.getInstance(activity).getPXCForCar().isCoverMode() && !MediaProjectService.isDataReceiving()) {
            MirrorBasePresentation presentation = ActivityBridge.getImpl().getPresentation();
            if (presentation == null) {
                MirrorBasePresentation.setLaunchLayerPage(101);
            } else {
                presentation.shortCutStartSpecialFragment(101);
            }
            runOnEasyConnect(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Deferred half of openAppByCar: when a BaseActivity starts, it waits 500 ms and then runs
     * showMirrorOperateWhenReady with the saved launch type.
     */
    private static class ActivityLifeImpl extends ActivityStackManager.OnActivityLifeListener {

        private final int launchFragmentType;

        public ActivityLifeImpl(int page) {
            this.launchFragmentType = page;
        }

        @Override
        public void onActivityStart(@NonNull Activity topActivity) {
            boolean isBaseActivity = topActivity instanceof BaseActivity;
            if (isBaseActivity) {
                CBThreadPoolExecutor.runOnMainThread(() -> getInstance().showMirrorOperateWhenReady(topActivity, launchFragmentType), 500L);
            }
        }

        @Override
        public boolean removeWhenCallback(@NonNull String type) {
            if ("start".equals(type)) {
                return true;
            }
            return super.removeWhenCallback(type);
        }
    }

    /**
     * Looks for a BaseActivity at the top of the stack first, then falls back to
     * CheckFrontAppUtils' current activity, so either source can satisfy the check.
     */
    private void openAppByCar(final int launch) {
        Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
        boolean isBaseActivity = topActivity instanceof BaseActivity;
        if (!isBaseActivity) {
            Activity currentActivity = CheckFrontAppUtils.getCurrentActivity();
            isBaseActivity = currentActivity instanceof BaseActivity;
            if (isBaseActivity) {
                topActivity = currentActivity;
            }
        }
        // With no BaseActivity in front, the app is brought forward and ActivityLifeImpl continues
        // the flow once one starts.
        if (!isBaseActivity) {
            L.e(TAG, String.format("openAppByCar topActivity:%s not BaseActivity", topActivity));
            ActivityStackManager.getInstance().addActivityLifeListener(new ActivityLifeImpl(launch));
            CheckFrontAppUtils.moveToFront(MainApplication.getInstance());
        } else {
            final Activity finalTopActivity = topActivity;
            showMirrorOperateWhenReady(finalTopActivity, launch);
        }
    }

    /**
     * Entry for a normal open. If an AutoPairCover is the top cover view, the request is parked
     * and resumed from onConnected. Otherwise the safe-drive dialog may come first, and its sure
     * button leads to showDangerousPermission2.
     */
    private void showSafeDriveOrOpen(@NonNull final Activity activity, @NonNull final DialogTips dialogTips) {
        if (activity instanceof BaseActivity) {
            BaseProjectableActivity baseActivity = (BaseActivity) activity;
            if (baseActivity.getCoverRoot() != null && baseActivity.getCoverRoot().getTopView() instanceof AutoPairCover) {
                BluetoothAutoLinkHelper.getInstance().addConnectListener(this);
                pendingDialogTips = dialogTips;
                requestBlueTooth = true;
                return;
            }
        }
        // The dialog is shown only when it has not been shown or persisted before, the car is not
        // in mirror mode and the tips ask for it; otherwise the dialog is skipped entirely.
        if (!isSafeDriveShowed()
                && !PXCService.getInstance(activity).getPXCForCar().isMirrorMode()
                && dialogTips.isShowSafeDrive()) {
            SafeDriverDialogShower.showSafeDriver(dialogTips.getOpenSource(), dialogTips.isSwitchFront(), new SafeDriverDialogInterface.OnDialogActionListener() {
                @Override
                public void onSure() {
                    showDangerousPermission2(activity, dialogTips);
                }

                @Override
                public void onDismiss(boolean closedByUser, boolean isSure) {
                    // Only a user confirmation moves EC to the background, and only for DA
                    // products that are connecting with no layers open.
                    if (closedByUser && isSure) {
                        PXCForCar pxcForCar = PXCService.getInstance(activity).getPXCForCar();
                        boolean isPermissionCheckPassed = OpenAndSafeDriveAppState.isPermissionCheckPassed(OpenAndSafeDriveAppState.this, activity);
                        // Example: permissions still missing on a DA product give isDelay true, so
                        // the background switch runs after 500 ms instead of 0 ms.
                        boolean isDelay = !isPermissionCheckPassed && pxcForCar.isDAProduct();
                        CBThreadPoolExecutor.runOnMainThread(() -> {
                            if (pxcForCar.isDAProduct() && pxcForCar.isConnecting() && LayerManager.get().getLayerCount() == 0) {
                                PXCService.getInstance(activity).getPXCForCar().switchEc2Background("OpenAndSafeDriveAppState -onDismiss ");
                            }
                        }, isDelay ? 500 : 0);
                    }
                }
            });
        } else {
            showDangerousPermission2(activity, dialogTips);
        }
    }


    /**
     * Compile-time constraint for open-source ints; with SOURCE retention it is not present at run
     * time.
     */
    @IntDef(value = {
            CHANGE_LANDSCAPE,
            OPEN_APP_FROM_HOME_CLICK,
            OPEN_APP_FROM_OPEN_VOICE,
            OPEN_APP_FROM_MAP_NAVI_CLICK,
            OPEN_APP_FROM_NAVI_NAVI_VOCE,
            OPEN_APP_FROM_WRC_CLICK,
            OPEN_APP_FROM_COVER_CLICK,
            OPEN_MIRROR_APP_MANAGER_CLICK,
    }, flag = true)
    @Retention(RetentionPolicy.SOURCE)
    public @interface OpenAction {
    }

    public static OpenAndSafeDriveAppState getInstance() {
        // Double-checked lazy creation guarded by the class lock.
        if (instance == null) synchronized (OpenAndSafeDriveAppState.class) {
            if (instance == null) {
                instance = new OpenAndSafeDriveAppState();
            }
        }
        return instance;
    }

    private static final String TAG = "OpenAndSafeDriveAppState";

    public void dismissOperateOnPhone(@NonNull BaseActivity context, boolean finishIfNotReady) {
        // Delegates only when a layer tagged "MirrorOperateOnPhone" exists, so calling it with no
        // such layer does nothing.
        if (LayerManager.get().findLayerByTag("MirrorOperateOnPhone") != null) {
            context.dismissOperateOnPhone(finishIfNotReady);
        }
    }

    /**
     * Any one of three links counts: media projection, the old EC connection on a BaseActivity, or
     * the car SDK reporting connecting.
     */
    public boolean isConnecting(@NonNull Activity context) {
        if (MediaProjectService.getInstance().isProjectionConnected()) return true;
        if ((context instanceof BaseActivity) && ((BaseActivity) context).isOldECConnected())
            return true;
        return PXCService.getInstance(context).getPXCForCar().isConnecting();
    }


    public boolean isRequestBlueTooth() {
        return requestBlueTooth;
    }

    public boolean isSafeDriveShowed() {
        // Split-mirror support alone counts as already shown, so the safe-drive dialog never
        // appears on such devices.
        return SplitMirrorManager.getInstance().supportSplitMirror() || SpUtil.getBoolean(MainApplication.getInstance(), "safe_driver", false) || safeDriveShowed;
    }


    public boolean isTopCoverShowOperate(@Nullable Activity activity) {
        // A top cover counts as showing the operate view only while a BaseActivity is requesting
        // media projection.
        return (activity instanceof BaseActivity) && ((BaseActivity) activity).isRequestingMediaProjection();
    }

    @Override
    public boolean onConnected() {
        // The resume is scheduled only if a BaseActivity is on top at connect time. It reads
        // pendingDialogTips 300 ms later, so a request cleared in between is not run.
        Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
        if (topActivity instanceof BaseActivity) {
            final Activity activity = topActivity;
            handler.postDelayed(() -> {
                final DialogTips tips = pendingDialogTips;
                if (tips != null) {
                    showSafeDriveOrOpen((BaseActivity) activity, tips);
                }
            }, 300);
        }
        return true;
    }

    /**
     * The remaining listener callbacks are intentional no-ops; only a successful connect resumes a
     * request.
     */
    @Override
    public void onDisconnected() {
    }

    @Override
    public void onTimeOut() {
    }

    @Override
    public void onStateChange() {
    }

    /**
     * 根据连接状态、安全驾驶提示和权限情况打开应用
     */
    public void openSafe(@NonNull Activity activity, @NonNull DialogTips dialogTips) {
        L.d(TAG, "dialogTips = " + dialogTips + ",checkDrawOverlay = " + ChangeOrientationHandle.checkDrawOverlay(activity) + ",isStandardType = " + ((activity instanceof BaseActivity) ? ((BaseActivity) activity).isStandardType() : "not baseActivity"));
        // While the cover is requesting projection, the safe-drive dialog is skipped and the
        // request goes straight to the cover path.
        if (isTopCoverShowOperate(activity)) {
            pendingDialogTips = dialogTips;
            openAppByCar(OpenAndSafeDriveAppState.OPEN_APP_FROM_COVER_CLICK);
        } else {
            L.d(TAG, "openSafe()>>>>> !isTopCoverShowOperate(mContext)");
            showSafeDriveOrOpen(activity, dialogTips);
        }
    }

    /**
     * Single shared instances, so that executeDelay and removeExecuteDelay schedule and cancel the
     * same objects.
     */
    private final DelayClear clearRunnable = new DelayClear();
    private final DelayRunnable delayRunnable = new DelayRunnable();

    /**
     * In milliseconds: the queue is dropped after 10 s for non-Ni products, and a Ni product
     * retries after 2 s.
     */
    public static final int CLEAR_RUNNABLE_TIME_WHEN_SWITCH_EC = 10000;
    public static final int RUNNABLE_TIME_WHEN_SWITCH_EC = 2000;

    /**
     * Drops every queued runnable if the link did not complete in time; the empty check is made
     * before the lock is taken.
     */
    private static class DelayClear implements Runnable {
        @Override
        public void run() {
            OpenAndSafeDriveAppState instance = getInstance();
            if (instance != null && !instance.pendingRunnables.isEmpty()) {
                synchronized (instance.pendingRunnables) {
                    L.e(TAG, "DelayClear size = " + instance.pendingRunnables.size());
                    instance.pendingRunnables.clear();
                }
            }
        }
    }

    /**
     * For Ni products still connecting after 2 s, it runs the queued work anyway, then clears the
     * queue and cancels the pending clear.
     */
    private static class DelayRunnable implements Runnable {
        @Override
        public void run() {
            OpenAndSafeDriveAppState instance = getInstance();
            PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
            if (instance != null && !instance.pendingRunnables.isEmpty() && pxcForCar.isConnecting() && pxcForCar.isNiProduct()) {
                synchronized (instance.pendingRunnables) {
                    L.e(TAG, "DelayRunnable size = " + instance.pendingRunnables.size());
                    // Because of the break, at most the first queued entry runs; the clear below
                    // drops the rest.
                    for (Runnable pendingRunnable : instance.pendingRunnables) {
                        if (pendingRunnable != null) {
                            pendingRunnable.run();
                        }
                        break;
                    }
                    instance.pendingRunnables.clear();
                    CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(instance.clearRunnable);
                }
            }
        }
    }

    /**
     * 当Runnable 添加进容器后，启动清理线程
     */
    public void runOnEasyConnect(@Nullable Runnable pendingRunnable) {
        runOnEasyConnect(pendingRunnable, true);
    }

    /**
     * bringToFront 为 true 时将 EC 切到前台
     */
    public void runOnEasyConnect(@Nullable Runnable pendingRunnable, boolean bringToFront) {
        // The whole decision runs under the list lock, including immediate runs of the runnable.
        synchronized (pendingRunnables) {
            if (pendingRunnable == null) {
                return;
            }
            Context content = MainApplication.getInstance();
            PXCForCar pxc = PXCService.getInstance(content).getPXCForCar();
            // There are four cases. A live projection runs the work now, after an optional front
            // switch. Moto/EasyRide Ni runs it now. Connecting queues it once and starts a timer.
            // Anything else runs it now.
            if (MediaProjectService.getInstance().isProjectionConnected()) {
                L.d(TAG, "runOnEasyConnect ec isConnected");
                if (bringToFront) {
                    pxc.switchEc2Front(" runOnEasyConnect ec is not sure foreground ");
                }
                pendingRunnable.run();
            } else if (Config.isMotoOrEasyRide() && pxc.isNiProduct()) {
                pendingRunnable.run();
            } else if (pxc.isConnecting()) {
                L.d(TAG, "runOnEasyConnect ec isConnecting ");
                // The contains check keeps the same runnable from being queued twice while a
                // connect is pending.
                if (!pendingRunnables.contains(pendingRunnable)) {
                    pendingRunnables.add(pendingRunnable);
                }
                if (bringToFront) {
                    pxc.switchEc2Front(" runOnEasyConnect ec isConnecting ");
                }
                // Ni products get a 2 s retry via DelayRunnable; others only get a 10 s clear via
                // DelayClear.
                if (pxc.isNiProduct()) {
                    CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(delayRunnable, RUNNABLE_TIME_WHEN_SWITCH_EC);
                } else {
                    CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(clearRunnable, CLEAR_RUNNABLE_TIME_WHEN_SWITCH_EC);
                }
            } else {
                pendingRunnable.run();
                L.d(TAG, "runOnEasyConnect ec is not connect ");
            }
        }

    }


    /**
     * Persists the argument under "safe_driver", the key isSafeDriveShowed reads.
     */
    public void setSafeDriveShowed(boolean safeDriveShowed) {
        this.safeDriveShowed = true;
        SpUtil.put(MainApplication.getInstance(), "safe_driver", safeDriveShowed);
    }

    /**
     * 当与手机连接状态变化时通知
     */
    public void onEasyConnect(boolean connected) {
        // On connect, it runs at most the first queued runnable, empties the queue and cancels the
        // 10 s clear. On disconnect, it stops listening for auto-pair if the Bluetooth cover is
        // showing.
        if (connected) {
            synchronized (pendingRunnables) {
                if (!pendingRunnables.isEmpty()) {// 当连接成功后，将内部回调的 Runnable 执行
                    for (Runnable pendingRunnable : pendingRunnables) {
                        if (pendingRunnable != null) {
                            pendingRunnable.run();
                        }
                        break;
                    }
                }
                pendingRunnables.clear();
                CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(clearRunnable);
            }
        } else {
            if (BluetoothAutoLinkHelper.getInstance().isBluetoothCoverShowing()) {
                BluetoothAutoLinkHelper.getInstance().removeListener(this);
            }
        }
    }
}
