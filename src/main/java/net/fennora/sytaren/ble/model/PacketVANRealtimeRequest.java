package net.fennora.sytaren.ble.model;

import java.util.HashMap;

/**
 * Real-time vehicle values (0x32): pairs of an id byte and a 2-byte value.
 */
public class PacketVANRealtimeRequest extends Packet {
    public HashMap<Byte, Integer> getInfo() {
        HashMap<Byte, Integer> info = new HashMap<>();
        int end = getLength() - 1;
        // Reads 3-byte pairs from offset 3 and never the last byte: length 10 reads offsets 3 and
        // 6.
        for (int off = 3; off + 3 <= end; off += 3) {
            info.put((byte) getByte(off), getWord(off + 1));
        }
        return info;
    }
}
