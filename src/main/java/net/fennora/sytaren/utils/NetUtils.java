/*
 * Static checks on the device's network and location state, plus a local IPv4 address lookup. The
 * network checks share activeNetwork, which reads the active NetworkInfo from the application
 * context's ConnectivityManager. It yields null for a null context or a missing service, so each
 * network check answers false in those cases. The location checks use LocationManager from the
 * given context directly.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * 网络与定位开关状态
 */
public class NetUtils {
    private static final String TAG = "NetUtils";

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) {
            return null;
        }
        // Goes through the application context, so the service is not taken from the passed
        // component.
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * 是否有可用网络
     */
    public static boolean isOpenNetWork(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isAvailable();
    }

    /**
     * Like isOpenNetWork, but when the state cannot be read it answers true so that the caller
     * tries the request anyway.
     */
    public static boolean isOpenNetWorkByTry(Context context) {
        // isOpenNetWork already answers false for a null context; this catch covers exceptions
        // thrown by the system calls, such as a SecurityException when the network-state
        // permission is missing.
        try {
            return isOpenNetWork(context);
        } catch (Exception e) {
            L.e(TAG, e);
            return true;
        }
    }

    /**
     * 网络是否已连接
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * 当前网络是否为移动数据
     */
    public static boolean isMobileNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Requires a connected network of mobile type, so a connected Wi-Fi network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * GPS 是否打开
     */
    public static boolean isOpenGPS(Context context) {
        // Unlike the network checks, a null context here throws NullPointerException.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 系统定位服务是否打开（GPS 或网络定位）
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        // LocationManager.isLocationEnabled exists only from API 28 (P), so older devices depend
        // on the two provider checks; any one of the three being true is enough.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && manager.isLocationEnabled())
                || manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * First IPv4 address of an interface that is up and not loopback, preferring wlan; "" when
     * there is none.
     */
    public static String getIpAddress(Context context) throws SocketException {
        String found = "";
        // A SocketException from the interface queries propagates to the caller instead of giving
        // "".
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                continue;
            }
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    // The first IPv4 address of a wlan interface is returned at once. Otherwise
                    // the first address seen is kept, so an address on another interface found
                    // before wlan0 still loses to wlan0's.
                    if (networkInterface.getName().startsWith("wlan")) {
                        return address.getHostAddress();
                    }
                    if (found.isEmpty()) {
                        found = address.getHostAddress();
                    }
                }
            }
        }
        return found;
    }
}
