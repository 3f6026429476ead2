/*
 * Static helpers with no shared state apart from one number formatter. They check that a network
 * is open, showing a toast if asked, compare three-part dotted version strings, and turn byte
 * counts into readable sizes. They also find the external storage root, derive a directory name
 * from the app's package name, cut the extension from a URL, and test whether the active network
 * is mobile.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.text.DecimalFormat;

import net.fennora.sytaren.common.utils.CToast;

public class OtaUtils {
    private static DecimalFormat sizeFormat;
    static {
        // Pattern "0.00" always prints two decimals, e.g. 1.5 becomes "1.50".
        sizeFormat = new DecimalFormat("0.00");
    }

    public static boolean checkNetwork(Context context, boolean isShow) {
        // The toast is shown only when the caller asks for it and the network is not open; the
        // result is returned either way.
        boolean isOpenNetWork = NetUtils.isOpenNetWork(context);
        if (!isOpenNetWork && isShow) {
            CToast.show(net.fennora.sytaren.common.R.string.stander_network_avoid);
        }
        return isOpenNetWork;
    }

    public static boolean comparePxcVersion(String serverVersion, String curVersion) {
        // Empty or null versions on either side mean no newer version.
        if (serverVersion == null || serverVersion.length() == 0) return false;
        if (curVersion == null || curVersion.length() == 0) return false;

        String[] sArray = serverVersion.split("\\.");
        String[] cArray = curVersion.split("\\.");
        // Only versions with exactly three dot-separated parts are compared, else false. Parts are
        // compared as integers from left to right, so "1.2.10" against "1.2.9" is newer. Equal
        // versions give false, and a non-numeric part makes parseInt throw.
        if (sArray.length == 3 && cArray.length == 3) {
            for (int i = 0; i < 3; i++) {
                int svn1 = Integer.parseInt(sArray[i]);
                int svn2 = Integer.parseInt(cArray[i]);
                if (svn1 > svn2) {
                    return true;
                }
                if (svn1 < svn2) {
                    return false;
                }
            }
        }

        return false;
    }

    public static String formatFileSize(long fileLength) {
        // Sizes above 1073741824 bytes are shown in G; exactly that many bytes falls to the next
        // branch and prints "1024.00M".
        if (fileLength > 1024 * 1024 * 1024) {//1024 * 1024 * 1024
            return sizeFormat.format(fileLength / 1024.0f / 1024.0f / 1024.0f) + "G";
        } else if (fileLength > 10485.76) { //0.01M
            return sizeFormat.format(fileLength / 1024.0f / 1024.0f) + "M";
        } else {
            return "0.01M";
        }
    }

    public static String getSDPath() {
        String result = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);//判断sd卡是否存在
        // Returns null unless external storage is mounted, so callers must handle null.
        if (sdCardExist) {
            File sdDir = null;
            sdDir = Environment.getExternalStorageDirectory();//获取跟目录
            result = sdDir.toString();
        }
        return result;
    }

    public static String getSPEECH_RES_ROOT_DIRECTORY(Context context) {
        if ( null == context ) {
            throw new NullPointerException( "context" );
        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String packageName = packageInfo.packageName;
            // For a package "a.b.c" the split gives ["a","b","c"] and the result is "/c".
            String[] nameStrings = packageName.split("\\.");
            // Uses the last dot-separated segment of the package name as the directory. If that
            // segment is empty, or the package cannot be found, "/sytaren" is used.
            String suffix = nameStrings[nameStrings.length - 1];
            if (suffix.length() == 0) {
                return "/sytaren";
            }
            return "/" + suffix;
        } catch (PackageManager.NameNotFoundException e) {
            return "/sytaren";
        }
    }
    public static String getSuffix(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // The query is cut off first, so "file.apk?v=1.2" yields ".apk" rather than ".2"; the
        // result includes the dot.
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        return url.substring(url.lastIndexOf("."));
    }
    public static boolean isNetWork(Context context) {
        boolean falg = false;
        ConnectivityManager connMgr = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            // True only when the active network is of the mobile type; Wi-Fi, another network type
            // or no active network gives false.
            falg = (info != null) && (info.getType() == ConnectivityManager.TYPE_MOBILE);
        }
        return falg;
    }
}
