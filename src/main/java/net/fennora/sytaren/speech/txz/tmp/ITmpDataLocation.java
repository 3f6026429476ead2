/*
 * Immutable position held in public final fields, each set once in the constructor.
 */
package net.fennora.sytaren.speech.txz.tmp;

/**
 * A position: degrees, metres, degrees, m/s, metres.
 */
public class ITmpDataLocation {
    public final double longitude;
    public final double latitude;
    public final double altitude;
    public final double direction;
    public final double speed;
    public final double accuracy;

    /**
     * The arguments run longitude, latitude, altitude, direction, speed, accuracy; swapping the
     * first two still compiles.
     */
    public ITmpDataLocation(double longitude, double latitude, double altitude, double direction, double speed, double accuracy) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.direction = direction;
        this.speed = speed;
        this.accuracy = accuracy;
    }
}
