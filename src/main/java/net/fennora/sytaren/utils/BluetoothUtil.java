/*
 * Wraps BluetoothAdapter and BluetoothDevice queries so callers get a plain answer rather than an
 * exception when there is no adapter, the adapter is off, or the app lacks Bluetooth connect
 * permission on Android 12 and later. The adapter is always obtained through
 * getDefaultBluetoothAdapter from the application's BluetoothManager, and on Android 12 and later
 * the calls that need BLUETOOTH_CONNECT are preceded by a permission check that falls back to a
 * default value or another source. toStr and its two format helpers turn a device into readable
 * JSON text.
 */
package net.fennora.sytaren.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.UUID;

import net.fennora.sytaren.common.base.MainApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class BluetoothUtil {
    private static final String TAG = "BluetoothUtil";
    /**
     * Service UUIDs equal to this constant are left out of the list that toStr reports.
     */
    private static final UUID UUID_CONTINUE = UUID.fromString("00000000-0000-0000-0000-000000000000");
    /**
     * Uses the application instance, so callers need no Context; returns null when the Bluetooth
     * system service is unavailable.
     */
    public static BluetoothAdapter getDefaultBluetoothAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager)MainApplication.getInstance()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            return bluetoothManager.getAdapter();
        }
        return null;
    }

    public static boolean isBlueToothOpen() {
        // A missing adapter or any thrown exception reads as Bluetooth off.
        try {
            BluetoothAdapter bluetoothAdapter = getDefaultBluetoothAdapter();
            if (bluetoothAdapter != null) {
                return bluetoothAdapter.isEnabled();
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return false;
    }

    /**
     * 查看是否有蓝牙连接权限
     */
    public static boolean hasBluetoothConnectedPermission() {
        // These runtime permissions exist only from Android 12 (API 31); below that they count as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        int permission = MainApplication.getInstance().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 查看是否有扫描蓝牙权限
     */
    public static boolean hasBluetoothScanPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        int permission = MainApplication.getInstance().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return {@link BluetoothDevice#BOND_NONE} ,{@link BluetoothDevice#BOND_BONDING},{@link BluetoothDevice#BOND_BONDED}, 未授权的时候为-1
     */
    public static int getBondState(String mac) {
        // Outcomes: adapter off gives BOND_NONE without looking at the MAC; missing connect
        // permission on Android 12 and later gives -1; a missing adapter or anything thrown, such
        // as an invalid MAC rejected by getRemoteDevice, gives -1.
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothUtil.getDefaultBluetoothAdapter();
            if (bluetoothAdapter != null) {
                if (bluetoothAdapter.isEnabled()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        int permission = MainApplication.getInstance().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                        if (permission != PackageManager.PERMISSION_GRANTED) {
                            return -1;
                        }
                    }
                    BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);
                    if (bluetoothDevice != null) {
                        return bluetoothDevice.getBondState();
                    }
                }
                else {
                    return BluetoothDevice.BOND_NONE;
                }
            }
        } catch (Throwable throwable) {
            L.e(TAG, throwable);
        }
        return -1;
    }

    public static boolean isBlueToothHeadsetConnected() {
        return isBluetoothConnected(BluetoothHeadset.HEADSET);
    }

    public static boolean isBlueToothA2DPConnected() {
        return isBluetoothConnected(BluetoothProfile.A2DP);
    }

    public static boolean isBlueToothA2DPConnectedOrHeadsetConnected() {
        return isBlueToothA2DPConnected() || isBlueToothHeadsetConnected();
    }

    /**
     * Returns true only when the adapter is on and the given profile reports STATE_CONNECTED;
     * every other path returns false.
     */
    private static boolean isBluetoothConnected(int profile) {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothUtil.getDefaultBluetoothAdapter();
            if (bluetoothAdapter != null) {
                if (bluetoothAdapter.isEnabled()) {
                    // Without connect permission the profile state is not queried, and the answer
                    // comes from AudioManager's A2DP routing flag instead, so in that case the
                    // headset and A2DP checks return the same value.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        int permission = MainApplication.getInstance().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                        if (permission != PackageManager.PERMISSION_GRANTED) {
                            boolean on = isBluetoothA2dpOn();
                            L.d(TAG, "isBluetoothConnected() profile:" + profile
                                    + ", isBluetoothA2dpOn:" + on);
                            return on;
                        }
                    }
                    if (bluetoothAdapter.getProfileConnectionState(profile) == BluetoothProfile.STATE_CONNECTED) {
                        return true;
                    }
                }
            }
        } catch (Throwable throwable) {
            L.e(TAG, throwable);
        }
        return false;
    }

    private static boolean isBluetoothA2dpOn() {
        return ((AudioManager)MainApplication.getInstance().getSystemService(Context.AUDIO_SERVICE))
                .isBluetoothA2dpOn();
    }

    public static String getBlueToothAdapterName(Context context) {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothUtil.getDefaultBluetoothAdapter();
            if (bluetoothAdapter != null) {
                // The name is read without the connect permission when either the device runs
                // below Android 12 or the app targets below it. Example: getAppTargetSdkVersion
                // returns 0 when its lookup fails, and 0 < 31, so a failed lookup also takes this
                // path.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S || getAppTargetSdkVersion()
                        < Build.VERSION_CODES.S){
                    return bluetoothAdapter.getName();
                }
                // Otherwise the permission must be granted; if it is not, or if anything throws,
                // an empty string is returned.
                if (MainApplication.getInstance().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        == PackageManager.PERMISSION_GRANTED) {
                    return bluetoothAdapter.getName();
                }
            }
        } catch (Throwable throwable) {
            L.e(TAG, throwable);
        }
        return "";
    }

    /**
     * Returns 0 when the application instance is null or this package cannot be found.
     */
    public static int getAppTargetSdkVersion() {
        try {
            Context context = MainApplication.getInstance();
            if (context == null) return 0;
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            L.e(TAG, e);
        }
        return 0;
    }

    public static String toStr(BluetoothDevice device) {
        try {
            // Without connect permission on Android 12 and later only the bare MAC address is
            // returned, not JSON, so callers can receive two different formats.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int permission = MainApplication.getInstance().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    return device.getAddress();
                }
            }
            JSONObject json = new JSONObject();
            json.put("mac", device.getAddress());
            json.put("name", device.getName());
            json.put("type", formatBluetoothType(device.getType()));
            // The device class is written as hex without a prefix; a class of 0x200 becomes "200".
            json.put("bluetoothClass", Integer.toHexString(device.getBluetoothClass().getDeviceClass()));
            json.put("bondState", formatBluetoothBondState(device.getBondState()));
            JSONArray array = null;
            // The uuids key is added only when getUuids returns non-null; if every UUID is
            // filtered out, an empty array is still written.
            ParcelUuid[] parcelUuids = device.getUuids();
            if (parcelUuids != null) {
                array = new JSONArray();
                for (ParcelUuid puuid : parcelUuids) {
                    UUID uuid = puuid.getUuid();
                    if (!UUID_CONTINUE.equals(uuid)) {
                        array.put(puuid);
                    }
                }
                json.put("uuids", array);
            }
            // Indents the JSON by two spaces; any exception while building it yields an empty
            // string.
            return json.toString(2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String formatBluetoothType(int type) {
        switch (type) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC: return "DEVICE_TYPE_CLASSIC";
            case BluetoothDevice.DEVICE_TYPE_LE: return "DEVICE_TYPE_LE";
            case BluetoothDevice.DEVICE_TYPE_DUAL: return "DEVICE_TYPE_DUAL";
            // DEVICE_TYPE_UNKNOWN falls through to default, so any unlisted value also maps to the
            // unknown label.
            case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
            default: return "DEVICE_TYPE_UNKNOWN";
        }
    }

    private static String formatBluetoothBondState(int state) {
        switch (state) {
            case BluetoothDevice.BOND_NONE: return "BOND_NONE";
            case BluetoothDevice.BOND_BONDING: return "BOND_BONDING";
            case BluetoothDevice.BOND_BONDED: return "BOND_BONDED";
            // Unrecognised states are reported as BOND_NONE.
            default: return "BOND_NONE";
        }
    }
}
