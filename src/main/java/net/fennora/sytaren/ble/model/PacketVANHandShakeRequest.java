package net.fennora.sytaren.ble.model;

/**
 * The vehicle data handshake (0x31).
 */
public class PacketVANHandShakeRequest extends Packet {
}
