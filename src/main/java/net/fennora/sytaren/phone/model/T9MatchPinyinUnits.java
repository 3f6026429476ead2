package net.fennora.sytaren.phone.model;

import java.util.List;

/**
 * T9 search in a name: the keys typed match consecutive pieces of the name, each piece by its
 * full pinyin or its first letter, and the last piece also by the start of its pinyin
 * ("94" finds 张, "9426726" 张三, "97" 张三 by initials).
 */
public class T9MatchPinyinUnits {

    /**
     * True when the keys match; keyword then holds the matched part of the name.
     */
    public static boolean matchPinyinUnits(List<PinyinUnit> units, String name, String search, StringBuffer keyword) {
        if (units == null || units.isEmpty() || search == null || search.isEmpty() || name == null) {
            return false;
        }
        // Each piece is tried as a start in turn, so the earliest match in the name wins.
        for (int start = 0; start < units.size(); start++) {
            int end = match(units, start, search, 0);
            if (end > start) {
                PinyinUnit last = units.get(end - 1);
                // A Chinese piece covers one character and another run its whole text; a run "Tom"
                // starting at 2 ends at 5.
                int to = last.isPinyin() ? last.getStartPosition() + 1
                        : last.getStartPosition() + last.getPinyinBaseUnitIndex().get(0).getOriginalString().length();
                keyword.delete(0, keyword.length());
                keyword.append(name, units.get(start).getStartPosition(), Math.min(to, name.length()));
                return true;
            }
        }
        return false;
    }

    /**
     * The index after the last piece used when search[pos..] matches from piece i on, else -1.
     */
    private static int match(List<PinyinUnit> units, int i, String search, int pos) {
        if (pos == search.length()) {
            return i;
        }
        if (i == units.size()) {
            return -1;
        }
        String rest = search.substring(pos);
        for (PinyinBaseUnit base : units.get(i).getPinyinBaseUnitIndex()) {
            // Spaces are dropped, so a run such as "Li Ming" is keyed as one block "545464".
            String number = base.getNumber().replace(" ", "");
            if (number.isEmpty()) {
                continue;
            }
            // The remaining keys are a prefix of this reading, which ends the match here: "942"
            // finds zhang.
            if (number.startsWith(rest)) {
                return i + 1;
            }
            // The whole reading is typed, so the rest must match from the next piece on.
            if (rest.startsWith(number)) {
                int end = match(units, i + 1, search, pos + number.length());
                if (end > 0) {
                    return end;
                }
            }
            // The initial is one key for the letter, so in "97" the 9 stands for zhang and the 7
            // for san.
            if (rest.charAt(0) == number.charAt(0)) {
                int end = match(units, i + 1, search, pos + 1);
                if (end > 0) {
                    return end;
                }
            }
        }
        return -1;
    }
}
