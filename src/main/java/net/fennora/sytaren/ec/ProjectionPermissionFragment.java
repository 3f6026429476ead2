/*
 * Requests screen-capture, overlay and battery-optimization-exemption permissions, handing each
 * answer to a callback stored in a field. Screen capture and the battery exemption are launched
 * with startActivityForResult and resolved in onActivityResult by request code. The overlay
 * request cannot be resolved that way. onStop marks the fragment stopped, and the next onResume
 * rechecks the overlay permission 200 ms later on the main thread. Callback fields are cleared
 * when they fire, and the fragment is retained so pending callbacks survive activity recreation.
 */
package net.fennora.sytaren.ec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SettingsCompat;

public class ProjectionPermissionFragment extends Fragment {

    private static final String TAG = "ProjectionPermissionsFragment";
    /**
     * Codes 45 and 46 are passed to startActivityForResult. Code 101 is only stored in
     * pendingRequestCode to mark an overlay request for onResume.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 45;
    private static final int REQUEST_IGNORE_BATTERY_OPTIMIZATION = 46;
    private static final int REASON_REQUEST_ALERT_WINDOW = 101;

    /**
     * Set in onStop and consumed in onResume, so the overlay check runs only after the fragment
     * has left the foreground and come back.
     */
    private boolean stopped = false;
    /**
     * Only ever set to REASON_REQUEST_ALERT_WINDOW in this class.
     */
    private int pendingRequestCode;

    private ProjectionPermission.MediaProjectionRequestCallback mediaProjectionCallback;
    /**
     * The overlay and battery-optimization requests share this field, so the request that set it
     * last owns it.
     */
    private ProjectionPermission.PermissionRequestCallback permissionCallback;

    void requestMediaProjection(ProjectionPermission.MediaProjectionRequestCallback callback) {
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) MainApplication.getInstance().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Without the service no capture intent can be built, so the caller gets an error at once
        // and nothing is stored.
        if (mediaProjectionManager == null) {
            callback.onError("MediaProjectionManager null");
            return;
        }
        // Stored before launching so onActivityResult can find it. If the launch throws it is
        // cleared again, which stops onDestroyView from sending a second onError.
        mediaProjectionCallback = callback;
        try {
            L.d(TAG, "requestMediaProjectionForResult");
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
        } catch (Exception e) {
            L.e(TAG, e);
            callback.onError(e.getMessage());
            mediaProjectionCallback = null;
        }
    }

    void requestAlertWindow(ProjectionPermission.PermissionRequestCallback callback) {
        // When requestOverLay returns true, the answer is deferred to onResume; otherwise the
        // caller hears false immediately.
        if (SettingsCompat.requestOverLay(MainApplication.getInstance())) {
            L.d(TAG, "requestAlertWindowForResume");

            this.permissionCallback = callback;
            this.pendingRequestCode = ProjectionPermissionFragment.REASON_REQUEST_ALERT_WINDOW;
        } else {
            callback.onResult(false);
        }
    }

    void requestIgnoreBatteryOptimizationWithCallback(ProjectionPermission.PermissionRequestCallback callback) {
        // The intent is launched inside requestIgnoreBatteryOptimization, and the callback is
        // stored afterwards. When no activity resolves, false is reported at once.
        if (requestIgnoreBatteryOptimization()) {
            L.d(TAG, "requestIgnoreBatteryOptimizationForResume");
            permissionCallback = callback;
        } else {
            callback.onResult(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        L.d(TAG, "onActivityResult() requestCode:" + requestCode + ", resultCode:" + resultCode);
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            boolean isPermissionGranted = false;
            // The field is detached before the callback runs, so a new request made from inside
            // the callback is not wiped afterwards.
            ProjectionPermission.MediaProjectionRequestCallback cb = mediaProjectionCallback;
            mediaProjectionCallback = null;
            if (cb != null) {
                if (resultCode == Activity.RESULT_OK) {
                    isPermissionGranted = true;
                    cb.onResult(resultCode, data);
                } else {
                    cb.onError("resultCode: " + resultCode);
                }

                // The grant flag goes to the EC manager only when a callback was waiting. It is
                // true only for RESULT_OK.
                ReflectUtil.onHandleMediaProjectionPermission(isPermissionGranted);
            }
        } else if (requestCode == REQUEST_IGNORE_BATTERY_OPTIMIZATION) {
            ProjectionPermission.PermissionRequestCallback cb = permissionCallback;
            permissionCallback = null;

            if (cb != null) {
                // The result code is ignored, and the exemption state is read back from
                // SettingsCompat instead.
                boolean isGrant = SettingsCompat.hasIgnoreBatteryOptimization(MainApplication.getInstance());
                cb.onResult(isGrant);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the callbacks, stopped and pendingRequestCode when the host activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        L.d(TAG, "onDestroyView()");
        Activity activity = getActivity();
        if (activity != null && activity.isChangingConfigurations()) {
            // The retained fragment keeps its pending callback across a configuration change.
            return;
        }
        // Any teardown other than a configuration change ends a pending screen-capture request
        // with an error, so the caller is not left waiting.
        ProjectionPermission.MediaProjectionRequestCallback cb = mediaProjectionCallback;
        mediaProjectionCallback = null;
        if (cb != null) {
            cb.onError("onDestroyView");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        L.d(TAG, "onResume() isStop:" + stopped);
        if (stopped) {
            stopped = false;
            // For example, returning from the overlay settings screen calls onResume with stopped
            // true. 200 ms later this runnable reads the overlay permission and answers.
            CBThreadPoolExecutor.runOnMainThread(() -> {
                ProjectionPermission.PermissionRequestCallback cb = permissionCallback;
                // Without the overlay marker the callback stays in place, so a battery request
                // waiting in onActivityResult is not answered here.
                if (cb != null && pendingRequestCode == REASON_REQUEST_ALERT_WINDOW) {
                    boolean isGrant = SettingsCompat.hasSystemAlertWindowPermission(MainApplication.getInstance());
                    cb.onResult(isGrant);
                    permissionCallback = null;
                }
            }, 200L);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        L.d(TAG, "onStop()");
        stopped = true;
    }

    public boolean requestIgnoreBatteryOptimization() {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The package URI names this app as the one to exempt.
        intent.setData(Uri.parse("package:" + MainApplication.getInstance().getPackageName()));
        // resolveActivity returns null when no screen handles the action, which avoids an
        // ActivityNotFoundException from startActivityForResult.
        if (intent.resolveActivity(MainApplication.getInstance().getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_IGNORE_BATTERY_OPTIMIZATION);
            return true;
        }
        return false;
    }
}
