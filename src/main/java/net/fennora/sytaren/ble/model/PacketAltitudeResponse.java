package net.fennora.sytaren.ble.model;

/**
 * The altitude in 0.1 m (0x07), sent when built.
 */
public class PacketAltitudeResponse extends Packet {
    public PacketAltitudeResponse(int altitude) {
        init((byte) 0x07);
        // One int in tenths of a metre: 123.4 m goes as 1234.
        packInt(altitude);
        finalized();
    }
}
