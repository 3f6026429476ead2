package net.fennora.sytaren.ec;

/**
 * The link status: 1 connected, 2 disconnected, 3 screen off, 4 true mirror running.
 */
public interface EcStatusCallback {
    /**
     * Compare status with the four listed codes; other values mean nothing here.
     */
    void onStatusChanged(int status);
}
