package net.fennora.sytaren.navi.layer.helper;

import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.Arrays;

/**
 * Dashed guide line on the car's map from the car to the point being picked (the map centre while
 * the user drags the map). No end means no line; pause hides it without forgetting the points.
 */
public class LeaderLineManager {
    private final AMap aMap;
    private LatLng start;
    private LatLng end;
    private Polyline polyline;
    private boolean paused;

    public LeaderLineManager(AMap aMap) {
        this.aMap = aMap;
    }

    public void updateStart(LatLng start) {
        this.start = start;
        draw();
    }

    /** A null end removes the line. */
    public void updateEnd(LatLng end) {
        // A null end removes the polyline rather than hiding it; resume() draws nothing until an
        // end is set again.
        this.end = end;
        draw();
    }

    public LatLng getEnd() {
        return end;
    }

    /**
     * Only hides the line. Updates while paused still move the points, and draw() keeps the line
     * hidden.
     */
    public void pause() {
        paused = true;
        if (polyline != null) polyline.setVisible(false);
    }

    public void resume() {
        paused = false;
        draw();
    }

    private void draw() {
        if (aMap == null) return;
        if (start == null || end == null) {
            if (polyline != null) {
                polyline.remove();
                polyline = null;
            }
            return;
        }
        // One polyline is reused; later updates move its points instead of adding a new line on
        // each drag.
        if (polyline == null) {
            polyline = aMap.addPolyline(new PolylineOptions().addAll(Arrays.asList(start, end))
                    .width(6f).color(Color.parseColor("#1A8CFF")).setDottedLine(true).zIndex(1.2f));
        } else {
            polyline.setPoints(Arrays.asList(start, end));
        }
        // Visibility is applied on every draw, so a newly created or moved line stays hidden while
        // paused.
        if (polyline != null) polyline.setVisible(!paused);
    }

    public void destroy() {
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
        // The points are forgotten but the paused flag is kept.
        start = null;
        end = null;
    }
}
