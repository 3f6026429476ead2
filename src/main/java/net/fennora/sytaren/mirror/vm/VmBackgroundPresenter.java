/*
 * Decides, for the virtual-machine background state, whether to tell the user with a dialog or a
 * car toast. It also keeps the single shared state behind that choice. showBackgroundDialogOrToast
 * is the entry point: when a VmBaseLayer is on top it goes to showDialog, otherwise it schedules
 * the shared toastRunnable to run after 500 ms. The skipToast and skipDialog flags, the open
 * dialog reference and the last toast time all live in the singleton, so every caller sees the
 * same suppression state.
 */
package net.fennora.sytaren.mirror.vm;

import android.app.Activity;
import android.app.Application;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.PermissionRequestActivity;
import net.fennora.sytaren.RunnableWithParameter;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.layer.VmBaseLayer;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MirrorUtils;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.view.cover.LockScreenLayer;

/**
 * 主车虚机后台 Presenter
 */
public class VmBackgroundPresenter {

    private final static String TAG = "VmBackgroundPresenter";

    /**
     * Volatile, so the double-checked locking in get() never hands another thread a half-built
     * instance.
     */
    private static volatile VmBackgroundPresenter instance = null;

    /**
     * Preference key read in showDialog; when the stored value is true, no dialog is shown, and a
     * missing value counts as false.
     */
    public static final String SP_HIDE_VM_BACKGROUND_DIALOG = "sp_show_vm_background";

    /**
     * Lazily creates the one shared instance; the second null check inside the lock stops two
     * threads that both saw null from each creating one.
     */
    public static VmBackgroundPresenter get() {
        if (instance == null) {
            synchronized (VmBackgroundPresenter.class) {
                if (instance == null) {
                    instance = new VmBackgroundPresenter();
                }
            }
        }
        return instance;
    }

    /**
     * The dialog currently shown, or null. While it is non-null, showDialog will not open a second
     * dialog; the dismiss listener set there puts it back to null.
     */
    private VmBackgroundDialog dialog;

    // skipToast丶skipDialog该值为true时，将选择跳过展示Toast、Dialog
    private boolean skipToast = false;
    /**
     * Unlike skipToast, nothing that reads this flag resets it. showDialog sets it to true after
     * showing a dialog, so later dialogs stay suppressed until some caller passes false to
     * setSkipDialog.
     */
    private boolean skipDialog = false;
    /**
     * Wall-clock milliseconds of the last toast actually shown; 0 means none yet, which
     * isToastShowingByTime treats as not showing.
     */
    private long lastToastTime;

    private VmBackgroundPresenter() {}

    /**
     * One shared runnable carries the text to show. A later setParameter made before the run
     * replaces the earlier text, and this same object is what removeExecuteDelay is given to
     * cancel a pending run.
     */
    private final RunnableWithParameter<String> toastRunnable = new RunnableWithParameter<String>() {

        private String toastContent;

        @Override
        public String getParameter() {
            return toastContent;
        }

        @Override
        public void setParameter(String value) {
            this.toastContent = value;
        }

        @Override
        public void run() {
            // The checks and the toast itself run on the main thread, so the pool thread only
            // posts the work. skipToast is one-shot: the first run after it is set swallows one
            // toast and clears the flag.
            CBThreadPoolExecutor.runOnMainThread(() -> {
                if (skipToast) {
                    skipToast = false;
                    return;
                }

                // No toast is shown over the lock screen or during split mirroring; these cases
                // are only logged, and lastToastTime stays unchanged.
                Layer topLayer = LayerManager.get().getTop();
                if (topLayer instanceof LockScreenLayer) {
                    L.e(TAG, "ready show toast but topLayer is LockScreenLayer");
                } else if (SplitMirrorManager.getInstance().onMirroring()) {
                    L.e(TAG, "ready show toast but SplitMirrorManager onMirroring");
                } else {
                    MToast.showCar(toastContent);
                    lastToastTime = System.currentTimeMillis();
                }
            });
        }
    };

    /**
     * Shows the dialog only if every gate passes, in this order: connected, VM supported and not
     * disabled by preference; no dialog already open; lock screen not on top; VM boot completed;
     * skipDialog false. isScreenOff and isBackground are read only for the log.
     */
    private void showDialog(String from, String content) {
        Application app = MainApplication.getInstance();
        PXCForCar mPXCForCar = PXCService.getInstance(app).getPXCForCar();
        boolean isScreenOff = ScreenBrightnessUtils.isScreenOffOrLocked();
        boolean isBackground = ActivityStackManager.getInstance().isAppStarted();
        boolean spShowDialog = SpUtil.getBoolean(app, SP_HIDE_VM_BACKGROUND_DIALOG, false);
        L.d(TAG, "showBackgroundDialog from = " + from + ", content = " + content + ", isScreenOff = "
                + isScreenOff + ", isBackground = " + isBackground + ", spShowDialog = " + spShowDialog);
        if (!mPXCForCar.isConnecting() || !VMBridge.getImpl().supportVM() || spShowDialog) return;

        Layer top = LayerManager.get().getTop();
        if (dialog != null) {
            L.d(TAG, "VmBackgroundDialog is already show");
            return;
        }
        if (top instanceof LockScreenLayer) {
            L.d(TAG, "LockScreenLayer is already show");
            return;
        }
        if (!VmFlowManager.getInstance().isBootCompleted()) return;

        if (skipDialog) {
            L.w(TAG, "showBackgroundDialog: skipDialog is true, return!");
            return;
        }

        // DialogFactory may return null; the field then stays null and skipDialog is not set, so a
        // later call can try again.
        dialog = DialogFactory.createDialog(VmBackgroundDialog.class);
        if (dialog != null) {
            dialog.show();
            // The lambda parameter shadows the field, so this.dialog is needed to clear the field
            // rather than the parameter.
            dialog.setOnDismissListener(dialog -> this.dialog = null);
            setSkipDialog(true);
        }
    }

    /**
     * Dismisses the open dialog only while isAppStarted() is true and the screen is neither off
     * nor locked; otherwise the dialog stays up. from is used only for logging.
     */
    public void hideBackgroundLayer(String from) {
        boolean isBackground = ActivityStackManager.getInstance().isAppStarted();
        if (!isBackground || ScreenBrightnessUtils.isScreenOffOrLocked() || dialog == null) return;
        L.d(TAG, "from = " + from);
        dialog.dismiss();
    }

    /**
     * 根据 Toast 飞出展示时间计算 Toast 是否正在展示
     *
     * @return 当前是否正在展示 Toast
     */
    public boolean isToastShowingByTime() {
        // Example: a toast shown at t=10000 and a query at t=12500 gives 2500 < 3000, so true; a
        // query at t=13000 gives false.
        return (lastToastTime != 0 && (System.currentTimeMillis() - lastToastTime) < 3000);
    }

    /**
     * 是否建议提示 Toast 或 Dialog
     * 建议条件: isScreenOffOrLocked || !isAppStarted
     *
     * @return 是否建议提示 Toast 或 Dialog
     */
    public boolean shouldShow() {
        boolean isScreenOff = ScreenBrightnessUtils.isScreenOffOrLocked();
        boolean isBackground = ActivityStackManager.getInstance().isAppStarted();
        return !isBackground || isScreenOff;
    }

    /**
     * 设置 skipDialog标识
     *
     * @param skipDialog Dialog是否展示需忽略的标识
     */
    public void setSkipDialog(boolean skipDialog) {
        this.skipDialog = skipDialog;
        L.d(TAG, "setSkipDialog: " + skipDialog);
    }

    /**
     * 设置 skipToast 标识
     *
     * @param skipToast Toast 是否展示需忽略的标识
     */
    public void setSkipToast(boolean skipToast) {
        this.skipToast = skipToast;
        L.d(TAG, "setSkipToast: " + skipToast);
    }

    /**
     * 根据场景展示虚机后台 Dialog/Toast
     */
    public void showBackgroundDialogOrToast(String from, String content) {
        // Returns early with nothing shown while any mirroring is active or a
        // PermissionRequestActivity is on top. Otherwise content is shown only while connected and
        // the VM or browse feature is supported.
        L.d(TAG, "showBackgroundDialogOrToast: from=" + from + " ,content=" + content);

        if (MirrorUtils.isMirroring()) {
            L.d(TAG, "MediaProjectService or Split Mirror is already open");
            return;
        }

        Activity activity = ActivityStackManager.getInstance().getTopActivity();
        if (activity instanceof PermissionRequestActivity) {
            L.d(TAG, "PermissionRequestActivity is already open");
            return;
        }

        Application app = MainApplication.getInstance();
        PXCForCar mPXCForCar = PXCService.getInstance(app).getPXCForCar();
        if (mPXCForCar.isConnecting() &&
                (VMBridge.getImpl().supportVM() || CustomMadeManager.config().supportBrowse())) {
            // A dialog is chosen only when a VmBaseLayer is the top layer. showDialog then
            // requires supportVM on its own, so browse-only support never produces a dialog.
            if (LayerManager.get().getTop() instanceof VmBaseLayer) {
                showDialog(from, content);
            } else {
                L.ps(TAG, "toastContent  content = " + content);
                toastRunnable.setParameter(content);
                // 延迟展示 Toast，重复调用时只保留最后一次
                CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(toastRunnable);
                CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(toastRunnable, 500);
            }
        }
    }

    /**
     * 直接提示 Toast
     *
     * @param content Toast文案内容
     */
    public void toastContentRightNow(String content) {
        // Cancels any pending delayed toast and runs at once on the pool. This skips the 500 ms
        // delay and the mirroring, connection and layer checks of showBackgroundDialogOrToast.
        // skipToast and the lock-screen and split-mirroring checks inside the runnable still
        // apply.
        L.ps(TAG, "toastContentRightNow  content = " + content);
        toastRunnable.setParameter(content);
        CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(toastRunnable);
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(toastRunnable);
    }
}
