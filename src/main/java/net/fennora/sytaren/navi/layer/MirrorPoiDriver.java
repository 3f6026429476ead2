/*
 * Shows one place's detail card on the map and lets the user zoom, recentre, browse sub-places,
 * search nearby or go there. onCreate reads the layer arguments, fills the card from a PoiItem or
 * a SearchAddress, puts a checked marker at the parent_poi address and a position marker at the
 * current location, and wires the map control buttons. The card reports back through
 * OnActionListener; each go-here variant turns its source into a SearchAddress and a NaviLatLng
 * and passes them to handleGoHere. handleGoHere either returns the address to the caller or starts
 * a route layer from the map's current coordinate. Markers are hidden in onPause and shown again
 * in onResume.
 */
package net.fennora.sytaren.navi.layer;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.SubPoiItem;

import java.util.regex.Pattern;

import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.layer.driver.MirrorRouteDriver;
import net.fennora.sytaren.navi.layer.helper.FavoriteMarkerHelper;
import net.fennora.sytaren.navi.layer.view.MirrorMapPoiCard;
import net.fennora.sytaren.navi.layer.view.MirrorMapPoiCardLand;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.FollowOverlayManager;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.navi.utils.SearchResultUtil;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;

public class MirrorPoiDriver extends MirrorBaseDriver implements MirrorMapPoiCard.OnActionListener {
    /**
     * Position of the sub-place whose marker is shown, or -1 when none; onSubPoiItemClick compares
     * against it so a second click on the same row only clears the marker.
     */
    int subPoiIndex = -1;
    private MirrorMapPoiCard poiCard;
    private FavoriteMarkerHelper favoriteMarkerHelper;
    private Marker subPoiMarker;
    private Marker startMarker;
    private Marker positionMarker;
    private View titleBackground;
    private ImageView backButton;
    private TextView titleView;
    private ImageView zoomOutButton, zoomInButton, locationButton;
    /**
     * Layer arguments captured in onCreate; handleGoHere and both onNearbySearch variants read
     * search_type from them again later.
     */
    private Bundle arguments;
    private FollowOverlayManager followOverlayManager;
    /**
     * Zoom used every time the camera is moved to the place or to a sub-place.
     */
    private float zoomLevel = 14.0F;
    /**
     * matches() is used on these, so a voice command type must equal the whole pattern, not just
     * contain it.
     */
    private static final Pattern zoomInPattern = Pattern.compile("放大地图");
    private static final Pattern zoomOutPattern = Pattern.compile("缩小地图");

    /**
     * Opens a MirrorRouteDriver with both points and the destination in a bundle, unless their
     * distance as measured by MapUtil is 200 or less, in which case only a toast is shown. The
     * Runnable is run at once on the calling thread, not posted.
     */
    private void startRoute(final NaviLatLng startPoint, final NaviLatLng endPoint, final SearchAddress destinationInfo) {
        float distanceOfTwoPoint = MapUtil.calculateTowPointDistance(startPoint, endPoint);
        if (distanceOfTwoPoint <= 200f) {
            MToast.show(getContext(), R.string.destination_is_nearby);
            return;
        }
        Runnable task = () -> {
            Bundle bundle = new Bundle();
            bundle.putParcelable("ROUTE_START", startPoint);
            bundle.putParcelable("ROUTE_END", endPoint);
            bundle.putParcelable("ROUTE_DESTINATION_INFO", destinationInfo);
            // No route layer is added when there is no driver manager.
            if (getDriverManager() != null) {
                getDriverManager().add(new MirrorRouteDriver(), bundle);
            }
        };
        task.run();
    }

    @Override
    public int getLayoutId() {
        // The layout depends on orientation, so later lookups of optional views such as the title
        // or back button are null-checked.
        if (OrientationManager.get().isLand(getContext())) {
            return R.layout.layout_mirror_poi_land;
        }
        return R.layout.layout_mirror_poi_port;
    }

    @Override
    public String TAG() {
        return "MirrorPoiDriver";
    }

    public PoiItem getPoiItem() {
        return poiCard.getPoiItem();
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    /**
     * Returns true only for the two zoom commands, posting a click on the matching button so the
     * zoom goes through mapControlClickListener on the view's thread. Any other type is handed to
     * the card when it is the landscape variant, and false is still returned.
     */
    @Override
    public boolean mvwSuccess(String type, IProcessInterceptor interceptor) {
        if (zoomInPattern.matcher(type).matches()) {
            zoomInButton.post(() -> zoomInButton.performClick());
            return true;
        } else if (zoomOutPattern.matcher(type).matches()) {
            zoomOutButton.post(() -> zoomOutButton.performClick());
            return true;
        } else if (poiCard instanceof MirrorMapPoiCardLand) {
            ((MirrorMapPoiCardLand) poiCard).mvwSuccess(type, interceptor);
        }
        return false;
    }

    @Override
    public void onCloseClick() {
        // Closing the card is treated the same as a back press on the driver manager.
        getDriverManager().onBackPressed();
    }

    @Override
    public void onCreate(View contentView) {
        super.onCreate(contentView);
        changeCardConstrainRadio(contentView, R.id.v_left);
        zoomInButton = contentView.findViewById(R.id.zoom_in);
        zoomOutButton = contentView.findViewById(R.id.zoom_out);
        locationButton = contentView.findViewById(R.id.iv_location);
        poiCard = contentView.findViewById(R.id.poi_card);
        arguments = getArguments();
        titleView = contentView.findViewById(R.id.mirror_detail_title);
        // parent_poi is read in both branches: it fills the card when isPoi is false, and it also
        // sets the start marker and the first camera position further down.
        SearchAddress searchAddress = arguments.getParcelable("parent_poi");
        // isPoi chooses whether the card is filled from the PoiItem under data or from the
        // parent_poi SearchAddress; the title comes from the same source.
        if (arguments.getBoolean("isPoi")) {
            PoiItem poiItem = arguments.getParcelable("data");
            if (poiItem != null) {
                setPoiItem(poiItem);
                if (titleView != null) {
                    titleView.setText(poiItem.getTitle());
                }
            }
        } else {
            setSearchAddress(searchAddress);
            if (titleView != null) {
                titleView.setText(searchAddress.getName());
            }
        }
        boolean showNearbySearch = arguments.getBoolean("KEY_SHOW_NEARBY_SEARCH");
        poiCard.setShowNearbySearch(showNearbySearch);

        // -1 is used when the caller passed no search type; handleGoHere reads the same key to
        // choose between returning a result and routing.
        poiCard.setSearchType(arguments.getInt("search_type", -1));

        arguments.getInt("position", 0);
        poiCard.display();
        poiCard.setActionListener(this);
        // Created on the map view here; onFavoriteStatusChanged and onDestroy depend on it.
        favoriteMarkerHelper = new FavoriteMarkerHelper(getMapView());

        titleBackground = contentView.findViewById(R.id.bg_port_title);

        backButton = contentView.findViewById(R.id.iv_back);
        if (backButton != null) {
            backButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // This back button goes through LayerManager, while onCloseClick goes through
                    // the driver manager.
                    LayerManager.get().pressMirrorBack();
                }
            });
        }
        AMap aMap = getAMap();
        if (aMap != null) {
            // The start, position and sub-place markers all use zIndex 0.6 and are hidden and
            // shown together in onPause and onResume.
            startMarker = aMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
                            .decodeResource(getResources(), R.drawable.theme_ivi_map_ic_point_checked))).position(searchAddress.getLatLng())
                    .zIndex(0.6F)
                    .visible(true));
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(searchAddress.getLatLng(), zoomLevel));
        }
        // Without a current location only a toast is shown and positionMarker stays null, which
        // the null checks in onPause, onResume and onDestroy allow for.
        LocationInfo locationInfo = LocationProviderProxy.get().getCurrentLocation();
        if (locationInfo == null) {
            MToast.show(R.string.current_location_has_failure);
        } else {
            AMap aMap1 = getAMap();
            if (aMap1 != null) {
                positionMarker = aMap1.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
                                .decodeResource(getResources(), R.drawable.theme_ivi_map_ic_position))).position(locationInfo.point)
                        .zIndex(0.6F)
                        .visible(true));
            }

        }
        // The zoom clicks in mapControlClickListener do nothing while this is null.
        followOverlayManager = getFollowOverLay();

        zoomInButton.setOnClickListener(mapControlClickListener);
        zoomOutButton.setOnClickListener(mapControlClickListener);
        locationButton.setOnClickListener(mapControlClickListener);
        // In an Activity host the zoom buttons are hidden but keep their listener, so performClick
        // from mvwSuccess and onSpeechZoomIn or onSpeechZoomOut still reaches
        // mapControlClickListener.
        if (getContext() instanceof Activity) {
            zoomOutButton.setVisibility(View.GONE);
            zoomInButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the position marker and the favourite markers from the map.
        if (positionMarker != null) {
            positionMarker.remove();
        }
        if (favoriteMarkerHelper != null) {
            favoriteMarkerHelper.removeMarkers();
        }

    }

    /**
     * Left empty: card expansion, user operation and card hiding need no handling in this layer.
     */
    @Override
    public void onExpandShow(Rect rect, double centerX, double centerY) {

    }

    @Override
    public void onUserOperating() {

    }

    @Override
    public void onPoiCardHidden() {

    }

    /**
     * Adds or removes a favourite marker to match the card's toggle; ignored until onCreate has
     * created favoriteMarkerHelper.
     */
    @Override
    public void onFavoriteStatusChanged(SearchAddress searchAddress, boolean addFavorite) {
        // 收藏状态改变
        if (favoriteMarkerHelper != null) {
            if (addFavorite) {
                favoriteMarkerHelper.addFavoriteMarker(searchAddress);
            } else {
                favoriteMarkerHelper.removeFavoriteMarker(searchAddress);
            }
        }
    }

    @Override
    public void onGoHereClick(PoiItem poiItem) {
        LatLonPoint latLonPoint = poiItem.getLatLonPoint();
        if (latLonPoint == null) {
            L.w(TAG(), "onGoHereClick() poiItem.getLatLonPoint() is null");
            return;
        }
        SearchAddress searchAddress = SearchResultUtil.convert(poiItem);
        NaviLatLng endPoint = new NaviLatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
        handleGoHere(searchAddress, endPoint);
    }

    @Override
    public void onGoHereClick(PoiItem poiItem, SubPoiItem subPoiItem) {
        // The end point comes from the sub-place's own coordinates, while the address is converted
        // from both parent and sub-place.
        LatLonPoint latLonPoint = subPoiItem.getLatLonPoint();
        if (latLonPoint == null) {
            L.w(TAG(), "onGoHereClick() subPoiItem.getLatLonPoint() is null");
            return;
        }
        SearchAddress searchAddress = SearchResultUtil.convert(poiItem, subPoiItem);
        NaviLatLng endPoint = new NaviLatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
        handleGoHere(searchAddress, endPoint);
    }

    @Override
    public void onGoHereClick(LocationInfo locationInfo) {
        if (locationInfo.naviPoint == null) {
            L.w(TAG(), "onGoHereClick() info.naviPoint is null");
            return;
        }
        SearchAddress searchAddress = SearchResultUtil.convert(locationInfo);
        // Type 2 is set on addresses built from a location, a destination or a favourite;
        // PoiItem-based addresses keep whatever SearchResultUtil gives them.
        searchAddress.setType(2);
        handleGoHere(searchAddress, locationInfo.naviPoint);
    }

    @Override
    public void onGoHereClick(Destination destination) {
        LatLng latLng = destination.getPoint();
        if (latLng == null) {
            L.w(TAG(), "onGoHereClick() destination.getPoint() is null");
            return;
        }
        SearchAddress searchAddress = SearchResultUtil.convert(destination);
        searchAddress.setType(2);
        NaviLatLng endPoint = new NaviLatLng(latLng.latitude, latLng.longitude);
        handleGoHere(searchAddress, endPoint);
    }

    @Override
    public void onGoHereClick(SearchAddress favorite) {
        LatLonPoint latLonPoint = favorite.getPoint();
        if (latLonPoint == null) {
            L.w(TAG(), "onGoHereClick() favorite.getPoint() is null");
            return;
        }
        // The caller's favourite object itself gets the new type and is passed on, not a converted
        // copy.
        favorite.setType(2);
        NaviLatLng endPoint = new NaviLatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
        handleGoHere(favorite, endPoint);
    }

    /**
     * Any result from a child layer, such as the nearby search started with request code 3, is
     * passed up unchanged and this layer then finishes.
     */
    @Override
    public boolean onLayerResult(int requestCode, int resultCode, Bundle data) {
        setResult(resultCode, data);
        finish();
        return true;
    }

    @Override
    public void onNearbySearch(PoiItem poiItem) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("isPoi", true);
        arguments.putParcelable("data", poiItem);
        arguments.putBoolean("KEY_SHOW_NEARBY_SEARCH", false);
        arguments.putInt("search_type", this.arguments.getInt("search_type", -1));
        if (getDriverManager() != null) {
            getDriverManager().startForResult(new NearbySearchPoiDriver(), arguments, 3);
        }
    }

    @Override
    public void onNearbySearch(SearchAddress address) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("isPoi", false);
        arguments.putParcelable("data", address);
        arguments.putBoolean("KEY_SHOW_NEARBY_SEARCH", false);
        arguments.putInt("search_type", this.arguments.getInt("search_type", -1));
        if (getDriverManager() != null) {
            getDriverManager().startForResult(new NearbySearchPoiDriver(), arguments, 3);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (startMarker != null) {
            startMarker.setVisible(false);
        }
        if (subPoiMarker != null) {
            subPoiMarker.setVisible(false);
        }
        if (positionMarker != null) {
            positionMarker.setVisible(false);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (startMarker != null) {
            startMarker.setVisible(true);
        }
        if (subPoiMarker != null) {
            subPoiMarker.setVisible(true);
        }
        if (positionMarker != null) {
            positionMarker.setVisible(true);
        }
    }

    @Override
    public void onSpeechZoomIn() {
        if (zoomInButton != null) {
            zoomInButton.performClick();
        }
    }

    @Override
    public void onSpeechZoomOut() {
        if (zoomOutButton != null) {
            zoomOutButton.performClick();
        }
    }

    @Override
    public void onSubPoiItemClick(SearchAddress subPoi, int position) {
        if (subPoiMarker != null) {
            subPoiMarker.setVisible(false);
            subPoiMarker.remove();
        }
        if (position == subPoiIndex) {
            subPoiIndex = -1;
            return;
        }
        AMap aMap = getAMap();
        if (aMap != null) {
            subPoiMarker = getAMap().addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
                            .decodeResource(getResources(), R.drawable.theme_ivi_map_ic_point_normal))).position(subPoi.getLatLng())
                    .zIndex(0.6F)
                    .visible(true));
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(subPoiMarker.getPosition(), zoomLevel));
        }
        // Recorded even when no map was available, so a second click on the same row still counts
        // as a toggle-off.
        subPoiIndex = position;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        if (poiCard != null) {
            poiCard.onThemeChanged(theme);
        }
        if (titleBackground != null) {
            titleBackground.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card4));
        }
        if (backButton != null) {
            backButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        }
        if (titleView != null) {
            titleView.setTextColor(theme.color(R.color.c_t1));
        }
        zoomInButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_enlarge));
        zoomOutButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_lessen));
        locationButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_location));
        super.onThemeChanged(theme);
    }

    @Override
    public void onZoomInEnabled(boolean enable) {
        // Only changes the button's enabled state; the map side is not touched here.
        zoomInButton.setEnabled(enable);
    }

    @Override
    public void onZoomOutEnabled(boolean enable) {
        zoomOutButton.setEnabled(enable);
    }

    /**
     * These setters only forward to the card and need onCreate to have found poiCard first.
     */
    public void setDestination(Destination destination) {
        poiCard.setDestination(destination);
    }

    public void setFavorite(SearchAddress favorite) {
        poiCard.setFavorite(favorite);
    }

    public void setLocationInfo(LocationInfo info) {
        poiCard.setLocationInfo(info);
    }

    public void setPoiItem(PoiItem poiItem) {
        poiCard.setPoiItem(poiItem);
    }

    public void setSearchAddress(SearchAddress address) {
        poiCard.setSearchAddress(address);
    }

    /**
     * Does nothing further when the map view or its current coordinate is missing, so no route and
     * no result is produced in that case.
     */
    private void handleGoHere(SearchAddress searchAddress, NaviLatLng endPoint) {
        int searchType = arguments.getInt("search_type", -1);
        // These search types return the chosen address to the caller instead of planning a route
        if (0 == searchType || 1 == searchType ||
                9 == searchType || 8 == searchType) {
            Bundle data = new Bundle();
            data.putParcelable("data", searchAddress);
            // -1 is the same value as Activity.RESULT_OK; the caller receives the address under
            // data.
            setResult(-1, data);
            finish();
            return;
        }
        MirrorMapView aMap = getMapView();
        if (aMap != null) {
            LatLng currentCoord = aMap.getCurrentCoord();
            if (currentCoord == null) {
                return;
            }
            // The route always starts from the map's current coordinate, not from the position
            // marker set in onCreate.
            NaviLatLng startPoint = new NaviLatLng(currentCoord.latitude, currentCoord.longitude);
            startRoute(startPoint, endPoint, searchAddress);
        }
    }

    /**
     * Shared by the zoom and location buttons and dispatched by view id. When
     * followOverlayManager.preMapZoom() returns true the zoom runs 100 ms later through
     * postDelayed, otherwise at once; without a map view or overlay manager a zoom click is
     * ignored.
     */
    View.OnClickListener mapControlClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.zoom_in) {
                MirrorMapView mapView = getMapView();
                if (mapView != null && followOverlayManager != null) {
                    if (followOverlayManager.preMapZoom()) {
                        mapView.postDelayed(() -> mapView.zoomIn(), 100);
                    } else {
                        mapView.zoomIn();
                    }
                }
            } else if (v.getId() == R.id.zoom_out) {
                MirrorMapView mapView = getMapView();
                if (mapView != null && followOverlayManager != null) {
                    if (followOverlayManager.preMapZoom()) {
                        mapView.postDelayed(() -> mapView.zoomOut(), 100);
                    } else {
                        mapView.zoomOut();
                    }
                }
            } else if (v.getId() == R.id.iv_location) {
                // Recentres on the current location through the map view.
                getMapView().moveCurrentLocation();
            }
        }

    };
}
