package net.fennora.sytaren.ble.model;

/**
 * The car's build-net request (0x50): JSON payload.
 */
public class PacketBuildNetRequest extends Packet {
    public String getJSON() {
        // The JSON is read from offset 3 of the packet.
        return getJSON(3);
    }
}
