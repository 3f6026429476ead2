/*
 * Singleton front for the device's location: it owns one network (LBS) provider and one GPS
 * provider built on the AMap SDK, and passes their callbacks on to registered listeners on the
 * main thread. Callers must run init first; until then, or when navigation isn't supported, both
 * providers and the handler stay null, and the start calls either do nothing or report an error.
 * Each successful network fix is saved field by field into the "share_data" preferences that the
 * address getters read back, then triggers a broadcast, a theme location update and the one-shot
 * listener dispatch. GPS fixes reach the persistent GPS listeners only when enough satellites are
 * seen, and the current position can be pushed to the IM layer as a geohash.
 */
package net.fennora.sytaren.navi.location;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.geohash.GeoHash;
import net.fennora.sytaren.im.IStore;
import net.fennora.sytaren.navi.driver.model.BaseSearchModel;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

import org.json.JSONObject;

/**
 * 定位管理<br>
 * based AMAP Location SDK
 *
 */
public final class LocationProviderProxy {
    private static final String TAG = "LocationProviderProxy";
    /**
     * Both providers are null until init succeeds, and destroy releases and nulls them again.
     */
    private LbsLocationProvider lbsProvider;
    private GpsLocationProvider gpsProvider;
    /**
     * Main-looper handler that the provider callbacks post their listener dispatch to.
     */
    private Handler handler;
    /**
     * Last satellite count from the GPS provider's satellite callback, written on the provider's
     * thread before listeners hear of it.
     */
    private int satellites;
    /**
     * Last speed taken from a navigation fix in sendImGpsLocation, kept as reported rather than
     * divided by 3.6.
     */
    private float speed;
    /**
     * Altitude of the most recent GPS fix that had one; starts at 0.0 and keeps the old value when
     * a fix has no altitude.
     */
    private Double nearestAltitude = 0.0;

    /**
     * Only written by setmCacheSatellites and read by its getter; nothing in this class derives
     * it.
     */
    private int cacheSatellites = 0;

    private static LocationProviderProxy instance;
    public static final String ACTION_LOCATION_SUCCESS = "ACTION_LOCATION_SUCCESS";
    public static final boolean ENABLE_GPRMC = false;
    /**
     * Minimum satellite count for a GPS fix to be delivered to GPS listeners; a fix seeing 3 still
     * updates the altitude but is not delivered.
     */
    public static final int GPS_STRONG_SIZE = 4;

    private LocationProviderProxy() {
    }

    /**
     * Lazily creates the single instance under the class lock; after destroy, the next call
     * creates a fresh proxy that needs init again.
     */
    public static LocationProviderProxy get() {
        synchronized (LocationProviderProxy.class) {
            if (instance == null) {
                synchronized (LocationProviderProxy.class) {
                    if (instance == null) {
                        instance = new LocationProviderProxy();
                    }
                }
            }
            return instance;
        }
    }

    /**
     * Releases both providers and empties the GPS and network ILocationListener lists before
     * forgetting the singleton.
     */
    public void destroy() {
        if (lbsProvider != null) {
            lbsProvider.release();
            lbsProvider = null;
        }

        if (gpsProvider != null) {
            gpsProvider.release();
            gpsProvider = null;
        }

        lbsLocationListeners.clear();
        gpsLocationListeners.clear();

        instance = null;
    }

    /**
     * Without navigation support nothing is created, so the providers and handler stay null and
     * later start calls are no-ops or report errors.
     */
    public void init(Context context) {
        if (CustomMadeManager.config().supportNavi()) {
            // AMap's SDK refuses every client until the privacy consent is passed on (the app
            // starts these only after the user agreed)
            NaviBridge.getImpl().updatePrivacy(context);
            lbsProvider = new AMapLbsLocationProvider(context, lbsListener);
            gpsProvider = new AMapGpsLocationProvider(context, gpsListener);
            handler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * The toStr() form of the last network fix, rewritten on every fix; null before the first one
     * was saved.
     */
    public String getAMapLocationString() {
        return getSharedString("location");
    }

    public String getAddress() {
        return getSharedString("address");
    }

    /**
     * Read as an int from the same preferences file; this class never writes the "altitude" key.
     */
    public int getAltitude() {
        return MainApplication.getInstance().getSharedPreferences("share_data", Context.MODE_PRIVATE).getInt("altitude", 0);
    }

    public String getCityCode() {
        return getSharedString("cityCode");
    }

    public String getCityName() {
        return getSharedString("cityName");
    }

    public String getCountry() {
        return getSharedString("country");
    }

    /**
     * Prefers the GPS provider's last location and falls back to the network one; returns null
     * when neither has one or init never created the providers.
     */
    public synchronized LocationInfo getCurrentLocation() {
        LocationInfo locationInfo = null;
        if (gpsProvider != null) {
            Location location = gpsProvider.getLastLocation2();
            if (location != null) {
                locationInfo = new LocationInfo(location);
            }
        }
        // A fresh network fix is requested whenever GPS had nothing, even when a cached network
        // location is returned, so a later call may find a newer one.
        if (locationInfo == null) {
            if (lbsProvider != null) {
                Location location = lbsProvider.getLastLocation3();
                if (location != null) {
                    locationInfo = new LocationInfo(location);
                }
                lbsProvider.requestStart();
            }
        }

        return locationInfo;
    }

    public String getDistrict() {
        return getSharedString("district");
    }

    public String getDistrictCode() {
        return getSharedString("districtCode");
    }

    /**
     * Returns 0.0 when the key was never stored; a stored value that isn't a number makes
     * Double.valueOf throw NumberFormatException.
     */
    public double getLatitude() {
        if (getSharedString("latitude") == null) {
            L.e(TAG, "getLatitude: latitude = null");
            return 0.0;
        }
        return Double.valueOf(getSharedString("latitude"));
    }

    public double getLongitude() {
        if (getSharedString("longitude") == null) {
            L.e(TAG, "getLatitude: longitude = null");
            return 0.0;
        }
        return Double.valueOf(getSharedString("longitude"));
    }

    public Double getNearestAltitude() {
        return nearestAltitude;
    }

    public String getPoiName() {
        return getSharedString("poiName");
    }

    public String getProvince() {
        return getSharedString("province");
    }

    public float getSpeed() {
        return speed;
    }

    public String getStreet() {
        return getSharedString("street");
    }

    public String getStreetNum() {
        return getSharedString("streetNum");
    }

    public int getmCacheSatellites() {
        return cacheSatellites;
    }

    public int getmSatellites() {
        return satellites;
    }

    /**
     * Null is ignored, and removing a listener that isn't registered has no effect.
     */
    public void removeLbsLocationProviderListener(ILocationListener listener) {
        if (listener != null) {
            lbsLocationListeners.remove(listener);
        }
    }

    /**
     * Stop-then-start restarts the GPS provider without touching the listener list.
     */
    public synchronized void resumeGps() {
        L.d(TAG, "resumeGps()");
        if (gpsProvider != null) {
            gpsProvider.stopLocating();
            gpsProvider.startLocating();
        }
    }

    /**
     * Uses the same GPS-first choice as getCurrentLocation; angle and speed are truncated to int,
     * and nothing is sent when no location is known.
     */
    public synchronized void sendImCurrentLocation() {
        LocationInfo locationInfo = getCurrentLocation();
        if (locationInfo != null) {
            sendImLocation(locationInfo.latitude, locationInfo.longitude, (int) locationInfo.angle, (int) locationInfo.speed);
        }
    }

    public synchronized void sendImGpsLocation(AMapNaviLocation location) {
        NaviLatLng naviLatLng = location.getCoord();
        // A null coordinate sends nothing and leaves the stored speed unchanged.
        if (naviLatLng != null) {
            speed = location.getSpeed();
            // The speed is divided by 3.6 and truncated before sending, so 50 becomes 13; the
            // bearing is truncated too.
            sendImLocation(naviLatLng.getLatitude(), naviLatLng.getLongitude(), (int) location.getBearing(), (int) (speed / 3.6f));
        }
    }

    public void setmCacheSatellites(int count) {
        this.cacheSatellites = count;
    }

    /**
     * Adds the listener at most once and starts the GPS provider on every call, even when it is
     * already running.
     */
    public synchronized void startGps(ILocationListener listener) {
        L.d(TAG, "startGps()");
        if (listener != null && !gpsLocationListeners.contains(listener)) {
            gpsLocationListeners.add(listener);
        }
        if (gpsProvider != null) {
            gpsProvider.startLocating();
        }
    }

    /**
     * Triggers a network fix with no listener of its own; the result still reaches listeners
     * already registered and refreshes the saved address.
     */
    public void startLbsOnce() {
        startLbsOnce((ILocationListener) null);
    }

    /**
     * One network fix for a callback that only wants the location: it is called once with the
     * next fix (not on an error).
     */
    public void startLbsOnce(OnLbsLocationListener callback) {
        // The wrapper removes itself before calling back, which is harmless during dispatch
        // because CopyOnWriteArrayList iterates over a snapshot; a null callback just triggers the
        // request.
        startLbsOnce(callback == null ? null : new ILocationListener() {
            @Override
            public void onLbsLocationProvider(LocationInfo location) {
                removeLbsLocationProviderListener(this);
                callback.onLocation(location);
            }
        });
    }

    public interface OnLbsLocationListener {
        void onLocation(LocationInfo location);
    }

    /** Gets the next network fix as AMap reports it (null when the fix fails). */
    public interface LocationListener {
        void onLocationChanged(AMapLocation location);
    }

    /**
     * One-shot listeners that want the raw AMapLocation; the list is cleared after every fix or
     * error, so each registration is answered once.
     */
    private final CopyOnWriteArrayList<LocationListener> lbsOnceListeners = new CopyOnWriteArrayList<>();

    /** One network fix, handed on as the AMapLocation (with its district code), or null. */
    public void startLbsOnce(LocationListener listener) {
        // Registers before requesting so that no callback is missed; without navigation support
        // the listener is unregistered again and answered with null at once, on the caller's
        // thread.
        if (listener != null && !lbsOnceListeners.contains(listener)) {
            lbsOnceListeners.add(listener);
        }
        startLbsOnce((ILocationListener) null);
        if (!CustomMadeManager.config().supportNavi()) {
            lbsOnceListeners.remove(listener);
            if (listener != null) listener.onLocationChanged(null);
        }
    }

    /**
     * Stops the shared GPS provider on every call, even when other GPS listeners remain
     * registered.
     */
    public synchronized void stopGps(ILocationListener listener) {
        L.d(TAG, "stopGps()");
        if (listener != null) {
            gpsLocationListeners.remove(listener);
        }
        if (gpsProvider != null) {
            gpsProvider.stopLocating();
        }
    }

    /**
     * Duplicates are not registered twice; without navigation support the listener is never
     * registered and gets error code -1 at once, on the calling thread.
     */
    public void startLbsOnce(ILocationListener listener) {
        L.d(TAG, "startLbsOnce()");
        if (CustomMadeManager.config().supportNavi()) {
            if (listener != null && !lbsLocationListeners.contains(listener)) {
                lbsLocationListeners.add(listener);
            }
            if (lbsProvider != null) {
                L.d(TAG, "mLbsLocationProvider.startLbsOnce()");
                lbsProvider.requestStart();
            }
        } else {
            if (listener != null) {
                listener.onLocationError(-1,"not support navi ");
            }
        }
    }

    /**
     * Network listeners are one-shot on success: the success path clears the whole list after
     * dispatch, while an error keeps them registered for the next fix.
     */
    private CopyOnWriteArrayList<ILocationListener> lbsLocationListeners = new CopyOnWriteArrayList<>();

    /**
     * Receives the network provider's results; the saving work runs on the provider's thread and
     * only the listener dispatch is posted to the main thread.
     */
    private LbsLocationProvider.ILbsLocationListener lbsListener = new LbsLocationProvider.ILbsLocationListener() {

        @Override
        public void onLocationError(final int code, final String message) {
            // Network listeners hear the error but stay registered, while one-shot AMapLocation
            // listeners get null and are then dropped.
            handler.post(() -> {
                for (ILocationListener lbsLocationListener : lbsLocationListeners) {
                    lbsLocationListener.onLocationError(code, message);
                }
                for (LocationListener listener : lbsOnceListeners) {
                    listener.onLocationChanged(null);
                }
                lbsOnceListeners.clear();
            });
        }

        @Override
        public void onLocationProvider(Location location) {
            // A plain Location is shifted into AMap coordinates first and reported as a successful
            // fix.
            onLocationProvider(convertLocation(location), "SUCCESS");
        }

        @Override
        public void onLocationProvider(final AMapLocation aMapLocation, final String msg) {
            L.v(TAG, String.format("onLbsLocationProvider() l:%s msg:%s",
                    aMapLocation.toJson(1), msg));
            // Only fixes whose message starts with LOCATION_TYPE_GPS get a reverse lookup, whose
            // results are written into this same aMapLocation object, and only when it returns
            // code 0; whether the saves below see them depends on when the lookup emits.
            if (msg.startsWith("LOCATION_TYPE_GPS")) {
                // 反查地址
                LatLng geocode = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                BaseSearchModel.getAddressByPoint(MainApplication.getInstance(), geocode)
                        .subscribe(addressModel -> {
                            if (addressModel.code == 0) {
                                aMapLocation.setProvince(addressModel.province);
                                aMapLocation.setCity(addressModel.city);
                                aMapLocation.setDistrict(addressModel.district);
                                aMapLocation.setStreet(addressModel.street);
                                aMapLocation.setNumber(addressModel.streetNum);
                                aMapLocation.setPoiName(addressModel.poiName);
                                L.d(TAG, "反查 location = " + aMapLocation.toJson(1));
                            }
                        });
            }

            // Each address field is stored only when non-empty, so a fix that lacks, say, the
            // street keeps the street from an earlier fix; only "location" is overwritten every
            // time.
            SharedPreferences.Editor editor = MainApplication.getInstance().getSharedPreferences("share_data", Context.MODE_PRIVATE).edit();
            L.d(TAG, "location ==  " + aMapLocation.toStr());
            String cityCode = aMapLocation.getCityCode();

            if (cityCode != null && cityCode.length() > 0) {
                editor.putString("cityCode", cityCode);
            }

            String city = aMapLocation.getCity();
            if (city != null && city.length() > 0) {
                editor.putString("cityName", city);
            }

            String district = aMapLocation.getDistrict();
            if (district != null && district.length() > 0) {
                editor.putString("district", district);
            }

            String districtCode = aMapLocation.getAdCode();
            if (districtCode != null && districtCode.length() > 0) {
                editor.putString("districtCode", districtCode);
            }

            String province = aMapLocation.getProvince();
            if (province != null && province.length() > 0) {
                editor.putString("province", province);
            }

            String address = aMapLocation.getAddress();
            if (address != null && address.length() > 0) {
                editor.putString("address", address);
            }

            String country = aMapLocation.getCountry();
            if (country != null && country.length() > 0) {
                editor.putString("country", country);
            }

            String street = aMapLocation.getStreet();
            if (street != null && street.length() > 0) {
                editor.putString("street", street);
            }

            String number = aMapLocation.getStreetNum();
            if (number != null && number.length() > 0) {
                editor.putString("streetNum", number);
            }

            String poiName = aMapLocation.getPoiName();
            if (poiName != null && poiName.length() > 0) {
                editor.putString("poiName", poiName);
            }

            editor.putString("location", aMapLocation.toStr());

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the getters already see the new values when the broadcast below goes
            // out.
            editor.apply();

            MainApplication.getInstance().sendBroadcast(new Intent(ACTION_LOCATION_SUCCESS));

            // the automatic day/night theme needs sunrise/sunset for where the phone is
            ThemeManager.get().setThemeLocation(aMapLocation.getLatitude(), aMapLocation.getLongitude());

            // Every network listener gets its own LocationInfo, then both lists are cleared; a
            // listener registered from inside one of these callbacks is dropped by that clear as
            // well.
            handler.post(() -> {
                for (ILocationListener lbsLocationListener : lbsLocationListeners) {
                    lbsLocationListener.onLbsLocationProvider(new LocationInfo(aMapLocation));
                }
                lbsLocationListeners.clear();
                for (LocationListener listener : lbsOnceListeners) {
                    listener.onLocationChanged(aMapLocation);
                }
                lbsOnceListeners.clear();
            });
        }
    };

    /**
     * GPS listeners stay registered across fixes until removed through stopGps or destroy.
     */
    private CopyOnWriteArrayList<ILocationListener> gpsLocationListeners = new CopyOnWriteArrayList<>();

    private GpsLocationProvider.IGpsLocationListener gpsListener = new GpsLocationProvider.IGpsLocationListener() {

        @Override
        public void onGpsSatellitesUpdate(final int satellites) {
            // Stored before the post, so getmSatellites reflects the count even before the
            // listeners run.
            LocationProviderProxy.this.satellites = satellites;
            handler.post(() -> {
                for (ILocationListener gpsLocationListener : gpsLocationListeners) {
                    gpsLocationListener.onGpsSatellitesUpdate(satellites);
                }
            });
        }

        @Override
        public void onLocationError(final int code, final String message) {
            L.d(TAG, "onLocationError  code == " + code + "  message == " + message);
            // GPS errors are only forwarded; no listener is removed.
            handler.post(() -> {
                for (ILocationListener gpsLocationListener : gpsLocationListeners) {
                    gpsLocationListener.onLocationError(code, message);
                }
            });
        }

        @Override
        public void onLocationProvider(android.location.Location location) {
            // Converted into AMap coordinates the same way as network fixes.
            onLocationProvider(convertLocation(location));
        }

        @Override
        public void onLocationProvider(final AMapLocation aMapLocation) {
            int satellites = aMapLocation.getSatellites();
            // Fixes with fewer than GPS_STRONG_SIZE satellites are not delivered, but still update
            // the altitude below.
            if (satellites >= GPS_STRONG_SIZE) {
                handler.post(() -> {
                    for (ILocationListener gpsLocationListener : gpsLocationListeners) {
                        gpsLocationListener.onGpsLocationProvider(aMapLocation);
                    }
                });
            }
            // The merged JSON exists only for the log line; an exception while building it also
            // skips the altitude update, since both share this try block.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("satellites", satellites);
                JSONObject l = aMapLocation.toJson(1);
                Iterator<String> keys = l.keys();
                String key;
                while (keys.hasNext()) {
                    key = keys.next();
                    jsonObject.put(key, l.opt(key));
                }
                L.v(TAG, String.format("onGpsLocationProvider() l:%s", jsonObject));
                if (aMapLocation.hasAltitude()) {
                    //更新海拔
                    nearestAltitude = aMapLocation.getAltitude();
                }
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }
    };

    /**
     * Abstract class with empty defaults, so each listener overrides only the callbacks it needs.
     */
    public static abstract class ILocationListener {
        public void onLbsLocationProvider(LocationInfo location) {
        }

        public void onGpsLocationProvider(AMapLocation aMapLocation) {
        }

        public void onGpsSatellitesUpdate(int satellites) {
        }

        public void onLocationError(int code, String errorMsg) {
        }

        public void onGpsSwitchOpen() {

        }

        public void onGpsSwitchClose() {

        }
    }

    /**
     * 高德定位的AMapLocation继承于高德服务的Location，故此转换
     * 返回高德定位的经纬度坐标
     */
    static AMapLocation convertLocation(Location location) {
        // All new type of locations converted to the mars coordinate system
        double[] latLng = CoordinateConverter.androidGpsConvertAMap(MainApplication
                .getInstance(), location.getLatitude(), location.getLongitude());
        // A null or wrong-length result keeps the raw coordinates; otherwise the passed Location
        // itself is modified in place before it is wrapped.
        if (latLng != null && latLng.length == 2) {
            location.setLatitude(latLng[0]);
            location.setLongitude(latLng[1]);
        }
        return new AMapLocation(location);
    }

    /**
     * Returns null when the key has never been saved.
     */
    private String getSharedString(String key) {
        return MainApplication.getInstance()
                .getSharedPreferences("share_data", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    /**
     * Sends only when an IM store exists and location reporting is enabled; the position goes out
     * as a 12-character geohash alongside the raw coordinates.
     */
    private void sendImLocation(double latitude, double longitude, int bearing, int speed) {
        IStore store = ImDispatcher.get().getStore();
        if (store != null && store.isReportLocation()) {
            String geoHashStr = GeoHash.withCharacterPrecision(latitude, longitude, 12).toBase32();
            if (!TextUtils.isEmpty(geoHashStr)) {
                ImDispatcher.get().location(latitude, longitude, geoHashStr, bearing, speed);
            }
        }
    }

}
