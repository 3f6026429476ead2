package net.fennora.sytaren.navi.helper.bean;

import com.amap.api.maps.model.CameraPosition;

/**
 * The map camera at one moment, to skip refreshes while it has not moved.
 */
public class CameraRecord {
    private final double latitude;
    private final double longitude;
    private final float zoom;
    private final float bearing;
    private final float tilt;

    public CameraRecord(CameraPosition position) {
        // No target is stored as 0,0, so two cameras without a target and the same zoom, bearing
        // and tilt compare equal.
        latitude = position.target == null ? 0 : position.target.latitude;
        longitude = position.target == null ? 0 : position.target.longitude;
        zoom = position.zoom;
        bearing = position.bearing;
        tilt = position.tilt;
    }

    /**
     * True when both records describe the same camera.
     */
    public boolean compare(CameraRecord other) {
        // Exact float equality, so the smallest change counts as a move.
        return other != null && latitude == other.latitude && longitude == other.longitude
                && zoom == other.zoom && bearing == other.bearing && tilt == other.tilt;
    }
}
