/*
 * Maps Android runtime permissions to internal type codes, request codes and prompt texts, and
 * routes permission requests from app code or from the VMBridge callback into
 * PermissionRequestManager. A request goes through startCheckPermission, which resolves the type,
 * the permission strings and the request code, wraps them in a PermissionsCache, and passes that
 * to startCheckPermissionRunnable. That method returns early when everything is already granted,
 * refuses while a different mirror-projection request is in progress, and otherwise posts the real
 * request to the main thread. The checkFennoRaPermissions overloads follow the same grant-check,
 * guard, request order for CheckingPermission lists. init() must run before VMBridge requests
 * reach this class, and isPhone/showPermissionOnCar decide whether texts and permission sets
 * target the phone or the car display.
 */
package net.fennora.sytaren.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.PermissionRequestActivity;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.PermissionBridge;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.permission.CheckingPermission;
import net.fennora.sytaren.permission.CheckingPermissionEntityUtils;
import net.fennora.sytaren.permission.OnlyTrueMirrorDialogLayer;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;

/**
 * Stateless helper, apart from the public static arrays and lists and one persisted flag; every
 * member is static and callers never instantiate it.
 */
public class PermissionCheck {
    /**
     * Internal permission-type codes. getRequestPermissions, getRequestCode and getRequestContent
     * each switch on them, and getPermissionType maps a permission string back to one.
     */
    public static final int PERMISSION_READ_SDCARD = 1;
    public static final int PERMISSION_RECORDER = 2;
    public static final int PERMISSION_READ_CALL_LOG = 3;
    public static final int PERMISSION_READ_CONTACTS = 4;
    public static final int PERMISSION_CALL_PHONE = 5;
    public static final int PERMISSION_LOCATION = 6;
    public static final int PERMISSION_READ_AND_WRITE_SDCARD = 7;
    public static final int PERMISSION_BACKGROUND_LOCATION = 8;
    public static final int PERMISSION_CAMERA = 9;
    /**
     * Fallback type: getPermissionType returns it for an empty array or an unmapped first
     * permission, and getRequestContent gives it the generic prompt text.
     */
    public static final int PERMISSION_MIX = 10;
    public static final int PERMISSION_BLUETOOTH_CONNECT = 11;
    public static final int PERMISSION_BLUETOOTH = 12;
    public static final int PERMISSION_FRONT_LOCATION = 13;
    public static final int PERMISSION_READ_PHONE_STATE = 14;
    public static final int PERMISSION_NEARBY_DEVICES = 15;
    public static final int PERMISSION_READ_MEDIA_AUDIO = 16;
    /**
     * FLOAT_WINDOW, NOTIFICATION_BAR, NOTIFICATION and CAST_SCREEN have no case in the switches
     * here, so they get request code 19000, an empty permission array and the generic prompt text.
     */
    public static final int PERMISSION_FLOAT_WINDOW = 17;
    public static final int PERMISSION_NOTIFICATION_BAR = 18;
    public static final int PERMISSION_NOTIFICATION = 19;
    public static final int PERMISSION_CAST_SCREEN = 20;
    /**
     * Handled only in getRequestPermissions; getRequestCode and getRequestContent give this type
     * their fallback values.
     */
    public static final int PERMISSION_FOREGROUND_SERVICE = 21;


    public static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    public static final String KEY_PERMISSION_TYPE = "permissionType";
    private static final String TAG = "PermissionCheck";

    /**
     * 第一次打开app时需要一次性向用户申请的权限
     */
    public static String[] sFirstPermissions = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static List<String> unPermisionList = new ArrayList<String>();

    /**
     * Adapter registered with VMBridge by init(). It turns a VMBridge permission request into
     * startCheckPermission(String[], int, listener) and forwards each of the three listener events
     * back to the VMBridge result callback unchanged.
     */
    private static final VMBridge.PermissionRequestCallback permissionRequestCallback = new VMBridge.PermissionRequestCallback() {
        @Override
        public void requestPermission(String[] permissions, int requestCode, VMBridge.PermissionResultCallback callback) {
            // The type is not passed here; startCheckPermission derives it from the first element
            // of permissions.
            startCheckPermission(permissions, requestCode, new RequestResultListener() {
                @Override
                public void onCarBackground() {
                    callback.onCarBackground();
                }

                @Override
                public void onReadyRequest(String[] requestPermissions) {
                    callback.onReadyRequest(requestPermissions);
                }

                @Override
                public void onResult(boolean accept) {
                    callback.onResult(accept);
                }
            });
        }
    };

    /**
     * Classifies a permission array by its first element only. For example, {BLUETOOTH_SCAN,
     * BLUETOOTH_CONNECT} gives PERMISSION_BLUETOOTH_CONNECT, and {ACCESS_FINE_LOCATION, CAMERA}
     * gives PERMISSION_LOCATION. A null array throws NullPointerException at the length check.
     */
    private static int getPermissionType(String[] permissions) {
        // An empty array has no first element to switch on, so it gets the generic type instead of
        // an index error.
        if (permissions.length == 0) {
            L.e(TAG, "permissions is empty");
            return PERMISSION_MIX;
        }
        L.d(TAG, "getPermissionType-> " + Arrays.toString(permissions));
        String permission = permissions[0];
        switch (permission) {
            case Manifest.permission.CAMERA:
                return PERMISSION_CAMERA;
            case Manifest.permission.RECORD_AUDIO:
                return PERMISSION_RECORDER;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            // READ_MEDIA_AUDIO is grouped with storage here, so it gets the storage prompt text
            // and request code 10019, not the PERMISSION_READ_MEDIA_AUDIO code 10032.
            case Manifest.permission.READ_MEDIA_AUDIO:
                return PERMISSION_READ_SDCARD;
            case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                return PERMISSION_BACKGROUND_LOCATION;
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                return PERMISSION_LOCATION;
            case Manifest.permission.BLUETOOTH_CONNECT:
            case Manifest.permission.BLUETOOTH_SCAN:
                return PERMISSION_BLUETOOTH_CONNECT;
            case Manifest.permission.READ_CONTACTS:
                return PERMISSION_READ_CONTACTS;
            case Manifest.permission.READ_CALL_LOG:
                return PERMISSION_READ_CALL_LOG;
            case Manifest.permission.CALL_PHONE:
                return PERMISSION_CALL_PHONE;
            case Manifest.permission.READ_PHONE_STATE:
                return PERMISSION_READ_PHONE_STATE;
            case Manifest.permission.NEARBY_WIFI_DEVICES:
                return PERMISSION_NEARBY_DEVICES;
            // Any other permission string, for example FOREGROUND_SERVICE_MEDIA_PROJECTION, falls
            // back to the generic type.
            default:
                return PERMISSION_MIX;
        }
    }

    /**
     * Closes the permission screen only when it is the top activity. If another activity is on
     * top, nothing is finished, even when a PermissionRequestActivity sits lower in the stack.
     */
    public static void cancelPermissionCheck(){
        L.d(TAG,"cancelPermissionCheck");
        Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
        if (topActivity instanceof PermissionRequestActivity) {
            topActivity.finish();
        }
    }

    /**
     * Checks a whole list before asking. If all are granted, the listener hears true and no
     * request is made. While a mirror-projection request for a different list is active, it
     * reports false, shows a toast on the car display if needed, and offers the mirror dialog.
     * Otherwise the manager gets the list. The listener may be null.
     */
    public static void checkFennoRaPermissions(List<CheckingPermission> checkingPermissionList, RequestResultListener listener) {
        if (isAllPermissionOk(checkingPermissionList)) {
            if (listener != null) {
                listener.onResult(true);
            }
            L.w(TAG,"checkFennoRaPermissions: isAllPermissionOk, return!");
            return;
        }
        // Both conditions must hold to refuse: a repeat of the same list is passed through to the
        // manager even during a mirror-projection request.
        if (!PermissionRequestManager.getManager().isSamePermission(checkingPermissionList)
                && PermissionBridge.getImpl().isRequestMirrorProjection()) {
            if (listener != null) {
                listener.onResult(false);
            }
            // The toast is shown only when permissions would appear on the car display. The
            // phone-side path relies on onlySupportMirrorShowDialog alone.
            if (showPermissionOnCar()) {
                MToast.show(R.string.please_finish_permission_on_phone);
            }
            L.e(TAG,"checkFennoRaPermissions: skip when is requesting");
            onlySupportMirrorShowDialog("checkFennoRaPermissions isRequesting");
            return;
        }
        PermissionRequestManager.getManager().requestPermission(checkingPermissionList, listener);
    }

    /**
     * Single-permission variant. A null checkingPermission counts as granted in isPermissionOk, so
     * the listener hears true at once.
     */
    public static void checkFennoRaPermissions(CheckingPermission checkingPermission, RequestResultListener listener) {
        if (isPermissionOk(checkingPermission)) {
            if (listener != null) {
                listener.onResult(true);
            }
            L.w(TAG,"checkFennoRaPermissions: isAllPermissionOk, return!");
            return;
        }
        // Wrapped in a one-element list because the manager's same-permission check and request
        // both take lists.
        List<CheckingPermission> checkingPermissionList = new ArrayList<>();
        checkingPermissionList.add(checkingPermission);
        if (!PermissionRequestManager.getManager().isSamePermission(checkingPermissionList)
                && PermissionBridge.getImpl().isRequestMirrorProjection()) {
            if (listener != null) {
                listener.onResult(false);
            }
            if (showPermissionOnCar()) {
                MToast.show(R.string.please_finish_permission_on_phone);
            }
            L.e(TAG,"checkFennoRaPermissions: skip request when isRequesting");
            onlySupportMirrorShowDialog("checkFennoRaPermissions");
            return;
        }
        PermissionRequestManager.getManager().requestPermission(checkingPermissionList, listener);
    }

    public static void checkFennoRaPermissions(DialogTips dialogTips, RequestResultListener resultListener) {
        List<CheckingPermission> checkingPermissionList;
        // When the UI is shown on the car, the permission list comes from the FennoRa set;
        // otherwise it is derived from the dialog tips. Either way the list is checked before any
        // request.
        if (showPermissionOnCar()) {
            checkingPermissionList = CheckingPermissionEntityUtils.getFennoRaCheckingPermission(MainApplication.getInstance(), dialogTips);
        } else {
            checkingPermissionList = CheckingPermissionEntityUtils.getCheckingPermissionsFromDialogTips(MainApplication.getInstance(), dialogTips);
        }
        // An empty list, or one with only null entries, counts as all granted, so the listener
        // hears true without any request.
        if (isAllPermissionOk(checkingPermissionList)) {
            if (resultListener != null) {
                resultListener.onResult(true);
            }
            L.w(TAG,"checkFennoRaPermissions: isAllPermissionOk, return!");
            return;
        }
        if (!PermissionRequestManager.getManager().isSamePermission(checkingPermissionList)
                && PermissionBridge.getImpl().isRequestMirrorProjection()) {
            if (resultListener != null) {
                resultListener.onResult(false);
            }
            if (showPermissionOnCar()) {
                MToast.show(R.string.please_finish_permission_on_phone);
            }
            L.e(TAG,"checkFennoRaPermissions: skip request when isRequesting");
            onlySupportMirrorShowDialog("checkFennoRaPermissions");
            return;

        }
        PermissionRequestManager.getManager().requestPermission(checkingPermissionList, resultListener);
    }

    /**
     * Unlike the array overload, this has no null-context guard, no API-level gate and no
     * exception handling.
     */
    public static boolean checkPermissionGrant(final Context context, final String permission) {
        int grant = ActivityCompat.checkSelfPermission(context, permission);
        return grant == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Grants are checked only from API 23 (M). Below that, permissions are granted at install
     * time, so it returns true. It returns false for a null context or on the first denied
     * permission. An empty array returns true. A null array throws inside the try on API 23+, is
     * caught and gives false.
     */
    public static boolean checkPermissionGrant(final Context context, String[] permissions) {
        try {
            if (context == null) {
                L.ps(TAG, "checkPermissionGrant context = null");
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (String
                        permission : permissions) {
                    if (ContextCompat.checkSelfPermission(context, permission)
                            != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            L.e(TAG, e);
            return false;
        }
    }

    public static boolean checkPermissionGrant(String permission) {
        return checkPermissionGrant(MainApplication.getInstance(), new String[]{permission});
    }

    public static boolean checkPermissionGrant(String[] permissions) {
        return checkPermissionGrant(MainApplication.getInstance(), permissions);
    }

    /**
     * Returns null, not an empty array, when permissions is empty, so callers must null-check.
     * Each entry is PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED, in the same order as
     * the input.
     */
    public static int[] getPermissionGrant(final Context context, String[] permissions) {
        int len = permissions.length;
        if (len == 0) {
            return null;
        }
        int[] grants = new int[len];
        for (int i = 0; i < len; i++) {
            grants[i] = ActivityCompat.checkSelfPermission(context, permissions[i]);
        }
        return grants;
    }

    /**
     * Returns a short user-facing label for the permission's group. Any permission not listed,
     * such as ACCESS_BACKGROUND_LOCATION or BLUETOOTH_CONNECT, returns the raw permission string
     * unchanged.
     */
    public static String getPermissionTip(String permission) {
        String tip = permission;
        switch (permission) {
            case Manifest.permission.CAMERA:
                tip = "相机";
                break;
            case Manifest.permission.RECORD_AUDIO:
                tip = "录音";
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                tip = "存储";
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                tip = "定位";
                break;
            case Manifest.permission.READ_CONTACTS:
                tip = "通讯录";
                break;
            case Manifest.permission.READ_CALL_LOG:
            case Manifest.permission.READ_PHONE_STATE:
            case Manifest.permission.CALL_PHONE:
                tip = "电话";
                break;
        }
        return tip;
    }

    /**
     * Maps a type to the request code sent with the request. Types without a case, such as
     * PERMISSION_MIX or PERMISSION_FLOAT_WINDOW, get 19000, the same default PermissionsCache
     * uses.
     */
    public static int getRequestCode(int permissionType) {
        switch (permissionType) {
            case PERMISSION_READ_SDCARD:
                return 10019;
            case PERMISSION_RECORDER:
                return 10010;
            case PERMISSION_READ_CONTACTS:
                return 10018;
            case PERMISSION_CALL_PHONE:
                return 10017;
            case PERMISSION_BLUETOOTH_CONNECT:
                return 10023;
            case PERMISSION_READ_CALL_LOG:
                return 10009;
            case PERMISSION_LOCATION:
                return 10020;
            case PERMISSION_READ_AND_WRITE_SDCARD:
                return 10021;
            case PERMISSION_BACKGROUND_LOCATION:
                return 10022;
            case PERMISSION_READ_PHONE_STATE:
                return 10029;
            case PERMISSION_CAMERA:
                return 10005;
            case PERMISSION_NEARBY_DEVICES:
                return 10030;
            case PERMISSION_FRONT_LOCATION:
                return 10028;
            case PERMISSION_READ_MEDIA_AUDIO:
                return 10032;
            case PERMISSION_BLUETOOTH:
                return 10027;
        }
        return 19000;
    }

    /**
     * Chooses a prompt string resource per type. Passing true for onCar picks the first resource
     * of each pair. Unknown types are logged and fall to the generic prompt, so id is always set
     * to a real resource before getString.
     */
    public static String getRequestContent(int permissionType, boolean onCar) {
        int id = 0;
        switch (permissionType) {
            case PERMISSION_READ_SDCARD:
            case PERMISSION_READ_AND_WRITE_SDCARD:
                if (onCar) {
                    // Storage texts choose the API 33 wording by device API level alone.
                    // getRequestPermissions also requires targetSdkVersion 33 before switching to
                    // media permissions.
                    if (Build.VERSION.SDK_INT >= 33) {
                        id = R.string.please_open_rw_storage_permission_13;
                    } else {
                        id = R.string.please_open_rw_storage_permission;
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= 33) {
                        id = R.string.please_open_rw_storage_permission_on_phone_13;
                    } else {
                        id = R.string.please_open_rw_storage_permission_on_phone;
                    }
                }
                break;
            case PERMISSION_RECORDER:
                id = onCar ? R.string.please_open_record_permission
                        : R.string.please_open_record_permission_on_phone;
                break;
            case PERMISSION_BACKGROUND_LOCATION:
                id = onCar ? R.string.please_open_background_location_permission
                        : R.string.please_open_background_location_permission_on_phone;
                break;
            case PERMISSION_LOCATION:
            case PERMISSION_FRONT_LOCATION:
                id = onCar ? R.string.please_open_location_permission
                        : R.string.please_open_location_permission_on_phone;
                break;
            case PERMISSION_BLUETOOTH_CONNECT:
            case PERMISSION_BLUETOOTH:
                id = onCar ? R.string.please_open_bluetooth_connect_permission :
                        R.string.please_open_bluetooth_connect_permission_on_phone;
                break;
            case PERMISSION_READ_PHONE_STATE:
                id = onCar ? R.string.please_open_read_phone_state :
                        R.string.please_open_read_phone_state_on_phone;
                break;
            case PERMISSION_READ_CONTACTS:
                id = onCar ? R.string.please_open_read_contacts_permission
                        : R.string.please_open_read_contacts_permission_on_phone;
                break;
            case PERMISSION_READ_CALL_LOG:
                id = onCar ? R.string.please_open_read_calllog_permission
                        : R.string.please_open_read_calllog_permission_on_phone;
                break;
            case PERMISSION_CALL_PHONE:
                id = onCar ? R.string.please_open_call_phone_permission
                        : R.string.please_open_call_phone_permission_on_phone;
                break;
            case PERMISSION_CAMERA:
                id = onCar ? R.string.please_open_camera_permission
                        : R.string.please_open_camera_on_phone;
                break;
            case PERMISSION_MIX:
                id = onCar ? R.string.please_open_permission
                        : R.string.please_open_permission_on_phone;
                break;
            case PERMISSION_NEARBY_DEVICES:
                id = onCar ? R.string.please_open_nearby_devices
                        : R.string.please_open_nearby_devices_on_phone;
                break;
            default:
                L.e(TAG,"getRequestContent permissionType = " + permissionType);
                id = onCar ? R.string.please_open_permission
                        : R.string.please_open_permission_on_phone;
        }
        return MainApplication.getInstance().getString(id);
    }

    /**
     * Returns the concrete permissions for a type, adjusted for the device API level. Unmapped
     * types return an empty array. startCheckPermissionRunnable then treats that as granted,
     * because checkPermissionGrant returns true for an empty array.
     */
    public static String[] getRequestPermissions(int permissionType) {
        String[] permissions = new String[]{};
        switch (permissionType) {
            case PERMISSION_READ_SDCARD:
                permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                // The media permission is used only when both the device and the app target are on
                // API 33 or higher. For example, device 34 with target 31 still asks for
                // READ_EXTERNAL_STORAGE.
                if (Build.VERSION.SDK_INT >= 33 && MainApplication.getInstance().getApplicationInfo().targetSdkVersion >= 33) {
                    permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
                }
                break;
            case PERMISSION_NEARBY_DEVICES:
                // NEARBY_WIFI_DEVICES exists from API 33. On 33+, break ends the case here;
                // otherwise control continues below.
                if (Build.VERSION.SDK_INT >= 33) {
                    permissions = new String[]{Manifest.permission.NEARBY_WIFI_DEVICES};
                    break;
                }
                // This labeled block only logs. Without a break, control falls into the
                // READ_MEDIA_AUDIO case. For example, on API 31 the nearby-devices type ends up
                // requesting READ_EXTERNAL_STORAGE, because that case's API 33 test is false.
                AppLogNearbyFallThrough:
                {
                    L.e(TAG, "PERMISSION_NEARBY_DEVICES sdk version less then 33");
                }
                // falls through to the media audio permissions
            case PERMISSION_READ_MEDIA_AUDIO:
                permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                if (Build.VERSION.SDK_INT >= 33 && MainApplication.getInstance().getApplicationInfo().targetSdkVersion >= 33) {
                    permissions = new String[]{Manifest.permission.READ_MEDIA_AUDIO};
                }
                break;
            case PERMISSION_RECORDER:
                permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                break;
            case PERMISSION_BACKGROUND_LOCATION:
                // ACCESS_BACKGROUND_LOCATION exists from API 29. Older devices ask for coarse
                // location instead.
                permissions = new String[]{Build.VERSION.SDK_INT >= 29 ? Manifest.permission.ACCESS_BACKGROUND_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION};
                break;
            case PERMISSION_LOCATION:
            case PERMISSION_FRONT_LOCATION:
                permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                break;
            case PERMISSION_BLUETOOTH_CONNECT:
                // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions from API 31. Older
                // devices get the legacy BLUETOOTH and BLUETOOTH_ADMIN pair.
                if (Build.VERSION.SDK_INT >= 31) {
                    permissions = new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
                } else {
                    L.e(TAG, "PERMISSION_BLUETOOTH_CONNECT sdk version less then 31");
                    permissions = new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
                }
                break;
            // Differs from PERMISSION_BLUETOOTH_CONNECT: the order is SCAN first, and on API 33+
            // it also adds NEARBY_WIFI_DEVICES.
            case PERMISSION_BLUETOOTH:
                if (Build.VERSION.SDK_INT >= 33) {
                    permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES};
                } else if (Build.VERSION.SDK_INT >= 31) {
                    permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
                } else {
                    permissions = new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
                }
                break;
            case PERMISSION_READ_CONTACTS:
                permissions = new String[]{Manifest.permission.READ_CONTACTS};
                break;
            case PERMISSION_READ_CALL_LOG:
                permissions = new String[]{Manifest.permission.READ_CALL_LOG};
                break;
            case PERMISSION_READ_PHONE_STATE:
                permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
                break;
            case PERMISSION_CALL_PHONE:
                permissions = new String[]{Manifest.permission.CALL_PHONE};
                break;
            case PERMISSION_CAMERA:
                permissions = new String[]{Manifest.permission.CAMERA};
                break;
            case PERMISSION_READ_AND_WRITE_SDCARD:
                permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                break;
            case PERMISSION_FOREGROUND_SERVICE:
                permissions = new String[]{Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION};
                break;
        }

        return permissions;
    }

    /**
     * 检查是否已经赋予应用程序忽略电池优化的权限
     */
    public static boolean hasIgnoreBatteryOptimization(Context context) {
        // The result stays true below API 23, when PowerManager is null, or when the app is
        // already exempt. When it is not exempt, the result is true only if no activity can handle
        // the exemption request. So false means the app is not exempt and a settings screen exists
        // to ask.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = context.getPackageName();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                result = intent.resolveActivity(context.getPackageManager()) == null;
            }
        }
        return result;
    }

    /**
     * Reads the persisted flag that saveRequestBluetoothConnect sets, defaulting to false. This
     * class only ever writes true to it.
     */
    public static boolean hasRequestBluetoothConnect() {
        return SpUtil.getBoolean(MainApplication.getInstance(), "sp_bluetooth_connect_permission", false);
    }

    /**
     * Must run before VMBridge issues permission requests; until then this class never receives
     * them.
     */
    public static void init() {
        L.d(TAG,"init()");
        VMBridge.getImpl().setPermissionRequestCallback(permissionRequestCallback);
    }

    /**
     * Stops at the first entry not in STATE_GRANT. Null entries are skipped, and a null or empty
     * list counts as all granted.
     */
    public static boolean isAllPermissionOk(List<CheckingPermission> checkingPermissionList) {
        if (checkingPermissionList != null) {
            for (CheckingPermission checkingPermission : checkingPermissionList) {
                if (checkingPermission == null) {
                    continue;
                }
                if (checkingPermission.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT) {
                    L.d(TAG,"isAllPermissionOk: false");
                    return false;
                }
            }
        }
        L.d(TAG,"isAllPermissionOk: true");
        return true;
    }

    /**
     * A null argument counts as granted. Only a non-null entry whose state is not STATE_GRANT
     * gives false.
     */
    public static boolean isPermissionOk(CheckingPermission checkingPermission) {
        boolean isAllPermissionOk = true;
        if (checkingPermission != null) {
            if (checkingPermission.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT) {
                isAllPermissionOk = false;
            }
        }
        L.d(TAG,"isPermissionOk: " + isAllPermissionOk);
        return isAllPermissionOk;
    }

    /**
     * Decides whether permission UI targets the phone. Virtual-map, Ni-product and
     * fixed-true-mirror setups are always phone. When connected in cover mode, it is the phone
     * only if the app is in the foreground and no presentation is showing. Otherwise any showing
     * presentation or an active connection means not phone.
     */
    public static boolean isPhone() {
        boolean isPhone = true;

        Application application = MainApplication.getInstance();
        PXCForCar pxcForCar = PXCService.getInstance(application).getPXCForCar();
        if (pxcForCar.isVirtualMap() || pxcForCar.isNiProduct() || pxcForCar.isFixTrueMirror()) {
            return isPhone;
        }

        Presentation presentation = ActivityBridge.getImpl().getPresentation();
        if (pxcForCar.isConnecting() && pxcForCar.isCoverMode()) {
            if (!pxcForCar.isForegroundState()) {
                return false;
            }
            if (presentation != null && presentation.isShowing()) {
                return false;
            }
        } else {
            // && binds tighter than ||, so this reads (presentation showing) || connecting. For
            // example, with no presentation and no connection, isPhone stays true.
            if (presentation != null && presentation.isShowing() || PXCService.getInstance(application).getPXCForCar().isConnecting()) {
                isPhone = false;
            }
        }
        return isPhone;
    }

    /**
     * Runs only in mirror-only mode, or in EC true-mirror mode that is not fixed true mirror. It
     * builds a fixed DialogTips, derives the permission list the same way as the DialogTips
     * overload, and does nothing if all are granted. Otherwise every current layer is replaced
     * with the true-mirror dialog layer.
     */
    public static void onlySupportMirrorShowDialog(String from) {
        L.d(TAG,"onlySupportMirrorShowDialog: from=" + from);
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        if (Config.isOnlySupportMirror() || (pxcForCar.isEcTrueMirror() && !pxcForCar.isFixTrueMirror())) {
            Application application = MainApplication.getInstance();
            DialogTips dialogTips = new DialogTips();
            dialogTips.setShowLandScape(false);
            dialogTips.setShowSafeDrive(true);
            dialogTips.setShowToMirror(true);
            dialogTips.setShowOperateOnPhone(12);
            dialogTips.setSwitchFront(false);

            List<CheckingPermission> checkingPermissionList;
            // Uses the same car-or-phone source choice as checkFennoRaPermissions(DialogTips,
            // ...), so both paths judge the same permission set.
            if (showPermissionOnCar()) {
                checkingPermissionList = CheckingPermissionEntityUtils.getFennoRaCheckingPermission(application, dialogTips);
            } else {
                checkingPermissionList = CheckingPermissionEntityUtils.getCheckingPermissionsFromDialogTips(application, dialogTips);
            }
            boolean isAllPermissionOk = isAllPermissionOk(checkingPermissionList);
            L.d(TAG,"onlySupportMirrorShowDialog: isOnlySupportMirror, isAllPermissionOk = "
                    + isAllPermissionOk);
            if (isAllPermissionOk) {
                L.w(TAG,"onlySupportMirrorShowDialog: isOnlySupportMirror, return!");
                return;
            }
            L.w(TAG,"onlySupportMirrorShowDialog: isOnlySupportMirror, show toTrueMirror Dialog");
            OnlyTrueMirrorDialogLayer layer = new OnlyTrueMirrorDialogLayer();
            LayerManager.get().replaceAll(layer);
        }
    }

    /**
     * Starts the system exemption screen only if an activity can handle it, so the call is silent
     * otherwise. Callers match the result in onActivityResult by request code 10013.
     */
    public static void requestIgnoreBatteryOptimization(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        intent.setData(uri);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, 10013);
            L.d(TAG,"requestIgnoreBatteryOptimization:");
        }
    }

    public static void saveRequestBluetoothConnect() {
        SpUtil.put(MainApplication.getInstance(),"sp_bluetooth_connect_permission", true);
    }

    /**
     * True only when MediaProjectService is receiving data and the car connection is both
     * connecting and in cover mode. It selects the car-side permission list and the
     * finish-on-phone toast.
     */
    public static boolean showPermissionOnCar() {
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        boolean showPermissionOnCar = MediaProjectService.isDataReceiving()
                && pxcForCar.isConnecting() && pxcForCar.isCoverMode();
        return showPermissionOnCar;
    }

    public synchronized static void startCheckPermission(int permissionType) {
        startCheckPermission(permissionType, null);
    }

    /**
     * Uses the last remaining activity from the stack, which can be null.
     * startCheckPermissionRunnable then still reports an already-granted result but stops before
     * requesting.
     */
    public synchronized static void startCheckPermission(int permissionType, final RequestResultListener listener) {
        final Activity activity = ActivityStackManager.getInstance().getLastRemainActivity();
        final String[] permissions = getRequestPermissions(permissionType);
        int requestCode = getRequestCode(permissionType);
        startCheckPermission(activity, permissionType, permissions, requestCode, listener);
    }

    /**
     * The type comes from the first permission, so it drives only the prompt text. The permissions
     * and request code are used exactly as passed.
     */
    public synchronized static void startCheckPermission(String[] permissions, int requestCode, final RequestResultListener listener) {
        Activity activity = ActivityStackManager.getInstance().getLastRemainActivity();
        int type = getPermissionType(permissions);
        startCheckPermission(activity, type, permissions, requestCode, listener);
    }

    /**
     * Every overload ends here, and all are synchronized on the class, so concurrent callers build
     * and dispatch requests one at a time.
     */
    public synchronized static void startCheckPermission(Activity activity, int permissionType, String[] permissions, int requestCode, RequestResultListener listener) {
        boolean isPhone = isPhone();
        L.d(TAG, "startCheckPermission isOnPhone = " + isPhone + ", activity = " + activity + ", type = " + permissionType + ", permissions = " + Arrays.toString(permissions) + ", requestCode = " + requestCode + ", listener = " + listener);
        // The prompt text is computed from the caller's type and isPhone() before the cache's own
        // type exists.
        PermissionsCache permissionsCache = new PermissionsCache(getRequestContent(permissionType, isPhone), requestCode, permissions, listener);
        // Overrides the type the constructor derived from the first permission. For example,
        // PERMISSION_BLUETOOTH with {BLUETOOTH_SCAN, ...} would otherwise be stored as
        // PERMISSION_BLUETOOTH_CONNECT.
        permissionsCache.setPermissionType(permissionType);
        startCheckPermissionRunnable(activity, permissionsCache);
    }

    /**
     * Order matters: null guard, grant check, activity checks, then the in-progress guard, and
     * only then the main-thread post. When the activity is null or not a FragmentActivity, it
     * returns without calling the listener.
     */
    public synchronized static void startCheckPermissionRunnable(final Activity activity, final PermissionsCache permissionsCache) {
        if (permissionsCache == null || permissionsCache.permissions == null) {
            L.e(TAG, "startCheckPermissionRunnable permissions = null");
            return;
        }
        final Application application = MainApplication.getInstance();
        // Uses the application context, so the already-granted path works even when no activity is
        // available.
        boolean checkPermissionGrant = checkPermissionGrant(permissionsCache.getPermissions());
        L.d(TAG, "startCheckPermissionRunnable grant = " + checkPermissionGrant
                + ", permissions: " + Arrays.asList(permissionsCache.permissions));
        if (checkPermissionGrant) {//权限处理判断
            if (permissionsCache.listener != null) {
                permissionsCache.listener.onResult(true);
            }
            return;
        }
        if (activity == null) {
            L.e(TAG, "startCheckPermissionRunnable activity = null");
            return;
        }
        if (!(activity instanceof FragmentActivity)) {
            L.e(TAG, "startCheckPermissionRunnable activity not FragmentActivity");
            return;
        }

        // Converts the cache into the CheckingPermission form that PermissionRequestManager and
        // isPermissionOk work with.
        final CheckingPermission checkingPermission = CheckingPermissionEntityUtils.getCheckingPermissionFromCache(application, permissionsCache);
        final List<CheckingPermission> checkingPermissionList = new ArrayList<>();
        checkingPermissionList.add(checkingPermission);
        // Same in-progress guard as checkFennoRaPermissions, applied before posting anything to
        // the main thread.
        if (!PermissionRequestManager.getManager().isSamePermission(checkingPermissionList)
                && PermissionBridge.getImpl().isRequestMirrorProjection()) {
            if (permissionsCache.listener != null) {
                permissionsCache.listener.onResult(false);
            }
            if (showPermissionOnCar()) {
                MToast.show(R.string.please_finish_permission_on_phone);
            }
            L.e(TAG,"startCheckPermissionRunnable skip request when isRequesting");
            onlySupportMirrorShowDialog("startCheckPermissionRunnable");
            return;
        }

        // The grant is checked again on the main thread because it can change between posting and
        // running. An exception inside is logged and the listener is not called.
        CBThreadPoolExecutor.runOnMainThread(() -> {
                    try {
                        L.d(TAG,"startCheckPermissionRunnable checkingPermission = " + checkingPermission
                                + "showPermissionOnCar = " + showPermissionOnCar());
                        if (isPermissionOk(checkingPermission)) {
                            if (permissionsCache.listener != null) {
                                permissionsCache.listener.onResult(true);
                            }
                            L.w(TAG,"startCheckPermissionRunnable: isAllPermissionOk, return!");
                            return;
                        }
                        PermissionRequestManager.getManager().requestPermission(checkingPermissionList, permissionsCache.listener);
                    } catch (Exception e) {
                        L.e(TAG, "exception = " + e);
                    }
                }
        );
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface PermissionType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SettingPermissionType {
    }

    /**
     * Carries one request's permissions, listener, prompt text, request code and type from
     * startCheckPermission into CheckingPermissionEntityUtils. The context is set only through
     * setContext and stays null otherwise.
     */
    public static class PermissionsCache implements Serializable {
        private final String[] permissions;
        private final RequestResultListener listener;
        private final String content;
        /**
         * Default used by the three-argument constructor, matching getRequestCode's fallback for
         * unmapped types.
         */
        private int requestCode = 19000;
        private int permissionType;
        private Context context;

        public PermissionsCache(final String content, final String[] permissions, RequestResultListener listener) {
            // Derived from the first permission. startCheckPermission replaces it through
            // setPermissionType when the caller supplied an explicit type.
            this.permissionType = PermissionCheck.getPermissionType(permissions);
            this.listener = listener;
            this.content = content;
            this.permissions = permissions;
        }

        public PermissionsCache(final String content, int requestCode, final String[] permissions, RequestResultListener listener) {
            this.permissionType = PermissionCheck.getPermissionType(permissions);
            this.listener = listener;
            this.content = content;
            this.requestCode = requestCode;
            this.permissions = permissions;
        }

        public String getContent() {
            return content;
        }

        public Context getContext() {
            return context;
        }

        public RequestResultListener getListener() {
            return listener;
        }

        public int getPermissionType() {
            return permissionType;
        }

        public String[] getPermissions() {
            return permissions;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public void setPermissionType(int permissionType) {
            this.permissionType = permissionType;
        }
    }

    /**
     * Listener for a whole permission check: all granted, or denied.
     */
    public abstract static class OnPermissionCheckListener implements RequestResultListener {
        public abstract void allPermissionsPass();

        protected void onPermissionDenied(String permission, int index) {
        }

        @Override
        public void onResult(boolean result) {
            if (result) {
                allPermissionsPass();
            } else {
                onPermissionDenied(null, -1);
            }
        }
    }

    /**
     * Only onResult must be implemented. The other three default to no-ops, and the VMBridge
     * adapter forwards onCarBackground and onReadyRequest when they are called.
     */
    public interface RequestResultListener {
        void onResult(boolean result);

        default void requestedPermissionResult(CheckingPermission checkingPermission, boolean result) {

        }

        default void onCarBackground() {

        }

        default void onReadyRequest(String[] readyRequestPermissions) {

        }
    }
}
