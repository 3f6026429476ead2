package net.fennora.sytaren.phone.utils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fennora.sytaren.phone.model.PinyinBaseUnit;
import net.fennora.sytaren.phone.model.PinyinUnit;

/**
 * Contact names as pinyin pieces with their T9 keys ("张三" -> zhang/94264, san/726).
 */
public class PinyinUtil {
    /**
     * Keys for a..z by index, three or four letters per key, from 2 (a, b, c) to 9 (w, x, y, z).
     */
    private static final String T9 = "22233344455566677778889999";

    private static boolean isChinese(char c) {
        // Only U+4E00..U+9FA5 counts as Chinese. Other characters join the runs of other
        // characters.
        return c >= 0x4e00 && c <= 0x9fa5;
    }

    /**
     * A name without Chinese characters.
     */
    public static boolean isEngName(String name) {
        if (name == null) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            if (isChinese(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The keys of a text on a phone keypad; spaces stay, digits are their own key, other signs
     * are dropped.
     */
    public static String toT9(String text) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = Character.toLowerCase(text.charAt(i));
            if (c >= 'a' && c <= 'z') {
                // c - 'a' indexes the table, so 'z' gives '9'.
                builder.append(T9.charAt(c - 'a'));
            } else if ((c >= '0' && c <= '9') || c == ' ') {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Fills units with the pieces of the name: one per Chinese character (each reading of it), one
     * per run of other characters.
     */
    public static void chineseStringToPinyinUnit(String name, List<PinyinUnit> units) {
        // Units are cleared first, so a null name leaves the list empty.
        units.clear();
        if (name == null) {
            return;
        }
        int runStart = -1;
        // The loop runs one step past the end so a trailing run is still closed and added.
        for (int i = 0; i <= name.length(); i++) {
            boolean end = i == name.length();
            char c = end ? 0 : name.charAt(i);
            if (end || isChinese(c)) {
                // A Chinese character first closes any open run, so pieces stay in name order.
                if (runStart >= 0) {
                    String run = name.substring(runStart, i);
                    PinyinUnit unit = new PinyinUnit(false, runStart);
                    unit.getPinyinBaseUnitIndex().add(new PinyinBaseUnit(run, run.toLowerCase(), toT9(run)));
                    units.add(unit);
                    runStart = -1;
                }
                if (end) {
                    break;
                }
                PinyinUnit unit = new PinyinUnit(true, i);
                Set<String> readings = new LinkedHashSet<>();
                String[] pinyins = net.fennora.sytaren.ChinesePinYinUtils.PinyinUtil.toHanyuPinyinStringArrayFromCache(c);
                if (pinyins != null) {
                    for (String pinyin : pinyins) {
                        // Tone marks and digits are stripped. The LinkedHashSet keeps the
                        // first-seen order and merges readings that become equal, such as two
                        // tones of one syllable.
                        String plain = pinyin.replaceAll("[^a-zA-Z]", "").toLowerCase();
                        if (!plain.isEmpty()) {
                            readings.add(plain);
                        }
                    }
                }
                if (readings.isEmpty()) {
                    // With no reading known, the character stands for itself. toT9 then gives an
                    // empty key, which the matcher skips.
                    readings.add(String.valueOf(c));
                }
                for (String reading : readings) {
                    unit.getPinyinBaseUnitIndex().add(new PinyinBaseUnit(String.valueOf(c), reading, toT9(reading)));
                }
                units.add(unit);
            } else if (runStart < 0) {
                runStart = i;
            }
        }
    }

    /**
     * The first readings of the pieces, upper case, one space apart ("ZHANG SAN").
     */
    public static String getSortKey(List<PinyinUnit> units) {
        StringBuilder builder = new StringBuilder();
        for (PinyinUnit unit : units) {
            if (!unit.getPinyinBaseUnitIndex().isEmpty()) {
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                // Only entry 0 is used, so a character with several readings sorts by its first.
                builder.append(unit.getPinyinBaseUnitIndex().get(0).getPinyin().toUpperCase());
            }
        }
        return builder.toString();
    }

    /**
     * "A".."Z" by the first reading; "#" for a name that starts with a digit or sign; null for no
     * name.
     */
    public static String getSortFirstLetter(List<PinyinUnit> units) {
        if (units == null || units.isEmpty() || units.get(0).getPinyinBaseUnitIndex().isEmpty()) {
            return null;
        }
        String pinyin = units.get(0).getPinyinBaseUnitIndex().get(0).getPinyin();
        if (pinyin == null || pinyin.isEmpty()) {
            return null;
        }
        char c = Character.toUpperCase(pinyin.charAt(0));
        // A digit, sign, non-ASCII letter or unknown character gives "#". A run "007" is one
        // example.
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }
}
