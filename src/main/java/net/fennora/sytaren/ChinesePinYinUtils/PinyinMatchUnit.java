/*
 * Turns a text into a list of reading sets, one for each character that has pinyin readings or is
 * a letter or digit. Whitespace and other characters are dropped. containPinyin slides the other
 * unit across this one and keeps the best count of matching positions. SimilarityWith uses a
 * longest common subsequence. Both compare through same, which loosens to the normalized forms
 * when either unit is fuzzy.
 */
package net.fennora.sytaren.ChinesePinYinUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 按拼音比较文字（语音识别结果与候选名称）。每个字记下它所有的读音（不带声调），
 * 字母数字按小写原样；fuzzy 时把 zh/z、ch/c、sh/s、l/n、后鼻音/前鼻音视为相同。
 */
public class PinyinMatchUnit {
    private final String text;
    private final boolean fuzzy;
    private final List<Set<String>> syllables = new ArrayList<>();

    public PinyinMatchUnit(String text) {
        this(text, false);
    }

    public PinyinMatchUnit(String text, boolean fuzzy) {
        this.text = text == null ? "" : text;
        this.fuzzy = fuzzy;
        // Only kept characters get a position, so dropped characters leave no gaps in the match
        // positions.
        for (char c : this.text.toCharArray()) {
            if (Character.isWhitespace(c)) {
                continue;
            }
            Set<String> readings = new HashSet<>();
            for (String reading : PinyinUtil.toHanyuPinyinStringArrayFromCache(c)) {
                // The tone digit is removed and "u:" becomes "v", so "lu:4" is stored as "lv".
                readings.add(reading.replaceAll("[0-9]", "").replace("u:", "v"));
            }
            if (readings.isEmpty()) {
                if (!Character.isLetterOrDigit(c)) {
                    continue;
                }
                // A letter or digit with no reading matches itself in lowercase, so "A" matches
                // "a".
                readings.add(String.valueOf(Character.toLowerCase(c)));
            }
            syllables.add(readings);
        }
    }

    /**
     * How much of other is found, in order, inside this text: the best share of other's
     * syllables that match at one position (1 = all); 0 when none matches.
     */
    public double containPinyin(PinyinMatchUnit other) {
        int n = other.syllables.size();
        if (n == 0 || syllables.isEmpty()) {
            return 0;
        }
        boolean loose = fuzzy || other.fuzzy;
        int best = 0;
        // Starting at -n+1 lets other hang past either edge; its positions outside this text count
        // as misses. For this "abc" and other "cd", start 2 lines c up with c, d falls off the
        // end, and the result is 1/2 = 0.5.
        for (int start = -n + 1; start < syllables.size(); start++) {
            int hits = 0;
            for (int k = 0; k < n; k++) {
                int i = start + k;
                if (i >= 0 && i < syllables.size() && same(syllables.get(i), other.syllables.get(k), loose)) {
                    hits++;
                }
            }
            best = Math.max(best, hits);
        }
        return (double) best / n;
    }

    /**
     * Similarity of the two whole texts: twice the longest common syllable run in order, over
     * both lengths (1 = same pronunciation).
     */
    public double SimilarityWith(PinyinMatchUnit other) {
        int a = syllables.size();
        int b = other.syllables.size();
        if (a == 0 || b == 0) {
            return 0;
        }
        boolean loose = fuzzy || other.fuzzy;
        int[][] lcs = new int[a + 1][b + 1];
        for (int i = 1; i <= a; i++) {
            for (int j = 1; j <= b; j++) {
                // The syllables need only keep their order, not sit next to each other. "abc"
                // against "ac" gives 2, so the result is 2*2/5 = 0.8.
                lcs[i][j] = same(syllables.get(i - 1), other.syllables.get(j - 1), loose)
                        ? lcs[i - 1][j - 1] + 1 : Math.max(lcs[i - 1][j], lcs[i][j - 1]);
            }
        }
        return 2.0 * lcs[a][b] / (a + b);
    }

    private static boolean same(Set<String> x, Set<String> y, boolean loose) {
        for (String s : x) {
            for (String t : y) {
                // Any reading of one side equal to any reading of the other is enough, so a
                // character with several readings matches through any of them.
                if (s.equals(t) || (loose && normalize(s).equals(normalize(t)))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String normalize(String syllable) {
        String s = syllable;
        // zh, ch and sh become z, c and s, and a leading l becomes n. Then a trailing "ng" loses
        // its g, so "zhang" becomes "zan" and "ling" becomes "nin"; a bare "ng" is left as it is.
        if (s.startsWith("zh") || s.startsWith("ch") || s.startsWith("sh")) {
            s = s.charAt(0) + s.substring(2);
        } else if (s.startsWith("l")) {
            s = "n" + s.substring(1);
        }
        if (s.endsWith("ng") && s.length() > 2) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(text).append(" [");
        for (Set<String> readings : syllables) {
            // The first element of a HashSet is shown, so for a character with several readings
            // the one printed is not fixed.
            builder.append(readings.iterator().next()).append(' ');
        }
        // trim drops the space after the last reading before the closing bracket.
        return builder.toString().trim() + "]";
    }
}
