package net.fennora.sytaren.ble.bean;

/**
 * The HUD's handshake: its protocol version and id.
 */
public class HandShakeReqInfo {
    /**
     * The HUD's protocol version. The phone answers with its own in HandShakerRespInfo.
     */
    private int version;
    private String uuid;

    public int getVersion() {
        return version;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public String toString() {
        return "HandShakeReqInfo{version=" + version + ", uuid='" + uuid + "'}";
    }
}
