/*
 * Queues permission requests and runs them one at a time. requestPermission adds an action to a
 * shared static list and wakes a HandlerThread; its handler takes the oldest action, answers true
 * at once if every permission already holds, and otherwise posts a check to the main thread that
 * launches PermissionRequestActivity. The state field goes from UNKNOWN or END to START and then
 * REQUESTING, and new actions are only dispatched in END or UNKNOWN, so endRequestPermission or
 * removeRequest must run before the next action can start. While the app is in the background, an
 * activity life listener holds a deferred callback that resumes the request once an activity
 * starts or resumes; in car cover mode a MirrorPermissionLayer is shown as well.
 */
package net.fennora.sytaren.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.PermissionRequestActivity;
import net.fennora.sytaren.bridge.PermissionBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.bluetoothpair.BluetoothAutoLinkHelper;
import net.fennora.sytaren.permission.CheckingCastScreenPermission;
import net.fennora.sytaren.permission.CheckingPermission;
import net.fennora.sytaren.permission.MirrorPermissionLayer;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;

public class PermissionRequestManager {

    private static final String TAG = "PermissionRequestManager";
    /**
     * The only message code; PermissionHandler treats it as "try to dispatch the next pending
     * action", so sending it repeatedly is harmless when nothing is queued or a request is active.
     */
    private static final int MSG_CHECK_PERMISSION = 1;

    /**
     * isRequestState treats START and REQUESTING as busy, and the handler dispatches only in END
     * or UNKNOWN.
     */
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_START = 1;
    private static final int STATE_REQUESTING = 2;
    private static final int STATE_END = 3;


    /**
     * One queued request: the permissions to check and the listener that receives the final
     * boolean result.
     */
    public static class RequestPermissionAction {
        public List<CheckingPermission> permissions;
        public PermissionCheck.RequestResultListener resultListener;
    }

    /**
     * Source-only marker with no value list, so it documents the state field without restricting
     * which ints are assigned.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestState {
    }

    /**
     * Static and shared by every manager instance. Enqueue uses addFirst and dispatch uses
     * pollLast, so requests run in arrival order. onDestroy and resetListener clear it without
     * calling any queued listener.
     */
    private static final LinkedList<RequestPermissionAction> pendingActions = new LinkedList<>();

    /**
     * Permissions of the active request; index 0 is the one being asked, read by
     * preRequestPermission and dropped by moveToNextPermission.
     */
    private final ArrayList<CheckingPermission> permissionList = new ArrayList<>();
    private final HandlerThread permissionThread;
    private final Handler handler;
    private @RequestState
    int state;

    private String content;
    private CheckingPermission currentPermission;
    private PermissionCheck.RequestResultListener resultListener;
    private final MyActivityStackListener activityStackListener;

    private static volatile PermissionRequestManager instance;

    /**
     * The thread is started before its looper is taken for the handler, because
     * HandlerThread.getLooper returns null for a thread that was never started.
     */
    private PermissionRequestManager() {
        content = "";
        state = STATE_UNKNOWN;
        activityStackListener = new MyActivityStackListener();
        ActivityStackManager.getInstance().addActivityLifeListener(activityStackListener);
        permissionThread = new HandlerThread("permissions thread");
        permissionThread.setUncaughtExceptionHandler(CBThreadPoolExecutor.sThreadUncaughtExceptionHandler);
        permissionThread.start();
        handler = new PermissionHandler(permissionThread.getLooper());
    }

    /**
     * Double-checked locking on the volatile field. onDestroy sets it back to null, so the next
     * call builds a new manager with a new thread and a newly registered listener.
     */
    public static PermissionRequestManager getManager() {
        if (instance == null) {
            synchronized (PermissionRequestManager.class) {
                if (instance == null) {
                    instance = new PermissionRequestManager();
                }
            }
        }
        return instance;
    }

    public void requestPermission(final List<CheckingPermission> permissions, PermissionCheck.RequestResultListener resultListener) {
        // While the bluetooth pairing cover shows, the same call is repeated with the original
        // arguments when the cover is dismissed, and may be deferred again if the cover is still
        // showing.
        if (BluetoothAutoLinkHelper.getInstance().isBluetoothCoverShowing()) {
            L.d(TAG, "wait requestPermission when show bluetooth");
            BluetoothAutoLinkHelper.getInstance().setOnPairCoverDismissListener(() ->
                    PermissionRequestManager.this.requestPermission(permissions, resultListener)
            );
            return;
        }
        boolean showInCar = showPermissionOnCar();
        // A request with the same permission set as the active one (order ignored) is not queued.
        // The list and listener are replaced instead, so the previous listener gets no result from
        // here. In car mode a mirror layer is added only if one is not already on top.
        if (isSamePermission(permissions)) {
            this.permissionList.clear();
            this.permissionList.addAll(permissions);
            this.resultListener = resultListener;
            if (showInCar && !(LayerManager.get().getTop() instanceof MirrorPermissionLayer)) {
                MirrorPermissionLayer layer = new MirrorPermissionLayer();
                layer.initData(permissions);
                LayerManager.get().add(layer);
            }
            L.d(TAG, "skip when permissions same");
            return;
        }
        RequestPermissionAction action = new RequestPermissionAction();
        action.permissions = permissions;
        action.resultListener = resultListener;

        LinkedList<RequestPermissionAction> actions = pendingActions;
        L.d(TAG, "requestPermission actions size() = " + actions.size() + ", state = " + this.state);
        // Dispatch right away only when nothing is queued and the manager is idle. Otherwise the
        // action waits until endRequestPermission or removeRequest sends the next check message.
        if (actions.isEmpty() && (this.state == STATE_END || this.state == STATE_UNKNOWN)) {
            actions.addFirst(action);
            handler.sendEmptyMessage(MSG_CHECK_PERMISSION);
        } else {
            actions.addFirst(action);
        }
    }

    /**
     * Runs on the main thread, posted by startRequest. It decides between the phone activity and
     * the car mirror layer, and defers either one while the app is in the background.
     */
    private void checkPermissionsAndRequest(final List<CheckingPermission> permissions,
                                            Activity activity,
                                            PermissionCheck.RequestResultListener resultListener) {
        boolean onShowCar = showPermissionOnCar();
        boolean hasOnlyGrantCastScreen = false;
        // True only when every other permission is granted and the cast screen permission already has projection
        CheckingPermission castScreenPermission = null;
        // The loop stops at the first other permission that is not granted, so a cast permission
        // after it is never recorded. Example: [A denied, cast] gives false; [cast, A granted]
        // gives true only if the cast permission has projection.
        boolean othersGranted = true;
        for (CheckingPermission permission : permissions) {
            if (permission instanceof CheckingCastScreenPermission) {
                castScreenPermission = permission;
                continue;
            }
            if (permission.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT) {
                othersGranted = false;
                break;
            }
        }
        if (othersGranted && castScreenPermission != null) {
            hasOnlyGrantCastScreen = ((CheckingCastScreenPermission) castScreenPermission).hasProjectionPermission();
        }
        boolean appStarted = ActivityStackManager.getInstance().isAppStarted();
        L.d(TAG, "checkFennoRaPermissions: showPermissionOnCar = " + showPermissionOnCar() +
                ", hasOnlyGrantCastScreen = " + hasOnlyGrantCastScreen + ", activity = " + activity + ",isAppStart = "
                + appStarted + ", permissions = " + permissions);
        // Phone path: used when not showing on the car, or when only an already projected cast
        // permission is left. In the background, prepareRequest is stored as the front callback
        // and the request resumes when an activity comes to the front.
        if (!showPermissionOnCar() || hasOnlyGrantCastScreen) {
            if (!appStarted) {
                MyActivityStackListener.setFrontListener(activityStackListener, () -> {
                    PermissionRequestManager.this.prepareRequest(permissions, resultListener, activity);
                });
                L.d(TAG, "App background");
                return;
            } else {
                MyActivityStackListener.setFrontListener(activityStackListener, null);
            }
        } else {
            // Car path in the background: the front callback holds the layer weakly. The layer is
            // pushed at once only if car mode was active when the method started.
            if (!appStarted) {
                MirrorPermissionLayer layer = new MirrorPermissionLayer();
                BackgroundOnShowFrontListener listener = new BackgroundOnShowFrontListener(layer, permissions, resultListener);
                MyActivityStackListener.setFrontListener(activityStackListener, listener);
                if (onShowCar) {
                    layer.initData(permissions);
                    LayerManager.get().add(layer);
                }
                return;
            } else {
                MyActivityStackListener.setFrontListener(activityStackListener, null);
            }
        }

        // Foreground in both paths: the deferred callback was cleared above, and the list and
        // listener are stored before the activity starts so it can read them.
        this.permissionList.clear();
        this.permissionList.addAll(permissions);
        this.resultListener = resultListener;
        launchPermissionActivity(activity, true);
    }

    /**
     * Called on the handler thread when an action is dispatched.
     */
    private void startRequest(final List<CheckingPermission> permissions, PermissionCheck.RequestResultListener resultListener) {
        Activity lastActivity = ActivityStackManager.getInstance().getLastRemainActivity();
        if (lastActivity != null) {
            // The check runs on the main thread, while the state is set to START here at once.
            CBThreadPoolExecutor.runOnMainThread(() -> {
                checkPermissionsAndRequest(permissions, lastActivity, resultListener);
            });
        } else {
            // With no activity to start from, the request fails at once and the next action is
            // tried. The state is left unchanged, so that action can still be dispatched.
            L.d(TAG, "startRequest no activity remains");
            if (resultListener != null) {
                resultListener.onResult(false);
            }
            handler.sendEmptyMessage(MSG_CHECK_PERMISSION);
            return;
        }
        // START is set as soon as the check is posted, before any activity exists, so
        // isRequestState reports busy from this point; preRequestPermission later moves it to
        // REQUESTING.
        this.state = STATE_START;
        L.d(TAG, "STATE_START");
        PermissionBridge.getImpl().onReadyRequestPermission();
    }

    private void prepareRequest(List<CheckingPermission> permissions, PermissionCheck.RequestResultListener resultListener, Activity activity) {
        this.permissionList.clear();
        this.permissionList.addAll(permissions);
        this.resultListener = resultListener;
        launchPermissionActivity(activity, true);
    }

    /**
     * The boolean extra is true on the direct path and false when resumed by
     * BackgroundOnShowFrontListener. On the direct path the bridge is notified here and again by
     * startRequest.
     */
    private void launchPermissionActivity(Activity activity, boolean startVoice) {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).lightScreenAndDarkLater();
        }
        PermissionBridge.getImpl().onReadyRequestPermission();
        Intent intent = new Intent(activity, PermissionRequestActivity.class);
        intent.putExtra("PermissionRequestActivity", startVoice);
        activity.startActivity(intent);
    }

    /**
     * Marks the manager idle, clears the listener's front and activity tracking, and triggers the
     * next queued action.
     */
    public void endRequestPermission() {
        this.state = STATE_END;
        activityStackListener.reset();
        handler.sendEmptyMessage(MSG_CHECK_PERMISSION);
        L.d(TAG, "STATE_END");
    }

    public CheckingPermission getCheckingPermission() {
        return currentPermission;
    }

    /**
     * Returns the live list, so changes made through it affect isSamePermission and
     * preRequestPermission.
     */
    public ArrayList<CheckingPermission> getCheckingPermissionList() {
        return permissionList;
    }

    public String getContent() {
        return content;
    }

    public PermissionCheck.RequestResultListener getListener() {
        return resultListener;
    }

    public boolean isRequestState() {
        return state == STATE_REQUESTING || state == STATE_START;
    }

    /**
     * True while a current permission is set, unless PermissionRequestActivity is on top and
     * reports a setting resume. currentPermission is set by preRequestPermission and cleared only
     * by reset.
     */
    public boolean isRequesting() {
        boolean settingResume = false;
        Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
        if (topActivity instanceof PermissionRequestActivity) {
            PermissionRequestActivity permissionActivity = (PermissionRequestActivity) topActivity;
            settingResume = permissionActivity.getSettingResume();
        }
        boolean result = !(topActivity instanceof PermissionRequestActivity && settingResume)
                && currentPermission != null;
        L.d(TAG, "isRequesting: result=" + result + " : topActivity=" + topActivity +
                " ,settingResume=" + settingResume + " ,checkingPermission=" + currentPermission);
        return result;
    }

    /**
     * Compares sizes, then tests membership with contains, so order and duplicates are not matched
     * exactly. Example: [A, A] against the stored [A, B] has equal size and every element is
     * found, so it returns true. Two empty lists are also treated as the same.
     */
    public boolean isSamePermission(List<CheckingPermission> permissions) {
        if (permissions == null) {
            return false;
        }
        if (permissions.size() != this.permissionList.size()) {
            return false;
        }
        for (CheckingPermission permission : permissions) {
            if (!permissionList.contains(permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops the head so the next preRequestPermission reads the following permission; does nothing
     * on an empty list.
     */
    public void moveToNextPermission() {
        if (permissionList.size() > 0) {
            permissionList.remove(0);
        }
    }

    /**
     * quit stops the looper and drops pending check messages. The state, list and listener are not
     * reset here.
     */
    public void onDestroy() {
        if (activityStackListener != null) {
            ActivityStackManager.getInstance().removeActivityLifeListener(activityStackListener);
        }
        pendingActions.clear();
        try {
            permissionThread.interrupt();
            permissionThread.quit();
        } catch (Exception ex) {
            L.e(TAG, ex);
        }
        instance = null;
    }

    /**
     * The listener is called at most once and then cleared, so a repeated result is not delivered
     * twice. The deferred front callback is cleared too. The state is not changed;
     * endRequestPermission does that.
     */
    public void onPermissionResult(boolean granted) {
        L.ps(TAG, "onPermissionResult = " + granted);
        if (resultListener != null) {
            resultListener.onResult(granted);
            resultListener = null;
        }
        MyActivityStackListener.setFrontListener(activityStackListener, null);
    }

    /**
     * Enters REQUESTING with the head of the list and takes its phone-side text as content. With
     * an empty list it only logs, and state and currentPermission stay as they were.
     */
    public void preRequestPermission() {
        if (permissionList.size() > 0) {
            this.state = STATE_REQUESTING;
            currentPermission = permissionList.get(0);
            content = currentPermission.getContentOnPhone();
            L.d(TAG, "STATE_REQUESTING");
        } else {
            L.ps(TAG, "error permissionList size = 0");
        }
    }

    /**
     * If PermissionRequestActivity is on top, its resume count is reset, and it is finished only
     * for the easy-connecting setting permission. No check message is sent in that branch. Either
     * way the manager becomes idle and the listener is dropped without a result.
     */
    public void removeRequest(PermissionCheck.RequestResultListener listener) {
        L.d(TAG, "listener = " + listener + "thisListener" + this.resultListener);
        Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
        if (topActivity instanceof PermissionRequestActivity) {
            PermissionRequestActivity activity = (PermissionRequestActivity) topActivity;
            activity.setResumeTimes(0);
            if (currentPermission != null && currentPermission.isEasyConnectingSettingPermission()) {
                topActivity.finish();
            }
        } else {
            handler.sendEmptyMessage(MSG_CHECK_PERMISSION);
        }
        this.state = STATE_END;
        L.d(TAG, "STATE_END");
        this.resultListener = null;
    }

    /**
     * Clears the request data but not the state or the queue. A layer is popped only if the top
     * one is a MirrorPermissionLayer.
     */
    public void reset() {
        resultListener = null;
        content = null;
        currentPermission = null;
        this.permissionList.clear();
        if (LayerManager.get().getTop() instanceof MirrorPermissionLayer) {
            LayerManager.get().pop();
        }
    }

    /**
     * Drops the active listener and every queued action without calling their listeners.
     */
    public void resetListener() {
        this.resultListener = null;
        pendingActions.clear();
        L.d(TAG, "resetListener");
    }

    /**
     * All three conditions must hold: mirror data is being received, the car is connected, and
     * cover mode is on.
     */
    public boolean showPermissionOnCar() {
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        return MediaProjectService.isDataReceiving()
                && pxcForCar.isConnecting() && pxcForCar.isCoverMode();
    }

    private final class PermissionHandler extends Handler {

        public PermissionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_PERMISSION: {
                    // While speech is active, dispatch is postponed. Earlier messages are removed
                    // first so that only one delayed retry is pending, and the check repeats every
                    // 1000 ms until speech stops.
                    boolean isSpeechAlive = VoiceBridge.getImpl().isSpeechAlive();
                    L.d(TAG, "handleMessage actions size = " + pendingActions.size()
                            + ", state = " + state + ", speech is Alive = " + isSpeechAlive);
                    if (isSpeechAlive) {
                        this.removeMessages(MSG_CHECK_PERMISSION);
                        this.sendEmptyMessageDelayed(MSG_CHECK_PERMISSION, 1000L);
                    } else if ((state == STATE_END || state == STATE_UNKNOWN) && !pendingActions.isEmpty()) {
                        RequestPermissionAction action = pendingActions.pollLast();
                        if (action != null) {
                            // When every permission in the action is already granted, the listener
                            // is told true at once and no activity is launched. The state stays
                            // END/UNKNOWN, and a new message is sent so the remaining actions
                            // are checked next.
                            if (PermissionCheck.isAllPermissionOk(action.permissions)) {
                                if (action.resultListener != null) {
                                    action.resultListener.onResult(true);
                                }
                                this.sendEmptyMessage(MSG_CHECK_PERMISSION);
                            } else {
                                startRequest(action.permissions, action.resultListener);
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    public interface OnShowFrontListener {
        void showFront();
    }

    /**
     * Delivers the deferred front callback once, 1000 ms after the first activity start or resume
     * since the last setFrontListener or reset. It also tracks a started permission activity so it
     * can be finished when another activity covers it.
     */
    private static class MyActivityStackListener extends ActivityStackManager.OnActivityLifeListener {

        private boolean frontShown;
        private OnShowFrontListener frontListener;
        private PermissionRequestActivity permissionActivity;

        /**
         * Static so the outer class can replace the callback. Clearing frontShown lets the next
         * start or resume schedule delivery again.
         */
        static void setFrontListener(MyActivityStackListener listener, OnShowFrontListener frontListener) {
            L.d(TAG, "init");
            listener.frontListener = frontListener;
            listener.frontShown = false;
            listener.permissionActivity = null;
        }

        public MyActivityStackListener() {
            frontShown = false;
        }

        /**
         * The callback is read when the delayed task runs, so a setFrontListener(null) within that
         * second cancels it. It is cleared after one call.
         */
        private void notifyFrontListener() {
            L.d(TAG, "firstFront showFrontListener = " + frontListener);
            if (frontListener != null) {
                frontListener.showFront();
                frontListener = null;
            }
        }

        private void showPermissionWhenFront() {
            L.d(TAG, "showPermissionWhenFront: " + frontShown);
            // The flag makes a burst of lifecycle events within the window schedule only one
            // delayed delivery.
            if (!frontShown) {
                frontShown = true;
                CBThreadPoolExecutor.runOnMainThread(this::notifyFrontListener, 1000L);
            }
        }

        @Override
        public void onActivityResume(Activity activity) {
            showPermissionWhenFront();
        }

        @Override
        public void onActivityStart(Activity activity) {
            showPermissionWhenFront();
            // When another activity starts after the permission activity, a foreground check runs
            // 300 ms later. The pending check is removed first so only one is queued.
            if (activity instanceof PermissionRequestActivity) {
                this.permissionActivity = (PermissionRequestActivity) activity;
                CBThreadPoolExecutor.removeOnMainDelayRunnable(this.checkForegroundRunnable);
            } else if (this.permissionActivity != null) {
                CBThreadPoolExecutor.removeOnMainDelayRunnable(this.checkForegroundRunnable);
                CBThreadPoolExecutor.runOnMainThread(this.checkForegroundRunnable, 300L);
            }
        }

        private final Runnable checkForegroundRunnable = new Runnable() {
            @Override
            public void run() {
                PermissionRequestManager manager = PermissionRequestManager.getManager();
                boolean requesting = manager.isRequesting();
                Activity top = ActivityStackManager.getInstance().getTopActivity();
                boolean isTopPermissionActivity = top instanceof PermissionRequestActivity;
                boolean isAppStarted = ActivityStackManager.getInstance().isAppStarted();
                // Finishes the permission activity only when the app is started, a permission is
                // being requested, and the permission activity was seen but is not on top.
                if (isAppStarted && requesting && permissionActivity != null && !isTopPermissionActivity) {
                    permissionActivity.finish();
                    L.e(TAG, "skip request permission when permission background");
                }
            }
        };

        /**
         * Does not clear frontListener; only setFrontListener replaces it.
         */
        public void reset() {
            L.d(TAG, "reset");
            frontShown = false;
            permissionActivity = null;
        }
    }

    /**
     * Resumes a car-mode request that was deferred while the app was in the background. The layer
     * is held weakly: if it has been collected, or no activity remains, the request is only logged
     * and is not resumed.
     */
    private static class BackgroundOnShowFrontListener implements OnShowFrontListener {

        private final List<CheckingPermission> permissions;
        private final PermissionCheck.RequestResultListener resultListener;
        private final WeakReference<MirrorPermissionLayer> layerReference;

        public BackgroundOnShowFrontListener(MirrorPermissionLayer layer, List<CheckingPermission> permissions, PermissionCheck.RequestResultListener resultListener) {
            this.layerReference = new WeakReference<>(layer);
            this.permissions = permissions;
            this.resultListener = resultListener;
        }

        @Override
        public void showFront() {
            PermissionRequestManager manager = PermissionRequestManager.getManager();
            MirrorPermissionLayer layer = layerReference.get();
            Activity activity = ActivityStackManager.getInstance().getLastRemainActivity();
            if (layer == null) {
                L.e(TAG, "showFront layer null");
            } else if (activity == null) {
                L.e(TAG, "showFront activity null");
            } else {
                // The layer is notified only if car mode is still active and a mirror layer is on
                // top when the app comes to the front.
                if (manager.showPermissionOnCar() && (LayerManager.get().getTop() instanceof MirrorPermissionLayer)) {
                    layer.firstFont();
                }
                MyActivityStackListener.setFrontListener(manager.activityStackListener, null);
                // Restores the list and listener before launching, because the activity reads them
                // from the manager; startVoice is false on this path.
                PermissionRequestManager.restoreRequest(manager, permissions, resultListener);
                manager.launchPermissionActivity(activity, false);
            }
        }
    }

    /**
     * Static so the static nested listener can set the manager's private fields. It does the same
     * as prepareRequest, but without launching an activity.
     */
    static void restoreRequest(PermissionRequestManager manager, List<CheckingPermission> permissions, PermissionCheck.RequestResultListener listener) {
        manager.permissionList.clear();
        manager.permissionList.addAll(permissions);
        manager.resultListener = listener;
    }
}
