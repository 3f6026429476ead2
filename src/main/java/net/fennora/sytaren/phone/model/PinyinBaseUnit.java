package net.fennora.sytaren.phone.model;

/**
 * One reading of a piece of a name: the piece, its pinyin (lower case, no tone) and the T9 keys
 * of that pinyin.
 */
public class PinyinBaseUnit {
    private final String originalString;
    private final String pinyin;
    private final String number;

    /**
     * The fields are fixed once built. PinyinUtil passes toT9 of the pinyin as number, so "zhang"
     * gives "94264".
     */
    public PinyinBaseUnit(String originalString, String pinyin, String number) {
        this.originalString = originalString;
        this.pinyin = pinyin;
        this.number = number;
    }

    public String getOriginalString() {
        return originalString;
    }

    public String getPinyin() {
        return pinyin;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return originalString + "(" + pinyin + "/" + number + ")";
    }
}
