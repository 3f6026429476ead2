package net.fennora.sytaren.ble.model;

/**
 * The HUD asks for the phone's app message (0x22): JSON payload.
 */
public class PacketAppMessageRequest extends Packet {
    public String getJSON() {
        // The JSON is read from offset 3 of the packet.
        return getJSON(3);
    }
}
