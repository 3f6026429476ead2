package net.fennora.sytaren.ChinesePinYinUtils;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 汉字转拼音（pinyin4j），按字缓存
 */
public class PinyinUtil {
    private static final String[] NONE = new String[0];
    private static final ConcurrentHashMap<Character, String[]> CACHE = new ConcurrentHashMap<>();

    /**
     * All readings of one character, lowercase with a tone digit (e.g. "zhong1", "zhong4");
     * empty for a character that is not Chinese.
     */
    public static String[] toHanyuPinyinStringArrayFromCache(char c) {
        // Two threads may both miss and both look up the same character; each stores an equal
        // result, so the later put only replaces it with the same readings.
        String[] cached = CACHE.get(c);
        if (cached == null) {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c);
            // A miss is cached as the shared empty array, so a character with no reading is not
            // looked up again and callers never get null.
            cached = readings == null ? NONE : readings;
            CACHE.put(c, cached);
        }
        return cached;
    }

    /**
     * 每个汉字取拼音首字母，其它字符原样保留，如 "QQ音乐" -> "QQyy"
     */
    public static String getFirstSpell(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            String[] readings = toHanyuPinyinStringArrayFromCache(c);
            // Only the first reading counts: a character with readings "zhong1" and "zhong4" gives
            // 'z'.
            builder.append(readings.length > 0 ? readings[0].charAt(0) : c);
        }
        return builder.toString();
    }
}
