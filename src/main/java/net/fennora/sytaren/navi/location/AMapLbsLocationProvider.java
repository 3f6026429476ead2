/*
 * Gets one-shot network fixes from the AMap client and hands each result to the base class's
 * handleLocation. The constructor creates the client and listener and registers a connectivity
 * callback. When a cellular or Wi-Fi network with the requested capability becomes available, the
 * callback moves to the main thread and calls requestStart(), which the base handler thread turns
 * into startLocating(). startLocating() issues a one-shot Battery_Saving request. The listener
 * calls requestStop() when handleLocation returns true, which leads to stopLocating()
 * unregistering the listener and stopping the client. release() destroys the client and
 * unregisters the network callback.
 */
package net.fennora.sytaren.navi.location;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.L;

class AMapLbsLocationProvider extends LbsLocationProvider {
    private final String TAG = "AMapLbsLocationProvider";
    /**
     * Stays null if construction throws, so every use below is guarded.
     */
    private AMapLocationClient locationClient;
    private AMapLocationListener locationListener;
    /**
     * Set from registration until release(); the null check in registerNetworkCallback reuses an
     * existing instance.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    AMapLbsLocationProvider(Context context, ILbsLocationListener listener) {
        super(context, listener);
        try {
            locationClient = new AMapLocationClient(context);
        } catch (Exception e) {
            L.e(TAG, e);
        }

        locationListener = new LocationListener();

        registerNetworkCallback();
    }

    private void registerNetworkCallback() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivityManager) {
            return;
        }
        // Transport types in a NetworkRequest are alternatives, so cellular or Wi-Fi matches; the
        // capability added below must hold as well.
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // From Android 6 the network must be validated; before that, having internet capability is
        // enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } else {
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        if (null == networkCallback) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);

                    // The capability lookup and start request are posted to the main thread
                    // instead of running in the connectivity callback.
                    CBThreadPoolExecutor.runOnMainThread(() -> {
                        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (null == connectivityManager) {
                            return;
                        }
                        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                        // If capabilities can't be read, nothing starts; otherwise the capability
                        // flag is only logged and requestStart runs whatever its value.
                        if (null != networkCapabilities) {
                            L.d(TAG, "onAvailable() network: " + network + " networkCapabilities: " + networkCapabilities);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                L.d(TAG, "onAvailable() hasCapability NET_CAPABILITY_VALIDATED: " + networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                            } else {
                                L.d(TAG, "onAvailable() hasCapability NET_CAPABILITY_INTERNET:  " + networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
                            }
                            // If a request is already running, the base handler sees the running
                            // flag and does nothing, so repeated network events do not restart it.
                            requestStart();
                        }
                    });
                }
            };
        }
        connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
    }

    @Override
    void release() {
        super.release();

        // The listener is unregistered before stopping, so no result reaches handleLocation while
        // the client is torn down.
        if (null != locationClient) {
            locationClient.unRegisterLocationListener(locationListener);
            locationClient.stopLocation();
        }
        if (null != locationClient) {
            locationClient.onDestroy();
        }
        // If no ConnectivityManager is returned, this returns early and the callback stays
        // registered and set.
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivityManager) {
            return;
        }
        if (null != networkCallback) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            // Clearing the field lets a later registerNetworkCallback build a new callback.
            networkCallback = null;
        }
    }

    @Override
    Location getLastLocation3() {
        // Unlike the GPS provider there is no running check: the client's last known fix is
        // returned whenever its coordinates are valid.
        Location locationInCar = null;
        if (null != locationClient) {
            AMapLocation lastKnownLocation = locationClient.getLastKnownLocation();
            L.v(TAG, "getLastLocation() lastKnownLocation: " + lastKnownLocation);
            if (lastKnownLocation != null && GeneralUtil.isCoordinateValid(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude())) {
                locationInCar = lastKnownLocation;
            }
        }
        return locationInCar;
    }

    @Override
    void startLocating() {
        if (null != locationClient) {
            locationClient.setLocationListener(locationListener);
        }

        // One-shot request in Battery_Saving mode, asking for the latest fix with an address,
        // refusing mock locations, using sensors, cache off, 8000 ms HTTP timeout.
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        option.setOnceLocation(true);
        option.setOnceLocationLatest(true);
        option.setInterval(1000);
        option.setNeedAddress(true);
        option.setMockEnable(false);
        option.setHttpTimeOut(8000);
        option.setLocationCacheEnable(false);
        option.setSensorEnable(true);
        if (null != locationClient) {
            // Any request in progress is stopped first so the new option takes effect on restart.
            locationClient.stopLocation();
            locationClient.setLocationOption(option);
            locationClient.startLocation();
        }
    }

    @Override
    void stopLocating() {
        if (null != locationClient) {
            locationClient.unRegisterLocationListener(locationListener);
            locationClient.stopLocation();
        }
    }

    @Override
    String getTag() {
        return TAG;
    }

    private class LocationListener implements AMapLocationListener {
        @Override
        public void onLocationChanged(AMapLocation location) {
            //成功时停止定位
            if (handleLocation(location)) {
                // handleLocation returns true on every path, so each callback, including null and
                // error results, leads to requestStop.
                requestStop();
            }
        }
    }
}
