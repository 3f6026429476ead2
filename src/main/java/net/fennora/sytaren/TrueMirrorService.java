/*
 * Runs a foreground service whose single notification lists each active feature (EC connection,
 * projection, screen-capture mirroring) and holds the process-wide MediaProjection used for
 * mirroring. Static entry points such as onEcConnected or requestMediaProjection do not change the
 * notification themselves. They route an action intent through start2, which filters it and starts
 * the service. onStartCommand then updates the set of notification labels and, for a permission
 * result, creates the projection and hands it to SplitMirrorManager and
 * MediaProjectImageAvailableListener. The projection, the pending permission callbacks and the
 * last action are static, so they outlive any one service instance; an empty label set stops the
 * service, and losing the projection goes through stopMediaProjection.
 */
package net.fennora.sytaren;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.HashSet;
import java.util.Set;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectImageAvailableListener;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.OnRequestMediaProjectionCallback;
import net.fennora.sytaren.common.base.PresentationImageAvailableListener;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.orientation.ChangeOrientationHandle;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.ec.ProjectionPermission;
import net.fennora.sytaren.ec.ProjectionPermissionRequestUtil;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.FloatWindowOnBackgroudManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NotificationCreator;
import net.fennora.sytaren.utils.NotifyType;
import net.fennora.sytaren.utils.PendingIntentUtil;
import net.fennora.sytaren.utils.SystemNotifyManager;

/**
 * @brief TrueMirror功能相关的独立前台服务；
 * */
public class TrueMirrorService extends Service {
    /**
     * Action strings carried by the intents that start2 sends and onStartCommand switches on; an
     * action that matches no case there is ignored.
     */
    private static final String ACTION_WHEN_EC_CONNECTED = "net.fennora.carma.action.WHEN_EC_CONNECTED";
    private static final String ACTION_WHEN_EC_DISCONNECTED = "net.fennora.carma.action.WHEN_EC_DISCONNECTED";
    private static final String ACTION_WHEN_PROJECTION_CONNECTED = "net.fennora.carma.action.WHEN_PROJECTION_CONNECTED";
    private static final String ACTION_WHEN_PROJECTION_DISCONNECTED = "net.fennora.carma.action.WHEN_PROJECTION_DISCONNECTED";
    private static final String ACTION_MEDIA_PROJECTION_RESULT = "net.fennora.carma.action.MEDIA_PROJECTION_RESULT";
    private static final String ACTION_MEDIA_PROJECTION_RESET = "net.fennora.carma.action.MEDIA_PROJECTION_RESET";

    /**
     * Last action let through by start2, shared across instances; it starts empty, so the first
     * action is never filtered. It is updated only for actions that pass the filter, so after
     * EC_DISCONNECTED it stays set until a connect or projection-result action arrives.
     */
    private static String curAction = "";
    private final PXCForCar pxcForCar = PXCService.getInstance(this).getPXCForCar();

    /**
     * Pending callbacks, one slot for each request path. A non-null slot marks a request in
     * flight, so repeat requests on that path are dropped; onStartCommand invokes and clears both
     * slots when a MEDIA_PROJECTION_RESULT command arrives.
     */
    private static OnRequestMediaProjectionCallback onRequestMediaProjectionCallback;
    private static OnRequestMediaProjectionCallback onRequestMediaProjectionCallbackBySelf;
    /**
     * The projection currently held for mirroring, or null. It is set only in onStartCommand and
     * cleared only in stopMediaProjection, and both keep SplitMirrorManager and
     * MediaProjectImageAvailableListener pointing at the same value.
     */
    private static MediaProjection mediaProjection;

    /**
     * Registered for configuration changes in onCreate; on each broadcast it reads this service's
     * current orientation rather than anything in the intent and passes it to the float window
     * manager as a vertical flag.
     */
    public final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int orientation = getResources().getConfiguration().orientation;
            L.e("TrueMirrorService", "orientation changed:" + orientation);
            // Only portrait and landscape change the flag; any other orientation value leaves the
            // previous setting in place.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                FloatWindowOnBackgroudManager.getInstance(context).setmVertical(true);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                FloatWindowOnBackgroudManager.getInstance(context).setmVertical(false);
            }
        }
    };

    /**
     * Registered on each new projection with a main-looper handler, so onStop runs on the main
     * thread when the system ends the capture.
     */
    private static final MediaProjection.Callback mediaProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            super.onStop();
            // 后台使用media projection，收到onStop时更新notification（去掉Media Projection）
            L.ps("TrueMirrorService", "MediaProjection.Callback onStop()");
            // This reason is the only one for which stopMediaProjection also releases the image
            // listeners and adjusts the car connection or orientation.
            stopMediaProjection(REASON_CALLBACK_ON_STOP);
        }
    };

    /**
     * Features shown in the foreground notification. Because it is a set, adding the same type
     * twice has no effect, and its iteration order decides the order of names in the text.
     */
    private final Set<NotifyType> notificationTypes = new HashSet<>();

    /**
     * Joins the string of each type with a full-width comma and returns null when the text is
     * empty, which removeNotification2 treats as the signal to stop. Example: with EC_RUNNING and
     * PROJECTION_RUNNING the text is their two labels separated by one comma.
     */
    private Notification buildNotification() {
        StringBuilder sb = new StringBuilder();
        for (final NotifyType type : notificationTypes) {
            sb.append(getString(type.stringRes()));
            sb.append("，");
        }
        String notifyName = "";
        if (sb.length() > 0) {
            // The separator is one character long, so deleting the last character removes exactly
            // the trailing one.
            sb.delete(sb.length() - 1, sb.length());
            notifyName = sb.toString();
        }
        Notification notification = null;
        if (notifyName.length() > 0) {
            NotificationCompat.Builder builder = NotificationCreator.createFennoraNotification(notifyName);
            Intent activityIntent = new Intent();
            // Tapping the notification opens the component returned by CheckFrontAppUtils and
            // brings an existing task forward where possible.
            activityIntent.setComponent(CheckFrontAppUtils.getComponentName());
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            final PendingIntent pi = PendingIntentUtil.getActivity(MainApplication.getInstance(), 0, activityIntent);
            builder.setContentIntent(pi);
            notification = builder.build();
        }
        return notification;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            L.d("TrueMirrorService", "onStartCommand() action: " + intent.getAction());
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Set<String> Keys = bundle.keySet();
                if (Keys != null && Keys.size() > 0) {
                    for (String key : Keys) {
                        L.d("TrueMirrorService", key + "=" + bundle.get(key));
                    }
                }
            }
            synchronized (this) {
                String action = intent.getAction();
                assert action != null;
                switch (action) {
                    case ACTION_WHEN_EC_CONNECTED:
                        addNotification2(NotifyType.EC_RUNNING);
                        break;
                    case ACTION_WHEN_EC_DISCONNECTED:
                        // Clearing every type empties the notification, so removeNotification2
                        // stops the service.
                        removeNotification2(null);
                        break;
                    case ACTION_MEDIA_PROJECTION_RESULT:
                        // The label is added before the projection is created, so the service is
                        // already in the foreground when getMediaProjection runs.
                        addNotification2(NotifyType.TRUE_MIRROR_SERVICE_RUNNING);
                        // A missing code reads as -1 and missing data as null; null data skips
                        // creation and leaves the projection null.
                        int resultCode = intent.getIntExtra("code", -1);
                        Intent data = intent.getParcelableExtra("data");

                        // A new projection is built only when canUseTrueMirror() returns false.
                        // Otherwise the held projection, possibly null, is left as it is and
                        // reported to the callbacks below.
                        if (!MediaProjectService.getInstance().canUseTrueMirror()) {
                            // 使用True Mirror
                            stopMediaProjection(REASON_RELEASE_OLD);

                            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                            MediaProjection mediaProjection = null;
                            if (mediaProjectionManager != null && data != null) {
                                // A failure in getMediaProjection is logged and leaves the field
                                // null, the same as when no data was given.
                                try {
                                    mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
                                } catch (Throwable t) {
                                    L.e("TrueMirrorService", t);
                                }
                            }
                            TrueMirrorService.mediaProjection = mediaProjection;

                            L.d("TrueMirrorService", "handleCommand: MEDIA_PROJECTION_RESULT: mediaProjection="
                                    + TrueMirrorService.mediaProjection);
                            // Null means no projection could be made. The hint is shown only when
                            // isFixTrueMirror() is true, and its wording depends on whether the
                            // client reports a Wi-Fi transport.
                            if (TrueMirrorService.mediaProjection == null) {
                                if (pxcForCar.isFixTrueMirror()) {
                                    ECP_C2P_CLIENT_INFO client_info = pxcForCar.getClientInfo();
                                    MToast.show((client_info != null && client_info.isWifiTransportType()) ? R.string.reject_mirror_permission_hint_and_restart : R.string.reject_mirror_permission_hint);
                                }
                            } else {
                                // The stop callback is registered before the projection is handed
                                // out, so a later system stop reaches stopMediaProjection.
                                TrueMirrorService.mediaProjection.registerCallback(mediaProjectionCallback, new Handler(Looper.getMainLooper()));
                                SplitMirrorManager.getInstance().setMediaProjection(TrueMirrorService.mediaProjection);
                                MediaProjectImageAvailableListener.setMediaProjection(TrueMirrorService.mediaProjection);
                            }
                        }

                        L.d("TrueMirrorService", "topActivity:" + ActivityStackManager.getInstance().getTopActivity() + "， onRequestMediaProjectionCallback:" + onRequestMediaProjectionCallback + ", onRequestMediaProjectionCallbackBySelf = " + onRequestMediaProjectionCallbackBySelf);
                        // Both waiting callbacks receive the static field, so they see the held
                        // projection even when none was built in this command. Each slot is
                        // cleared after use, which lets the next request on that path start.
                        if (onRequestMediaProjectionCallback != null) {
                            onRequestMediaProjectionCallback.onResult(mediaProjection, resultCode);
                            onRequestMediaProjectionCallback = null;
                        }

                        if (onRequestMediaProjectionCallbackBySelf != null) {
                            onRequestMediaProjectionCallbackBySelf.onResult(mediaProjection, resultCode);
                            onRequestMediaProjectionCallbackBySelf = null;
                        }
                        break;
                    case ACTION_WHEN_PROJECTION_CONNECTED:
                        addNotification2(NotifyType.PROJECTION_RUNNING);
                        break;
                    case ACTION_WHEN_PROJECTION_DISCONNECTED:
                        removeNotification2(NotifyType.PROJECTION_RUNNING);
                        break;
                    // Sent by stopMediaProjection through resetMediaProjection. It drops only the
                    // mirroring label, and the service stops if no other label remains.
                    case ACTION_MEDIA_PROJECTION_RESET:
                        removeNotification2(NotifyType.TRUE_MIRROR_SERVICE_RUNNING);
                        break;
                }
            }
        }
        // The restart behaviour is whatever the base Service returns.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Adds a feature label and re-posts the notification under the fixed id 555, so each call
     * replaces the same notification instead of adding another one.
     */
    private void addNotification2(NotifyType type) {
        notificationTypes.add(type);
        Notification notification = buildNotification();
        L.d("TrueMirrorService", "addNotification() type:" + type + ", mNotificationTypes:" + notificationTypes);
        if (notification != null) {
            startForeground(555, notification);
            L.d("TrueMirrorService", "addNotification() startForeground() notification:" + notification);
        }
    }

    /**
     * Reason codes for stopMediaProjection. They only pick the log label, except
     * REASON_CALLBACK_ON_STOP, which also runs the release and car-state steps; the public ones
     * are meant for callers outside this class.
     */
    private static final int REASON_CALLBACK_ON_STOP = 10;
    private static final int REASON_RELEASE_OLD = 11;
    public static final int REASON_PXC_DISCONNECT = 12;
    public static final int REASON_PROJECTION_DISCONNECT = 13;
    public static final int REASON_PROJECTION_INVALID = 14;

    /**
     * Single path for delivering actions to the service: it filters the action, records curAction,
     * binds the intent to this class and starts it, using startForegroundService from Android O
     * on. Any exception, including a missing action or a refused start, is only logged.
     */
    private static void start2(@NonNull final Context context, final Intent intent) {
        try {
            final String action = intent.getAction();
            L.d("TrueMirrorService", "start() curAction:" + curAction + ", action:" + action);

            // After an EC disconnect, only EC connect, projection connect and projection result
            // may start the service. Example: curAction is EC_DISCONNECTED and
            // PROJECTION_DISCONNECTED arrives, so the method returns without starting anything and
            // curAction stays EC_DISCONNECTED.
            if (curAction.equals(ACTION_WHEN_EC_DISCONNECTED) &&
                (!action.equals(ACTION_WHEN_EC_CONNECTED) && !action.equals(ACTION_WHEN_PROJECTION_CONNECTED) && !action.equals(ACTION_MEDIA_PROJECTION_RESULT))) {
                return;
            }
            curAction = intent.getAction();
            intent.setClass(context, TrueMirrorService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                L.d("TrueMirrorService", "startForegroundService() intent:" + intent);
                context.startForegroundService(intent);
            } else {
                L.d("TrueMirrorService", "startService() intent:" + intent);
                context.startService(intent);
            }
        } catch (Exception e) {
            L.e("TrueMirrorService", e);
        }
    }

    /**
     * Removes one type, or every type when given null. It then re-posts the notification under id
     * 555 or, when no label is left, stops the service.
     */
    private void removeNotification2(NotifyType type) {
        if (type != null) {
            notificationTypes.remove(type);
        } else {
            notificationTypes.clear();
        }
        Notification notification = buildNotification();
        L.d("TrueMirrorService", "removeNotification() type:" + type + ", mNotificationTypes:" + notificationTypes);
        if (notification != null) {
            startForeground(555, notification);
            L.d("TrueMirrorService", "removeNotification() startForeground() notification:" + notification);
        } else {
            L.d("TrueMirrorService", "removeNotification() stopSelf");
            stopSelf();
        }
    }

    /**
     * Returns the held projection, or null when none is held or it has been stopped.
     */
    @Nullable
    public static MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    /**
     * The request methods use this to answer at once instead of asking again while a projection
     * exists.
     */
    public static boolean hasMediaProjection() {
        return mediaProjection != null;
    }

    /**
     * Each of the four connect and disconnect notifiers does nothing when
     * SystemNotifyManager.isAndroid14() returns true; the request and reset methods below have no
     * such check.
     */
    public static void onEcConnected(@NonNull final Context context) {
        if (SystemNotifyManager.isAndroid14()) {
            return;
        }
        L.d("TrueMirrorService", "onEcConnected()");
        start2(context, new Intent(ACTION_WHEN_EC_CONNECTED));
    }

    /**
     * EC_DISCONNECTED clears every label and stops the service. start2 then filters later actions
     * until a connect or result action arrives.
     */
    public static void onEcDisconnected(@NonNull final Context context) {
        if (SystemNotifyManager.isAndroid14()) {
            return;
        }
        L.d("TrueMirrorService", "onEcDisconnected()");
        start2(context, new Intent(ACTION_WHEN_EC_DISCONNECTED));
    }

    public static void onProjectionConnected(@NonNull final Context context) {
        if (SystemNotifyManager.isAndroid14()) {
            return;
        }
        L.d("TrueMirrorService", "onProjectionConnected()");
        start2(context, new Intent(ACTION_WHEN_PROJECTION_CONNECTED));
    }

    public static void onProjectionDisconnected(@NonNull final Context context) {
        if (SystemNotifyManager.isAndroid14()) {
            return;
        }
        L.d("TrueMirrorService", "onProjectionDisconnected()");
        start2(context, new Intent(ACTION_WHEN_PROJECTION_DISCONNECTED));
    }

    /**
     * Starts a permission request through ProjectionPermission unless a projection already exists
     * or a request is pending. With a projection and a non-null callback it answers at once with
     * code -1; a null callback never takes that shortcut. While a request is pending, a second
     * call is dropped and its callback is never invoked.
     */
    public static void requestMediaProjection(@NonNull final FragmentActivity activity, OnRequestMediaProjectionCallback callback) {
        L.d("TrueMirrorService", "requestMediaProjection() activity:" + activity + ", callback:" + callback);
        if (hasMediaProjection() && callback != null) {
            callback.onResult(mediaProjection, -1);
            return;
        }
        if (onRequestMediaProjectionCallback != null) {
            // 正在请求中
            return;
        }
        onRequestMediaProjectionCallback = callback;
        AppStackChecker.stopStartDelayCheckOnce();
        new ProjectionPermission(activity).requestMediaProjectionPermission(new ProjectionPermission.MediaProjectionRequestCallback() {
            @Override
            public void onError(@NonNull String s) {
                L.d("TrueMirrorService", "onError message = " + s);
                // The pending slot is cleared here because no service command follows an error.
                // The caller gets onReset and then a null result with code 0.
                onRequestMediaProjectionCallback = null;

                if (callback != null) {
                    callback.onReset();
                    callback.onResult(null, 0);
                }
            }

            @Override
            public void onResult(int code, @Nullable Intent data) {
                L.d("TrueMirrorService", "onResult resultCode = " + code);
                try {
                    Intent requestMediaProjectionServiceIntent = new Intent(ACTION_MEDIA_PROJECTION_RESULT);
                    requestMediaProjectionServiceIntent.putExtra("code", code);
                    requestMediaProjectionServiceIntent.putExtra("data", data);
                    start2(MainApplication.getInstance(), requestMediaProjectionServiceIntent);
                } catch (Throwable t) {
                    L.e("TrueMirrorService", t);
                }
            }
        });
    }

    /**
     * Uses the top activity; when that activity is not a FragmentActivity, nothing is requested
     * and the callback is never called.
     */
    public static void requestMediaProjection(OnRequestMediaProjectionCallback callback) {
        Activity activity = ActivityStackManager.getInstance().getTopActivity();
        if (activity instanceof FragmentActivity) {
            requestMediaProjection((FragmentActivity) activity, callback);
        }
    }

    /**
     * Same gating as requestMediaProjection, but with its own pending slot and
     * ProjectionPermissionRequestUtil, so one request on each path can be in flight at the same
     * time.
     */
    public static void requestMediaProjectionBySelf(@NonNull final Activity activity, OnRequestMediaProjectionCallback callback) {
        L.d("TrueMirrorService", "requestMediaProjectionBySelf() activity:" + activity + ", callback:" + callback);
        if (hasMediaProjection() && callback != null) {
            callback.onResult(mediaProjection, -1);
            return;
        }
        if (onRequestMediaProjectionCallbackBySelf != null) {
            // 正在请求中
            return;
        }
        onRequestMediaProjectionCallbackBySelf = callback;
        AppStackChecker.stopStartDelayCheckOnce();
        ProjectionPermissionRequestUtil.requestMediaProjectionPermission(activity, new ProjectionPermission.MediaProjectionRequestCallback() {
            @Override
            public void onError(@NonNull String s) {
                L.d("TrueMirrorService", "onError message = " + s);
                // The caller is told of the failure directly, and a result with code 0 and no data
                // is still sent to the service, where no new projection can be built from it. This
                // slot is already cleared, so only a pending callback from the other path receives
                // that service result.
                onRequestMediaProjectionCallbackBySelf = null;

                if (callback != null) {
                    callback.onResult(null, 0);
                }
                sendResult(0, null);
            }

            @Override
            public void onResult(int code, @Nullable Intent data) {
                L.d("TrueMirrorService", "onResult resultCode = " + code);
                sendResult(code, data);
            }

            // Shared by both outcomes, so errors and successes reach the service the same way.
            private void sendResult(final int code, final Intent data) {
                try {
                    Intent requestMediaProjectionServiceIntent = new Intent(ACTION_MEDIA_PROJECTION_RESULT);
                    requestMediaProjectionServiceIntent.putExtra("code", code);
                    requestMediaProjectionServiceIntent.putExtra("data", data);
                    start2(MainApplication.getInstance(), requestMediaProjectionServiceIntent);
                } catch (Throwable t) {
                    L.e("TrueMirrorService", t);
                }
            }
        });
    }

    /**
     * Only sends MEDIA_PROJECTION_RESET; it does not stop the projection itself, and start2 drops
     * it after an EC disconnect.
     */
    public static void resetMediaProjection(@NonNull final Context context) {
        L.d("TrueMirrorService", "resetMediaProjection()");
        start2(context, new Intent(ACTION_MEDIA_PROJECTION_RESET));
    }

    /**
     * Entry point for a launch through the Activity Result API. Only RESULT_OK results are
     * forwarded, and the intent is sent from the main thread. This path sets no pending callback,
     * but any that are pending are still answered by the service.
     */
    public static void startMediaProjection(ActivityResult result) {
        if (result != null && result.getResultCode() == Activity.RESULT_OK) {
            CBThreadPoolExecutor.runOnMainThread(() -> {
                Intent requestMediaProjectionServiceIntent = new Intent(ACTION_MEDIA_PROJECTION_RESULT);
                requestMediaProjectionServiceIntent.putExtra("code", result.getResultCode());
                requestMediaProjectionServiceIntent.putExtra("data", result.getData());
                start2(MainApplication.getInstance(), requestMediaProjectionServiceIntent);
            });
        }
    }

    /**
     * Stops the service directly without going through start2, so curAction and the static
     * projection are left as they are; onDestroy then removes the notification.
     */
    public static void stop(Context context) {
        L.d("TrueMirrorService", "stop()");
        Intent intent = new Intent();
        intent.setClass(context, TrueMirrorService.class);
        context.stopService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Releases the held projection; with none held the call does nothing, so repeat calls return
     * at once.
     */
    public static void stopMediaProjection(final int reason) {
        if (mediaProjection != null) {
            Application application = MainApplication.getInstance();
            // The callback is unregistered before stop(), so the onStop that stop() would trigger
            // does not re-enter this method with REASON_CALLBACK_ON_STOP.
            mediaProjection.unregisterCallback(mediaProjectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
            String reason_info = "UNKNOWN";
            switch (reason) {
                case REASON_CALLBACK_ON_STOP:
                    reason_info = "REASON_CALLBACK_ON_STOP";
                    break;
                case REASON_RELEASE_OLD:
                    reason_info = "REASON_RELEASE_OLD";
                    break;
                case REASON_PXC_DISCONNECT:
                    reason_info = "REASON_PXC_DISCONNECT";
                    break;
                case REASON_PROJECTION_DISCONNECT:
                    reason_info = "REASON_PROJECTION_DISCONNECT";
                    break;
                case REASON_PROJECTION_INVALID:
                    reason_info = "REASON_PROJECTION_INVALID";
                    break;
            }
            L.d("TrueMirrorService", "stopMediaProjection() reason:" + reason_info);

            // Clears the shared holders so that no consumer keeps the stopped projection, then
            // asks the service to drop the mirroring label.
            SplitMirrorManager.getInstance().setMediaProjection(null);
            MediaProjectImageAvailableListener.setMediaProjection(null);
            TrueMirrorService.resetMediaProjection(application);

            // Only a system-side stop tears down the image listeners and adjusts the car side;
            // stops for replacement or disconnect leave them alone.
            if (reason == REASON_CALLBACK_ON_STOP) {
                if (MediaProjectService.getInstance().isTrueMirror()) {
                    PresentationImageAvailableListener.getInstance(0).release(true, false);
                }
                MediaProjectImageAvailableListener.getInstance(0).release(true);

                PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
                boolean pxcConnected = pxcForCar.isConnecting();
                boolean isDataReceiving = MediaProjectService.isDataReceiving();
                boolean supportSplitMirror = SplitMirrorManager.getInstance().supportSplitMirror();
                L.d("TrueMirrorService", "stopMediaProjection()"
                        + " pxcConnected:" + pxcConnected
                        + ", isDataReceiving:" + isDataReceiving
                        + ", supportSplitMirror:" + supportSplitMirror);
                // With the car connected, split-mirror setups release a forced landscape, DA or
                // fix-true-mirror products move EC to the background, and others only turn the
                // true-mirror flag off. Nothing happens here when the car is not connected.
                if (pxcConnected) {
                    if (supportSplitMirror) {
                        // With split mirror, a forced landscape is released when the projection is
                        // lost.
                        if (ChangeOrientationHandle.getState() == ChangeOrientationHandle.STATE_LANDSCAPE) {
                            ChangeOrientationHandle.setOrientation(ChangeOrientationHandle.STATE_RELEASE, MainApplication.getInstance());
                        }
                    } else {
                        if (pxcForCar.isDAProduct() || pxcForCar.isFixTrueMirror()) {
                            pxcForCar.switchEc2Background("MediaProjection onStop");
                        } else {
                            MediaProjectService.getInstance().setTrueMirror(false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        L.d("TrueMirrorService", "onCreate()");
        // The configuration receiver lives as long as this instance, and onDestroy removes it.
        startChangedReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.d("TrueMirrorService", "onDestroy()");
        stopChangedReceiver();
        // Removes the notification as the service ends.
        stopForeground(true);
    }

    /**
     * Listens for ACTION_CONFIGURATION_CHANGED so that orientation updates reach the float window
     * while the service exists.
     */
    public void startChangedReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, filter);
        }
    }

    public void stopChangedReceiver() {
        try {
            // Unregistering a receiver that is not registered throws, so the exception is logged
            // and ignored.
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            L.e("TrueMirrorService", e);
        }
    }
}
