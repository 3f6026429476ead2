package net.fennora.sytaren.ble.model;

/**
 * Slowly changing vehicle values (0x33): pairs of an id byte and a 2-byte value.
 */
public class PacketVANNonRealtimeRequest extends PacketVANRealtimeRequest {
}
