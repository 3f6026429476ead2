/*
 * Reads the host app's version name and code from the package manager once and keeps them in
 * static fields for later lookups. If the lookup fails, the name stays empty and the code stays
 * zero.
 */
package net.fennora.sytaren.ec;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import net.fennora.sytaren.utils.L;

/**
 * The host app's version, read once when the SDK starts.
 */
class EcVersionUtil {
    private static String sVersionName = "";
    private static long sVersionCode;

    static void init(Application application) {
        try {
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            // A package may declare no version name, so an empty string is stored to keep
            // getVersionName from returning null.
            sVersionName = info.versionName == null ? "" : info.versionName;
            sVersionCode = info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            L.e("EcVersionUtil", e);
        }
        L.d("EcVersionUtil", "version " + sVersionName + " (" + sVersionCode + ")");
    }

    static String getVersionName() {
        return sVersionName;
    }
}
