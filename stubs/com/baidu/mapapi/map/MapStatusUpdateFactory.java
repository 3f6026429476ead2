// Stand-in for the Baidu map SDK (not served): makes camera changes.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Each update is a lambda that builds a new camera from the current one, and every zoom change
 * passes through the map's clampZoom.
 */
public final class MapStatusUpdateFactory {

    public static MapStatusUpdate newLatLng(LatLng latLng) {
        return new MapStatusUpdate((current, map) -> new MapStatus.Builder(current).target(latLng).build());
    }

    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate((current, map) -> new MapStatus.Builder(status)
                .target(status.target != null ? status.target : current.target).build());
    }

    public static MapStatusUpdate zoomIn() {
        return new MapStatusUpdate((current, map) -> new MapStatus.Builder(current).zoom(map.clampZoom(current.zoom + 1)).build());
    }

    public static MapStatusUpdate zoomOut() {
        return new MapStatusUpdate((current, map) -> new MapStatus.Builder(current).zoom(map.clampZoom(current.zoom - 1)).build());
    }

    public static MapStatusUpdate zoomTo(float zoom) {
        return new MapStatusUpdate((current, map) -> new MapStatus.Builder(current).zoom(map.clampZoom(zoom)).build());
    }
}
