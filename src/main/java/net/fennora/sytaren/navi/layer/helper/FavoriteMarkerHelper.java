/*
 * Draws the saved places as map pins: refresh() reads favourites and the two destinations with
 * order ids 0 and 1 on the io scheduler, then on the main thread removes every pin and adds them
 * again. Favourite pins are kept in a map by name and coordinates, so adding the same place again
 * replaces its pin, while home and work pins are kept in a list. The visible flag is applied to
 * new pins, and setVisible() changes the pins already there. The two click checks let the caller
 * tell which kind of pin was tapped; release() stops a pending read and removes all pins.
 */
package net.fennora.sytaren.navi.layer.helper;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.dao.UserDestinationsDao;
import net.fennora.sytaren.navi.database.dao.UserFavoriteDao;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.utils.L;

/**
 * Pins of the user's favourites (star) and of home and work (house / briefcase) on the car's
 * map. A pin carries its place as the marker's object, so a tap can open the place's card.
 */
public class FavoriteMarkerHelper {
    private static final String TAG = "FavoriteMarkerHelper";
    private final TextureMapView mapView;
    private final Context context;
    /**
     * Keyed by key(address); two favourites with the same name and coordinates share one pin, and
     * the one added last wins.
     */
    private final Map<String, Marker> favoriteMarkers = new HashMap<>();
    private final List<Marker> destinationMarkers = new ArrayList<>();
    /**
     * Remembered so pins added later match the current visibility.
     */
    private boolean visible = true;
    private Disposable loading;

    public FavoriteMarkerHelper(TextureMapView mapView) {
        this.mapView = mapView;
        // The database reads in refresh() use the application context when there is one, else the
        // map view's own context.
        this.context = mapView.getContext().getApplicationContext() != null
                ? mapView.getContext().getApplicationContext() : mapView.getContext();
    }

    private AMap map() {
        return mapView != null ? mapView.getMap() : null;
    }

    private static String key(SearchAddress address) {
        return address.getName() + "@" + address.getPoint_latitude() + "," + address.getPoint_longitude();
    }

    /** Reads favourites, home and work again and redraws their pins. */
    public void refresh() {
        // Disposing the previous read keeps an older, slower read from redrawing over a newer one;
        // a failed read is only logged and leaves the current pins.
        if (loading != null) loading.dispose();
        loading = Observable.fromCallable(() -> {
                    // The favourites are copied into a list of Object so home and work can be
                    // appended; instanceof sorts the two kinds out again below.
                    List<Object> places = new ArrayList<>(UserFavoriteDao.get().queryAll(context));
                    for (int orderId = 0; orderId <= 1; orderId++) {
                        Destination destination = UserDestinationsDao.get().queryItem(context, orderId);
                        if (destination != null) places.add(destination);
                    }
                    return places;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(places -> {
                    // Every pin is removed first, so a place deleted since the last refresh loses
                    // its pin.
                    removeMarkers();
                    for (Object place : places) {
                        if (place instanceof SearchAddress) {
                            addFavoriteMarker((SearchAddress) place);
                        } else if (place instanceof Destination) {
                            addDestinationMarker((Destination) place);
                        }
                    }
                }, throwable -> L.e(TAG, throwable));
    }

    public void addFavoriteMarker(SearchAddress address) {
        AMap map = map();
        if (map == null || address == null) return;
        LatLng point = address.getLatLng();
        if (point == null) return;
        String key = key(address);
        // The old pin for the same key is taken off the map before the new one is added.
        Marker old = favoriteMarkers.remove(key);
        if (old != null) old.remove();
        Marker marker = map.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.general_icon_map_favorite_marker))
                .anchor(0.5f, 0.9f).position(point).zIndex(1.5f).visible(visible));
        if (marker != null) {
            // The place rides on the marker so a tap can get it back.
            marker.setObject(address);
            favoriteMarkers.put(key, marker);
        }
    }

    public void removeFavoriteMarker(SearchAddress address) {
        if (address == null) return;
        Marker marker = favoriteMarkers.remove(key(address));
        if (marker != null) marker.remove();
    }

    private void addDestinationMarker(Destination destination) {
        AMap map = map();
        LatLng point = destination.getPoint();
        // A point of exactly 0,0 counts as no location, so such a destination gets no pin.
        if (map == null || point == null || (point.latitude == 0 && point.longitude == 0)) return;
        // Order id 0 gets the home icon; any other id gets the work icon.
        int icon = destination.getOrder_id() == 0 ? R.drawable.general_icon_map_home_marker : R.drawable.general_icon_map_company_marker;
        Marker marker = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(icon))
                .anchor(0.5f, 0.9f).position(point).zIndex(1.5f).visible(visible));
        if (marker != null) {
            marker.setObject(destination);
            destinationMarkers.add(marker);
        }
    }

    public boolean isFavoriteMarkerClick(Marker marker) {
        // containsValue checks the map's values one by one.
        return marker != null && favoriteMarkers.containsValue(marker);
    }

    public boolean isDestinationMarkerClick(Marker marker) {
        return marker != null && destinationMarkers.contains(marker);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        for (Marker marker : favoriteMarkers.values()) marker.setVisible(visible);
        for (Marker marker : destinationMarkers) marker.setVisible(visible);
    }

    /**
     * Leaves the visible flag as it is, so pins added later keep the last visibility.
     */
    public void removeMarkers() {
        for (Marker marker : favoriteMarkers.values()) marker.remove();
        favoriteMarkers.clear();
        for (Marker marker : destinationMarkers) marker.remove();
        destinationMarkers.clear();
    }

    public void release() {
        // Disposing the read keeps a pending refresh from adding pins after release.
        if (loading != null) loading.dispose();
        removeMarkers();
    }
}
