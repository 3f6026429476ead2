package net.fennora.sytaren.navi;

/**
 * Marks the car screen's map view (MirrorMapView).
 */
public interface MapContants {
}
