/*
 * Checks the dial-pad matcher by turning a name into pinyin units and matching typed digits
 * against them on the phone keypad (abc=2 … wxyz=9). It also checks how English names are keyed
 * and sorted.
 */
package net.fennora.sytaren.phone;

import net.fennora.sytaren.phone.model.PinyinUnit;
import net.fennora.sytaren.phone.model.T9MatchPinyinUnits;
import net.fennora.sytaren.phone.utils.PinyinUtil;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The dial pad's contact search: keys typed match a name by full pinyin, by initials, or from a
 * later character on, and the matched part of the name is what the list marks.
 */
public class T9ContactSearchTest {

    /**
     * Returns the part of the name that the matcher wrote into keyword, or null when
     * matchPinyinUnits reports no match.
     */
    private static String match(String name, String keys) {
        List<PinyinUnit> units = new ArrayList<>();
        PinyinUtil.chineseStringToPinyinUnit(name, units);
        StringBuffer keyword = new StringBuffer();
        return T9MatchPinyinUnits.matchPinyinUnits(units, name, keys, keyword) ? keyword.toString() : null;
    }

    @Test
    public void fullPinyinInitialsAndLaterStartMatch() {
        // zhang is 9-4-2-6-4 and san is 7-2-6, and 97 takes the initials z and s.
        assertEquals("张三", match("张三", "94264726"));
        assertEquals("张三", match("张三", "97"));
        assertEquals("张", match("张三", "942"));
        assertEquals("三", match("张三", "726"));
        assertEquals("三丰", match("张三丰", "7"  + "3"));
    }

    @Test
    public void keysOfNoPieceDoNotMatch() {
        // 5 is j, k or l, and none of these begins zhang or san.
        assertEquals(null, match("张三", "5"));
        // 9-4 starts zhang, but its next letter a is 2, not 7.
        assertEquals(null, match("张三", "9475"));
    }

    @Test
    public void englishNamesKeepTheirWordsAndSortUnderTheirLetter() {
        assertTrue(PinyinUtil.isEngName("Tom Lee"));
        assertFalse(PinyinUtil.isEngName("Tom李"));
        List<PinyinUnit> units = new ArrayList<>();
        PinyinUtil.chineseStringToPinyinUnit("Tom Lee", units);
        // T-o-m is 8-6-6 and L-e-e is 5-3-3, and the space between the words stays in the key
        // string.
        assertEquals("866 533", units.get(0).getPinyinBaseUnitIndex().get(0).getNumber());
        assertEquals("T", PinyinUtil.getSortFirstLetter(units));
        PinyinUtil.chineseStringToPinyinUnit("110报警", units);
        assertEquals("#", PinyinUtil.getSortFirstLetter(units));
    }
}
