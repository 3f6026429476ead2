package net.fennora.sytaren.ble.model;

/**
 * The phone's hotspot for the car (0x52, JSON), sent when built.
 */
public class PacketHotspotInfoResponse extends Packet {
    public PacketHotspotInfoResponse(String json) {
        init((byte) 0x52);
        // The JSON is packed as given. Nothing here checks it.
        packJSON(json);
        finalized();
    }
}
