package net.fennora.sytaren.ec;

/**
 * Data about the connected car: its name, its head-unit id and how it is connected (1 USB, 2 Wi-Fi,
 * 3 Wi-Fi Direct, -1 unknown).
 */
public interface EcDataCallback {
    void onReceiveCarName(String carName);

    void onReceiveCarHuid(String huid);

    /**
     * Compare with the listed codes; -1 means the type is unknown.
     */
    void onReceiveConnectType(int connectType);
}
