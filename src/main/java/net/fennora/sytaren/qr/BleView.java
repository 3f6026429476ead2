/*
 * Abstract base view that starts a BLE scan by checking its prerequisites in order: fine-location
 * permission, then Bluetooth switched on, then, on newer systems, the location service, before
 * calling BleDispatcher.startUIScan. The activity is taken from the top of the activity stack when
 * the view is built, and setFragment must supply the fragment before startScanBle reaches its
 * permanent-denial check. onActivityCreated registers a location-mode receiver and a Bluetooth
 * state listener that both restart scanning, and onDestroy unregisters them and stops the scan.
 * Subclasses implement onBluetoothDisable and can turn disconnect reason codes into text with
 * getDisconnectMessage.
 */
package net.fennora.sytaren.qr;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.ble.BleDispatcher;
import net.fennora.sytaren.ble.listener.InterceptBluetoothStateListener;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.SpUtil;

public abstract class BleView extends LinearLayout {
    /**
     * The top activity at construction time, used to start intents, read preferences and register
     * the receiver; when it is null, both scan paths return early.
     */
    private Activity activity;
    /**
     * Needed by startScanBle for the permanent-denial check, which reads the fragment's activity
     * and its permission rationale.
     */
    private Fragment fragment;

    /**
     * Only state changes are handled: Bluetooth turning on reruns the permission-checked scan, and
     * turning off goes to the subclass hook.
     */
    private InterceptBluetoothStateListener bluetoothStateListener = new InterceptBluetoothStateListener() {
        @Override
        public void onBindService(boolean isIntercept) {

        }

        @Override
        public void onStartBgScan() {

        }

        @Override
        public void onBluetoothStateChanged(boolean isOpen) {
            if (isOpen) {
                startScanBle();
            } else {
                onBluetoothDisable();
            }
        }
    };
    //监听定位服务状态
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startScan();
        }
    };

    protected void onActivityCreated() {
        // Registered only on API 23 and later, the same condition unRegisterBroadcastReceivers
        // checks before unregistering.
        if (activity != null && isMarshmallowOrLater()) {
            activity.registerReceiver(locationReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
        }
        //ble
        BleDispatcher.get().setInterceptBluetoothStateListener(bluetoothStateListener);
    }

    /**
     * Each missing prerequisite leads to a request or a dialog, and a granted permission calls
     * this method again so the next step is checked.
     */
    protected void startScanBle() {
        L.d("startScanBle", "startScanBle()");
        if (activity == null) {
            return;
        }

        if (hasFineLocationPermission(activity)) {
            if (isBluetoothEnabled()) {
                BleDispatcher.get().startUIScan();
                // With no stored value the default is true on API 23+, so the location-service
                // check runs unless "location_not_required" was saved as false.
                if (SpUtil.getBoolean(activity, "location_not_required", isMarshmallowOrLater())) {
                    if (!isLocationEnabled(activity)) {
                        // 提示开启定位功能
                        showLocationSettingDialog();
                    }
                }
            } else if (!Config.isMotoOrEasyRide() && !Config.isMotorGy()) {
                // 开启蓝牙
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The enable request is skipped for builds matched by Config.isMotoOrEasyRide or
                // Config.isMotorGy, and scanning stays off until Bluetooth is turned on elsewhere.
                activity.startActivity(enableBtIntent);
            }
        } else if (isLocationPermissionDeniedForever(fragment)) {
            // 永久拒绝, 显示设置权限Dialog
            showPermissionSettingDialog();
        } else {
            // 申请定位的权限
            PermissionCheck.startCheckPermission(6, new PermissionCheck.RequestResultListener() {
                @Override
                public void onResult(boolean result) {
                    // Recording that the request was made lets isLocationPermissionDeniedForever
                    // tell a never-asked permission from a permanently denied one, since the
                    // system rationale flag is false in both cases.
                    SpUtil.put(activity, "permission_requested", true);
                    if (result) {
                        startScanBle();
                    } else {
                        //权限设置
                        showPermissionSettingDialog();
                    }
                }
            });
        }
    }

    /**
     * Below Android 12 (S) the location-permission path is used. From S on, a single
     * PermissionCheck request with code 12 gates the scan, and a denied result does nothing.
     */
    public void startScan() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            startScanIfPermitted();
        } else {
            PermissionCheck.startCheckPermission(12, new PermissionCheck.RequestResultListener() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        if (BluetoothUtil.isBlueToothOpen()) {
                            BleDispatcher.get().startUIScan();
                        } else {
                            // 开启蓝牙
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                            activity.startActivity(enableBtIntent);
                            // When the activity is a BaseActivity with its cover root showing, the
                            // screen is lit and a please_operation_phone toast is shown alongside
                            // the enable request.
                            if (activity instanceof BaseActivity && ((BaseActivity) activity).getCoverRoot() != null && ((BaseActivity) activity).getCoverRoot().isShowing()) {
                                ((BaseActivity) activity).lightScreenAndDarkLater();
                                MToast.show(R.string.please_operation_phone);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Works like startScanBle but shows no dialogs. It checks the permission through
     * PermissionCheck, requests Bluetooth for every build, and after a fresh permission grant
     * scans at once without checking Bluetooth or the location service again.
     */
    private void startScanIfPermitted() {
        if (activity == null) {
            return;
        }
        if (PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (BluetoothUtil.isBlueToothOpen()) {
                BleDispatcher.get().startUIScan();
                if (SpUtil.getBoolean(activity, "location_not_required", isMarshmallowOrLater())) {
                    if (!isLocationEnabled(activity)) {
                        // 提示开启定位功能
                        showLocationSettingDialog();
                    }
                }
            } else {
                // 开启蓝牙
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivity(enableBtIntent);
                if (activity instanceof BaseActivity && ((BaseActivity) activity).getCoverRoot() != null && ((BaseActivity) activity).getCoverRoot().isShowing()) {
                    ((BaseActivity) activity).lightScreenAndDarkLater();
                    MToast.show(R.string.please_operation_phone);
                }
            }

        } else {
            // 申请定位的权限
            PermissionCheck.startCheckPermission(6, result -> {
                if (result) {
                    BleDispatcher.get().startUIScan();
                }
            });
        }
    }

    public BleView(Context context) {
        this(context, null);
    }

    public BleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The view's own context is not used; the activity is looked up from ActivityStackManager
        // instead.
        activity = ActivityStackManager.getInstance().getTopActivity();

    }

    private static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Below API 23 this always reports true. On API 28+ it asks LocationManager, and a null
     * manager falls through to true. On API 23 to 27 it reads the LOCATION_MODE secure setting,
     * where a missing setting counts as off.
     */
    private static boolean isLocationEnabled(Context context) {
        boolean enabled = true;

        // This is a new method provided in API 28
        if (isMarshmallowOrLater()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                LocationManager locationManager = context.getSystemService(LocationManager.class);
                if (null != locationManager) {
                    return locationManager.isLocationEnabled();
                }
            } else {
                // This was deprecated in API 28
                int mode = Settings.Secure.LOCATION_MODE_OFF;
                try {
                    mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                } catch (Settings.SettingNotFoundException e) {
                }
                enabled = (mode != Settings.Secure.LOCATION_MODE_OFF);
            }
        }
        return enabled;
    }

    private static boolean hasFineLocationPermission(Context context) {
        // Before API 23 permissions are granted at install time, so this returns true without a
        // check.
        return !isMarshmallowOrLater() || PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PermissionChecker.PERMISSION_GRANTED;
    }

    protected static boolean isBluetoothEnabled() {
        // Device doesn't support Bluetooth
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        return adapter.isEnabled();
    }

    /**
     * True only when the permission is missing, it was requested before, and the system no longer
     * offers a rationale; a fragment not attached to an activity gives false.
     */
    protected static boolean isLocationPermissionDeniedForever(Fragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return false;
        }
        return !hasFineLocationPermission(activity)
                && SpUtil.getBoolean(activity, "permission_requested", false)
                && !fragment.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * VirtualDialogFactory may return null, in which case no dialog appears.
     */
    private void showLocationSettingDialog() {
        StandardDialog permissionDialog = VirtualDialogFactory.create(StandardDialog.class);
        if (permissionDialog != null) {
            permissionDialog.setTitle(net.fennora.sytaren.system.R.string.notice);
            permissionDialog.setContent(net.fennora.sytaren.system.R.string.ble_need_location_permission_hint);
            permissionDialog.setActionListener(new StandardDialog.OnActionListener() {
                @Override
                public void onEnterClick() {
                    Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivity(locationIntent);
                }
            });
            permissionDialog.show();
        }
    }

    private void showPermissionSettingDialog() {
        StandardDialog permissionDialog = VirtualDialogFactory.create(StandardDialog.class);
        if (permissionDialog != null) {
            permissionDialog.setTitle(net.fennora.sytaren.system.R.string.notice);
            permissionDialog.setContent(net.fennora.sytaren.system.R.string.ble_need_location_permission_hint);
            permissionDialog.setActionListener(new StandardDialog.OnActionListener() {
                @Override
                public void onEnterClick() {
                    if (activity == null) {
                        return;
                    }
                    // Opens this app's details page in system settings, where the user can grant
                    // the permission by hand.
                    Intent permissionIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    permissionIntent.setData(uri);
                    activity.startActivity(permissionIntent);
                }
            });
            permissionDialog.show();
        }
    }

    protected abstract void onBluetoothDisable();

    /**
     * Maps a disconnect reason to text: 10 gives conn_timeout, 1 to 3 give conn_disconnect, -1
     * gives conn_failure_please_retry, 4 gives device_not_support, and 0 gives an empty string.
     * Any other code, such as 7, gives conn_disconnect_code formatted with 7.
     */
    protected String getDisconnectMessage(int reason) {
        String msg;
        switch (reason) {
            case 10:
                msg = activity.getString(net.fennora.sytaren.system.R.string.conn_timeout);
                break;
            case 1:
            case 2:
            case 3:
                msg = activity.getString(net.fennora.sytaren.system.R.string.conn_disconnect);
                break;
            case -1:
                msg = activity.getString(net.fennora.sytaren.system.R.string.conn_failure_please_retry);
                break;
            case 4:
                msg = activity.getString(net.fennora.sytaren.system.R.string.device_not_support);
                break;
            case 0:
                msg = "";
                break;
            default:
                msg = activity.getString(net.fennora.sytaren.system.R.string.conn_disconnect_code, reason);
                break;
        }
        return msg;
    }

    protected void onDestroy() {
        unRegisterBroadcastReceivers();
        //ble
        BleDispatcher.get().setInterceptBluetoothStateListener(null);
        // Clearing the listener stops BleDispatcher from calling back into this view after it is
        // destroyed.
        BleDispatcher.get().stopScan();
    }

    protected void unRegisterBroadcastReceivers() {
        if (activity != null && isMarshmallowOrLater()) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, for example when onActivityCreated did not run; that case is caught
            // here.
            try {
                activity.unregisterReceiver(locationReceiver);
            } catch (IllegalArgumentException exception) {
                exception.printStackTrace();
            }
        }
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }
}
