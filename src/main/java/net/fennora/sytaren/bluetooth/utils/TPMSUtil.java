package net.fennora.sytaren.bluetooth.utils;

public class TPMSUtil {

    /**
     * Converts a byte array to an uppercase hex string.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte aSrc : src) {
            // Masking with 0xFF stops a negative byte from sign-extending: (byte) -1 becomes 255,
            // which prints as "FF" rather than "ffffffff".
            int v = aSrc & 0xFF;
            String hv = Integer.toHexString(v);
            // Values below 16 print as one digit, so a zero is padded in front to keep two
            // characters per byte.
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv.toUpperCase());
        }
        return stringBuilder.toString();
    }

    /**
     * Converts a single byte to a two-digit uppercase hex string.
     */
    public static String byteToHexString(byte src) {
        int v = src & 0xFF;
        String hv = Integer.toHexString(v);
        if (hv.length() < 2) {
            hv = "0" + hv;
        }
        hv = hv.toUpperCase();
        return hv;
    }


    /**
     * Converts an uppercase hex string to a byte array.
     */
    public static byte[] hexStringToBytes(String hexString) {
        // An odd-length string drops its last character, since the division rounds down.
        byte[] d = new byte[hexString.length() / 2];
        char[] hexChars = hexString.toCharArray();
        for (int i = 0; i < d.length; i++) {
            int pos = i * 2;
            // Each output byte packs two hex digits, high nibble first: "3F" gives 3 << 4 | 15 =
            // 0x3F = 63. A lowercase or non-hex digit yields -1, which corrupts the whole byte.
            d[i] = (byte) (toByte(hexChars[pos]) << 4 | toByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * Returns the value of an uppercase hex digit, or -1 if it is not one.
     */
    private static int toByte(char c) {
        // The cast to byte is harmless here, because indexOf only returns -1 through 15.
        byte b = (byte) "0123456789ABCDEF".indexOf(c);
        return b;
    }

    /**
     * Joins the byte values with commas.
     */
    public static String getBytesString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte datum : data) {
            sb.append(",").append(datum);
        }
        // This strips the leading comma. An empty array leaves an empty builder, so substring(1,
        // 0) throws StringIndexOutOfBoundsException.
        sb = new StringBuilder(sb.substring(1, sb.length()));
        return sb.toString();
    }

    /**
     * Joins the bytes as hex strings with commas.
     */
    public static String getBytesHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte datum : data) {
            sb.append(",").append(byteToHexString(datum));
        }
        // This strips the leading comma the same way, and an empty array throws here too.
        sb = new StringBuilder(sb.substring(1, sb.length()));
        return sb.toString();
    }
}
