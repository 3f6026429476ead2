package net.fennora.sytaren.ble.model;

/**
 * Tells the car the network is built (0x51), sent when built.
 */
public class PacketBuildNetCompleteResponse extends Packet {
    public PacketBuildNetCompleteResponse() {
        init((byte) 0x51);
        // No payload. The command byte alone carries the message.
        finalized();
    }
}
