/*
 * Static helpers for device and app facts: a persistent device identifier, the current process
 * name, the system language, cached package metadata, installed-app checks and an OS label. The
 * identifier is resolved under a lock, stored in memory and in shared preferences under "imei",
 * and later calls reuse it. Version name, version code, target SDK and package name are read
 * lazily from the MainApplication instance and cached in static fields. Each of these getters
 * retries on later calls while its cache is still empty or zero.
 */
package net.fennora.sytaren.common.debug;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;
import java.util.UUID;

import net.fennora.sytaren.CrashReport;
import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.Base64Encoder;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class AppUtil {
    /**
     * Guards the lookup in getImei so concurrent first calls do not each generate and store a
     * different identifier.
     */
    private static final Object mCachedIMEILock = new Object();
    private static String mCachedIMEI = null;
    private static String appVersionName = "";
    private static String packageName = "";
    private static int appVersionCode = 0;
    private static int mAppTargetSdkVersion = 0;

    public static String getImei(Context context) {
        synchronized (mCachedIMEILock) {
            if(DebugManager.get().isDebugOTA()){
                return Base64Encoder.decode("");
            }
            // Lookup order is the memory cache, then shared preferences, then the telephony ID,
            // then a random UUID, stopping at the first non-empty value.
            if (mCachedIMEI != null && mCachedIMEI.length() > 0) {
                return mCachedIMEI;
            }

            mCachedIMEI = SpUtil.getString(context, "imei", "");
            if (!TextUtils.isEmpty(mCachedIMEI)) {
                return mCachedIMEI;
            }

            // getDeviceId may give null or an empty string; both fall through to the UUID, and
            // storing it below makes later calls return that same value from preferences.
            mCachedIMEI = getTelephonyDeviceId(context);
            if (TextUtils.isEmpty(mCachedIMEI)) {
                mCachedIMEI = UUID.randomUUID().toString();
            }

            SpUtil.put(context, "imei", mCachedIMEI);
            return mCachedIMEI != null ? mCachedIMEI : "";
        }
    }

    /**
     * Overwrites both the memory cache and the stored "imei" value, so getImei returns newImei
     * from then on.
     */
    public static void setNewImei(Context context, String newImei) {
        mCachedIMEI = newImei;
        SpUtil.put(context, "imei", mCachedIMEI);
    }

    private static String getTelephonyDeviceId(Context context) {
        // From Android 10 (API 29) ordinary apps cannot read the device ID, so an empty result
        // sends getImei to its UUID fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return "";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6 and later READ_PHONE_STATE is a runtime permission, so without a grant
            // no telephony call is made.
            int result = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                return tm.getDeviceId();
            }
        } catch (Throwable error) {
            L.e("AppUtil", error);
            CrashReport.postCatchedException(error);
        }
        return "";
    }

    public static String getCurrentProcessName(Application application) {
        String processName = "";
        // API 28 and later expose the name directly; older versions scan the running processes for
        // this process's pid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        } else {
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
                    // If no entry matches the pid, the name stays empty.
                    if (process.pid == pid) {
                        processName = process.processName;
                    }
                }
            }
        }
        return processName;
    }

    public static String getLanguage(Context context) {
        Locale locale = null;
        Configuration configuration = context.getResources().getConfiguration();
        // From API 24 the first entry of the locale list is the primary language; earlier versions
        // have a single configuration locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = configuration.getLocales();
            if (localeList.size() > 0) {
                locale = localeList.get(0);
            }
        } else {
            locale = configuration.locale;
        }

        // Locale.toString gives forms such as "en_US"; with no locale the fallback is
        // Locale.CHINA, which gives "zh_CN".
        return locale != null ? locale.toString() : Locale.CHINA.toString();
    }

    public static String getAppVersionName() {
        // A null or empty cache triggers a lookup on every call until one succeeds, for example
        // while MainApplication has no instance yet.
        if (appVersionName == null || appVersionName.length() <= 0) {
            try {
                Context context = MainApplication.getInstance();
                if (context != null) {
                    appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                L.e("AppUtil", e);
            }
        }

        return appVersionName != null ? appVersionName : "";
    }

    public static int getAppVersionCode() {
        // Zero means not yet read; a failed lookup leaves it zero, so the next call tries again.
        if (appVersionCode <= 0) {
            try {
                Context context = MainApplication.getInstance();
                if (context != null) {
                    appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
                L.e("AppUtil", e);
            }
        }

        return appVersionCode;
    }

    public static int getAppTargetSdkVersion() {
        if (mAppTargetSdkVersion <= 0) {
            try {
                Context context = MainApplication.getInstance();
                if (context != null) {
                    mAppTargetSdkVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
                }
            } catch (PackageManager.NameNotFoundException e) {
                L.e("AppUtil", e);
            }
        }

        // Logged on every call, cached or not.
        L.d("AppUtil", "getAppTargetSdkVersion: " + mAppTargetSdkVersion);

        return mAppTargetSdkVersion;
    }

    public static String getPackageName() {
        if (packageName == null || packageName.length() <= 0) {
            Context context = MainApplication.getInstance();
            if (context != null) {
                packageName = context.getPackageName();
            }
        }

        return packageName != null ? packageName : "";
    }

    public static String getAboutVersionInfo(Context context) {
        String version = AppUtil.getAppVersionName();
        int versionCode = AppUtil.getAppVersionCode();
        String buildHash = BuildConfigBridge.getImpl().getBuildHash().toLowerCase();
        EnvironmentType types = BuildConfigBridge.getImpl().getEnvironment().getType();
        return String.format("", version, versionCode, buildHash, types);
    }

    public static boolean isAppInstalled(Context context, String appPkg) {
        boolean installed = false;

        try {
            PackageManager pkgManager = context.getPackageManager();
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which is the false case here.
            installed = pkgManager.getPackageInfo(appPkg, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }

    /**
     * 获取系统名称
     */
    public static String getFormatOsName() {
        // Returns "Harmony" when the class probe below succeeds, otherwise "Android".
        return isHarmonyOs() ? "Harmony" : "Android";
    }

    /**
     * 是否为鸿蒙系统
     */
    private static boolean isHarmonyOs() {
        try {
            // Detection rests only on whether this Harmony system class can be loaded;
            // Class.forName also initializes the class when it is found.
            Class.forName("ohos.utils.system.SystemCapability");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
