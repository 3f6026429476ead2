package net.fennora.sytaren.navi.presenter.overlay;

import android.content.Context;
import android.graphics.Rect;

import com.amap.api.maps.AMap;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.view.AMapModeCrossOverlay;

import net.fennora.sytaren.theme.ThemeManager;

/**
 * The 3D junction view of the navigation: drawn over an area of the map, or rendered to a bitmap
 * for a page that shows it itself.
 */
public class NaviModelCrossOverLay {
    /**
     * Null after onDestroy; every use checks it, so calls after destroy draw nothing and report
     * false.
     */
    private AMapModeCrossOverlay crossOverlay;

    public NaviModelCrossOverLay(Context context, AMap map) {
        crossOverlay = new AMapModeCrossOverlay(context, map);
    }

    /**
     * Needs junction picture data and a non-empty area. Day or night is read from the map theme on
     * every draw, so a theme switch shows on the next junction.
     */
    private boolean prepare(AMapModelCross cross, Rect area) {
        if (crossOverlay == null || cross == null || cross.getPicBuf1() == null || cross.getPicBuf1().length == 0
                || area == null || area.isEmpty()) {
            return false;
        }
        crossOverlay.setWidth(area.width());
        crossOverlay.setHeight(area.height());
        crossOverlay.setCrossOverlayLocation(area);
        crossOverlay.setDayMode(!ThemeManager.get().getMapTheme().isMapNight());
        return true;
    }

    /**
     * Shows the junction in the area; false when there is nothing to show.
     */
    public boolean draw(AMapModelCross cross, Rect area) {
        if (!prepare(cross, area)) {
            return false;
        }
        crossOverlay.showCrossOverlay(cross.getPicBuf1());
        return true;
    }

    /**
     * Renders the junction for the area; the listener gets the bitmap (status 0) or a failure.
     * showOnMap also draws it on the map.
     */
    public boolean draw(AMapModelCross cross, Rect area, boolean showOnMap, AMapModeCrossOverlay.OnCreateBitmapFinish listener) {
        if (!prepare(cross, area)) {
            if (listener != null) {
                // The listener is always answered, with a null bitmap and -1 when nothing can be
                // rendered.
                listener.onGenerateComplete(null, -1);
            }
            return false;
        }
        if (showOnMap) {
            // Drawn on the map before the bitmap rendering starts.
            crossOverlay.showCrossOverlay(cross.getPicBuf1());
        }
        crossOverlay.createModelCrossBitMap(cross.getPicBuf1(), listener);
        return true;
    }

    /**
     * Renders the junction for the area without drawing it on the map.
     */
    public boolean draw(AMapModelCross cross, Rect area, AMapModeCrossOverlay.OnCreateBitmapFinish listener) {
        return draw(cross, area, false, listener);
    }

    public void removeModelCrossOverLay() {
        if (crossOverlay != null) {
            crossOverlay.hideCrossOverlay();
        }
    }

    public void onDestroy() {
        // Hidden before the overlay is dropped so nothing stays drawn on the map.
        removeModelCrossOverLay();
        crossOverlay = null;
    }
}
