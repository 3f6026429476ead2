/*
 * Static helpers that report device memory, basic hardware identity and this app's own label.
 * Available RAM comes from ActivityManager in bytes, while total RAM is parsed from the MemTotal
 * line of /proc/meminfo, which the kernel reports in kilobytes, so the two values are not in the
 * same unit. getPhoneInfo packs build fields and the Bluetooth adapter name from BluetoothUtil
 * into one JSONObject.
 */
package net.fennora.sytaren.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import net.fennora.sytaren.common.base.MainApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoUtil {
    private static final String TAG = "AppInfoUtil";

    /**
     * Fills a fresh MemoryInfo from the activity service and returns its availMem, the memory
     * currently free, in bytes.
     */
    public static long getAvailRam(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        L.d(TAG, "getAvailRam: " + mi.availMem);
        return mi.availMem;
    }

    public static String getAvailRamStr(Context context) {
        // Formats the byte count from getAvailRam as a human-readable size string, using the
        // application instance rather than the passed context for the formatting.
        String availStr = Formatter.formatFileSize(MainApplication.getInstance(), getAvailRam(context));
        L.d(TAG, "getAvailRamStr: " + availStr);
        return availStr;
    }

    /**
     * Reads the file line by line until the first line containing MemTotal and takes its second
     * whitespace-separated field; for "MemTotal: 3809204 kB" the split gives [MemTotal:, 3809204,
     * kB], so 3809204 is returned. Returns 0 when the line is absent, has fewer than two fields,
     * or the file cannot be read.
     */
    public static long getTotalRam() {
        String memInfoPath = "/proc/meminfo";
        String line;
        String[] fields;
        String memTotal = null;
        long initial_memory = 0;
        try {
            FileReader fileReader = new FileReader(memInfoPath);
            BufferedReader bufferedReader = new BufferedReader(
                    fileReader, 4096);

            line = bufferedReader.readLine();
            while (line != null) {
                if (line.contains("MemTotal")) {
                    fields = line.split("\\s+");
                    if (fields.length >= 2) {
                        memTotal = fields[1];
                    }

                    // Stops at the first match so later lines are never read.
                    break;
                } else {
                    line = bufferedReader.readLine();
                    continue;
                }
            }
            bufferedReader.close();
            fileReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (memTotal != null) {
            initial_memory = Long.parseLong(memTotal);
        }
        L.d(TAG, "getTotalRam: " + initial_memory);
        return initial_memory;
    }

    public static JSONObject getPhoneInfo() {
        JSONObject info = new JSONObject();
        // The name comes back as an empty string when there is no adapter or, on Android 12 and
        // later, when the connect permission is missing.
        String phoneName = BluetoothUtil.getBlueToothAdapterName(MainApplication.getInstance());
        // A JSONException is only printed, so the caller still gets whatever fields were added
        // before it.
        try {
            info.put("VERSION.MANUFACTURER", Build.MANUFACTURER);
            info.put("VERSION.BRAND", Build.BRAND);
            info.put("MODEL", Build.MODEL);
            info.put("VERSION.SDK_INT", Build.VERSION.SDK_INT);
            info.put("phoneName", phoneName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 获取本应用的名称
     *
     * @param context 上下文对象
     */
    public static CharSequence getSelfAppName(Context context) {
        // Looks up this app's own ApplicationInfo by package name and loads its label; returns
        // null when the lookup throws NameNotFoundException.
        PackageManager packageManager = context.getPackageManager();
        CharSequence appLabel = null;
        try {
            ApplicationInfo appInfo = packageManager.
                    getApplicationInfo(context.getPackageName(), 0);
            appLabel = appInfo.loadLabel(packageManager);
        } catch (PackageManager.NameNotFoundException e) {
            L.e(TAG, "getSelfAppName e = " + e);
        }
        return appLabel;
    }
}
