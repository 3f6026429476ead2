/*
 * Implements the navigation bridge by routing each call to the app's own navigation, location,
 * layer, group and reflection helpers. Location and city lookups try the navigation data first and
 * fall back to the location proxy or the Baidu controller, choosing the branch by the flags
 * returned from NaviBridge.getImpl(). Starting a route runs on the main thread and either stops a
 * running navigation before showing the route layer or reuses the top map layer. One-shot LBS
 * requests report through a listener that unregisters itself after its first result.
 */
package net.fennora.sytaren.bridge;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.reflect.AMapReflectUtil;

import net.sytaren.engine.map.MapManager;
import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.EcActivity;
import net.fennora.sytaren.baidumap.BMapLocationController;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.ec.ReflectUtil;
import net.fennora.sytaren.group.GroupAppLication;
import net.fennora.sytaren.navi.driver.bean.NavigationCompleteData;
import net.fennora.sytaren.navi.layer.AMapLayer;
import net.fennora.sytaren.navi.layer.MirrorBaseDriver;
import net.fennora.sytaren.navi.layer.driver.MirrorRouteDriver;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.inter.callback.NavigationDataCallback;
import net.fennora.sytaren.navi.state.NavigationPage;
import net.fennora.sytaren.navi.state.NavigationStopType;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class NaviBridgeImpl implements NaviBridgeInterface {

    @Override
    public boolean isConnectNiType(Context context) {
        // Delegates to the PXC service for the given context; nothing is cached here.
        return PXCService.getInstance(context).getPXCForCar().isNiProduct();
    }

    @Deprecated
    @Override
    public boolean enableNavi() {
        return false;
    }

    @Deprecated
    @Override
    public boolean enableWeather() {
        return false;
    }

    @Override
    public boolean enableBaidu() {
        return false;
    }

    @Override
    public boolean isSupportBaidu() {
        return MapManager.get().isSupportBaiduMap();
    }

    @Override
    public Location getCurrentLocation() {
        // The navigation flag is checked before the Baidu flag, so when both are set the
        // navigation data is used.
        if (NaviBridge.getImpl().enableNavi()) {
            // Prefers the navigation engine's last fix; only when it has none is the location
            // proxy asked, and that result is tagged with the provider "LBS" instead of "GPS",
            // which marks its source.
            AMapNaviLocation ori = NaviDataManager.get().getCurrentLocation();
            if (ori == null) {
                LocationInfo info = LocationProviderProxy.get().getCurrentLocation();
                if (info != null) {
                    Location location = new Location("LBS");
                    location.setLatitude(info.latitude);
                    location.setLongitude(info.longitude);
                    return location;
                }
            }else {
                NaviLatLng coord = ori.getCoord();
                // A fix without coordinates does not fall through to the LBS path; the method ends
                // with null.
                if (coord != null) {
                    Location location = new Location("GPS");
                    location.setLatitude(coord.getLatitude());
                    location.setLongitude(coord.getLongitude());
                    return location;
                }
            }
        }else if (NaviBridge.getImpl().enableBaidu()) {
            Location location = new Location("GPS");
            double latitude = BMapLocationController.get().getLatitude();
            double longitude = BMapLocationController.get().getLongitude();
            // Only strictly positive latitude and longitude count as a fix, so a reading of 0.0 or
            // any negative value on either axis yields null.
            if (latitude > 0 && longitude > 0) {
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                return location;
            }
        }
        return null;
    }

    @Override
    public String getCurrentCity() {
        // The cached city name from shared preferences is returned only when it is non-empty and
        // the navigation flag is set; otherwise the Baidu controller is asked, and null is
        // returned when neither applies.
        String cityName = SpUtil.getString(MainApplication.getInstance(), "cityName", "");
        if (!TextUtils.isEmpty(cityName) && NaviBridge.getImpl().enableNavi()) {
            return cityName;
        }
        if (NaviBridge.getImpl().enableBaidu()) {
            return BMapLocationController.get().getCurrentCity();
        }
        return null;
    }

    @Override
    public void autoJoinGroup() {
        L.ps("NaviBridgeImpl", "autoJoinGroup()");
        GroupAppLication.reStoreRoom();
    }

    @Override
    public void onBackHomeClick() {
        // Only an EcActivity on top of the activity stack receives the home click; any other top
        // activity, or none, makes this a no-op.
        Activity activity = ActivityStackManager.getInstance().getTopActivity();
        if (activity instanceof EcActivity) {
            ((EcActivity) activity).onHomeClick();
        }
    }

    @Override
    public void startNavi(final Location start, final Location end, final String name, final String from) {
        L.d("NaviBridgeImpl", String.format("startNavi() start:%s,end:%s,address:%s,from:%s", start, end, name, from));
        // All layer and navigation work is posted to the main thread, so this method returns
        // before the route is shown.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            final Bundle bundle = new Bundle();
            // The bundle is built once and used by both branches, so the route start, end and
            // origin reach the new layer the same way whichever path runs.
            bundle.putInt("Type", 6);
            bundle.putParcelable("ROUTE_START", new NaviLatLng(start.getLatitude(), start.getLongitude()));
            bundle.putParcelable("ROUTE_END", new NaviLatLng(end.getLatitude(), end.getLongitude()));
            bundle.putString("ROUTE_FROM", from);
            if (NaviDataManager.isOnNavigation()) {
                // With navigation running, the route layer is not shown at once: this callback
                // waits for the stop to complete, unregisters itself so it acts a single time,
                // then replaces every layer with a fresh AMapLayer.
                NavigationDataCallback callback = new NavigationDataCallback() {
                    @Override
                    public void onNavigationComplete(NavigationCompleteData data) {
                        super.onNavigationComplete(data);
                        NaviDataManager.get().unRegisterDataCallback(this);
                        LayerManager.get().replaceAll(new AMapLayer(), bundle);
                    }
                };
                // Registering before stopNavigation means a completion reported during the stop
                // call still reaches the callback.
                NaviDataManager.get().registerDataCallback(callback);
                NaviDataManager.get().stopNavigation(NavigationPage.SPEECH, NavigationStopType.CLICK);
            } else {
                // The speech layer is skipped when reading the top, so an open voice layer does
                // not prevent the map layer under it from being reused.
                Layer top = LayerManager.get().getTopExcludeSpeech();
                L.d("NaviBridgeImpl", "toRoutePlan() ->>> top: " + top);
                if (top instanceof AMapLayer) {
                    AMapLayer layer = (AMapLayer) top;
                    MirrorBaseDriver baseDriver = layer.getTopDriver();
                    // An outgoing route driver is told not to destroy its voice presenter before
                    // replaceDriver swaps in a new MirrorRouteDriver.
                    if(baseDriver instanceof MirrorRouteDriver) {
                        ((MirrorRouteDriver)baseDriver).setDestroyVoicePresenter(false);
                    }
                    layer.replaceDriver(new MirrorRouteDriver(), bundle);
                } else {
                    // Any other top layer, or none, leads to a full replacement with a new
                    // AMapLayer.
                    LayerManager.get().replaceAll(new AMapLayer(), bundle);
                }
            }
        });
    }

    @Override
    public void startLbsOnce(OnResultListener listener) {
        // The anonymous listener removes itself from the proxy on its first location or error, so
        // the caller's listener gets a single true or false per request.
        LocationProviderProxy.get().startLbsOnce(new LocationProviderProxy.ILocationListener() {
            @Override
            public void onLbsLocationProvider(LocationInfo locationInfo) {
                super.onLbsLocationProvider(locationInfo);
                LocationProviderProxy.get().removeLbsLocationProviderListener(this);
                listener.onResult(true);
            }

            @Override
            public void onLocationError(int errorCode, String errorMsg) {
                super.onLocationError(errorCode, errorMsg);
                L.e("NaviBridgeImpl", "onLocationError: " + errorCode + ", " + errorMsg);
                LocationProviderProxy.get().removeLbsLocationProviderListener(this);
                listener.onResult(false);
            }
        });
    }

    @Override
    public void startLbsOnce() {
        // Starts a one-off LBS request without a listener, so no completion is reported to the
        // caller.
        LocationProviderProxy.get().startLbsOnce();
    }

    @Override
    public void toMotoLogin(OnMotoLoginListener listener) {
        ReflectUtil.onMotoLogin(listener);
    }

    @Override
    public void updatePrivacy(Context context) {
        // Both calls receive the application context rather than the one passed in, and every flag
        // is true, recording the privacy notice as shown and then agreed.
        AMapReflectUtil.updatePrivacyShow(context.getApplicationContext(), true, true);
        AMapReflectUtil.updatePrivacyAgree(context.getApplicationContext(), true);
    }
}
