/*
 * Carries one voice music command from parsing to execution. The action, source bits, keyword and
 * lists are plain fields. reset() returns every field to its starting value, so one object can
 * serve command after command. sourceAction is a bit set: addSourceAction ORs bits in, and
 * containAction tests for any overlap.
 */
package net.fennora.sytaren.music.speech;

import com.tencent.qqmusic.third.api.contract.Data;

import java.util.List;

import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;

/**
 * What a voice music command resolved to: the action, the source bits that route it (1 QQ play,
 * 2 Ximalaya login first, 4 install QQ Music, 8 connect QQ Music, 16 radio, 32 Ximalaya, 64 / 128
 * Ximalaya item / search result, 256 resume the last local song, ...), the keyword and the list
 * to play.
 */
public class MusicSpeechModel {
    public enum MUSICACTION {
        DEFAULT, PLAY, PAUSE, CLOSE, NEXT, PREV, QUERY, RANDOM, SEQUENTIAL, SINGLE, PLAY_ALL,
        FAVOR_MUSIC, UNFAVOR_MUSIC, LOCATION_PERMISSION, SDCARD_PERMISSION
    }

    private MUSICACTION musicaction = MUSICACTION.DEFAULT;
    /**
     * Bit set of routing flags; 0 means none.
     */
    private int sourceAction = 0;
    private String keyWord;
    /** 11 local search result, 55 QQ Music search result */
    private int type;
    private List<Data.Song> songList;
    private List<AudioInfo> audioInfoList;
    private AudioAlbum audioAlbum;
    private int playingPosition;
    private boolean searchTimeout;

    /**
     * Every field goes back to its declared starting value, including searchTimeout, which
     * otherwise only ever turns on.
     */
    public void reset() {
        musicaction = MUSICACTION.DEFAULT;
        sourceAction = 0;
        keyWord = null;
        type = 0;
        songList = null;
        audioInfoList = null;
        audioAlbum = null;
        playingPosition = 0;
        searchTimeout = false;
    }

    public MUSICACTION getMusicaction() {
        return musicaction;
    }

    public void setMusicaction(MUSICACTION musicaction) {
        this.musicaction = musicaction;
    }

    public int getSourceAction() {
        return sourceAction;
    }

    public void setSourceAction(int sourceAction) {
        this.sourceAction = sourceAction;
    }

    public void addSourceAction(int action) {
        // Bits add up: adding 8 then 1 gives 9.
        sourceAction |= action;
    }

    public boolean containAction(int action) {
        // True if any bit of action is set: with 9, containAction(8) and containAction(8 | 2) are
        // true, and containAction(6) is false.
        return (sourceAction & action) != 0;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<Data.Song> getSongList() {
        return songList;
    }

    public void setSongList(List<Data.Song> songList) {
        this.songList = songList;
    }

    public List<AudioInfo> getAudioInfoList() {
        return audioInfoList;
    }

    public void setAudioInfoList(List<AudioInfo> audioInfoList) {
        this.audioInfoList = audioInfoList;
    }

    public AudioAlbum getAudioAlbum() {
        return audioAlbum;
    }

    public void setAudioAlbum(AudioAlbum audioAlbum) {
        this.audioAlbum = audioAlbum;
    }

    public int getPlayingPosition() {
        return playingPosition;
    }

    public void setPlayingPosition(int playingPosition) {
        this.playingPosition = playingPosition;
    }

    public boolean isSearchTimeOut() {
        return searchTimeout;
    }

    /** The search for this command ran out of time. */
    public void setSearchTimeout() {
        this.searchTimeout = true;
    }

    @Override
    public String toString() {
        // The lists, album, position and timeout are left out of the text.
        return "MusicSpeechModel{" + musicaction + ", source=" + sourceAction + ", key=" + keyWord + ", type=" + type + "}";
    }
}
