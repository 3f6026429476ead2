package net.fennora.sytaren.navi.helper;

import android.content.Context;

import net.fennora.sytaren.navi.NewMapView;
import net.fennora.sytaren.navi.driver.BaseMapDriver;

/**
 * A helper of the phone map (NewMapView) that works for whichever scene (driver) is on top; the
 * map points it at the new scene on every switch.
 */
public abstract class BaseMapHelper {
    protected final NewMapView mapView;
    /**
     * Null between scenes and after destroy, so subclasses check it before use.
     */
    protected BaseMapDriver currentDriver;

    protected BaseMapHelper(NewMapView mapView) {
        this.mapView = mapView;
    }

    protected Context getContext() {
        return mapView.getContext();
    }

    public void setCurrentDriver(BaseMapDriver driver) {
        this.currentDriver = driver;
    }

    public void destroy() {
        // Drops only the scene; the map reference stays.
        currentDriver = null;
    }
}
