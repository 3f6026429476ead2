/*
 * Keeps one process-wide Baidu location session and the device heading, and passes each update to
 * three listener groups. Registering an ApiLocationCallBack or a BdLocationCallBack starts the
 * LocationClient and the orientation sensor. Removing the last member of both groups stops them,
 * and so does a fix that arrives while both groups are empty. Each live fix updates the position
 * fields, is cached in preferences, and goes to callBackLocation, which runs the throttled
 * movement check and then calls every ApiLocationCallBack. Heading changes take the same path with
 * the last known position, and startLocation replays the cached fix before the first live one.
 */
package net.sytaren.baidumap.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.SystemClock;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.navisdk.adapter.BNRoutePlanNode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sytaren.baidumap.event.ListenerImp;
import net.sytaren.baidumap.inter.ApiLocationCallBack;
import net.sytaren.baidumap.inter.BdLocationCallBack;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class BdLocationManager implements SensorEventListener {
    private static final String TAG = "BdLocationManager";
    /**
     * Volatile so the double-checked lock in get() never hands another thread a partly built
     * instance.
     */
    private volatile static BdLocationManager mInstance;
    private LocationClient mLocClient;
    private SensorManager mSensorManager;
    private final MyLocationListener myListener = new MyLocationListener();
    /**
     * Heading from the previous sensor event; starting at 0.0 means the first reading more than
     * one degree from zero is published at once.
     */
    private Double lastX = 0.0;
    private int mCurrentDirection = 0;//当前方向
    private double mCurrentLat = 0.0;//当前纬度
    private double mCurrentLon = 0.0;//当前经度
    private String mCurrentCity = "北京";
    private String mCurrentAdCode;
    private float mCurrentAccracy;//定位精度
    private int mSatelliteNumber;//定位到的卫星数
    private String mProvince = "";//省
    private BNRoutePlanNode locationPlanNode;

    private BdLocationManager() {
    }

    /**
     * The unsynchronized check keeps later calls lock-free, and the second check inside the lock
     * stops two racing first callers from building two instances.
     */
    public static BdLocationManager get() {
        if (mInstance == null) {
            synchronized (BdLocationManager.class) {
                if (mInstance == null)
                    mInstance = new BdLocationManager();
            }
        }
        return mInstance;
    }

    /**
     * Registers this object for TYPE_ORIENTATION events, whose first value is the azimuth read by
     * onSensorChanged.
     */
    private void initSensor(Context context) {
        L.d(TAG, "init: ");
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // Registration happens only while mSensorManager is null, so repeated startLocation
            // calls never add a second orientation listener. stopLocation unregisters it and
            // clears mSensorManager, so the next start registers it again.
            mSensorManager.registerListener(this,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * 开启百度地图定位
     */
    public void startLocation(Context context) {
        L.d(TAG, "startLocation: mLocClient = " + mLocClient);
        // The cache is loaded on every call, before the started check, so each call (and so each
        // registerListener) replays the cached fix to all ApiLocationCallBack listeners with
        // isCache true.
        loadCacheLocation(context);
        try {
            if (mLocClient == null) {
                mLocClient = new LocationClient(context);
                mLocClient.registerLocationListener(myListener);
            }
            // An already running client keeps its options, and no second status notification is
            // sent.
            if (mLocClient.isStarted()) {
                return;
            }
            initSensor(context);
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);
            option.setCoorType("gcj02");
            // Requests a fix every 1000 ms with address data, which is what fills city, province
            // and adcode in onReceiveLocation.
            option.setScanSpan(1000);
            option.setIsNeedAddress(true);
            mLocClient.setLocOption(option);
            mLocClient.start();
            // Status listeners hear true only after start() returns without throwing; an exception
            // here is logged and swallowed, and no status is sent.
            locationCallBack.notifyAll(callback -> callback.onLocationStatus(true));
        } catch (Exception e) {
            L.e(TAG, "init: e " + e);
        }
    }

    /**
     * 关闭百度地图定位
     */
    public void stopLocation() {
        L.d(TAG, "stopLocation");
        // Has no effect when no client exists, so calling it twice does nothing the second time.
        if (mLocClient != null) {
            // Listeners are told false before teardown, while the client still exists.
            locationCallBack.notifyAll(callback -> callback.onLocationStatus(false));
            mLocClient.unRegisterLocationListener(myListener);
            mLocClient.stop();
            mLocClient = null;
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(this);
                mSensorManager = null;
            }
            // Only the plan node is cleared; myLocationData and the mCurrent fields keep the last
            // fix, so the getters still return it after stopping.
            locationPlanNode = null;
            L.d(TAG, "set locationPlanNode null");
        }
    }


    /**
     * 获取当前纬度
     */
    public double getCurrentLat() {
        // Set only by live GPS or network fixes, unlike getLatitude, which reads myLocationData
        // and so also reflects the cache and sensor rebuilds; 0.0 until the first live fix.
        return mCurrentLat;
    }

    /**
     * 获取当前经度
     */
    public double getCurrentLon() {
        return mCurrentLon;
    }

    /**
     * 获取当前所在地城市
     */
    public String getCurrentCity() {
        return mCurrentCity;
    }

    public String getCurrentAdCode() {
        return mCurrentAdCode;
    }

    /**
     * 获取省级行政区，海外为国家
     */
    public String getProvince() {
        return mProvince;
    }

    /**
     * 获取当前位置信息的PlanNode，需要在百度地图定位成功回调之后才会赋值生成
     *
     * @return location plan node
     */
    public BNRoutePlanNode getLocationNode() {
        return locationPlanNode;
    }

    /**
     * Latest location snapshot, written by live fixes, by the loaded cache and by heading changes;
     * null until one of these happens.
     */
    private MyLocationData myLocationData;

    public MyLocationData getMyLocationData() {
        return myLocationData;
    }

    /**
     * Builds a fresh Location with provider "BDL" carrying only latitude and longitude; returns
     * null while myLocationData is null.
     */
    public Location getCurrentLocation() {
        Location location = null;
        if (myLocationData != null) {
            location = new Location("BDL");
            location.setLatitude(myLocationData.latitude);
            location.setLongitude(myLocationData.longitude);
        }
        return location;
    }

    public double getLatitude() {
        return myLocationData != null ? myLocationData.latitude : 0;
    }

    public double getLongitude() {
        return myLocationData != null ? myLocationData.longitude : 0;
    }

    /**
     * True while no snapshot exists; a cached or sensor-built snapshot makes it false even before
     * locationPlanNode is set.
     */
    public boolean isEmptyLocationNode() {
        return myLocationData == null;
    }

    /**
     * Copy-on-write so callBackLocation can iterate while listeners register or unregister.
     */
    private final List<ApiLocationCallBack> locationListeners = new CopyOnWriteArrayList<>();

    /**
     * 注册百度地图定位回调
     */
    public void registerListener(ApiLocationCallBack listener) {
        L.d(TAG, "registerListener: listener = " + listener);
        if (listener == null)
            return;
        // Duplicates are ignored, and after a non-null listener the list is non-empty, so every
        // call goes on to startLocation.
        if (!locationListeners.contains(listener)) {
            locationListeners.add(listener);
        }
        L.d(TAG, "registerListener: l = " + locationListeners.size());
        if (locationListeners.size() > 0) {
            startLocation(MainApplication.getInstance());
        }
    }

    /**
     * 反注册百度地图定位回调
     */
    public void unRegisterListener(ApiLocationCallBack listener) {
        L.d(TAG, "unRegisterListener: listener = " + listener);
        if (listener == null)
            return;
        locationListeners.remove(listener);
        L.d(TAG, "unRegisterListener: l = " + locationListeners.size());
        // Location stops only when neither group has listeners; BdLocationCallBack listeners added
        // through addCallbackListener keep it running.
        if (mLocClient != null && locationListeners.size() == 0 && locationCallBack.size() == 0) {
            L.d(TAG, "unRegisterListener mLocClient != null");
            stopLocation();
        }
    }

    /**
     * 定位回调
     *
     * @param myLocationData 定位数据
     * @param isCache        是否是缓存
     */
    private void callBackLocation(MyLocationData myLocationData, boolean isCache) {
        // The movement check runs first, then the ApiLocationCallBack listeners in registration
        // order.
        onLocationChanged(myLocationData);
        for (ApiLocationCallBack listener : locationListeners) {
            listener.onReceiveLocation(myLocationData, isCache);
        }
    }

    private long lastLocationChangedTime = 0L;

    private void onLocationChanged(MyLocationData myLocationData) {
        // Without BdLocationCallBack listeners no movement check runs and the timer is not
        // advanced.
        if (this.locationCallBack.size() == 0)
            return;
        // elapsedRealtime does not jump when the wall clock is changed. Once 800 ms have passed
        // the timestamp advances even if the move then proves too small, so after a 3 m step
        // checked at 1000 ms the next check needs an event after 1800 ms.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        //距离上次过了800毫秒，重新赋值
        if (elapsedRealtime - lastLocationChangedTime > 800) {
            lastLocationChangedTime = elapsedRealtime;
            double lat = myLocationData.latitude;
            double lon = myLocationData.longitude;
            // Measured from the last reported point, which starts at (0,0), so the first fix
            // anywhere away from that point is reported.
            double distance = DistanceUtil.getDistance(new LatLng(mLastLatitude, mLastLongitude), new LatLng(lat, lon));
            L.d(TAG, "onLocationChanged distance=" + distance);
            //移动了5米，才提示
            if (distance > 5) {
                // The reference point moves only when a change is reported, so slow drift adds up
                // until it passes 5 and then fires.
                mLastLatitude = lat;
                mLastLongitude = lon;
                locationCallBack.notifyAll(callback -> callback.onLocationChange(myLocationData.latitude, myLocationData.longitude));
            }
        }

    }

    /**
     * Last position sent through onLocationChange, used as the reference in onLocationChanged.
     */
    private double mLastLatitude = 0.0;
    private double mLastLongitude = 0.0;
    private final ListenerImp<BdLocationCallBack> locationCallBack = new ListenerImp<>();

    /**
     * Each add reaches startLocation while the group is non-empty, which also replays the cached
     * fix to ApiLocationCallBack listeners.
     */
    public void addCallbackListener(BdLocationCallBack callback) {
        locationCallBack.addListener(callback);
        if (locationCallBack.size() > 0) {
            startLocation(MainApplication.getInstance());
        }
    }

    public void removeCallbackListener(BdLocationCallBack callback) {
        locationCallBack.removeListener(callback);
        // Same stop rule as unRegisterListener.
        if (mLocClient != null && locationListeners.size() == 0 && locationCallBack.size() == 0) {
            stopLocation();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        double x = sensorEvent.values[SensorManager.DATA_X];
        // Compared with the previous event, not the last published heading. With lastX at 90.0, a
        // reading of 90.6 is skipped but still becomes lastX, and a following 91.8 differs by 1.2,
        // so the heading becomes 91 after the int cast truncates it.
        if (Math.abs(x - lastX) > 1.0) {
            mCurrentDirection = (int) x;
            // Rebuilds the location data with the new heading and the last known position. Before
            // any fix or cached fix this publishes (0,0) to listeners.
            myLocationData = new MyLocationData.Builder()
                    .accuracy(mCurrentAccracy)
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(mCurrentDirection)
                    .latitude(myLocationData != null ? myLocationData.latitude : mCurrentLat)
                    .longitude(myLocationData != null ? myLocationData.longitude : mCurrentLon)
                    .build();
            callBackLocation(myLocationData, false);
        }
        // Updated on every event, including skipped ones.
        lastX = x;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        L.d(TAG, "onAccuracyChanged() sensorAccuracy=" + accuracy);
    }

    /**
     * True for five or more satellites; the count comes only from live fixes, so this is false
     * before the first one.
     */
    public boolean ifSignalIsGood() {
        return mSatelliteNumber > 4;
    }

    private static final String SP_KEY_BD_LOCATION = "sp_key_bd_location";
    private static final String SP_KEY_BD_CITY = "sp_key_bd_city";

    /**
     * 保存缓存位置和城市
     *
     * @param myLocationData 位置
     * @param city           城市
     */
    private void saveCacheLocation(MyLocationData myLocationData, String city) {
        // Nothing is written for null data, and an empty city keeps the city stored earlier.
        String locationJson = convertJson(myLocationData);
        if (!TextUtils.isEmpty(locationJson)) {
            SpUtil.put(MainApplication.getInstance(), SP_KEY_BD_LOCATION, locationJson);
        }
        if (!TextUtils.isEmpty(city)) {
            SpUtil.put(MainApplication.getInstance(), SP_KEY_BD_CITY, city);
        }
    }

    /**
     * 加载缓存位置和城市
     */
    private void loadCacheLocation(Context context) {
        // Restores the last snapshot and city; the snapshot is published with isCache true, which
        // also runs the throttled movement check.
        String locationJson = SpUtil.getString(context, SP_KEY_BD_LOCATION, null);
        if (!TextUtils.isEmpty(locationJson)) {
            myLocationData = convertLocation(locationJson);
            if (myLocationData != null) {
                callBackLocation(myLocationData, true);
            }
        }
        String city = SpUtil.getString(context, SP_KEY_BD_CITY, null);
        if (!TextUtils.isEmpty(city)) {
            mCurrentCity = city;
        }
    }

    /**
     * 转成json保存
     */
    private String convertJson(MyLocationData data) {
        // Stores six fields, but convertLocation reads back only accuracy, direction, latitude and
        // longitude. org.json put throws JSONException for NaN or infinite doubles; null is then
        // returned and saveCacheLocation skips the write.
        if (data != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("latitude", data.latitude);
                jsonObject.put("longitude", data.longitude);
                jsonObject.put("speed", data.speed);
                jsonObject.put("direction", data.direction);
                jsonObject.put("accuracy", data.accuracy);
                jsonObject.put("satellitesNum", data.satellitesNum);
                return jsonObject.toString();
            } catch (JSONException e) {
                L.e(TAG, e.toString());
            }
        }
        return null;
    }

    /**
     * 转换为位置
     */
    private MyLocationData convertLocation(String data) {
        MyLocationData locationData = null;
        try {
            // getInt makes a missing or non-numeric direction throw, which is caught and gives
            // null; missing optDouble fields become NaN instead.
            if (data != null && data.length() > 0) {
                JSONObject jsonObject = new JSONObject(data);
                locationData = new MyLocationData.Builder()
                        .accuracy((float) jsonObject.optDouble("accuracy"))
                        .direction(jsonObject.getInt("direction"))
                        .latitude(jsonObject.optDouble("latitude"))
                        .longitude(jsonObject.optDouble("longitude"))
                        .build();
            }
        } catch (Exception e) {
            L.e(TAG, e.toString());
        }
        return locationData;
    }

    /**
     * No null or duplicate check, so a callback added twice is called twice per fix.
     */
    public void addLocationCallback(LocationCallback listener) {
        this.mLocationCallbackList.add(listener);
        L.d(TAG, "addLocationCallback: " + listener);
    }

    public void removeLocationCallback(LocationCallback listener) {
        this.mLocationCallbackList.remove(listener);
        L.d(TAG, "removeLocationCallback: " + listener);
    }

    /**
     * A copy-on-write list, so callbacks may be added or removed while onReceiveLocation
     * iterates it.
     */
    private final List<LocationCallback> mLocationCallbackList = new CopyOnWriteArrayList<>();

    /**
     * Called after each accepted live fix with the result of ifSignalIsGood().
     */
    public interface LocationCallback {
        void onSignalLevelChanged(boolean isGood);
    }

    private class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            L.d(TAG, "onReceiveLocation: location = " + GsonUtils.toJson(location));
            // The client check drops fixes that arrive after stopLocation has cleared mLocClient.
            if (location != null && mLocClient != null) {
                //GPS定位结果，GPS定位成功
                if (location.getLocType() == BDLocation.TypeGpsLocation
                        //网络定位结果，网络定位成功
                        || location.getLocType() == BDLocation.TypeNetWorkLocation) {
                    mCurrentLat = location.getLatitude();
                    mProvince = location.getProvince();
                    mCurrentLon = location.getLongitude();
                    mCurrentCity = location.getCity();
                    mCurrentAdCode = location.getAdCode();
                    mCurrentAccracy = location.getRadius();
                    mSatelliteNumber = location.getSatelliteNumber();
                    // The heading comes from the sensor, since the direction of the BDLocation is
                    // not read.
                    myLocationData = new MyLocationData.Builder()
                            .accuracy(location.getRadius())
                            // 此处设置开发者获取到的方向信息，顺时针0-360
                            .direction(mCurrentDirection)
                            .latitude(location.getLatitude())
                            .longitude(location.getLongitude())
                            .build();
                    // Cached before listeners run, so a listener that triggers startLocation
                    // reloads this same fix.
                    saveCacheLocation(myLocationData, mCurrentCity);
                    callBackLocation(myLocationData, false);
                    // Built after the callbacks, so a listener reading getLocationNode inside
                    // callBackLocation still gets the previous node, or null on the first fix.
                    locationPlanNode = new BNRoutePlanNode.Builder()
                            .latitude(location.getLatitude())
                            .longitude(location.getLongitude())
                            .build();
                    L.d(TAG, "onReceiveLocation: mCurrentAccracy=" + mCurrentAccracy + " ,mSatelliteNumber=" + mSatelliteNumber);
                    if (mLocClient != null && mLocClient.getLastKnownLocation() != null) {
                        L.d(TAG, "onReceiveLocation: gpsAccuracyStatus=" + mLocClient.getLastKnownLocation().getGpsAccuracyStatus() + " gnssAccuracyStatus=" + mLocClient.getLastKnownLocation().getGnssAccuracyStatus());
                    }
                    L.d(TAG, "locationCallback list is: " + mLocationCallbackList.size());
                    for (LocationCallback callback : mLocationCallbackList) {
                        callback.onSignalLevelChanged(ifSignalIsGood());
                    }
                    // If location was started with no registered listener, for example by calling
                    // startLocation directly, the first accepted fix stops it again.
                    if (mLocClient != null && locationListeners.size() == 0 && locationCallBack.size() == 0) {
                        stopLocation();
                    }
                } else {
                    L.e(TAG, "location.getLocType() is " + location.getLocType());
                }
            } else {
                L.e(TAG, "location==nul or mLocClient==null");
            }
        }


    }


}
