/*
 * Builds random hotspot names and passphrases by drawing each character from a fixed alphabet with
 * SecureRandom.
 */
package net.fennora.sytaren.utils;

import java.security.SecureRandom;

/**
 * 为车机建网的手机热点随机生成名称与密码
 */
class WifiApUtils {
    /**
     * Omits l, o, I, O, 0 and 1, leaving 24 + 24 + 8 = 56 characters; a 4-character name suffix
     * therefore has 56^4 = 9,834,496 possible values.
     */
    private static final String CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private WifiApUtils() {
    }

    /**
     * 形如 "Fennora_AB12"
     */
    static String generateNetworkName() {
        return "Fennora_" + random(4);
    }

    /**
     * 12 位字母数字密码（WPA2 至少 8 位）
     */
    static String generatePassphrase() {
        return random(12);
    }

    private static String random(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return builder.toString();
    }
}
