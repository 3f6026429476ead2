/*
 * Owns a Handler that runs home-screen tasks for a HomeBaseActivity that it holds only weakly. A
 * DIALOG_UPDATE message starts an update check on a thread pool. A self-reposting runnable runs
 * about once a second to schedule launcher orientation checks and to update a lock timer while the
 * screen is off or locked. Clearing the activity reference in release makes both the message
 * handler and the runnable return early, which also ends the repost loop.
 */
package net.fennora.sytaren;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import net.fennora.sytaren.common.SendService;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.orientation.ChangeOrientationHandle;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.ec.ReflectUtil;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.thirdapp.util.AppCommonUtils;
import net.fennora.sytaren.utils.CheckUpdateAndRequest;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.sytaren.utils.WeakReferenceHandler;

/**
 * 为 HomeBaseActivity 处理部分逻辑
 */

public class HomeActivityHandler {
    public static final int DIALOG_UPDATE = 2002;
    public static final String TAG = "HomeActivityHandler";

    private WeakReference<HomeBaseActivity> activityRef;

    private Handler homeHandler;

    private PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();

    /**
     * Holds the outer object only weakly, so a queued message does not keep it alive; both it and
     * the activity are checked before any work.
     */
    static class HomeActivityHandlerCallback extends WeakReferenceHandler<HomeActivityHandler> {

        public HomeActivityHandlerCallback(HomeActivityHandler instance) {
            super(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            final HomeActivityHandler instance = mWeakReferenceInstance.get();
            if (null == instance)
                return;
            HomeBaseActivity activity = instance.activityRef.get();
            if (null == activity)
                return;
            switch (msg.what) {
                case DIALOG_UPDATE:
                    // Skipped for SDK builds and while PXCForCar is connecting; otherwise the
                    // check runs on the pool rather than on the handler's thread.
                    if (Config.isSdk())
                        break;
                    if (PXCService.getInstance(activity).getPXCForCar().isConnecting())
                        break;
                    CBThreadPoolExecutor.getThreadPoolExecutor().execute(new RunnableWithName("REQUEST_UPDATE") {
                        @Override
                        public void run() {
                            new CheckUpdateAndRequest(activity).checkupdate();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    public HomeActivityHandler(HomeBaseActivity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.homeHandler = new HomeActivityHandlerCallback(this);
    }

    public Handler getHomeHandler() {
        return homeHandler;
    }

    /**
     * 包名线程
     */
    private final Runnable packageRunnable = new Runnable() {
        @Override
        public void run() {
            // Exits without reposting once the activity is gone, so the one-second loop stops
            // after release.
            HomeBaseActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            scheduleOrientationCheck(activity);
            if (
                    ScreenBrightnessUtils.isScreenOffOrLocked()) {
                ReflectUtil.onUpdateLockTimerWhenScreenOff();
            }
            // Removing first keeps at most one pending copy, even if postPackageThread also posted
            // it.
            removePackageThreadCallbacks();
            postDelayed(packageRunnable, 1000);
        }
    };

    /**
     * Posts a delayed launcher orientation check only if no system virtual display can be used,
     * the product is neither DA nor fixed true mirror, the launcher is on top and orientation is
     * focused. The delay is 500 ms, or 2000 ms if a package was opened in the background less than
     * 2 s ago; opened 1500 ms ago, for example, gives 2000. Each passing tick posts another check.
     */
    private void scheduleOrientationCheck(HomeBaseActivity activity) {
        int delay = 500;
        if (MediaProjectService.getInstance().canUseSystemVirtualDisplay()) {
            return;
        }
        boolean isLauncherTopNew = SendService.getInstance() != null
                ? CheckFrontAppUtils.isLauncherOnTop(activity, SendService.getInstance())
                : CheckFrontAppUtils.isLauncherOnTop(activity);
        if (pxcForCar.isDAProduct() || pxcForCar.isFixTrueMirror() || !isLauncherTopNew || !ChangeOrientationHandle.isOrientationFocused()) {
            return;
        }
        if (System.currentTimeMillis() - AppCommonUtils.lastOpenPackageTimeInBackGround < 2000) {
            delay = 2000;
        }
        postDelayed(() -> adjustOrientationForLauncher(activity), delay);
    }

    /**
     * Rechecks the launcher after the delay because the front app may have changed, and sets
     * STATE_RELEASE only if the launcher is still on top and SendService exists.
     */
    private void adjustOrientationForLauncher(HomeBaseActivity activity) {
        boolean isLauncherTopNew = SendService.getInstance() != null
                ? CheckFrontAppUtils.isLauncherOnTop(activity, SendService.getInstance())
                : CheckFrontAppUtils.isLauncherOnTop(activity);
        if (isLauncherTopNew && SendService.getInstance() != null) {
            ChangeOrientationHandle.setOrientation(ChangeOrientationHandle.STATE_RELEASE, activity);
        }
    }

    public void post(Runnable runnable) {
        homeHandler.post(runnable);
    }

    public void postDelayed(Runnable runnable, int delayMills) {
        homeHandler.postDelayed(runnable, delayMills);
    }

    /**
     * Clears any pending copy and runs the loop immediately instead of waiting out its one-second
     * delay.
     */
    public void postPackageThread() {
        removePackageThreadCallbacks();
        if (packageRunnable != null)
            homeHandler.post(packageRunnable);
    }

    /**
     * Clears only the activity reference; queued callbacks stay queued but return early when they
     * run.
     */
    public void release() {
        if (activityRef != null) {
            activityRef.clear();
        }
    }

    public void removeCallBack(Runnable runnable) {
        homeHandler.removeCallbacks(runnable);
    }

    public void removeCallbacksAndMessages(Object tag) {
        homeHandler.removeCallbacksAndMessages(tag);
    }

    public void removePackageThreadCallbacks() {
        if (packageRunnable != null)
            homeHandler.removeCallbacks(packageRunnable);
    }

    public void sendEmptyMessageDelayed(int msg, int delayMills) {
        homeHandler.sendEmptyMessageDelayed(msg, delayMills);
    }
}
