/*
 * Routes projection events from the car-connection layer into the phone UI. A lazily created
 * singleton keeps a weak reference to the current BaseActivity, a static projection type, and a
 * PresentationCreator that holds presentations keyed by display id. Car touch, back and home input
 * goes first to a presentation showing on that display, and otherwise falls back to the activity
 * or to the top of the activity stack. A projection type change releases the presentation for that
 * display and notifies the bridge and the activity; onAttachedDisplayToWindow builds a new one for
 * whatever type is current. Media projection requests reuse an existing projection or are posted
 * to an activity, and a delayed check resets the callback if that activity dies.
 */
package net.fennora.sytaren.common.base;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.AppStackChecker;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.HomeBaseActivity;
import net.fennora.sytaren.TrueMirrorService;
import net.fennora.sytaren.ble.BleDeviceInfoManager;
import net.fennora.sytaren.ble.BleDispatcher;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.CarConnectConfirmDialog;
import net.fennora.sytaren.common.SendService;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.base.mirror.VirtualScreenRootManager;
import net.fennora.sytaren.common.bluetoothpair.BluetoothAutoLinkHelper;
import net.fennora.sytaren.common.dialog.LockShade;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.dialog.VirtualShadeFactory;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.ec.ReflectUtil;
import net.fennora.sytaren.layer.TwinSpaceMoreAppLayer;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.utils.EasyConnectListenerForVoice;
import net.fennora.sytaren.system.fragment.personal.HUDMainFragment;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DangerPermissionCheckHelper;
import net.fennora.sytaren.utils.FloatWindowOnBackgroudManager;
import net.fennora.sytaren.utils.KeyboardStatus;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MutePlayManager;
import net.fennora.sytaren.utils.OpenAndSafeDriveAppState;
import net.fennora.sytaren.utils.WechatUtil;

public class IBaseActivityImpl implements IBaseActivity {
    private static final String TAG = "IBaseActivityImpl";
    /**
     * Created only by getInstance and kept for the life of the process; it holds just the
     * application context, so it never pins an activity in memory.
     */
    private static IBaseActivityImpl sInstance;
    private final Context context;
    /**
     * Weak, so the singleton does not outlive or leak the activity; setActivity fills it, and
     * onActivityDestroy and releaseActivity empty it, after which getActivity falls back to the
     * activity stack.
     */
    private WeakReference<BaseActivity> activityRef;
    /**
     * True from the moment the restart dialog is shown until that dialog is dismissed; read
     * through isRestarting.
     */
    private boolean restarting = false;
    /**
     * Owns the presentations keyed by display id; every input, attach and detach path looks up or
     * releases presentations here.
     */
    private final PresentationCreator presentationCreator = new PresentationCreator();
    /**
     * A single reused instance, so the confirm dialog it holds survives across connection attempts
     * and a second request can see that it is already showing.
     */
    private final ConnectDialogRunnable connectDialogRunnable = new ConnectDialogRunnable();
    /**
     * Static and shared by every type check below; only onProjectionTypeChanged writes it.
     */
    private static ProjectionType sProjectionType = ProjectionType.STANDARD;//默认标准模式

    private IBaseActivityImpl(Context context) {
        this.context = context;
    }


    /**
     * The context argument matters only on the first call; later calls return the existing
     * instance and ignore it.
     */
    public static IBaseActivityImpl getInstance(Context context) {
        if (sInstance == null) {
            if (context == null) {
                L.i(TAG, "use application context");
                // A null context on the first call falls back to the application object, so the
                // singleton is always built from an application context.
                context = MainApplication.getInstance();
            }

            sInstance = new IBaseActivityImpl(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void clearSplitScreenLayerStack(int id) {
        VirtualScreenRootManager.get().clearStack(id);
    }

    @Override
    public void dispatchTouchEventFromCar(MotionEvent event, int displayId) {
        // In virtual-map mode car touches are dropped outright, before any presentation lookup.
        if (isVirtualMapType()) {
            L.d(TAG, "skip touch event when is virtual map");
            return;
        }

        // A presentation showing on the target display takes priority over the activity for touch
        // input.
        MirrorBasePresentation presentation = presentationCreator.getPresentation(displayId);
        if (presentation != null && presentation.isShowing()) {
            presentation.dispatchTouchEvent(event);
        } else {
            BaseActivity baseActivity = getActivity();
            if (baseActivity != null) {
                View baseActivityRootView = baseActivity.getDisplayArea();
                if (baseActivityRootView != null) {
                    // With no showing presentation, only split-screen mode forwards the touch to
                    // the activity's display area; in the other modes the event is dropped.
                    if (isCoverType()) {
                        baseActivityRootView.dispatchTouchEvent(event);
                    }
                }
            }
        }
    }

    @Override
    public void exitVM() {
        // Posted to the main thread because LayerManager works on views; the call returns before
        // the back action runs.
        CBThreadPoolExecutor.runOnMainThread(() -> LayerManager.get().pressMirrorBack());
    }

    @Override
    public AccessibilityService getAccessibilityService() {
        return SendService.getInstance();
    }

    public BaseActivity getActivity() {
        // Prefers the registered activity and falls back to the top of the stack only when that
        // top is a BaseActivity; callers must still handle a null result.
        BaseActivity baseActivity = this.activityRef != null ? this.activityRef.get() : null;
        if (baseActivity == null) {
            Activity top = ActivityStackManager.getInstance().getTopActivity();
            if (top instanceof BaseActivity) {
                baseActivity = (BaseActivity) top;
            }
        }
        if (baseActivity == null) {
            L.e(TAG, "getActivity null!!");
        }
        return baseActivity;
    }

    @Override
    public View getDisplayRootView(int displayId) {
        // Unlike getActivity, this uses only the weak reference, so it returns null when no
        // activity is registered, even if one sits on the stack.
        BaseActivity baseActivity = this.activityRef != null ? this.activityRef.get() : null;
        if (baseActivity != null) {
            // Split-screen mode returns the presentation's root view; the other modes return the
            // activity's display area, but only while the activity is showing.
            if (isCoverType()) {
                MirrorBasePresentation presentation = presentationCreator.getPresentation(displayId);
                if (presentation != null && presentation.isShowing()) {
                    return presentation.getRootView();
                }
            } else if (baseActivity.isShowing()) {
                return baseActivity.getDisplayArea();
            }
        }
        return null;
    }

    @Override
    public String getForegroundPackageName() {
        return CheckFrontAppUtils.getForegroundPackageName();
    }

    @Override
    public boolean isAccessibilityEnable() {
        return WechatUtil.isEnable(MainApplication.getInstance());
    }

    public boolean isCoverType() {
        // "Cover" and split-screen are the same state here; isSplitScreenType simply delegates to
        // this check.
        return sProjectionType == ProjectionType.SPLIT_SCREEN;
    }

    @Override
    public boolean isDisplayAttached(int displayId) {
        MirrorBasePresentation presentation = presentationCreator.getPresentation(displayId);
        if (presentation != null) {
            // The presentation found for an id must also report that same id; if it does not, the
            // mismatch is logged and false is returned.
            if (presentation.getDisplayId() == displayId) {
                return presentation.isShowing();
            }
            L.d(TAG, "mirrorBasePresentation id " + presentation.getDisplayId() + "!=" + displayId);
        } else {
            L.d(TAG, "mirrorBasePresentation is null");
        }
        return false;
    }

    @Override
    public boolean isKeyboardShowed() {
        return KeyboardStatus.isKeyboardShow();
    }

    public boolean isMirrorType() {
        return sProjectionType == ProjectionType.TRUE_MIRROR;
    }

    @Override
    public boolean isOnForeground() {
        return ActivityStackManager.getInstance().isAppStarted();
    }

    public MirrorBasePresentation getPresentation() {
        // The no-argument form resolves to the default display id held by MediaProjectService.
        return getPresentation(MediaProjectService.getInstance().getDefaultDisplayId());
    }

    public MirrorBasePresentation getPresentation(int displayId) {
        return presentationCreator.getPresentation(displayId);
    }

    public String getTransferDisconnectText() {
        String text;
        // transport types 0 and 1 are USB connections
        switch (PXCForCar.getTransportType()) {
            case 0:
            case 1:
                text = context.getString(R.string.usb_transfer_disconnect);
                break;
            // Any value other than 0 or 1, for example 2, gets the wifi disconnect text.
            default:
                text = context.getString(R.string.wifi_disconnect);
                break;
        }
        return text;
    }

    public boolean isRestarting() {
        return restarting;
    }

    @Override
    public boolean isSplitScreenType() {
        return isCoverType();
    }

    @Override
    public boolean isStandardType() {
        return sProjectionType == ProjectionType.STANDARD;
    }

    @Override
    public boolean isStop() {
        BaseActivity baseActivity = this.activityRef != null ? this.activityRef.get() : null;
        return baseActivity != null && baseActivity.isStop();
    }

    @Override
    public boolean isVirtualMapType() {
        return sProjectionType == ProjectionType.VIRTUAL_MAP;
    }

    @Override
    public void lightScreen() {
        BaseActivity baseActivity = getActivity();
        if (baseActivity != null) {
            baseActivity.lightScreen();
        }
    }

    @Override
    public void lightScreenAndDarkLater() {
        BaseActivity baseActivity = getActivity();
        if (baseActivity != null) {
            baseActivity.lightScreenAndDarkLater();
        }
    }

    public void onActivityDestroy(BaseActivity activity) {
        // The identity check stops an older activity's destroy from clearing a newer activity that
        // setActivity has already registered.
        if (activityRef != null && activityRef.get() == activity) {
            activityRef.clear();
        }
    }

    @Override
    public void onAttachedDisplayToWindow(Display display, int initWidth, int init_height) {
        // The presentation is built for whichever projection type is current at attach time, so a
        // type change made before the attach decides which kind is created.
        presentationCreator.createShowPresentation(display, initWidth, init_height, sProjectionType);
    }

    @Override
    public void onCarBackPressed(int displayId) {
        // When a permission fragment is on top and this is its first request, the car back press
        // is swallowed so the permission prompt is not dismissed.
        if (ActivityBridge.getImpl().isTopDangerFragment()) {
            if (DangerPermissionCheckHelper.isFirstRequest()) {
                return;
            }
        }

        MirrorBasePresentation presentation = presentationCreator.getPresentation(displayId);
        if (presentation != null && presentation.isShowing()) {
            presentation.onCarBackPressed();
        } else {
            // With no presentation showing, the back press goes to whatever activity tops the
            // stack, which need not be a BaseActivity.
            Activity top = ActivityStackManager.getInstance().getTopActivity();
            if (top != null) {
                top.onBackPressed();
            }
        }
    }

    @Override
    public void onCarHomePressed(int displayId) {
        // Home is handled only by a showing presentation; unlike back, it has no activity
        // fallback.
        MirrorBasePresentation presentation = presentationCreator.getPresentation(displayId);
        if (presentation != null && presentation.isShowing()) {
            presentation.onCarHomePressed();
        }
    }

    @Override
    public void onCarOrientationChanged(int orientation) {
    }

    @Override
    public Display onCreateSystemDisplay(int displayId, int width, int height, int dpi, Surface surface) {
        return null;
    }

    @Override
    public void onDetachedDisplayFromWindow(int displayId) {
        // Frees the presentation for the detached display so a later attach builds a fresh one.
        presentationCreator.releasePresentation(displayId, "onDetachedDisplayFromWindow");
    }

    @Override
    public void onOldEasyConnected(boolean connected) {
        BaseActivity baseActivity = getActivity();
        if (baseActivity != null) {
            baseActivity.OnOldEasyConnect(connected);
        }
    }

    @Override
    public void onProjectionConnectStatusChange(boolean connected) {
        BaseActivity baseActivity = getActivity();
        if (baseActivity != null) {
            baseActivity.onProjectionStatusChanged(connected);
        }

        // These listeners are told about every connect state change, whether or not an activity is
        // available.
        EasyConnectListenerForVoice.getInstance().onEasyConnect(connected);
        OpenAndSafeDriveAppState.getInstance().onEasyConnect(connected);
        MutePlayManager.get().onProjectionStateChange(connected);

    }

    @Override
    public void onProjectionDataStartTransfer() {
        // Only the registered activity is notified, with no stack fallback; the Bluetooth helper
        // is told in every case.
        if (this.activityRef != null) {
            BaseActivity baseActivity = activityRef.get();
            if (baseActivity != null) {
                baseActivity.onProjectionDataStartTransfer();
            }
        }
        BluetoothAutoLinkHelper.getInstance().onProjectionDataStart();
    }

    @Override
    public void onProjectionDataStopTransfer(ProjectionStopReason reason) {
        L.e(TAG, "onProjectionDataStopTransfer() " + reason);
        // Posted to the main thread because it shows a Toast.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            // The default text depends on transport type; only UN_SUPPORT_COMMAND swaps in the
            // transport-error text, and every other reason keeps the default.
            String reasonText = getTransferDisconnectText();
            switch (reason) {
                case TIMEOUT_CONTROL:
                case TIMEOUT_DATA:
                    reasonText = getTransferDisconnectText();
                    break;
                case UN_SUPPORT_COMMAND:
                    reasonText = context.getString(R.string.usb_transport_error);
                    break;
                default:
                    break;
            }

            // No toast appears while a reconnect is in progress, so a brief drop during
            // reconnection does not alarm the user.
            if (!PXCService.getInstance(context).getPXCForCar().isConnecting()) {
                Toast.makeText(context, reasonText, Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    public void onProjectionOverlayStartTransfer(int status) {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            // Status 2 shows a lock shade that can be dismissed by touching outside; any other
            // status dismisses every virtual shade.
            if (status == 2) {
                LockShade shade = VirtualShadeFactory.create(LockShade.class);
                if (shade != null) {
                    shade.setCanceledOnTouchOutside(true);
                    shade.showWhenECConnect();
                }
            } else {
                VirtualShadeFactory.dismissAll();
            }
        });
    }

    @Override
    public void onProjectionTypeChanged(ProjectionType projectionType, int projectionDisplayId) {
        // A repeated type is ignored, so the current presentation is not torn down for nothing.
        if (sProjectionType == projectionType) {
            L.e(TAG, "mirror type is same,skip " + projectionType);
            return;
        }
        // Checked against the old value before it is overwritten: leaving split-screen mode pops
        // every fragment it pushed.
        if (sProjectionType == ProjectionType.SPLIT_SCREEN) {
            L.d(TAG, "COVER switch other invoke popAllFragment");
            ActivityBridge.getImpl().popAllFragment();
        }

        // Written before the release and the notifications, so everything below sees the new type.
        sProjectionType = projectionType;
        L.d(TAG, String.format("onProjectionTypeChanged() type:%s", projectionType));

        // Only the presentation for the given display is released; the replacement is created on
        // the next onAttachedDisplayToWindow.
        presentationCreator.releasePresentation(projectionDisplayId, "onProjectionTypeChanged: " + sProjectionType);

        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        // Screen-type inference runs only when the new type is true mirror or split screen and the
        // car link reports true-mirror support.
        if ((projectionType == ProjectionType.TRUE_MIRROR
                || projectionType == ProjectionType.SPLIT_SCREEN)
                && pxcForCar.isEcTrueMirror()) {
            pxcForCar.inferProjectionScreenType();
        }
        ActivityBridge.getImpl().onProjectionTypeChanged(projectionType);

        // The bridge is always notified, but the activity only if the weak reference still holds
        // it.
        BaseActivity baseActivity = this.activityRef != null ? this.activityRef.get() : null;
        if (baseActivity != null) {
            baseActivity.onProjectionTypeChanged(projectionType);
        }
    }

    @Override
    public void onReceiveClientInfo(ECP_C2P_CLIENT_INFO clientInfo) {
        // getActivity already falls back to the stack top, so this else branch runs only when no
        // BaseActivity is reachable at all.
        BaseActivity baseActivity = getActivity();
        if (baseActivity != null) {
            baseActivity.onReceiveClientInfo(clientInfo);
        } else {
            L.d(TAG, "weak activity null");
            Activity top = ActivityStackManager.getInstance().getTopActivity();
            if (top instanceof BaseActivity) {
                ((BaseActivity) top).onReceiveClientInfo(clientInfo);
            } else {
                L.d(TAG, "not in BaseActivity");
            }
        }
    }

    public void onReceiveClientInfoEnd() {
        if (this.activityRef != null) {
            BaseActivity baseActivity = activityRef.get();
            if (baseActivity != null) {
                baseActivity.onReceiveClientInfoEnd();
            }
        }
    }

    @Override
    public void onReleaseSystemDisplay(int displayId) {
    }

    @Override
    public void onSetTrueMirror(boolean trueMirror) {
        // Turning true mirror on suppresses the background float window; turning it off cancels
        // the pending stack-check runnable.
        if (trueMirror) {
            FloatWindowOnBackgroudManager.getInstance(MainApplication.getInstance()).dontShow();
        } else {
            AppStackChecker.removeRunnable();
        }
    }

    @Override
    public void onSettingChange(String key, int value) {
        // Setting changes reach only the registered activity and are dropped when none is held.
        BaseActivity baseActivity = this.activityRef != null ? this.activityRef.get() : null;
        if (baseActivity != null) {
            baseActivity.onSettingChange(key, value);
        }
    }

    @Override
    public void openPage(int page) {
        L.d(TAG, "openPage: " + page);
        // Only page 5 is handled, by opening the more-apps layer; every other page id is just
        // logged.
        if (page == 5) {
            CBThreadPoolExecutor.runOnMainThread(() -> {
                // The speech layer is skipped when reading the top, so the layer is not stacked
                // twice behind a speech overlay.
                if (LayerManager.get().getTopExcludeSpeech() instanceof TwinSpaceMoreAppLayer) {
                    L.d(TAG, "openPage: TwinSpaceMoreAppLayer is front,ignore this!");
                } else {
                    LayerManager.get().add(new TwinSpaceMoreAppLayer());
                }
            });
        }
    }

    @Override
    public void refreshConnectState() {
        BaseActivity baseActivity = getActivity();
        if (baseActivity != null) {
            baseActivity.refreshConnectState();
        }
    }

    /**
     * Empties the weak reference without replacing it, so later getActivity calls rely on the
     * activity stack.
     */
    public void releaseActivity() {
        if (activityRef != null) {
            activityRef.clear();
        }
    }

    public void removeCoverWhenClearClientInfo() {
        Activity top = ActivityStackManager.getInstance().getTopActivity();
        // Only a HomeBaseActivity on top has a cover to remove; for any other top activity this
        // does nothing.
        if (top instanceof HomeBaseActivity) {
            ((HomeBaseActivity) top).removeCover();
        }
    }

    @Override
    public void requestMediaProjection(OnRequestMediaProjectionCallback callback) {
        // An existing projection is handed straight back with -1 as the second argument, and no
        // activity is involved.
        MediaProjection mediaProjection = MediaProjectImageAvailableListener.getMediaProjection();
        Activity top = ActivityStackManager.getInstance().getTopActivity();
        if (mediaProjection != null) {
            if (null != callback) {
                callback.onResult(mediaProjection, -1);
            }
            return;
        }

        // Captured now, before posting, to choose the delay; the posted task re-reads foreground
        // state when it runs.
        boolean isFinishOrDestroyed = top != null && (top.isFinishing() || top.isDestroyed() || !ActivityStackManager.getInstance().isAppStarted());//接受应用在前台但是状态是destroyed了
        boolean isForeground = ActivityStackManager.getInstance().isAppStarted();
        boolean isUSBConnect = false;
        ECP_C2P_CLIENT_INFO clientInfo = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().getClientInfo();
        if (clientInfo != null) {
            int transportType = clientInfo.getTransportType();
            isUSBConnect = transportType == 0 || transportType == 1;
        }

        L.d(TAG, "isFinishingOrNotStart = " + isFinishOrDestroyed + ", isAppStarted = " + isForeground + ",isUSBConnect = " + isUSBConnect);

        // The request waits 1000 ms when the top activity is finishing or destroyed, when the app
        // is not started, or on USB, and otherwise runs at once. For example, transport type 1
        // with a healthy foreground activity still waits 1000 ms.
        CBThreadPoolExecutor.runOnMainThread(() -> requestMediaProjectionFromActivity(top, callback), (isFinishOrDestroyed || isUSBConnect) ? 1000L : 0L);

    }

    @Override
    public void runOnResumeFinish(Runnable runnable) {

        // The runnable is queued on the activity to run after its resume finishes; with no
        // activity it is silently dropped.
        BaseActivity baseActivity = getActivity();
        if (baseActivity != null) {
            baseActivity.runOnceOnResumeFinished(runnable);
        }
    }

    private void requestMediaProjectionFromActivity(Activity top, OnRequestMediaProjectionCallback callback) {
        // Re-read at run time because the app may have gone to the background during the delay.
        boolean isForeground = ActivityStackManager.getInstance().isAppStarted();
        BaseActivity activity = getActivity();
        if (isForeground) {
            L.d(TAG, "activity = " + activity + "topActivity = " + top);
            // The registered BaseActivity is the preferred requester, provided it is not
            // destroyed.
            if (activity != null && !activity.isDestroyed()) {
                activity.requestMediaProjection(callback);
                // One second later the watcher resets the callback if top is destroyed and no
                // projection exists yet, so the caller is not left waiting.
                CBThreadPoolExecutor.getThreadPoolExecutor()
                        .executeDelay(new ResetWhenActivityDestroyRunnable(top, callback), 1000);
                return;
            } else {
                L.d(TAG, "isDestroyed = " + (top == null ? "" : top.isDestroyed()));
                // Without a usable BaseActivity, any live FragmentActivity on top asks for the
                // projection through TrueMirrorService instead.
                if (top instanceof FragmentActivity && !top.isDestroyed()) {
                    TrueMirrorService.requestMediaProjectionBySelf((FragmentActivity) top, callback);
                    CBThreadPoolExecutor.getThreadPoolExecutor()
                            .executeDelay(new ResetWhenActivityDestroyRunnable(top, callback), 1000);
                    return;
                }
            }
            L.d(TAG, "callback onReset");
            if (null == callback) {
                return;
            }

        } else {
            if (null == callback) {
                return;
            }
            L.d(TAG, "topActivity = " + top);
        }
        // Every path that did not hand off a request ends here, and the callback is reset when one
        // was given.
        callback.onReset();
    }

    public void setActivity(BaseActivity activity) {
        // The old reference is cleared even when the argument is null; in that case the emptied
        // reference stays in place.
        if (this.activityRef != null) {
            this.activityRef.clear();
        }
        if (activity != null) {
            this.activityRef = new WeakReference<>(activity);
        }
    }

    @Override
    public void showAuthDialog(String deviceName, String uuid) {
    }

    public void showAuthDialog(ECP_C2P_CLIENT_INFO clientInfo) {
        // Posted to the main thread so the dialog is created and shown on the UI thread.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            showConnectDialogOrAuth(clientInfo);
        });
    }

    public void showRestartDialog(String message) {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            final MirrorStandardDialog dialog = DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
            if (dialog != null) {
                dialog.setContent(message);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setEnterText(net.fennora.sytaren.system.R.string.dialog_enter);
                // The flag is cleared by the dismiss listener and set only after show, so it stays
                // false if the factory returns no dialog.
                dialog.setOnDismissListener(dialog1 -> restarting = false);
                dialog.setActionListener(new StandardDialog.OnActionListener() {
                    @Override
                    public void onCenterEnterClick() {
                        // The center button and the plain enter button both restart the app
                        // through the current activity and log when none exists.
                        super.onCenterEnterClick();
                        if (getActivity() != null) {
                            CheckFrontAppUtils.restartSelf(getActivity());
                        } else {
                            L.e(TAG, "ready restartSelf but activity == null");
                        }
                    }

                    @Override
                    public void onEnterClick() {
                        if (getActivity() != null) {
                            CheckFrontAppUtils.restartSelf(getActivity());
                        } else {
                            L.e(TAG, "ready restartSelf but activity == null");
                        }
                    }
                });
                dialog.show();
                restarting = true;
            }
        });
    }

    private void showConnectDialogOrAuth(ECP_C2P_CLIENT_INFO clientInfo) {
        // If the reflective hook reports that it handled the auth, the in-app confirm dialog is
        // skipped.
        if (ReflectUtil.onReceiveAuthConnect(clientInfo.getHUName(), clientInfo.getHUID())) {
            L.d(TAG, "auth by out dialog");
        } else {
            // The shared runnable's client info is overwritten and then run synchronously on the
            // calling thread, which is the main thread when this comes from showAuthDialog.
            connectDialogRunnable.clientInfo = clientInfo;
            connectDialogRunnable.run();
        }
    }

    public void showSeekCustomerService(String reason) {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            final BaseDialog dialog;
            // Which dialog factory builds the dialog depends on the Config flag; both results are
            // configured the same way.
            if (Config.isMotoOrEasyRide()) {
                dialog = VirtualDialogFactory.create(StandardDialog.class);
            } else {
                dialog = DialogFactory.createDialog(MirrorStandardDialog.class);
            }
            if (dialog != null) {
                dialog.setContent(reason);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setEnterText(net.fennora.sytaren.system.R.string.dialog_enter);
                dialog.setActionListener(new MirrorStandardDialog.OnActionListener() {
                    @Override
                    public void onEnterClick() {
                        super.onEnterClick();
                        Activity activity = getActivity();
                        // Opens a help web page through ACTION_VIEW; with no activity it only
                        // logs.
                        if (activity != null) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri contentUrl = Uri.parse("http://www.vendor.example/jump/qiyuhelpForClient");
                            intent.setData(contentUrl);
                            activity.startActivity(intent);
                        } else {
                            L.e(TAG, "ready restartSelf but activity == null");
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public void stopVRFromPXC(boolean sync) {
        BaseActivity activity = getActivity();
        if (activity != null) {
            activity.stopVRFromPXC(sync);
        }
    }

    @Override
    public void switchForegroundIfOnBackground() {
        BaseActivity activity = getActivity();
        if (activity != null) {
            activity.switchForegroundIfOnBackground();
        }
    }

    @Override
    public String toString() {
        // The result includes the activity's showing state only while a live activity is held.
        if (activityRef == null) {
            return super.toString();
        }

        BaseActivity baseActivity = activityRef.get();
        if (baseActivity != null) {
            return super.toString() + "{" +
                    "mActivity.isShowing =" + activityRef.get().isShowing() +
                    '}';
        } else {
            return super.toString() + "{}";
        }
    }

    /**
     * Holds the activity and callback from the request so the delayed check can inspect them
     * later.
     */
    private static class ResetWhenActivityDestroyRunnable implements Runnable {
        private final Activity activity;
        private final OnRequestMediaProjectionCallback callback;

        public ResetWhenActivityDestroyRunnable(Activity activity, OnRequestMediaProjectionCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void run() {
            // The reset fires only if the activity died before the projection was obtained; a live
            // activity or a granted projection leaves the callback alone.
            if (activity != null && callback != null && activity.isDestroyed()
                    && MediaProjectImageAvailableListener.getMediaProjection() == null) {
                L.e(TAG, "callback cancel reset !");
                callback.onReset();
            }
        }
    }

    /**
     * Keeps its dialog between runs so it can reuse the dialog or skip when one is already
     * visible; clientInfo must be set before run.
     */
    private class ConnectDialogRunnable implements Runnable {
        CarConnectConfirmDialog dialog;
        ECP_C2P_CLIENT_INFO clientInfo;

        @Override
        public void run() {
            int type = clientInfo.getTransportType();
            String huid = clientInfo.getHUID();
            String uuid = clientInfo.getUUID();
            String huName = clientInfo.getHUName();
            // A result of 1 counts as already authorized and -1 as refused, and both only log; any
            // other value, for example 0, goes on to show the dialog.
            int auth = ClientVerify.checkHUID(context, huid, uuid, huName);
            if (auth == 1) {
                L.i(TAG, "already authorized");
            } else if (auth == -1) {
                L.i(TAG, "refuse");
            } else {
                L.i(TAG, "show connect confirm dialog");

                // The mirror loading dialog is dismissed first so it cannot cover the confirm
                // dialog.
                WifiDirectHandler.getInstance(context).dismissMirrorLoadingDialog();
                // A dialog that is already showing wins, and the new client info is not applied to
                // it.
                if (null != dialog && dialog.isShowing()) {
                    L.e(TAG, "return because wifiConnectConfirmDialog: " + dialog + " isShowing");
                    return;
                }

                // The owner is the last remaining activity on the stack, and the dialog is skipped
                // when there is none or when the app is not on top.
                Activity topActivity = ActivityStackManager.getInstance().getLastRemainActivity();
                if (topActivity == null) {
                    L.e(TAG, "return because topActivity null");
                    return;
                }
                if (!CheckFrontAppUtils.isAppRunningOnTop()) {
                    L.e(TAG, "return because app running background");
                    return;
                }

                // A dialog is tied to its owner's window, so it is rebuilt whenever the owner
                // activity has changed.
                if (dialog == null) {
                    dialog = new CarConnectConfirmDialog(topActivity);
                    dialog.setOwnerActivity(topActivity);
                } else if (dialog.getOwnerActivity() != topActivity) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = new CarConnectConfirmDialog(topActivity);
                    dialog.setOwnerActivity(topActivity);
                }
                dialog.setConnectType(type);
                // The callback is replaced on every run. Cancel records a user refusal and, when
                // the HUD fragment is on top, resets its status and stops the BLE network
                // response.
                dialog.setOnBtnEventCallback(new CarConnectConfirmDialog.OnBtnEventCallback() {
                    @Override
                    public void onCancel() {
                        BaseFragment baseFragment = ActivityBridge.getImpl().getTopFragment();
                        if (baseFragment instanceof HUDMainFragment) {
                            ((HUDMainFragment) baseFragment).setTvStatusToHUD();
                            BleDispatcher.get().stopBuildNetResponse();
                        }
                        BleDeviceInfoManager.get().addUserRefuseConnect();
                    }

                    @Override
                    public void onConfirm() {

                    }
                });
                // The head-unit details are filled in only when the dialog is not already visible,
                // just before it is shown.
                if (!dialog.isShowing()) {
                    dialog.setHUName(clientInfo.getHUName());
                    dialog.setHUID(huid);
                    dialog.addProInfo(clientInfo);
                    dialog.setPhoneVersionLow(clientInfo.comparePxcVersion());
                    dialog._show();
                    // The logged flag comes from isAppStarted, although the label calls it
                    // isBackground.
                    L.w(TAG, "wifiConnectConfirmDialog: " + dialog + " show() , isBackground = " + ActivityStackManager.getInstance().isAppStarted());
                }
            }
        }
    }

}
