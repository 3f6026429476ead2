/*
 * Declares the navigation module's services to the rest of the app: location and city lookup,
 * one-shot positioning, route start, feature switches and the moto login. The two nested listeners
 * return a single success flag, for the asynchronous startLbsOnce overload and for toMotoLogin.
 */
package net.fennora.sytaren.bridge;

import android.content.Context;
import android.location.Location;

/**
 * 导航模块对外能力（定位、城市、导航、摩托登录）
 */
public interface NaviBridgeInterface {

    void autoJoinGroup();

    boolean enableBaidu();

    boolean enableNavi();

    boolean enableWeather();

    String getCurrentCity();

    Location getCurrentLocation();

    boolean isConnectNiType(Context context);

    boolean isSupportBaidu();

    void onBackHomeClick();

    void startLbsOnce();

    void startLbsOnce(OnResultListener listener);

    void startNavi(Location start, Location end, String name, String from);

    void toMotoLogin(OnMotoLoginListener listener);

    void updatePrivacy(Context context);


    interface OnResultListener {
        void onResult(boolean success);
    }

    interface OnMotoLoginListener {
        void onLogin(boolean success);
    }
}
