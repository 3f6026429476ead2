package net.fennora.sytaren.ble.bean;

/**
 * The phone's handshake answer: its protocol version and the MD5 of its device id.
 */
public class HandShakerRespInfo {
    private int version;
    private String id;

    /**
     * Stores id unchanged, so callers must pass the MD5 already computed.
     */
    public HandShakerRespInfo(int version, String id) {
        this.version = version;
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public String getId() {
        return id;
    }
}
