package net.fennora.sytaren.navi.helper;

import android.content.Context;

import net.fennora.sytaren.navi.driver.BaseMapDriver;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;

/**
 * One network (LBS) location fix for the phone map's scenes that are shown outside navigation;
 * the scene on top gets it through onLbsLocationSuccess.
 */
public class LbsLocationHelper {
    private final Context context;
    private BaseMapDriver currentDriver;
    private LocationProviderProxy.ILocationListener listener;

    public LbsLocationHelper(Context context) {
        this.context = context;
    }

    public void setCurrentDriver(BaseMapDriver driver) {
        this.currentDriver = driver;
    }

    public void startLbsLocation() {
        // Only one untracked-by-caller fix runs at a time; calling again while one is pending does
        // nothing.
        if (listener != null) return;
        listener = new LocationProviderProxy.ILocationListener() {
            @Override
            public void onLbsLocationProvider(LocationInfo location) {
                super.onLbsLocationProvider(location);
                // The listener removes itself and clears the field, so the next startLbsLocation
                // can ask for a new fix.
                LocationProviderProxy.get().removeLbsLocationProviderListener(this);
                listener = null;
                // The driver is read when the fix arrives, not when it was asked for. A scene
                // switched in meanwhile gets it, and after destroy (driver null) it is dropped.
                BaseMapDriver driver = currentDriver;
                if (driver != null && location != null) {
                    driver.onLbsLocationSuccess(location);
                }
            }
        };
        LocationProviderProxy.get().startLbsOnce(listener);
    }

    /**
     * One LBS fix handed to the given callback instead of the current scene (the home navi card
     * uses it when no location is cached yet). Errors are not reported.
     */
    public void startLbsLocation(final Callback callback) {
        if (callback == null) return;
        // Each call registers a new listener that is not kept in the listener field. destroy does
        // not cancel it, and repeated calls run side by side.
        LocationProviderProxy.get().startLbsOnce(new LocationProviderProxy.ILocationListener() {
            @Override
            public void onLbsLocationProvider(LocationInfo location) {
                super.onLbsLocationProvider(location);
                LocationProviderProxy.get().removeLbsLocationProviderListener(this);
                if (location != null) {
                    callback.onLbsLocationSuccess(location);
                }
            }
        });
    }

    public interface Callback {
        void onLbsLocationSuccess(LocationInfo locationInfo);
    }

    public void destroy() {
        if (listener != null) {
            LocationProviderProxy.get().removeLbsLocationProviderListener(listener);
            listener = null;
        }
        currentDriver = null;
    }
}
