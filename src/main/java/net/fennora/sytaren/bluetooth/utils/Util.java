/*
 * Reopens the app's launcher activity when a remembered Bluetooth device connects, and keeps the
 * small settings this needs in the shared preference file ble_device_status. A caller hands
 * checkLaunchHomeActivity a broadcast intent and whether the host is already running. The method
 * reads the stored address and checks the device and connection state carried in the intent. On a
 * match it posts launchHomeActivity to the main-thread handler. The address and toggle are kept as
 * strings, while getInt and setInt store integers in the same file.
 */
package net.fennora.sytaren.bluetooth.utils;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class Util {
    public static final String TAG = Util.class.getSimpleName();
    static final String SP_FILE_NAME = "ble_device_status";
    /**
     * Bound to the main looper, so the delayed launch in checkLaunchHomeActivity runs on the UI
     * thread whichever thread delivers the broadcast.
     */
    public static Handler mHandler = new Handler(Looper.getMainLooper());

    public static void launchHomeActivity(final Context context, final String address, int i) {
        // Resolves the app's own launcher intent; it is null when the package declares no launcher
        // activity, and then nothing is started.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // The flag is OR-ed onto the flags the launcher intent already carries rather than
            // replacing them.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            try {
                // Starts from the application context, and any failure is caught and logged
                // instead of thrown.
                Context appContext = context.getApplicationContext();
                appContext.startActivity(intent);
                LogHelper.d(TAG, "start activity:" + intent);
            } catch (Exception e) {
                LogHelper.e(TAG, e);
            }
        }
    }

    public static void checkLaunchHomeActivity(final Context context, Intent intent, boolean isHostRunning) {
        // Skips all checks when the caller reports the host already running.
        if(isHostRunning) {
            d("isHostRunning!");
            return;
        }
        try {
            final String address = getAddress(context);
            d("onReceive()->>read auto launch address:" + address);
            // The device comes from the intent extras; a missing bundle or a value that is not a
            // BluetoothDevice ends the check without launching.
            Object objDevice = intent.getExtras() == null ? null : intent.getExtras().get(BluetoothDevice.EXTRA_DEVICE);
            if (objDevice instanceof BluetoothDevice) {
                final BluetoothDevice device = (BluetoothDevice) objDevice;
                // A missing state reads as 0, which differs from STATE_CONNECTED, so only a
                // broadcast that carries the connected state goes on.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
                d("onReceive()->>device name:" + device.getName() + " state:" + state);
                if (BluetoothAdapter.STATE_CONNECTED == state) {
                    if (address != null) {
                        if (address.equals(device.getAddress())) {
                            d("onReceive()->>readyLaunchHomeActivity:" + address);
                            // The launch waits 500 ms on the main handler, and a Throwable from it
                            // is logged so it cannot escape into the looper.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        launchHomeActivity(context, address);
                                    } catch (Throwable throwable) {
                                        LogHelper.e(TAG,throwable);
                                    }
                                }
                            }, 500);
                        } else {
                            d(address + " !=" + device.getAddress());
                        }
                    }
                }
            }
        } catch (Throwable e) {
            LogHelper.e(TAG, e);
        }
    }

    private static void d(String msg) {
        LogHelper.d(TAG, msg);
    }

    public static void launchHomeActivity(Context mContext, String address) {
        Intent intent = mContext.getPackageManager()
                .getLaunchIntentForPackage(mContext.getPackageName());
        LogHelper.d("launch", " " + (intent != null ? intent.toString() : null));
        if (intent != null) {
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // Unlike the three-argument overload, this starts from the given context with no
            // try/catch, so exceptions reach the caller; the delayed runnable above is what
            // catches them.
            mContext.startActivity(intent);
        }
    }

    public static boolean isHomeActivityRunningOnTop(Context context) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks only for the single most recent task; a null manager or an empty list gives false.
        List<ActivityManager.RunningTaskInfo> list = activityManager == null ? null : activityManager.getRunningTasks(1);
        // Compares the top activity against a fixed fully qualified class name, so renaming or
        // moving that activity makes this return false.
        return list != null && !list.isEmpty() && list.get(0).topActivity.getClassName().equals("net.fennora.sytaren.HomeActivity");
    }

    public static void setToggle(Context context, boolean flag) {
        // The flag is stored as the string open or close; getToggle treats anything but open,
        // including its close default, as off.
        setValue(context, "toggle", flag ? "open" : "close");
    }
    public static boolean getToggle(Context context) {
        String str = getValue(context, "toggle", "close");

        return str != null && str.equals("open");
    }

    public static void setAddress(Context context, String value) {
        setValue(context, "auto_address", value);
    }

    public static String getAddress(Context context) {
        return getValue(context, "auto_address", "");
    }

    /**
     * getValue and setValue work on strings; apply() updates the in-memory values at once and
     * writes to disk in the background.
     */
    private static String getValue(Context context, String key, String defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_MULTI_PROCESS);
        String value = preferences.getString(key, defaultValue);
        return value;
    }
    private static void setValue(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value).apply();
    }
    /**
     * Uses the same file as the string keys; reading a key with a different type than it was
     * written with makes SharedPreferences throw ClassCastException.
     */
    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_MULTI_PROCESS);
        return preferences.getInt(key, defaultValue);
    }
    public static void setInt(Context context, String key, int value) {
        SharedPreferences preferences = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value).apply();
    }
}
