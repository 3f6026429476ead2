package net.fennora.sytaren.utils;

/**
 * 字节工具：整数按小端写入（与 ECP 协议一致）
 */
public class ByteUtils {

    /**
     * Writes value little-endian into the first four bytes of buffer and returns buffer.
     */
    public static byte[] getIntBytes(byte[] buffer, int value) {
        buffer[0] = (byte) value;
        buffer[1] = (byte) (value >>> 8);
        buffer[2] = (byte) (value >>> 16);
        buffer[3] = (byte) (value >>> 24);
        return buffer;
    }

    /**
     * Little-endian int from the first four bytes.
     */
    public static int getInt(byte[] bytes) {
        return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24;
    }

    /**
     * The value as a double, eight bytes little-endian.
     */
    public static byte[] getDoubleBytes(double value) {
        long bits = Double.doubleToLongBits(value);
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (bits >>> (8 * i));
        }
        return bytes;
    }

    /**
     * 字节以十进制用 separator 连接，如 [1, -2] -> "1,-2"
     */
    public static String join(String separator, byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(bytes[i]);
        }
        return builder.toString();
    }
}
