package net.fennora.sytaren.ble.model;

/**
 * Asks the car to build the network (0x50), sent when built.
 */
public class PacketBuildNetResponse extends Packet {
    public PacketBuildNetResponse() {
        init((byte) 0x50);
        // Same command as PacketBuildNetRequest, sent the other way, with no payload.
        finalized();
    }
}
