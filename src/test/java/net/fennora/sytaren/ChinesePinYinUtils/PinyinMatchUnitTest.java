package net.fennora.sytaren.ChinesePinYinUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Voice results are matched to names by sound, not by characters.
 */
public class PinyinMatchUnitTest {

    @Test
    public void matchesBySound() {
        // 光 and 广, 厂 and 场 sound the same: the spoken words are found in the name.
        PinyinMatchUnit name = new PinyinMatchUnit("天安门广场");
        // containPinyin gives 1.0 when every syllable given is found in the name and 0.0 when none
        // is.
        assertEquals(1.0, name.containPinyin(new PinyinMatchUnit("光厂")), 1e-9);
        assertEquals(0.0, name.containPinyin(new PinyinMatchUnit("北京")), 1e-9);
        assertEquals(1.0, new PinyinMatchUnit("你好小明").SimilarityWith(new PinyinMatchUnit("你好小名")), 1e-9);

        // zh/z and eng/en only match when one side asks for fuzzy matching.
        PinyinMatchUnit song = new PinyinMatchUnit("真的爱你");
        assertTrue(song.containPinyin(new PinyinMatchUnit("怎的")) < 1.0);
        // The second argument true turns on the fuzzy z/zh and en/eng matching.
        assertEquals(1.0, song.containPinyin(new PinyinMatchUnit("怎的", true)), 1e-9);

        // Latin letters pass through unchanged, and each Chinese character gives its first pinyin
        // letter in lower case.
        assertEquals("QQdh", PinyinUtil.getFirstSpell("QQ导航"));
    }
}
