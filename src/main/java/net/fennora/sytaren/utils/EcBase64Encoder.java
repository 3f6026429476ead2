package net.fennora.sytaren.utils;

/**
 * SDK 配置文件（assets）的 Base64 编解码，与 Base64Encoder 相同
 */
public class EcBase64Encoder {

    public static String decode(String text) {
        // Delegates so that both classes always decode identically.
        return Base64Encoder.decode(text);
    }
}
