package net.fennora.sytaren.common.utils;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text fixes for the voice assistant: numbers for speaking and matching, and the pronunciation of
 * characters that the TTS engine reads wrong in this app's texts.
 */
public class SpeechTextUtils {
    /**
     * Only runs of three or more digits are spelled out. "25" stays a number and is read as a
     * value.
     */
    private static final Pattern LONG_NUMBER = Pattern.compile("\\d{3,}");
    private static final String CHINESE_DIGITS = "零一二三四五六七八九";
    /**
     * LinkedHashMap keeps the entries in the order they are put, so the replacements always run in
     * that order.
     */
    private static final Map<String, String> MULTI_PINYIN = new LinkedHashMap<>();

    static {
        // word -> word with the reading of its polyphonic character given as [=pinyin]
        MULTI_PINYIN.put("银行", "银行[=hang2]");
        MULTI_PINYIN.put("重新", "重[=chong2]新");
        MULTI_PINYIN.put("重庆", "重[=chong2]庆");
        MULTI_PINYIN.put("长安", "长[=chang2]安");
        MULTI_PINYIN.put("为您", "为[=wei4]您");
        MULTI_PINYIN.put("调头", "调[=diao4]头");
    }

    private SpeechTextUtils() {
    }

    /**
     * Numbers of three digits or more (phone numbers, codes) are spoken digit by digit, with 1
     * read as "幺": "10086" -> "幺零零八六".
     */
    public static String replaceSpecialNumber(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = LONG_NUMBER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            StringBuilder spoken = new StringBuilder();
            for (char c : matcher.group().toCharArray()) {
                // Without UNICODE_CHARACTER_CLASS, \d matches only ASCII 0-9, so c - '0' is always
                // 0..9 here.
                spoken.append(c == '1' ? '幺' : CHINESE_DIGITS.charAt(c - '0'));
            }
            // The replacement holds only Chinese characters and no '$' or '\', so
            // appendReplacement needs no quoting.
            matcher.appendReplacement(sb, spoken.toString());
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Writes digits the same way everywhere: full-width digits and the Chinese digit characters
     * (零一...九, 幺, 两 before a measure) become ASCII digits.
     */
    public static String replaceSpecialOtherNumber(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '０' && c <= '９') {
                sb.append((char) ('0' + (c - '０')));
            } else if (c == '幺') {
                sb.append('1');
            } else {
                int index = CHINESE_DIGITS.indexOf(c);
                // The check reads the original text. A Chinese digit becomes ASCII only next to
                // another digit-like character: "一二三" -> "123", but "一个" and "三号" stay as they
                // are.
                boolean digitRun = (i > 0 && isDigitLike(text.charAt(i - 1))) || (i + 1 < text.length() && isDigitLike(text.charAt(i + 1)));
                sb.append(index >= 0 && digitRun ? (char) ('0' + index) : c);
            }
        }
        return sb.toString();
    }

    private static boolean isDigitLike(char c) {
        return Character.isDigit(c) || c == '幺' || CHINESE_DIGITS.indexOf(c) >= 0;
    }

    /**
     * Marks the reading of known polyphonic words for the TTS engine.
     */
    public static String replaceMultiPinyin(Context context, String text) {
        if (text == null) {
            return null;
        }
        String result = text;
        for (Map.Entry<String, String> entry : MULTI_PINYIN.entrySet()) {
            // Each key is replaced in the result of the earlier replacements, in map order.
            result = result.replace(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
