package net.fennora.sytaren.ble.wrapper;

/**
 * The phone's position for the HUD, in millionths of a degree.
 */
public class LocationInfoWrapper {
    private final double longitude;
    private final double latitude;

    public LocationInfoWrapper(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public int getLongitudeE6() {
        // -33.8688 gives -33868800. Any valid degree, up to ±180, fits in an int after scaling.
        return (int) Math.round(longitude * 1e6);
    }

    public int getLatitudeE6() {
        return (int) Math.round(latitude * 1e6);
    }
}
