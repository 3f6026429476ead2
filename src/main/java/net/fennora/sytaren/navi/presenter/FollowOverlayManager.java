package net.fennora.sytaren.navi.presenter;

import android.content.res.Resources;

import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;

import net.fennora.sytaren.navi.presenter.overlay.CarFollowOverlay;

/**
 * Owns the car overlay of one map and keeps the follow mode (car lock, head-up/north-up, 3D) that
 * the map pages switch. The overlay is made on the first draw or createCarOverlay, and takes the
 * mode chosen before it existed.
 */
public class FollowOverlayManager {
    private final TextureMapView mapView;
    private final Resources resources;
    private CarFollowOverlay carOverlay;
    private boolean released;

    /**
     * These fields hold the mode while no overlay exists. createCarOverlay applies them to a new
     * overlay, and the getters read them only while carOverlay is null.
     */
    private boolean carLock = true;
    private boolean headUp;
    private boolean mode3D;
    /**
     * Only the horizontal ratio is kept. A new overlay always starts with a vertical ratio of 0.
     */
    private float centerRatio;

    public FollowOverlayManager(TextureMapView mapView, Resources resources) {
        this.mapView = mapView;
        this.resources = resources;
    }

    public CarFollowOverlay getmCarOverlay() {
        return carOverlay;
    }

    public synchronized void createCarOverlay() {
        // After release no overlay is ever created again, so a late draw after teardown does
        // nothing. Synchronised with release so the two cannot interleave.
        if (carOverlay != null || released) {
            return;
        }
        carOverlay = new CarFollowOverlay(mapView, resources);
        carOverlay.setCenterRatio(centerRatio, 0);
        // 3D mode also means head-up, so headUp is applied only when 3D is off.
        if (mode3D) {
            carOverlay.set3DMode();
        } else {
            carOverlay.setCarHeadUp(headUp);
        }
        carOverlay.setCarLock(carLock, false);
    }

    /**
     * Moves the car to the fix, angle in degrees.
     */
    public void drawCarOverlay(double latitude, double longitude, float angle) {
        // Creates the overlay lazily. carOverlay can still be null after this when the manager has
        // been released.
        createCarOverlay();
        if (carOverlay != null) {
            carOverlay.draw(new LatLng(latitude, longitude), angle);
        }
    }

    public void onMapLoaded() {
        if (carOverlay != null) {
            carOverlay.onMapLoaded();
        }
    }

    public boolean isCarLock() {
        // Once an overlay exists it decides the answer, because it can change the lock itself, for
        // example when the user drags the map.
        return carOverlay != null ? carOverlay.isCarLock() : carLock;
    }

    public void setCarLock(boolean lock) {
        setCarLock(lock, false);
    }

    /**
     * initZoom returns the zoom to the default when locking.
     */
    public void setCarLock(boolean lock, boolean initZoom) {
        carLock = lock;
        if (carOverlay != null) {
            carOverlay.setCarLock(lock, initZoom);
        }
    }

    public boolean isHeadUp() {
        return carOverlay != null ? carOverlay.isCarHeadUp() : headUp;
    }

    public void setHeadUp() {
        headUp = true;
        mode3D = false;
        if (carOverlay != null) {
            carOverlay.setCarHeadUp(true);
        }
    }

    public void setNorthUp() {
        headUp = false;
        mode3D = false;
        if (carOverlay != null) {
            carOverlay.setCarHeadUp(false);
        }
    }

    public boolean is3DMode() {
        return carOverlay != null ? carOverlay.isIs3DMode() : mode3D;
    }

    /**
     * 3D is always head-up.
     */
    public void set3DMode() {
        mode3D = true;
        headUp = true;
        if (carOverlay != null) {
            carOverlay.set3DMode();
        }
    }

    /**
     * Horizontal place of the car on screen as a fraction of the map width.
     */
    public void setCenterRatio(float xRatio, float yRatio) {
        centerRatio = xRatio;
        if (carOverlay != null) {
            carOverlay.setCenterRatio(xRatio, yRatio);
        }
    }

    /**
     * True when the car is locked, so the zoom about to happen is kept by setMapZoom.
     */
    public boolean preMapZoom() {
        // With no overlay yet, the stored lock decides the answer.
        return carOverlay != null ? carOverlay.preMapZoom() : carLock;
    }

    public void setMapZoom(float zoom) {
        if (carOverlay != null) {
            carOverlay.setMapZoom(zoom);
        }
    }

    /**
     * Stops the car animation; hide also removes the markers until the next draw.
     */
    public void pauseOverLay(boolean hide) {
        if (carOverlay != null) {
            carOverlay.pauseTimer(hide);
        }
    }

    public synchronized void release() {
        // Set before the overlay is released, so a createCarOverlay waiting on the lock sees it
        // and returns.
        released = true;
        if (carOverlay != null) {
            carOverlay.release();
            carOverlay = null;
        }
    }
}
