package net.fennora.sytaren.music.qq;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import net.fennora.sytaren.utils.L;

/**
 * Wraps the texts exchanged with the QQ Music app during verifyCallerIdentity / requestAuth:
 * strings travel Base64-encoded, and the app's answer carries a sign that must be the SHA-256 of
 * its nonce.
 */
public class OpenIDHelper {
    private static final String TAG = "OpenIDHelper";

    /**
     * Null in gives null out. NO_WRAP keeps the result on one line with no line breaks.
     */
    public static String getEncryptString(String plain) {
        if (plain == null) {
            return null;
        }
        return Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Returns null for a text that is not Base64.
     */
    public static String decryptQQMEncryptString(String encrypted) {
        if (TextUtils.isEmpty(encrypted)) {
            return null;
        }
        try {
            return new String(Base64.decode(encrypted, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            L.e(TAG, e);
            return null;
        }
    }

    public static boolean checkQMSign(String sign, String nonce) {
        // False when either side is empty. Case is ignored, so an upper-case hex sign also
        // matches.
        if (TextUtils.isEmpty(sign) || TextUtils.isEmpty(nonce)) {
            return false;
        }
        return sign.equalsIgnoreCase(sha256(nonce));
    }

    static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps the leading zero (0x0a gives "0a") and prints negative bytes unsigned
                // (-1 gives "ff"). The result is 64 lowercase characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            L.e(TAG, e);
            // An empty result cannot match the non-empty sign that checkQMSign requires.
            return "";
        }
    }
}
