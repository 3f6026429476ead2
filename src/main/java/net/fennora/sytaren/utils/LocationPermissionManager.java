/*
 * Coordinates location permission prompts through a process-wide singleton. Shared preferences
 * record whether the startup prompt has already run, and a static flag records whether background
 * location was requested in this process. The request methods hand permission types and listeners
 * to PermissionCheck and translate its results for callers. The startup path reports progress
 * through OnLocationPermissionRequestCallback and re-checks the grant state itself after a denial.
 */
package net.fennora.sytaren.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.permission.CheckingPermission;
import net.fennora.sytaren.permission.CheckingPermissionEntityUtils;

public class LocationPermissionManager {

    /**
     * Preference key recording that requestPermissionBySplash has run once. It is set before the
     * prompt appears, so an interrupted prompt is not repeated.
     */
    public static final String SP_FIRST_REQUESTED_LOCATION = "first_request_location";
    private static LocationPermissionManager instance;
    private boolean firstRequestedLocation;
    /**
     * Static, so it resets only when the process restarts, unlike firstRequestedLocation, which is
     * persisted.
     */
    private static boolean hasRequestedBackgroundLocationPermission; // 每次进程中只申请一次
    private boolean requesting;

    private LocationPermissionManager() {
        firstRequestedLocation = SpUtil.getBoolean(MainApplication.getInstance(), SP_FIRST_REQUESTED_LOCATION, false);
    }

    /**
     * Creates the instance lazily with double-checked locking. The constructor reads the persisted
     * flag once per process.
     */
    public static LocationPermissionManager getInstance() {
        if (instance == null) {
            synchronized (LocationPermissionManager.class) {
                if (instance == null) {
                    instance = new LocationPermissionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Before Android 10 there is no separate background location permission, so it counts as
     * granted.
     */
    public boolean hasBackgroundPermission(Context context) {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasPermission = PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        return hasPermission;
    }

    public boolean isHasRequestBackgroundLocationPermission() {
        return hasRequestedBackgroundLocationPermission;
    }

    public boolean isRequesting() {
        return requesting;
    }

    public void requestBackgroundLocationPermission(Activity activity) {
        requestBackgroundLocationPermission(activity, null);
    }

    /**
     * Runs at most once per process: later calls report false to the listener without prompting,
     * whatever the current grant state. The first call builds a rationale from the app name and
     * queues the check with request code 10022 and permission type 8.
     */
    public void requestBackgroundLocationPermission(Activity activity, PermissionCheck.RequestResultListener listener) {
        if (hasRequestedBackgroundLocationPermission) {
            if (listener != null) {
                listener.onResult(false);
            }
            return;
        }
        hasRequestedBackgroundLocationPermission = true;
        String appName = activity.getString(R.string.app_name);
        String content = activity.getString(R.string.dialog_background_location_content, appName, appName);
        PermissionCheck.PermissionsCache cache = new PermissionCheck.PermissionsCache(content, 10022, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, listener);
        cache.setPermissionType(8);
        PermissionCheck.startCheckPermissionRunnable(activity, cache);
    }

    /**
     * On Android 10 and above, it checks type 13 first and, if that is granted, type 8. It reports
     * true once the second check finishes, whatever that check's result, and reports false if type
     * 13 is denied. Older versions check type 6 alone.
     */
    public void requestLocationPermission(PermissionCheck.RequestResultListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PermissionCheck.startCheckPermission(13, granted -> {
                if (granted) {
                    PermissionCheck.startCheckPermission(8, result -> {
                        listener.onResult(true);
                    });
                } else {
                    if (listener != null) {
                        listener.onResult(false);
                    }
                }
            });
        } else {
            PermissionCheck.startCheckPermission(6, listener);
        }
    }

    /**
     * Startup prompt that runs once per install; later calls just get onBreak(). Only types not
     * yet granted are passed on, and type 8 only on Android 10 and above. On an overall denial,
     * type 13 is checked again, and background access is reported only when type 13 is also
     * granted.
     */
    public void requestPermissionBySplash(FragmentActivity activity, OnLocationPermissionRequestCallback callback) {
        if (firstRequestedLocation) {
            callback.onBreak();
            return;
        }
        firstRequestedLocation = true;
        SpUtil.put(MainApplication.getInstance(), SP_FIRST_REQUESTED_LOCATION, true);
        callback.onRequesting();
        List<CheckingPermission> checkingPermissionList = new ArrayList<>();
        CheckingPermission checkingPermission = CheckingPermissionEntityUtils.getCheckingPermissionFromType(activity, 13);
        if (checkingPermission.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT) {
            checkingPermissionList.add(checkingPermission);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            checkingPermission = CheckingPermissionEntityUtils.getCheckingPermissionFromType(activity, 8);
            if (checkingPermission.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT) {
                checkingPermissionList.add(checkingPermission);
            }
        }
        PermissionCheck.checkFennoRaPermissions(checkingPermissionList, granted -> {
            requesting = false;
            if (granted) {
                // 上面判断过所有权限是否已授权，这里返回的是获取位置信息及后台定位权限是否都在手机设置中授权
                callback.onRequestPermissionResult(true, true);
            } else { // 重新检查获取位置信息权限，并附加后台定位权限是否授权
                boolean foregroundGranted = CheckingPermissionEntityUtils.getCheckingPermissionFromType(activity, 13).checkPermission() == CheckingPermission.PermissionState.STATE_GRANT;
                callback.onRequestPermissionResult(foregroundGranted, foregroundGranted && hasBackgroundPermission(activity));
            }
        });
        // Set after checkFennoRaPermissions returns. If that call completes synchronously, the
        // callback's false is overwritten with true.
        requesting = true;
    }

    /**
     * Progress of the location permission request made at start.
     */
    public interface OnLocationPermissionRequestCallback {
        void onBreak();

        void onRequesting();

        void onRequestPermissionResult(boolean granted, boolean backgroundGranted);
    }
}
