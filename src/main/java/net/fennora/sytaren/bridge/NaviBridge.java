/*
 * Presents navigation features through one singleton that, when created, loads an implementation
 * class named after itself plus "Impl" and forwards each call to it. If that class cannot be
 * loaded, calls do nothing or return null or false. A static initializer probes the classpath for
 * map SDK classes to set the navi, weather and Baidu flags. Those flags are reported whether or
 * not the implementation loaded.
 */
package net.fennora.sytaren.bridge;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import net.fennora.sytaren.utils.L;

public class NaviBridge implements NaviBridgeInterface {

    private static NaviBridgeInterface sInstance;


    /**
     * Any failure leaves mImpl null after logging: a missing class, a class that is not a
     * NaviBridgeInterface, or one without an accessible no-argument constructor. Every forwarding
     * method checks for that null.
     */
    private NaviBridge() {
        // getClass().getName() gives the full class name, so this looks up
        // net.fennora.sytaren.bridge.NaviBridgeImpl.
        String implName = String.format("%sImpl", NaviBridge.this.getClass().getName());
        try {
            Class implCls = Class.forName(implName);
            mImpl = (NaviBridgeInterface) implCls.newInstance();
        } catch (Exception e) {
            L.e(TAG, String.format("not support %s", implName));
        }
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static NaviBridgeInterface getImpl() {
        if (sInstance == null) {
            synchronized (UmengBridge.class) {
                if (sInstance == null) {
                    sInstance = new NaviBridge();
                }
            }
        }
        return sInstance;
    }

    private static final String TAG = "NaviBridge";
    private NaviBridgeInterface mImpl;
    /**
     * These three flags are set once by the static initializer when the class loads and never
     * change afterwards.
     */
    private static boolean enableNavi;
    private static boolean enableWeather;
    private static boolean enableBaidu;

    @Override
    public void autoJoinGroup() {
        if (null != mImpl) {
            mImpl.autoJoinGroup();
        }
    }

    @Override
    public boolean enableBaidu() {
        return enableBaidu;
    }

    @Override
    public boolean enableNavi() {
        return enableNavi;
    }

    @Override
    public boolean enableWeather() {
        return enableWeather ? true : false;
    }

    @Override
    public String getCurrentCity() {
        if (null != mImpl) {
            return mImpl.getCurrentCity();
        }
        return null;
    }

    @Override
    public Location getCurrentLocation() {
        if (null != mImpl) {
            return mImpl.getCurrentLocation();
        }
        return null;
    }

    @Override
    public boolean isConnectNiType(Context context) {
        if (null != mImpl) {
            return mImpl.isConnectNiType(context);
        }
        return false;
    }

    @Override
    public boolean isSupportBaidu() {
        if (null != mImpl) {
            return mImpl.isSupportBaidu();
        }
        return false;
    }

    @Override
    public void onBackHomeClick() {
        if (null !=mImpl ){
            mImpl.onBackHomeClick();
        }
    }

    @Override
    public void startLbsOnce() {
        if (null != mImpl) {
            mImpl.startLbsOnce();
        }
    }

    @Override
    public void startLbsOnce(OnResultListener listener) {
        if (null != mImpl) {
            mImpl.startLbsOnce(listener);
        }
    }

    @Override
    public void startNavi(Location start, Location end, String name, String from) {
        if (null != mImpl) {
            mImpl.startNavi(start, end, name, from);
        }
    }

    @Override
    public void toMotoLogin(OnMotoLoginListener listener) {
        if (null != mImpl) {
            mImpl.toMotoLogin(listener);
        }
    }

    @Override
    public void updatePrivacy(Context context) {
        if (null != mImpl) {
            mImpl.updatePrivacy(context);
        }
    }

    static {
        try {
            // Navi support is decided solely by whether the AMap map class is on the classpath.
            Class.forName("com.amap.api.maps.AMap");
            enableNavi = true;
        } catch (ClassNotFoundException e) {
            enableNavi = false;
            Log.e(TAG, "not support navi must implement " + "amap" + " in build.gradle");
        }
        try {
            Class.forName("com.amap.api.services.weather.WeatherSearch");
            enableWeather = true;
        } catch (ClassNotFoundException e) {
            enableWeather = false;
            Log.e(TAG, "not support weather must implement " + "amap" + " in build.gradle");
        }
        // The Baidu weather class is probed only when the AMap weather class is absent, so either
        // SDK enables weather.
        if (!enableWeather) {
            try {
                Class.forName("com.baidu.mapapi.search.weather.WeatherSearch");
                enableWeather = true;
            } catch (ClassNotFoundException e) {
                enableWeather = false;
                Log.e(TAG, "not support weather must implement " + "bmap" + " in build.gradle");
            }
        }
        // Unlike the other probes, this one catches any Exception, so every failure to load the
        // Baidu SDK class leaves the flag false.
        try {
            Class.forName("net.sytaren.baidumap.SytarenBaiduMapSdk");
            enableBaidu = true;
        } catch (Exception e) {
            enableBaidu = false;
            Log.e(TAG, "not support baidu sdk");
        }
    }
}
