package net.fennora.sytaren.ble.model;

/**
 * The HUD's handshake (0x30): JSON payload.
 */
public class PacketHandShakeRequest extends Packet {
    public String getJSON() {
        // The JSON is read from offset 3 of the packet.
        return getJSON(3);
    }
}
