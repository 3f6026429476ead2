/*
 * Runs continuous device-sensor positioning through the AMap location client and passes each GPS
 * fix and a satellite count to the base class's notifyLocation and notifySatellite. The
 * constructor creates the client and the listener. start() may turn on background location with a
 * foreground notification, then sets up a repeating request every 1000 ms and starts it. stop()
 * halts the request and turns background mode off, and release() stops and destroys the client.
 * Results arrive in GpsLocationListener, which drops errors and non-GPS fixes and smooths low
 * satellite counts through lowSatelliteCount, a counter kept across callbacks.
 */
package net.fennora.sytaren.navi.location;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.SystemNotifyManager;

public class AMapGpsLocationProvider extends GpsLocationProvider {
    private final String TAG = "AMapGpsLocationProvider";
    private AMapLocationClient locationClient;
    private final AMapLocationListener locationListener;
    /**
     * Counts consecutive GPS fixes with fewer than 4 satellites; a fix with 4 or more resets it to
     * 0, and error results leave it unchanged.
     */
    private int lowSatelliteCount = 0;

    AMapGpsLocationProvider(Context context, IGpsLocationListener listener) {
        super(context, listener);
        // Creating the client can throw; it then stays null, and every later method checks for
        // null before using it.
        try {
            locationClient = new AMapLocationClient(mContext);
        } catch (Exception e) {
            L.e(TAG, e);
        }
        locationListener = new GpsLocationListener();
    }

    /**
     * The result can be null, and start() then skips background mode for that call.
     */
    private Notification buildForegroundNotification() {
        String content = MainApplication.getInstance().getString(R.string.foreground_notification_location_running);
        return SystemNotifyManager.getInstance().createLocationNotification(content);
    }

    @Override
    Location getLastLocation2() {
        Location locationOutCar = null;
        // A fix is returned only while the base class's running flag is set and the client exists;
        // a missing fix or invalid coordinates also give null.
        if (mRunning.get() && null != locationClient) {
            AMapLocation lastKnownLocation = locationClient.getLastKnownLocation();
            L.v(TAG, "getLastLocation() lastKnownLocation: " + lastKnownLocation);
            if (lastKnownLocation != null && GeneralUtil.isCoordinateValid(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude())) {
                locationOutCar = lastKnownLocation;
            }
        }
        return locationOutCar;
    }

    @Override
    public synchronized void start() {
        L.d(TAG, "start()");

        // Background location is only turned on from Android 9; on older versions this block is
        // skipped, but the location request below still starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && null != locationClient) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ : Only enable background location when POST_NOTIFICATIONS granted
                if (PermissionCheck.checkPermissionGrant(Manifest.permission.POST_NOTIFICATIONS)) {
                    Notification notification = buildForegroundNotification();
                    if (null != notification) {
                        // The same id, 666, is passed with the notification in both version
                        // branches.
                        locationClient.enableBackgroundLocation(666, notification);
                    }
                } else {
                    L.d(TAG, "skip background location when no permission");
                }
            } else {
                // Android 9-12
                Notification notification = buildForegroundNotification();
                if (null != notification) {
                    locationClient.enableBackgroundLocation(666, notification);
                }
            }
        }

        if (null != locationClient) {
            locationClient.setLocationListener(locationListener);
        }
        // Repeating request in Device_Sensors mode: not one-shot, every 1000 ms, mock locations
        // allowed, cache off, 8000 ms HTTP timeout; whether an address is requested comes from the
        // build config bridge.
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
        option.setOnceLocation(false);
        option.setInterval(1000);
        option.setNeedAddress(BuildConfigBridge.getImpl().locationNeedAddress());
        option.setMockEnable(true);
        option.setHttpTimeOut(8000);
        option.setLocationCacheEnable(false);
        // The option is set before startLocation so the request runs with these settings.
        if (null != locationClient) {
            locationClient.setLocationOption(option);
            locationClient.startLocation();
        }
    }

    @Override
    public void stop() {
        L.d(TAG, "stop()");
        if (null != locationClient) {
            locationClient.stopLocation();
            // Matches the version check in start(), but disableBackgroundLocation runs even if
            // start() skipped background mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                locationClient.disableBackgroundLocation(true);
            }
        }
    }

    @Override
    void release() {
        // Order is base release, then stop, then onDestroy; the client is not usable after
        // onDestroy.
        super.release();
        stop();
        if (null != locationClient) {
            locationClient.onDestroy();
        }
    }

    @Override
    String getTag() {
        return TAG;
    }

    @Override
    boolean isSatelliteBased() {
        return true;
    }

    private class GpsLocationListener implements AMapLocationListener {
        @Override
        public void onLocationChanged(AMapLocation location) {
            if (null == location) {
                L.d(TAG, "onLocationChanged() location null");
            } else {
                int errorCode = location.getErrorCode();
                // 14: satellites not enough
                if (errorCode == 14) {
                    // Error 14 reports zero satellites right away and does not change
                    // lowSatelliteCount.
                    notifySatellite(0);
                } else if (errorCode != 0) {
                    L.d(TAG, "onLocationChanged() errorCode: " + errorCode);
                } else {
                    int locationType = location.getLocationType();
                    // 1: GPS location
                    if (locationType != 1) {
                        L.d(TAG, "onLocationChanged() locationType: " + locationType);
                    } else {
                        // The location goes out before the satellite check, so every GPS fix is
                        // reported whatever its satellite count.
                        notifyLocation(location);
                        int satellite = location.getSatellites();
                        // Low counts are only reported from the third low fix in a row on: counts
                        // 3, 2, 3 take the counter to 1, 2, 3 and only the third reports 3; a
                        // later fix with 5 resets it and reports 5 at once.
                        if (satellite < 4) {
                            lowSatelliteCount++;
                            if (lowSatelliteCount >= 3) {
                                notifySatellite(satellite);
                            }
                        } else {
                            lowSatelliteCount = 0;
                            notifySatellite(satellite);
                        }
                    }
                }
            }
        }
    }
}
