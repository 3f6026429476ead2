/*
 * The map view contract used by the phone map drivers and the map fragment. It covers driver
 * switching and back handling, showing and hiding the map, camera moves and zoom, the traffic
 * layer and night mode, navigation setting changes, and forwarding of the home activity's pause
 * and resume. Implementations also expose the underlying TextureMapView and a MapViewHelper.
 */
package net.fennora.sytaren.navi;

import android.view.ViewGroup;

import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

import net.fennora.sytaren.common.entity.PathStrategy;
import net.fennora.sytaren.navi.driver.bean.DriverData;
import net.fennora.sytaren.navi.helper.MapViewHelper;
import net.fennora.sytaren.navi.presenter.bean.AgainNavigationData;

/**
 * What the phone map drivers and the map fragment ask of the map view.
 */
public interface INewMapView {
    /**
     * Interface fields are implicitly public static final, so every implementer shares this log
     * tag.
     */
    String TAG = "NewMapView";

    void backHomeWidgetDriver();

    int getCurrentDriverType();

    TextureMapView getMapView();

    LatLngBounds getMapBounds();

    MapViewHelper getMapViewHelper();

    ViewGroup getMapViewParent();

    void hiddenMapView();

    void showMapView();

    boolean isDriverOnTop();

    boolean isMapNightMode();

    boolean isTrafficEnabled();

    void setTrafficEnabled(boolean enabled);

    void moveCurrentLocation();

    void moveToPoint(LatLng position);

    /**
     * An overload of moveToPoint that also takes a zoom value.
     */
    void moveToPoint(LatLng position, float zoom);

    boolean onBackPressed();

    void onHomeActivityPause();

    void onHomeActivityResume();

    void onDriverResume();

    void onLeftMenuHomeClick(int fragmentId);

    void backPreDriver(DriverData driverData);

    void replaceDriver(int driverFlag, DriverData driverData);

    void onNaviSettingChanged(PathStrategy pathStrategy, boolean isAvoidLimit, boolean isChronoInverse);

    /**
     * There are two overloads for setting changes, keyed by a string: one for int values and one
     * for boolean values.
     */
    void onNavigationSettingChange(String key, int value);

    void onNavigationSettingChange(String key, boolean result);

    void onTopFragmentPop(int fragmentId, String tag);

    boolean isOnHomeWidgetDriver();

    void onNavigationEnd(AgainNavigationData againNavigationData);

    void zoomIn();

    void zoomOut();

    void zoomTo(float level);
}
