package net.fennora.sytaren.phone.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One piece of a name: a Chinese character with each of its readings, or a run of other
 * characters (a word, digits) read as itself. startPosition is where it begins in the name.
 */
public class PinyinUnit {
    private final boolean pinyin;
    /**
     * A char index into the name. The matcher cuts the matched keyword out of the name from here.
     */
    private final int startPosition;
    /**
     * Filled after construction. A Chinese character gets one entry per distinct reading and
     * another run gets exactly one. Readers take entry 0 as the main reading.
     */
    private final List<PinyinBaseUnit> pinyinBaseUnitIndex = new ArrayList<>();

    public PinyinUnit(boolean pinyin, int startPosition) {
        this.pinyin = pinyin;
        this.startPosition = startPosition;
    }

    public boolean isPinyin() {
        return pinyin;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public List<PinyinBaseUnit> getPinyinBaseUnitIndex() {
        return pinyinBaseUnitIndex;
    }

    @Override
    public String toString() {
        return pinyinBaseUnitIndex.toString();
    }
}
