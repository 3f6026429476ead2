package net.fennora.sytaren.speech.txz.tmp;

/**
 * Where the phone is, for the TXZ platform.
 */
public interface ITmpILocation {
    /**
     * Both lookups describe the phone's current position, one as geographic info and one as a
     * location.
     */
    ITmpDataGeoInfo getCurrentGeoInfo();

    ITmpDataLocation getCurrentLocation();
}
