/*
 * Holds one local song's title and singer with their pinyin match units, plus the AudioInfo it
 * stands for, so a voice search can match spoken text and then play that song.
 */
package net.fennora.sytaren.music.speech;

import net.fennora.sytaren.ChinesePinYinUtils.PinyinMatchUnit;
import net.fennora.sytaren.music.data.model.AudioInfo;

/**
 * A local song prepared for voice search: its title and singer with their pinyin.
 */
public class MusicSpeechItem {
    private String name;
    private String singer;
    private PinyinMatchUnit nameUnit;
    private PinyinMatchUnit singerUnit;
    /**
     * The song to play once this item is matched.
     */
    private AudioInfo info;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSinger() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public PinyinMatchUnit getNameUnit() {
        return nameUnit;
    }

    public void setNameUnit(PinyinMatchUnit nameUnit) {
        this.nameUnit = nameUnit;
    }

    public PinyinMatchUnit getSingerUnit() {
        return singerUnit;
    }

    public void setSingerUnit(PinyinMatchUnit singerUnit) {
        this.singerUnit = singerUnit;
    }

    public AudioInfo getInfo() {
        return info;
    }

    public void setInfo(AudioInfo info) {
        this.info = info;
    }
}
