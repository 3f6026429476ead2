package net.fennora.sytaren.ble.model;

import net.fennora.sytaren.ble.wrapper.LocationInfoWrapper;

/**
 * The phone's position (0x03: longitude, latitude in millionths of a degree), sent when built.
 */
public class PacketLocationResponse extends Packet {
    public PacketLocationResponse(LocationInfoWrapper wrapper) {
        init((byte) 0x03);
        // Longitude goes before latitude: 120.5° packs as 120500000.
        packInt(wrapper.getLongitudeE6());
        packInt(wrapper.getLatitudeE6());
        finalized();
    }
}
