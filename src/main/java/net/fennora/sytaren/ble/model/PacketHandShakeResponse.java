package net.fennora.sytaren.ble.model;

/**
 * The phone's handshake answer (0x30), sent when built.
 */
public class PacketHandShakeResponse extends Packet {
    public PacketHandShakeResponse(String json) {
        // Shares 0x30 with PacketHandShakeRequest. The direction tells them apart.
        init((byte) 0x30);
        packJSON(json);
        finalized();
    }
}
