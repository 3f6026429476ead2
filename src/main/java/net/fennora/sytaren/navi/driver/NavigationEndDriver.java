/*
 * Runs the end-of-navigation screen. When attached, it adds NavigationEndDriverView to the map and
 * draws the trip's start and end markers and route line from the FootMarkModel, fitting the camera
 * to them. It also starts a 5-second timer that pops all fragments unless autoExitEnabled has been
 * cleared by a map touch, the nearby-parking search, an exit click or removal. The parking search
 * replaces the trip drawing with one marker per result, and each marker has an info window whose
 * button plans a route from the location taken at search time. A plan of 50 m or more starts
 * navigation and switches to the navigation map. Markers, line, listeners, adapter and timer are
 * all released in onRemove.
 */
package net.fennora.sytaren.navi.driver;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.navi.model.NaviLatLng;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.LongConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fennora.sytaren.amap3d.database.model.FootMarkModel;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.MapSwitchManager;
import net.fennora.sytaren.common.field.Page;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.NewMapView;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.DriverData;
import net.fennora.sytaren.navi.driver.bean.PoiResultData;
import net.fennora.sytaren.navi.driver.bean.RouteData;
import net.fennora.sytaren.navi.driver.model.BaseSearchModel;
import net.fennora.sytaren.navi.driver.model.NavigationEndDriverModel;
import net.fennora.sytaren.navi.driver.view.NavigationEndDriverView;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.inter.listener.IPlanRoutesListener;
import net.fennora.sytaren.navi.utils.MapUtil;

public class NavigationEndDriver extends BaseMapDriver {

    private NavigationEndDriverView driverView;
    /**
     * startMarker, endMarker and routeLine belong to this driver and are released in clearMarkers.
     */
    private Marker startMarker;
    private Marker endMarker;
    private Polyline routeLine;
    private ParkInfoWindowAdapter infoWindowAdapter;
    /**
     * Filled by showParkMarkers in result order. Entry 0 is drawn with the checked icon and has
     * its window opened.
     */
    private List<Marker> parkMarkers = new ArrayList<>();
    /**
     * Starts true and is only ever set to false in this class. Once cleared, the timer callback
     * does nothing.
     */
    private boolean autoExitEnabled = true;
    private Disposable exitTimer;
    private NavigationEndDriverView.OnActionListener actionListener = new NavigationEndDriverView.OnActionListener() {
        @Override
        public void onNearbyParkClick() {
            // The flag is cleared before searching, so the timer cannot leave the page while the
            // results are on screen.
            autoExitEnabled = false;
            model.getNearbyByPark(mContext, "\u505c\u8f66\u573a")
                    .doOnRequest(new LongConsumer() {
                        @Override
                        public void accept(long l) {
                            SytarenDialogUtil.show(mContext.getString(R.string.on_searching_park));
                        }
                    })
                    .onErrorReturn(new Function<Throwable, PoiResultData>() {
                        @Override
                        public PoiResultData apply(Throwable throwable) {
                            return null;
                        }
                    })
                    .subscribe(new Consumer<PoiResultData>() {
                        @Override
                        public void accept(PoiResultData poiResultData) {

                            // A null result returns before closing the dialog. The dialog is
                            // closed in the error consumer instead.
                            if (poiResultData == null) return;

                            SytarenDialogUtil.dismiss();
                            int code = poiResultData.getCode();

                            if (code == 1000) {
                                List<SearchAddress> parkAddresses = poiResultData.getAddresses();
                                if (parkAddresses == null || parkAddresses.isEmpty()) {
                                    // An empty list produces the no-results toast, formatted with
                                    // "1" and the park label.
                                    CToast.show(String.format(mContext.getString(R.string.no_search_nearby), "1", mContext.getString(R.string.park)));
                                } else {
                                    showParkMarkers(NavigationEndDriver.this, parkAddresses);
                                }
                            } else {
                                BaseSearchModel.toastSearchResult(mContext, code, "\u505c\u8f66\u573a");

                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            // A failed search (the null fallback is refused too) ends here.
                            SytarenDialogUtil.dismiss();
                        }
                    });
        }

        @Override
        public void onExitClick() {
            // The timer also calls this method. If the user already exited, the flag is false when
            // the timer fires, so fragments are not popped a second time.
            autoExitEnabled = false;
            ActivityBridge.getImpl().popAllFragment();
        }
    };
    private AMap.OnMarkerClickListener markerClickListener = new AMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {

            // A marker whose window is already open consumes the click. Otherwise every open park
            // window is closed and its icon reset, this marker gets the checked icon and its
            // window, and false is returned so the map still applies its default click handling.
            if (marker.equals(null)) {
                return true;
            }
            if (marker.isInfoWindowShown()) {
                return true;
            } else {
                for (Marker parkMarker : parkMarkers) {
                    if (parkMarker.isInfoWindowShown()) {
                        parkMarker.hideInfoWindow();
                        parkMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.driver_navigation_end_icon_park_normal));
                    }
                }
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.driver_navigation_end_icon_park_checked));
                marker.showInfoWindow();
            }
            return false;
        }
    };
    private NavigationEndDriverModel model;
    private IPlanRoutesListener planRoutesListener = new IPlanRoutesListener() {
        @Override
        public void onPlanSuccess(List<RouteData> routes) {
            // onPrePlan opens the map dialog. Success and failure both close it.
            SytarenDialogUtil.dismiss();
            if (routes != null && routes.size() > 0) {
                RouteData data = routes.get(0);
                // Only the first route is checked. Example: 30 m gives the nearby toast, while 800
                // m starts navigation.
                if (data.getAllDistance() < 50) {
                    CToast.show(R.string.park_is_nearby);
                } else {

                    NaviDataManager.get().startNavigation(data.getRouteId(), null, null);

                    TextureMapView mapView = (TextureMapView) mMapView;

                    // Posting defers the switch to the navigation map until after startNavigation
                    // has returned.
                    mapView.post(() -> MapSwitchManager.get().toNaviMap());

                }
            }
        }

        @Override
        public void onPlanFailure(int code, String message) {
            SytarenDialogUtil.dismiss();
            CToast.show(message);
        }

        @Override
        public void onPrePlan(boolean enable) {
            SytarenDialogUtil.mapShow();
        }
    };

    public NavigationEndDriver(NewMapView mapView) {
        super(mapView);
        // The model is built before the view and listener, because the action listener calls it on
        // search clicks.
        model = new NavigationEndDriverModel();
        createView();
        bindActionListener();
    }

    @Override
    public void addSelfToMapView(DriverData mapDriverData) {
        super.addSelfToMapView(mapDriverData);
        ((TextureMapView) mMapView).addView(driverView);
        ((TextureMapView) mMapView).post(new Runnable() {
            @Override
            public void run() {
                // Leave the page automatically after 5 seconds unless the user interacted
                exitTimer = Observable
                        .timer(5, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .onErrorReturn(new Function<Throwable, Long>() {
                            @Override
                            public Long apply(Throwable throwable) {
                                return 0L;
                            }
                        })
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) {
                                if (autoExitEnabled) {
                                    actionListener.onExitClick();
                                }
                            }
                        });
            }
        });
        ((TextureMapView) mMapView).getMap().setOnMapTouchListener(new AMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                // Any touch on the map cancels the automatic exit for the rest of this page's
                // life.
                autoExitEnabled = false;
            }
        });
        FootMarkModel footMarkModel = mapDriverData.getFootMarkModel();
        if (footMarkModel != null) {
            // The old markers are released, then map.clear wipes everything else drawn on the map
            // before the trip is redrawn.
            clearMarkers();
            ((TextureMapView) mMapView).getMap().clear();
            startMarker = ((TextureMapView) mMapView).getMap().addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.theme_ivi_map_img_start))
                    .position(footMarkModel.getRealStartPoint())
                    .setFlat(true)
                    .zIndex(1.6f)
                    .visible(true));
            endMarker = ((TextureMapView) mMapView).getMap().addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.theme_ivi_map_img_end))
                    .position(footMarkModel.getRealEndPoint())
                    .setFlat(true)
                    .zIndex(1.6f)
                    .visible(true));
            routeLine = ((TextureMapView) mMapView).getMap().addPolyline(footMarkModel.getPolylineOptions(mContext));
            // 30 dp in pixels, for example 60 px at density 2.0, keeps the markers off the screen
            // edges.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, mContext.getResources().getDisplayMetrics());
            ((TextureMapView) mMapView).getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(footMarkModel.getLatLngBounds(), padding));
        }
        // Called even when footMarkModel is null, so the view receives null in that case.
        driverView.onAddToMap(footMarkModel);
    }

    @Override
    public void onRemove() {
        super.onRemove();
        // The flag is cleared and the timer disposed, so nothing can pop fragments after the
        // driver is gone.
        autoExitEnabled = false;

        if (exitTimer != null) {
            if (!exitTimer.isDisposed()) {
                exitTimer.dispose();
            }
            exitTimer = null;
        }

        ((TextureMapView) mMapView).removeView(driverView);
        clearMarkers();
        ((TextureMapView) mMapView).getMap().setOnMarkerClickListener(null);
        ((TextureMapView) mMapView).getMap().setOnMapTouchListener(null);

        if (infoWindowAdapter != null) {
            ((TextureMapView) mMapView).getMap().setInfoWindowAdapter(null);
            infoWindowAdapter = null;
        }
    }

    @Override
    public int type() {
        return 10;
    }

    @Override
    public Page page() {
        return Page.MAP_NAVIGATION_END;
    }

    private void bindActionListener() {
        driverView.setActionListener(actionListener);
    }

    private void createView() {
        driverView = new NavigationEndDriverView(mContext);
    }

    /**
     * Open info windows are hidden before their markers are destroyed. The list is emptied so
     * later loops do not touch destroyed markers.
     */
    private void clearMarkers() {
        if (startMarker != null) {
            MapUtil.onDestroyMarker(startMarker);
            startMarker = null;
        }
        if (endMarker != null) {
            MapUtil.onDestroyMarker(endMarker);
            endMarker = null;
        }
        if (routeLine != null) {
            routeLine.remove();
            routeLine = null;
        }
        for (Marker parkMarker : parkMarkers) {
            if (parkMarker != null) {
                if (parkMarker.isInfoWindowShown()) {
                    parkMarker.hideInfoWindow();
                }
                MapUtil.onDestroyMarker(parkMarker);
            }
        }
        parkMarkers.clear();
    }

    static void showParkMarkers(NavigationEndDriver endDriver, List<SearchAddress> searchAddresses) {

        // Clears the start and end markers and the route line as well, resets the bearing to 0,
        // and drops any previous adapter before a new one is installed.
        endDriver.clearMarkers();
        ((TextureMapView) endDriver.mMapView).getMap().moveCamera(CameraUpdateFactory.changeBearing(0));
        if (endDriver.infoWindowAdapter != null) {
            ((TextureMapView) endDriver.mMapView).getMap().setInfoWindowAdapter(null);
            endDriver.infoWindowAdapter = null;
        }
        LocationInfo info = LocationProviderProxy.get().getCurrentLocation();
        // Without a current location, nothing is drawn and no click listener is set, though the
        // old markers are already gone.
        if (info != null) {
            LatLng latLng = info.point;
            endDriver.infoWindowAdapter = endDriver.new ParkInfoWindowAdapter();
            ((TextureMapView) endDriver.mMapView).getMap().setInfoWindowAdapter(endDriver.infoWindowAdapter);
            LatLngBounds.Builder builder = LatLngBounds.builder();

            for (int i = 0; i < searchAddresses.size(); i++) {
                SearchAddress address = searchAddresses.get(i);
                LatLng point = address.getLatLng();
                // Results without a position are skipped and left out of the camera bounds.
                if (point != null) {
                    builder.include(point);
                    Marker pm = null;
                    if (i == 0) {
                        pm = ((TextureMapView) endDriver.mMapView).getMap().addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_navigation_end_icon_park_checked))
                                .position(point)
                                .setFlat(false)
                                .zIndex(1.6f)
                                .visible(true));
                    } else {
                        pm = ((TextureMapView) endDriver.mMapView).getMap().addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_navigation_end_icon_park_normal))
                                .position(point)
                                .setFlat(false)
                                .zIndex(1.6f)
                                .visible(true));
                    }
                    pm.setTitle(address.getName());
                    // The snippet holds the straight-line distance from the current location,
                    // truncated to whole metres; for example 1234.7 becomes 1234 before
                    // formatting.
                    pm.setSnippet(endDriver.mContext.getString(R.string.distance) + MapUtil.getFormatDistance(endDriver.mContext, (int) MapUtil.calculateTowPointDistance(latLng, point)));
                    // The current location is stored on the marker and later used as the route
                    // start by the info window button.
                    pm.setObject(latLng);
                    endDriver.parkMarkers.add(pm);
                }
            }

            // The camera moves and the first window opens only when at least one marker was
            // placed, with 20 dp padding around the bounds.
            if (!endDriver.parkMarkers.isEmpty()) {
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, endDriver.mContext.getResources().getDisplayMetrics());
                ((TextureMapView) endDriver.mMapView).getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
                endDriver.parkMarkers.get(0).showInfoWindow();
            }
            ((TextureMapView) endDriver.mMapView).getMap().setOnMarkerClickListener(endDriver.markerClickListener);
        }
    }

    private class ParkInfoWindowAdapter implements AMap.InfoWindowAdapter {
        //定义显示view
        public View getInfoWindow(Marker mark) {
            // A new window view is inflated on every call, so the button listener always belongs
            // to the marker asked for.
            View infoWindow = LayoutInflater.from(mContext).inflate(R.layout.driver_navigation_end_child_park_info_window_view, null);

            TextView tvTitle = infoWindow.findViewById(R.id.tv_title);
            TextView tvDistance = infoWindow.findViewById(R.id.tv_distance);
            RelativeLayout rlStopHere = infoWindow.findViewById(R.id.rl_stop_here);
            tvTitle.setText(mark.getTitle());
            tvDistance.setText(mark.getSnippet());
            rlStopHere.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {

                    // The start point is the location stored when the markers were made, not the
                    // position at the time of the click.
                    Object object = mark.getObject();
                    if (object instanceof LatLng) {
                        LatLng starPoint = (LatLng) object;
                        LatLng endPoint = mark.getPosition();
                        NaviLatLng nStart = new NaviLatLng(starPoint.latitude, starPoint.longitude);
                        NaviLatLng nEnd = new NaviLatLng(endPoint.latitude, endPoint.longitude);
                        if (planRoutesListener != null) {
                            NaviDataManager.get().planRoutes(mContext, nStart, nEnd, null, planRoutesListener);
                        }
                    }

                }
            });
            return infoWindow;
        }

        public View getInfoContents(Marker mark) {
            // getInfoWindow supplies the whole window, so no separate contents view is returned.
            return null;
        }
    }
}
