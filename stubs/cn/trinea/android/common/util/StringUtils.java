/*
 * Stand-in for cn.trinea.android.common.util.StringUtils of the trinea android-common library
 * (not served by a registry), with the members the app calls: the app also calls screenSign,
 * getTextLength and subStringChineseLen.
 */
package cn.trinea.android.common.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * Removes signs (punctuation, symbols, spaces) so that only letters and digits remain, e.g. for
     * names matched by voice: "周杰伦 - 晴天!" -> "周杰伦晴天".
     */
    public static String screenSign(String str) {
        if (str == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); ) {
            int cp = str.codePointAt(i);
            if (Character.isLetterOrDigit(cp)) {
                sb.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    private static int width(char c) {
        return c < 0x80 ? 1 : 2;
    }

    /**
     * Display length: ASCII characters count 1, others (Chinese) 2.
     */
    public static int getTextLength(String str) {
        if (str == null) {
            return 0;
        }
        int length = 0;
        for (int i = 0; i < str.length(); i++) {
            length += width(str.charAt(i));
        }
        return length;
    }

    /**
     * The start of the text that fits in len Chinese characters (2 * len by getTextLength).
     */
    public static String subStringChineseLen(String str, int len) {
        if (str == null) {
            return null;
        }
        int max = len * 2;
        int used = 0;
        int i = 0;
        while (i < str.length() && used + width(str.charAt(i)) <= max) {
            used += width(str.charAt(i));
            i++;
        }
        return str.substring(0, i);
    }
}
