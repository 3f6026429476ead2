/*
 * Base for a set of Baidu map overlays that are shown, removed and framed together. Subclasses
 * supply getOverlayOptions. addToMap removes whatever this manager placed before, adds one overlay
 * per option and records each in mOverlayList, which removeFromMap and zoomToSpanPaddingBounds
 * then work from. Click handling is left to subclasses through onMarkerClick and onPolylineClick.
 */
package net.sytaren.baidumap.overlayutil;

import android.graphics.Point;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of overlays on one Baidu map: subclasses say which overlays belong to it
 * (getOverlayOptions), this class adds and removes them together and frames them.
 */
public abstract class OverlayManager {
    protected final BaiduMap mBaiduMap;
    /**
     * Holds only the overlays addToMap placed; removeFromMap empties it.
     */
    protected final List<Overlay> mOverlayList = new ArrayList<>();

    public OverlayManager(BaiduMap baiduMap) {
        mBaiduMap = baiduMap;
    }

    public abstract List<OverlayOptions> getOverlayOptions();

    public abstract boolean onMarkerClick(Marker marker);

    public abstract boolean onPolylineClick(Polyline polyline);

    /**
     * Replaces what the group showed with its current overlays.
     */
    public final void addToMap() {
        if (mBaiduMap == null) {
            return;
        }
        // Removing first means repeated addToMap calls replace the group rather than stack
        // duplicates.
        removeFromMap();
        List<OverlayOptions> options = getOverlayOptions();
        if (options != null) {
            for (OverlayOptions option : options) {
                Overlay overlay = mBaiduMap.addOverlay(option);
                // Null results are not recorded, so removeFromMap never calls remove on null.
                if (overlay != null) {
                    mOverlayList.add(overlay);
                }
            }
        }
    }

    public final void removeFromMap() {
        for (Overlay overlay : mOverlayList) {
            overlay.remove();
        }
        mOverlayList.clear();
    }

    /**
     * Moves the camera to the centre of the group's markers, zoomed so they fit. The paddings are
     * the screen parts covered by other views; zoomIn allows zooming closer than now.
     */
    public void zoomToSpanPaddingBounds(int left, int top, int right, int bottom, boolean zoomIn) {
        if (mBaiduMap == null) {
            return;
        }
        double minLat = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE;
        double maxLng = -Double.MAX_VALUE;
        int count = 0;
        for (Overlay overlay : mOverlayList) {
            // Only markers not yet removed count; polylines and other shapes do not widen the
            // frame.
            if (overlay instanceof Marker && !overlay.isRemoved()) {
                LatLng p = ((Marker) overlay).getPosition();
                minLat = Math.min(minLat, p.latitude);
                maxLat = Math.max(maxLat, p.latitude);
                minLng = Math.min(minLng, p.longitude);
                maxLng = Math.max(maxLng, p.longitude);
                count++;
            }
        }
        // With no markers the camera is left untouched.
        if (count == 0) {
            return;
        }
        // The larger of the two spans in degrees, with latitude and longitude degrees treated
        // alike.
        double span = Math.max(maxLat - minLat, maxLng - minLng);
        // About 360 degrees fit at zoom 1; each level halves the span that fits.
        float zoom = span <= 0 ? 17f : (float) (Math.log(360 / span) / Math.log(2)) - 1;
        MapStatus now = mBaiduMap.getMapStatus();
        int width = now.winRound.right - now.winRound.left;
        int height = now.winRound.bottom - now.winRound.top;
        int freeWidth = width - left - right;
        int freeHeight = height - top - bottom;
        // Padding applies only when the window size is known and the paddings leave free space;
        // otherwise the whole window is used and the target screen point is not set.
        boolean padded = width > 0 && height > 0 && freeWidth > 0 && freeHeight > 0;
        if (padded) {
            // Each halving of the free fraction lowers zoom by one: paddings that leave half the
            // width (fraction 0.5) subtract 1.
            double fraction = Math.min((double) freeWidth / width, (double) freeHeight / height);
            zoom += (float) (Math.log(fraction) / Math.log(2));
        }
        float current = now.zoom;
        if (!zoomIn) {
            // Without zoomIn the result is capped at the current zoom, so the camera may zoom out
            // to fit the markers but never closer.
            zoom = Math.min(zoom, current);
        }
        MapStatus.Builder builder = new MapStatus.Builder(now)
                .target(new LatLng((minLat + maxLat) / 2, (minLng + maxLng) / 2))
                .zoom(Math.max(mBaiduMap.getMinZoomLevel(), Math.min(mBaiduMap.getMaxZoomLevel(), zoom)));
        if (padded) {
            // The centre of the free area, so the markers' midpoint lands there instead of at the
            // window centre: width 1080 with left 0 and right 360 gives x 360.
            builder.targetScreen(new Point(left + freeWidth / 2, top + freeHeight / 2));
        }
        MapStatus status = builder.build();
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(status));
    }
}
