/*
 * Moves a car icon smoothly on an AMap map between location fixes. Each draw call takes the pose
 * last shown and splits the gap to the new position and heading into ten steps, and a main-thread
 * handler runs one step every 100 ms. Three markers share the work: a visible car icon, a hidden
 * marker that always holds the latest interpolated pose and becomes the start of the next
 * animation, and a direction marker shown only while the car is locked. While locked, each step
 * also moves the camera so the car stays at a fixed screen point, heading-up or north-up, tilted
 * for 3D. Zoom changes go through preMapZoom and then setMapZoom, and steps are frozen in between.
 */
package net.fennora.sytaren.navi.presenter.overlay;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.Objects;

import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.utils.L;

public class CarFollowOverlay {

    private final static String TAG = "CarFollowOverlay";
    /**
     * Zoom used at construction and whenever setCarLock is asked to reset the zoom.
     */
    public static final float DEFAULT_ZOOM = 16f;
    /**
     * Applied only through resetVirtualMapZoom.
     */
    public static final float DEFAULT_ZOOM_FOR_VIRTUAL_MAP = 17f;
    /**
     * Runs every animation tick on the UI thread; release sets it to null.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Marker carMarker;
    /**
     * Created invisible and never shown; it holds the latest interpolated position and angle,
     * which draw reads as the start of the next animation.
     */
    private Marker locationMarker;
    /**
     * Shown while the car is locked and hidden when unlocked.
     */
    private Marker directionMarker;

    private final Resources resources;
    private boolean carLocked;

    private boolean carHeadUp;
    /**
     * Start position of the current ten-step animation; each step's position is this plus
     * stepCount times the per-step deltas.
     */
    private LatLng carPoint;
    private float lastRotate;
    /**
     * Current interpolated heading in degrees; markers get 360 minus this value, and in heading-up
     * mode the camera bearing is this value.
     */
    private float bearing;

    /**
     * One tenth of the latitude gap between carPoint and the latest fix.
     */
    private double latStep;
    private double lngStep;
    private float rotateStep;
    /**
     * Number of steps already run, from 0 to 10; draw resets it to 0.
     */
    private int stepCount;
    /**
     * Set by draw; before the first draw, ticks do nothing.
     */
    private boolean animating;

    private TextureMapView mapView;

    private AMap map;
    private boolean mapLoaded;

    private float zoomLevel;
    private boolean mode3D;
    /**
     * True between preMapZoom and setMapZoom; while it is set, ticks return without moving
     * anything.
     */
    private boolean zoomPending;
    /**
     * Fraction of the view width where the car is centred; the default of 0 is outside the valid
     * range, so half the width is used until setCenterRatio is called.
     */
    private float centerRatio;
    /**
     * Once true, draw and scheduling refuse to run; only resetState clears it, and that runs only
     * in the constructor.
     */
    private boolean destroyed = false;

    /**
     * Only stores references here; markers are created on the first draw.
     */
    public CarFollowOverlay(TextureMapView mapView, Resources resources) {
        this.mapView = mapView;
        this.map = mapView.getMap();
        this.resources = resources;

        resetState();

    }


    /**
     * Clearing all pending messages before posting keeps at most one tick queued, so a new draw
     * restarts the timing instead of doubling it.
     */
    private void scheduleNextUpdate() {
        if (destroyed) {
            L.e(TAG, "executeTime after destroy!");
            return;
        }
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
            this.handler.postDelayed(this::updateCarPosition, 100L);
        }
    }

    private void resetState() {
        this.zoomPending = false;
        this.zoomLevel = DEFAULT_ZOOM;
        this.carHeadUp = false;
        this.mode3D = false;
        this.carLocked = true;
        this.carPoint = null;
        this.lastRotate = 0.0F;
        this.bearing = 0.0F;
        this.latStep = 0.0D;
        this.lngStep = 0.0D;
        this.rotateStep = 0.0F;
        this.stepCount = 0;
        this.animating = false;
        this.destroyed = false;
    }

    // Moves the markers one interpolation step towards the latest drawn position
    private void updateCarPosition() {
        if (!animating) return;
        // Returning here posts no next tick, so motion stays stopped until the next draw schedules
        // one; the same holds for the guards below.
        if (this.zoomPending) { return; }
        if (this.carMarker != null && this.directionMarker != null && this.locationMarker != null) {
            if (this.map == null) return;
            if (this.mapView == null) return;
            if (!mapLoaded) return;
            if (this.destroyed) {
                L.e(TAG, "release manually!");
                release();
                return;
            }
            try {
                LatLng carPosition = this.carMarker.getPosition();
                // A null marker position is treated as a dead map, and the overlay releases
                // itself.
                if (carPosition == null) {
                    L.e(TAG, "release manually!" + destroyed);
                    this.release();
                    return;
                }
                // Post-increment lets steps 1 to 10 run; step 10 reaches the target fix. E.g.
                // latStep 0.0001 from 30.0 gives 30.001 at step
                // 10.
                if (stepCount++ < 10 && carPoint != null) {
                    double lat = this.carPoint.latitude + this.latStep * (double) stepCount;
                    double lng = this.carPoint.longitude + this.lngStep * (double) stepCount;
                    this.bearing = (this.lastRotate + this.rotateStep * (float) stepCount) % 360.0F;
                    // A point at exactly 0,0 is skipped, and the marker keeps its current position
                    // for this step.
                    if (lat != 0.0D || lng != 0.0D) {
                        carPosition = new LatLng(lat, lng);
                    }

                    if (this.carLocked) {
                        // The horizontal pin point, for example ratio 0.7 on a child view 1000 px
                        // wide, gives centerX 700; an invalid ratio gives 500.
                        int centerX = (int) (isValidCenterRatio(centerRatio) ? mapView.getChildAt(0).getWidth() * centerRatio : mapView.getChildAt(0).getWidth() * 0.5f);
                        if (this.carHeadUp) {
                            int centerY = (int) (mapView.getChildAt(0).getHeight() * 0.5f);
                            CameraPosition.Builder builder = new CameraPosition.Builder();
                            CameraPosition cameraPosition = builder.target(carPosition).bearing(this.bearing).zoom(this.zoomLevel).tilt(0.0F).build();

                            // The camera target is placed at this pixel and the car marker is
                            // pinned to the same pixel, so the car stays still on screen while the
                            // map moves under it.
                            map.setPointToCenter(centerX, centerY);
                            carMarker.setPositionByPixels(centerX, centerY);
                            carMarker.setRotateAngle(360 - this.bearing);
                            carMarker.setFlat(true);
                            directionMarker.setPositionByPixels(centerX, centerY);
                            directionMarker.setFlat(true);
                            directionMarker.setVisible(true);
                            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            // The camera is built with tilt 0, and 3D tilt is added as a second
                            // move.
                            if (this.mode3D) {
                                map.moveCamera(CameraUpdateFactory.changeTilt(60.0f));
                            }
                        } else {
                            // The north-up branch differs only in the camera bearing of 0; the car
                            // icon still rotates by the interpolated heading.
                            int centerY = (int) (mapView.getChildAt(0).getHeight() * 0.5f);
                            CameraPosition.Builder builder = new CameraPosition.Builder();
                            CameraPosition cameraPosition = builder.target(carPosition).bearing(0.0F).zoom(this.zoomLevel).tilt(0.0F).build();

                            map.setPointToCenter(centerX, centerY);
                            carMarker.setPositionByPixels(centerX, centerY);
                            carMarker.setRotateAngle(360 - this.bearing);
                            carMarker.setFlat(true);
                            directionMarker.setPositionByPixels(centerX, centerY);
                            directionMarker.setFlat(true);
                            directionMarker.setVisible(true);
                            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            if (this.mode3D) {
                                map.moveCamera(CameraUpdateFactory.changeTilt(60.0f));
                            }
                        }
                    } else {
                        // When unlocked, only the car icon moves, in map coordinates, and the
                        // camera is left alone.
                        carMarker.setPosition(carPosition);
                        carMarker.setFlat(true);
                        carMarker.setRotateAngle(360 - this.bearing);
                        directionMarker.setVisible(false);
                    }

                    // The hidden marker follows the interpolated pose in both modes, so the next
                    // draw starts from where the car was last drawn.
                    this.locationMarker.setPosition(carPosition);
                    this.locationMarker.setRotateAngle(360 - this.bearing);
                    // The next tick is scheduled only inside the step branch, so after step 10 the
                    // loop stops until draw runs again.
                    this.scheduleNextUpdate();
                }
            } catch (Exception ex) {
                L.e(TAG, ex);
            }
        }
    }

    /**
     * Starts a ten-step animation from the pose last drawn to location and rotate, and creates the
     * three markers first if they are missing and the map is still present.
     */
    public void draw(LatLng location, float rotate) {

        if (destroyed) {
            L.e(TAG, "draw after destory!");
            return;
        }

        if (this.locationMarker == null || this.carMarker == null || this.directionMarker == null) {
            if (this.map != null && this.mapView != null) {

                this.locationMarker = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory
                                .fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.theme_ivi_map_ic_position)))
                        .anchor(0.5f, 0.5f).setFlat(true).zIndex(2.2f).visible(false));

                this.carMarker = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory
                                .fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.theme_ivi_map_ic_position)))
                        .anchor(0.5f, 0.5f).setFlat(true).zIndex(2.2f).visible(true));

                this.directionMarker = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory
                                .fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.theme_ivi_map_img_direcetion)))
                        .anchor(0.5f, 0.5f).setFlat(true).zIndex(2.2f).visible(true));

                int centerX = (int) (isValidCenterRatio(centerRatio) ? mapView.getChildAt(0).getWidth() * centerRatio : mapView.getChildAt(0).getWidth() * 0.5f);
                // Both branches give half the map view height.
                int centerY = (int) (this.carHeadUp ? mapView.getHeight() * 0.5f : mapView.getHeight() * 0.5f);

                if (locationMarker != null) {
                    locationMarker.setPosition(location);
                    locationMarker.setRotateAngle(360 - rotate);
                    locationMarker.setFlat(true);
                }

                if (carMarker != null) {
                    carMarker.setPosition(location);
                    carMarker.setRotateAngle(360 - rotate);
                    carMarker.setFlat(true);
                }

                if (directionMarker != null) {
                    directionMarker.setPosition(location);
                    directionMarker.setFlat(true);
                    directionMarker.setVisible(true);
                }

                // Centres the camera point at the pin pixel and turns the map to the initial
                // heading, so the first animation starts from a consistent view.
                this.map.setPointToCenter(centerX, centerY);
                this.map.moveCamera(CameraUpdateFactory.changeBearing(rotate));
                if (this.mode3D) {
                    this.map.moveCamera(CameraUpdateFactory.changeTilt(60.0f));
                }
            }
        }

        if (carMarker != null) {

            LatLng carPosition;
            carPosition = this.locationMarker != null ? this.locationMarker.getPosition() : null;

            // The hidden marker's position is used as the start only when both coordinates are
            // non-zero; otherwise the new fix is both start and target, the position steps are
            // zero, and the car does not glide.
            if (carPosition != null && carPosition.latitude != 0.0 && carPosition.longitude != 0.0) {
                this.carPoint = carPosition;
            } else {
                this.carPoint = location;
            }

            int isAngleEqual;
            if (this.locationMarker != null) {
                this.lastRotate = this.locationMarker.getRotateAngle();
            }

            // When the stored marker angle equals the new heading exactly, the turn is taken as
            // zero.
            if (Float.compare(this.lastRotate, rotate) == 0) {
                isAngleEqual = 1;
            } else {
                // Markers store 360 minus the heading, so this converts the marker angle back to a
                // heading; for example, a marker angle of 10 gives a heading of 350.
                this.lastRotate = 360.0F - this.lastRotate;
                isAngleEqual = 0;
            }

            float deltaRotate = rotate - this.lastRotate;
            if (isAngleEqual != 0) {
                deltaRotate = 0.0F;
            }

            // Wrapping the turn into the range -180 to 180 takes the short way round. For example,
            // from 350 to 10 the raw delta is -340, which becomes 20, so rotateStep is 2 and step
            // 10 gives (350 + 20) % 360 = 10.
            if (deltaRotate > 180.0F) {
                deltaRotate -= 360.0F;
            } else if (deltaRotate < -180.0F) {
                deltaRotate += 360.0F;
            }

            this.latStep = (location.latitude - this.carPoint.latitude) / 10.0D;
            this.lngStep = (location.longitude - this.carPoint.longitude) / 10.0D;
            this.rotateStep = deltaRotate / 10.0F;
            this.stepCount = 0;
            this.animating = true;
        }
        // A tick is posted even when no markers exist; it then returns at the marker guard.
        this.scheduleNextUpdate();
    }

    public LatLng getCarPoint() {
        return carPoint;
    }

    public boolean isCarHeadUp() {
        return carHeadUp;
    }

    public boolean isCarLock() {
        return carLocked;
    }

    public boolean isIs3DMode() {
        return mode3D;
    }

    /**
     * Going through setCarHeadUp reapplies the current orientation to the markers and camera, and
     * it also clears mode3D.
     */
    public void onMapLoaded() {
        mapLoaded = true;
        setCarHeadUp(carHeadUp);
    }

    /**
     * Returns true only when the clicked marker is the car icon.
     */
    public boolean onMarkerClick(Marker marker) {
        return Objects.equals(marker, carMarker);

    }

    /**
     * Always cancels the pending tick. Passing true also removes all three markers, and the next
     * draw rebuilds them while the map is still present.
     */
    public void pauseTimer(boolean pause) {
        L.d(TAG, "pauseTimer() hideMarker: " + pause);
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        if (pause) {
            if (carMarker != null) {
                MapUtil.onDestroyMarker(carMarker);
                carMarker = null;
            }

            if (locationMarker != null) {
                MapUtil.onDestroyMarker(locationMarker);
                locationMarker = null;
            }

            if (directionMarker != null) {
                MapUtil.onDestroyMarker(directionMarker);
                directionMarker = null;
            }
        }
    }

    /**
     * When locked, this freezes the animation until setMapZoom supplies the new level. The lock
     * state is returned so the caller knows whether to report the zoom.
     */
    public boolean preMapZoom() {
        if (carLocked) {
            zoomPending = true;
        }
        return carLocked;
    }

    /**
     * The destroyed flag is set first so that no tick can be scheduled, and the markers are
     * removed before the map references are dropped.
     */
    public void release() {
        L.d(TAG, "release");
        destroyed = true;
        pauseTimer(true);
        handler = null;
        mapView = null;
        map = null;
    }

    public void resetVirtualMapZoom() {
        zoomLevel = DEFAULT_ZOOM_FOR_VIRTUAL_MAP;
    }

    /**
     * 3D always implies heading-up, with a 60-degree tilt added after the camera move.
     */
    public void set3DMode() {
        carHeadUp = true;
        mode3D = true;
        updateMarkersAndCamera(true);
    }

    /**
     * Choosing either orientation leaves 3D mode.
     */
    public void setCarHeadUp(boolean headUpMode) {
        carHeadUp = headUpMode;
        mode3D = false;
        updateMarkersAndCamera(false);
    }

    /**
     * Locking can reset the zoom to DEFAULT_ZOOM and redraws with the current 3D setting.
     */
    public void setCarLock(boolean lock, boolean need_init_zoom) {
        carLocked = lock;
        if (carLocked) {
            if (need_init_zoom) zoomLevel = DEFAULT_ZOOM;
            updateMarkersAndCamera(mode3D);
            return;
        }

        if (directionMarker != null) {
            directionMarker.setVisible(false);
        }
        if (carMarker != null) {
            carMarker.setFlat(true);
            // Copies the last interpolated pose onto the car icon so that it does not jump when
            // the camera stops following.
            if (locationMarker != null) {
                carMarker.setPosition(locationMarker.getPosition());
                carMarker.setRotateAngle(locationMarker.getRotateAngle());
            }
        }
    }

    /**
     * The second argument is ignored, and only the horizontal ratio is kept.
     */
    public void setCenterRatio(float ratio, float unusedRatio) {
        centerRatio = ratio;
    }

    /**
     * A zoom is taken only after preMapZoom set zoomPending; at any other time the call has no
     * effect.
     */
    public void setMapZoom(float zoom) {
        if (zoomPending) {
            this.zoomLevel = zoom;
            this.zoomPending = false;
        }
    }

    /**
     * Puts all three markers on the car icon's position and moves the camera to it, doing nothing
     * if any marker or the map is missing.
     */
    private void updateMarkersAndCamera(boolean is3D) {
        if (carMarker == null || locationMarker == null || directionMarker == null) return;
        if (mapView == null || map == null) return;

        LatLng position = carMarker.getPosition();
        int centerX = (int) (isValidCenterRatio(centerRatio) ? mapView.getChildAt(0).getWidth() * centerRatio : mapView.getChildAt(0).getWidth() * 0.5f);
        int centerY;
        CameraPosition.Builder builder = new CameraPosition.Builder();
        CameraPosition cameraPosition;
        if (carHeadUp) {
            centerY = (int) (mapView.getHeight() * 0.5f);
            cameraPosition = builder.target(position).bearing(bearing).zoom(zoomLevel).tilt(0.0F).build();
            locationMarker.setPosition(position);
            locationMarker.setRotateAngle(360 - this.bearing);
            locationMarker.setFlat(true);
            carMarker.setPosition(position);
            carMarker.setRotateAngle(360 - this.bearing);
            carMarker.setFlat(true);
            directionMarker.setPosition(position);
            directionMarker.setFlat(true);
            directionMarker.setVisible(true);
        } else {
            centerY = (int) (mapView.getHeight() * 0.5f);
            cameraPosition = builder.target(position).bearing(0.0F).zoom(zoomLevel).tilt(0.0F).build();
            locationMarker.setPosition(position);
            locationMarker.setRotateAngle(360 - this.bearing);
            locationMarker.setFlat(true);
            carMarker.setPosition(position);
            carMarker.setRotateAngle(360 - this.bearing);
            carMarker.setFlat(true);
            directionMarker.setPosition(position);
            directionMarker.setFlat(true);
            directionMarker.setVisible(true);
        }

        map.setPointToCenter(centerX, centerY);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        // The tilt depends on the argument, not on mode3D; setCarHeadUp passes false even after 3D
        // was set.
        if (is3D) {
            map.moveCamera(CameraUpdateFactory.changeTilt(60.0f));
        }
    }

    /**
     * Accepts the range above 0 up to and including 1; 0 and negative values fall back to the
     * centre.
     */
    private boolean isValidCenterRatio(float ratio) {
        return ratio > 0.0f && ratio <= 1.0f;
    }


}
