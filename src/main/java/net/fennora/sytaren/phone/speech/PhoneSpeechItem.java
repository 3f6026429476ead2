/*
 * Holds one phone contact as a speech-result entry. The name is the title, and the number is both
 * the description and the spoken text. The other fields carry matching data such as a similarity
 * score and a pinyin match unit.
 */
package net.fennora.sytaren.phone.speech;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.Objects;

import net.fennora.sytaren.ChinesePinYinUtils.PinyinMatchUnit;
import net.fennora.sytaren.common.inter.SpeechConstant;

/**
 * 电话联系人
 */
public class PhoneSpeechItem extends SpeechConstant.ItemEntry {

    private String name;
    private String number;
    private double similar;
    private int tele_type;
    private PinyinMatchUnit nameUnit;
    private int type;

    /**
     * Returns the raw field, so the result can be null, whereas getName maps null to an empty
     * string.
     */
    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getDescription() {
        return number;
    }

    @Override
    public String getSubTitle() {
        return null;
    }

    @Override
    public Drawable getDrawable(ImageView image) {
        return null;
    }

    /**
     * The number, not the name, is what gets read aloud for this entry.
     */
    @Override
    public String ttsContent() {
        return number;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number == null ? "" : number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public double getSimilar() {
        return similar;
    }

    public void setSimilar(double similar) {
        this.similar = similar;
    }

    public int getTele_type() {
        return tele_type;
    }

    public void setTele_type(int tele_type) {
        this.tele_type = tele_type;
    }

    public PinyinMatchUnit getNameUnit() {
        return nameUnit;
    }

    public void setNameUnit(PinyinMatchUnit nameUnit) {
        this.nameUnit = nameUnit;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Identity rests only on name, number and type; similar, tele_type and nameUnit are ignored.
     * So two entries that differ only in score compare equal and collapse to one in a hash set.
     * The getClass test means a subclass instance never equals a PhoneSpeechItem.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        PhoneSpeechItem item = (PhoneSpeechItem) obj;
        return type == item.type && Objects.equals(name, item.name) && Objects.equals(number, item.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, number, type);
    }

    @Override
    public String toString() {
        return "PhoneSpeechItem{" +
                "name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", similar=" + similar +
                ", tele_type=" + tele_type +
                ", nameUnit=" + nameUnit +
                ", type=" + type +
                '}';
    }
}
