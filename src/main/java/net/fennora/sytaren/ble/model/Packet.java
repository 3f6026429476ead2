/*
 * Builds and parses framed BLE packets laid out as a '$' head, an opcode, a length byte, a
 * payload, an XOR checksum and a '\n' foot. To send a packet, a subclass calls init(opcode), then
 * the pack methods to append payload, then finalized(), which fills in the length and checksum and
 * passes the bytes to BleDispatcher. To receive one, parse() checks a frame found in incoming
 * bytes, picks a subclass by its opcode and copies the whole frame into that subclass's buffer.
 * The accessors then read fields at their wire offsets. The static bigEndian flag sets the byte
 * order for both writing and reading.
 */
package net.fennora.sytaren.ble.model;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.fennora.sytaren.ble.BleDispatcher;
import net.fennora.sytaren.utils.L;

public class Packet {
    private static final String TAG = "Packet";

    /**
     * Payload limit checked by the pack methods; the 255-byte buffer leaves room past it for the
     * checksum and foot that finalized appends.
     */
    private static final int MAX_LENGTH = 250;
    private static final int ONE_PACKAGE_MAX_LENGTH = 20;
    private static final byte magic_head = 0x24;        // 包头 '$'
    private static final byte magic_foot = 0x0A;        // 包尾 '\n'

    private static final byte MAX_NAME_LENGTH = 20;
    /**
     * Static and shared by every instance, and read by both the pack and get methods, so changing
     * it affects packets being built and packets being read alike.
     */
    private static boolean bigEndian = true;            // 默认大端序

    /**
     * Next write index; once a frame is complete it is also the frame's total byte count, which
     * getCommand, getLength and sendPacket rely on.
     */
    private int position;
    private byte[] rawData;

    public static void setBigEndian(boolean big) {
        bigEndian = big;
    }

    private void init() {
        rawData = new byte[255];
        position = 0;
    }

    void packByte(byte value) {
        rawData[position++] = value;
    }

    /**
     * The 0 at index 2 holds the place of the length byte until finalized overwrites it; the
     * payload starts at index 3.
     */
    void init(byte opcode) {
        init();
        rawData[position++] = magic_head;
        rawData[position++] = opcode;
        rawData[position++] = 0;
    }

    /**
     * Only the low 16 bits are kept; for example 0x1234 is written as 12 34 big-endian and 34 12
     * little-endian.
     */
    void packWord(int value) {
        if (position + 2 > MAX_LENGTH)
            throw new IllegalArgumentException(String.format("%s::packWord(%d): 包大小超出限制", TAG, value));
        if (bigEndian) {
            rawData[position++] = (byte) ((value >> 8) & 0xff);
            rawData[position++] = (byte) (value & 0xff);
        } else {
            rawData[position++] = (byte) (value & 0xff);
            rawData[position++] = (byte) ((value >> 8) & 0xff);
        }
    }

    void packInt(int value) {
        if (position + 4 > MAX_LENGTH)
            throw new IllegalArgumentException(String.format("%s::packInt(%d): 包大小超出限制", TAG, value));
        if (bigEndian) {
            rawData[position++] = (byte) (value >> 24);
            rawData[position++] = (byte) ((value >> 16) & 0xff);
            rawData[position++] = (byte) ((value >> 8) & 0xff);
            rawData[position++] = (byte) (value & 0xff);
        } else {
            rawData[position++] = (byte) (value & 0xff);
            rawData[position++] = (byte) ((value >> 8) & 0xff);
            rawData[position++] = (byte) ((value >> 16) & 0xff);
            rawData[position++] = (byte) (value >> 24);
        }
    }

    void packLong(long value) {
        if (position + 8 > MAX_LENGTH)
            throw new IllegalArgumentException(String.format("%s::packLong(%d): 包大小超出限制", TAG, value));
        if (bigEndian) {
            rawData[position++] = (byte) (value >> 56);
            rawData[position++] = (byte) ((value >> 48) & 0xff);
            rawData[position++] = (byte) ((value >> 40) & 0xff);
            rawData[position++] = (byte) ((value >> 32) & 0xff);
            rawData[position++] = (byte) ((value >> 24) & 0xff);
            rawData[position++] = (byte) ((value >> 16) & 0xff);
            rawData[position++] = (byte) ((value >> 8) & 0xff);
            rawData[position++] = (byte) (value & 0xff);
        } else {
            rawData[position++] = (byte) (value & 0xff);
            rawData[position++] = (byte) ((value >> 8) & 0xff);
            rawData[position++] = (byte) ((value >> 16) & 0xff);
            rawData[position++] = (byte) ((value >> 24) & 0xff);
            rawData[position++] = (byte) ((value >> 32) & 0xff);
            rawData[position++] = (byte) ((value >> 40) & 0xff);
            rawData[position++] = (byte) ((value >> 48) & 0xff);
            rawData[position++] = (byte) (value >> 56);
        }
    }

    /**
     * The prefix is the UTF-8 byte count, not the character count, so "é" gives a prefix of 2.
     */
    void packString(String value) {
        String stringValue = value;
        int len = stringValue.getBytes(StandardCharsets.UTF_8).length;
        if (position + len > 250)
            throw new IllegalArgumentException(String.format("%s::packString(%s): 包大小超出限制", TAG, value));
        rawData[position++] = (byte) len;
        System.arraycopy(stringValue.getBytes(StandardCharsets.UTF_8), 0, rawData, position, len);
        position += len;
    }

    /**
     * No length prefix is written; getJSON finds the end of the text from the frame's length byte
     * instead.
     */
    void packJSON(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        packBuffer(bytes);
        L.d(TAG, "bytes to json = " + new String(bytes, StandardCharsets.UTF_8));
    }

    void packBuffer(byte[] buffer) {
        int len = buffer.length;
        if (position + len > 250)
            throw new IllegalArgumentException(String.format("%s::packBuffer(%d): 包大小超出限制", TAG, len));
        System.arraycopy(buffer, 0, rawData, position, len);
        position += len;
    }

    /**
     * The mask gives 0..255, so the shifts in getWord and getInteger do not sign-extend negative
     * bytes.
     */
    int getByte(int off) {
        return (int) rawData[off] & 0xff;
    }

    int getWord(int off) {
        int value;
        if (bigEndian)
            value = (getByte(off) << 8) | getByte(off + 1);
        else
            value = getByte(off) | (getByte(off + 1) << 8);
        return value;
    }

    int getInteger(int off) {
        int value;
        if (bigEndian)
            value = (getByte(off) << 24) | (getByte(off + 1) << 16) | (getByte(off + 2) << 8) | getByte(off + 3);
        else
            value = getByte(off) | (getByte(off + 1) << 8) | (getByte(off + 2) << 16) | (getByte(off + 3) << 24);
        return value;
    }

    /**
     * Reads from off up to, but not including, the checksum at getLength()-1; with length 10 and
     * off 3, it reads the 6 bytes at indices 3..8.
     */
    public String getJSON(int off) {
        return new String(rawData, off, getLength() - off - 1, StandardCharsets.UTF_8);
    }

    protected String trunk(String name) {
        return trunk(name, MAX_NAME_LENGTH);
    }

    /**
     * Cuts by UTF-16 character count, not by UTF-8 bytes.
     */
    protected String trunk(String name, int max) {
        return name.length() > max ? name.substring(0, max) : name;
    }

    /***
     * 计算异或校验码
     * 将计算后的校验码写入最后一位
     */
    protected void finalized() {
        finalized(false);
    }

    protected void finalized(boolean asn1) {
        // 写入长度
        rawData[2] = (byte) (position + 1);
        // 计算校验码
        byte crc = magic_head;
        // Seeded with the head, so the checksum is the XOR of bytes 0..position-1.
        for (int i = 1; i < position; i++) {
            crc ^= rawData[i];
        }

        // 写入校验码
        rawData[position++] = crc;
        rawData[position++] = 0xA;

        // With asn1 true the frame is completed but not sent, so the caller must call sendPacket.
        // Each call appends another checksum and foot, so a frame should be finalized only once.
        if (!asn1) {
            sendPacket();
        }
    }

    /***
     * 获得命令
     */
    public int getCommand() {
        // Returns the signed byte, so opcodes of 0x80 or more come out negative, unlike the masked
        // packetCommand in parse.
        return position > 1 ? (int) rawData[1] : 0;
    }

    /***
     * 获得长度
     */
    public int getLength() {
        byte c = (position > 2 ? rawData[2] : 0);
        return (int) c & 0xff;
    }

    /**
     * A null return means more data is needed; the caller keeps the bytes from offset and passes
     * them again at the start of the next data.
     */
    public static Packet parse(byte[] data, int offset) throws IllegalPacketException {
        // 知道当前的数据数量是够一个数据包
        byte[] tempData = data;
        // Fewer than three bytes from offset throws a length exception rather than returning null.
        if (tempData.length <= offset + 2)
            throw new IllegalPacketLengthException();

        // 检查长度正常
        int packetCommand = (int) tempData[1 + offset] & 0xff;
        L.e(TAG, "packetCommand = " + packetCommand);
        int packetLength = (int) tempData[2 + offset] & 0xff;
        L.e(TAG, " mData = " + printHex(tempData));
        L.e(TAG, " len = " + tempData.length);
        L.d(TAG, " offset = " + offset + "  packetLength = " + packetLength);
        // The foot sits at offset+packetLength, so the frame is complete only once that index
        // exists in data.
        if (tempData.length <= offset + packetLength)
            return null;
        L.d(TAG, "parse  mData == " + Arrays.toString(tempData));
        // 包头
        if ((int) tempData[0 + offset] != magic_head)
            throw new IllegalPacketException();

        // 包尾
        if ((int) tempData[offset + packetLength] != magic_foot)
            throw new IllegalPacketException();

        // 校验码
        byte crc = magic_head;
        // The loop covers the checksum byte at packetLength-1 as well, so a frame built by
        // finalized XORs to zero.
        for (int i = 1; i < packetLength; i++) {
            crc ^= tempData[i + offset];
        }

        // 检查CRC校验
        if (crc != 0)
            throw new IllegalPacketCRCException();

        // Copies head through foot (packetLength+1 bytes); any bytes after the foot in data are
        // not included.
        byte mBuffer[] = new byte[packetLength + 1];
        System.arraycopy(tempData, offset, mBuffer, 0, packetLength + 1);

        // 解析封装包
        Packet packet = null;
        // Unlisted opcodes fall back to a plain Packet, so callers get a frame either way.
        switch (packetCommand) {
            case 0x22:
                packet = new PacketAppMessageRequest();
                break;
            case 0x30:
                packet = new PacketHandShakeRequest();
                break;
            case 0x31:
                packet = new PacketVANHandShakeRequest();
                break;
            case 0x32:
                packet = new PacketVANRealtimeRequest();
                break;
            case 0x33:
                packet = new PacketVANNonRealtimeRequest();
                break;
            case 0x35:
                packet = new PacketConsumeOilHistoryRequest();
                break;
            case 0x50:
                packet = new PacketBuildNetRequest();
                break;
            default:
                packet = new Packet();
                break;
        }

        // Resetting position to 0 makes packBuffer store the frame from index 0, so the offsets
        // used by getByte, getCommand and getLength match the wire layout.
        packet.init();
        packet.packBuffer(mBuffer);

        return packet;
    }

    /***
     * 按照顺序依次添加数组
     */
    public static byte[] addBytes(byte[] data1, byte[] data2) {
        // Returns a new array holding data1 followed by data2; neither input is modified.
        byte[] data3 = new byte[data1.length + data2.length];
        System.arraycopy(data1, 0, data3, 0, data1.length);
        System.arraycopy(data2, 0, data3, data1.length, data2.length);
        return data3;
    }

    @Override
    public String toString() {
        StringBuilder log = new StringBuilder();
        log.append(String.format("size=%02X, command=%02X, packet=", position, rawData[1]));
        for (int i = 0; i < position; ++i) {
            if (i > 0)
                log.append(",");
            log.append(String.format("%02X", rawData[i]));
        }
        return log.toString();
    }

    private static String printHex(byte[] data) {
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < data.length; ++i) {
            if (i > 0)
                log.append(",");
            log.append(String.format("%02X", data[i]));
        }
        return log.toString();
    }

    /***
     * 发送封装包
     */
    public synchronized void sendPacket() {
        // Only the log depends on the connection check; the send is attempted either way.
        if (BleDispatcher.get().isHudConnected()) {
            L.v(TAG, "sendPacket: " + toString());
        }
        // Copies exactly position bytes, so the unused tail of the 255-byte buffer is not sent.
        byte[] data = new byte[position];
        System.arraycopy(rawData, 0, data, 0, position);
        BleDispatcher.get().sendHudInfo(data);

    }

    /**
     * Catching this type also catches the length and CRC subclasses thrown by parse.
     */
    public static class IllegalPacketException extends Exception {

    }

    public static class IllegalPacketLengthException extends IllegalPacketException {

    }

    public static class IllegalPacketCRCException extends IllegalPacketException {

    }

}
