/*
 * Shows a map marker for each favorite POI held by StoragePoiManager and keeps the markers in step
 * as single favorites are added or removed. getOverlayOptions builds markers for all stored
 * favorites. updateCollectMarkers adds one marker to the map and mOverlayList, or finds and
 * removes the marker whose stored LatLng exactly equals the POI's position. Markers are found by
 * the LatLng in their extra Bundle, so every marker must carry its position under
 * EXTRA_KEY_LATLNG. Clicks on tracked markers go to onPoiClick, which returns false here so a
 * subclass can override it.
 */
package net.sytaren.baidumap.overlayutil;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import net.sytaren.baidumap.model.StoragePoiInfo;
import net.sytaren.baidumap.utils.StoragePoiManager;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;

public class CollectOverlay extends OverlayManager {

    private static final String TAG = "CollectOverlay";
    protected static final String EXTRA_KEY_LATLNG = "LatLng";
    protected static final String EXTRA_KEY_NAME = "Name";

    public CollectOverlay(BaiduMap baiduMap) {
        super(baiduMap);
    }

    @Override
    public List<OverlayOptions> getOverlayOptions() {
        List<OverlayOptions> overlayOptions = new ArrayList<>();
        // Favorites are read fresh from storage on each call, and markers follow the list's order.
        List<StoragePoiInfo> favoritePois = StoragePoiManager.get().getFavoritePois(MainApplication.getInstance());
        for (StoragePoiInfo poi :
                favoritePois) {
            Bundle b = new Bundle();
            // The position kept in the Bundle is what isContainCollect and the removal loop
            // compare against later.
            b.putParcelable(EXTRA_KEY_LATLNG, poi.getPosition());
            b.putString(EXTRA_KEY_NAME, poi.getName());
            // Anchor (0.5, 0.5) centres the icon on the point; these options match
            // getCollectOverlayOptions, so bulk-built and single-added markers look and match
            // alike.
            overlayOptions.add(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.baidu_dtls_ic_fav_sel))
                    .anchor(0.5f, 0.5f).extraInfo(b).position(poi.getPosition()));
        }
        return overlayOptions;
    }

    public final void updateCollectMarkers(StoragePoiInfo storagePoiInfo, boolean isFavorite) {
        L.d(TAG, "updateCollectMarkers storagePoiInfo=" + storagePoiInfo + " , show=" + isFavorite);
        // With no map, the call does nothing at all, neither adding nor removing.
        if (mBaiduMap == null) {
            return;
        }
        LatLng position = storagePoiInfo.getPosition();
        if (isFavorite) {
            // Duplicate guard: a second add for the same coordinates is logged and ignored, so
            // each position gets at most one marker.
            if (isContainCollect(storagePoiInfo)) {
                L.e(TAG, "isContainCollect storagePoiInfo " + storagePoiInfo + "is true");
                return;
            }
            // The overlay returned by the map is tracked so later removal and click checks can
            // find it.
            mOverlayList.add(mBaiduMap.addOverlay(getCollectOverlayOptions(storagePoiInfo)));
        } else {
            for (Overlay mark : mOverlayList) {
                Bundle bundle = mark.getExtraInfo();
                if (bundle == null) {
                    continue;
                }
                LatLng json = bundle.getParcelable(EXTRA_KEY_LATLNG);
                if (json == null) {
                    continue;
                }
                // Coordinates are compared with exact double equality, so a position that differs
                // even in the last digit does not match and nothing is removed.
                if (json.latitude != position.latitude || json.longitude != position.longitude) {
                    continue;
                }
                L.d(TAG, "remove storagePoiInfo " + storagePoiInfo);
                mark.remove();
                // The method returns right after changing the list, so the loop never goes on over
                // the changed list and only the first match is removed.
                mOverlayList.remove(mark);
                return;
            }
        }
    }

    /**
     * Returns true if any tracked overlay's Bundle holds a LatLng exactly equal to the POI's
     * position; overlays with no Bundle or no LatLng are skipped.
     */
    private boolean isContainCollect(StoragePoiInfo storagePoiInfo) {
        LatLng position = storagePoiInfo.getPosition();
        for (Overlay mark : mOverlayList) {
            Bundle bundle = mark.getExtraInfo();
            if (bundle == null) {
                continue;
            }
            LatLng json = bundle.getParcelable(EXTRA_KEY_LATLNG);
            if (json == null) {
                continue;
            }
            if (json.latitude != position.latitude || json.longitude != position.longitude) {
                continue;
            }
            return true;
        }
        return false;
    }

    protected OverlayOptions getCollectOverlayOptions(StoragePoiInfo point) {
        Bundle b = new Bundle();
        b.putParcelable(EXTRA_KEY_LATLNG, point.getPosition());
        b.putString(EXTRA_KEY_NAME, point.getName());
        return new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.baidu_dtls_ic_fav_sel))
                .anchor(0.5f, 0.5f).extraInfo(b).position(point.getPosition());
    }

    /**
     * Returns the stored favorites themselves, not the markers drawn for them.
     */
    public List<StoragePoiInfo> getResult() {
        return StoragePoiManager.get().getFavoritePois(MainApplication.getInstance());
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only markers tracked by this overlay that carry a Bundle reach onPoiClick; any other
        // marker gets false.
        if (mOverlayList.contains(marker)) {
            Bundle bundle = marker.getExtraInfo();
            if (bundle != null) {
                return onPoiClick(marker);
            }
        }
        return false;
    }

    public boolean onPoiClick(Marker marker) {
        return false;
    }

    @Override
    public boolean onPolylineClick(Polyline polyline) {
        return false;
    }
}
