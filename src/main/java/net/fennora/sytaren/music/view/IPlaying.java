/*
 * Callbacks a playback screen implements so a player controller can push state to it: play and
 * pause, song and list changes, buffering and position progress, errors and disconnects, play mode
 * and favourite status. Most methods return nothing and only carry new state, while isActive lets
 * the caller ask the view about itself.
 */
package net.fennora.sytaren.music.view;

import com.tencent.qqmusic.third.api.contract.Data;

import java.util.List;

import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;

public interface IPlaying {
    void playingInfo(boolean isPlaying);
    void onSongChanged(Data.Song newSong);
    void refreshList(List<AudioInfo> list);
    void initSuccess();
    void pause(boolean needShow);
    void resume();
    void onError(String text);
    void playingBufferProgress(int progress);
    /**
     * The position is a long while the percent is an int, so the two arguments use different
     * types.
     */
    void playingProgress(long currentPosition, int percent);
    void playingTotalLength(long total);
    void clearAllStatus();
    void playingPosition(int currentIndex);
    void onExecuteError(String url, int errorCode);
    void serverError();
    void onDisconnect();
    void updatePlayingListSuccess();
    void setLoadingMoreList(int state);
    void onlyRefreshList(List<AudioInfo> list);
    void updateIsFavi(boolean isFavi);
    void onCurrentTimeGet(int currentTime);
    void onTimerSchedule();
    /**
     * The only query in the interface; it lets the caller ask whether the screen is active before
     * pushing updates to it.
     */
    boolean isActive();
    void onTotalTimeGet(int totalTime);
    void onStateChanged(int state);
    void onPlayNewSong();
    void onPlayListChanged();
    void onHlsException();
    void onPlayModeChanged(int playMode);
    /**
     * Carries the play mode together with the play source it applies to.
     */
    void playingModel(MusicPlaying.MusicPlayModel playMode, String mPlaySource);
    void loadNoMore(int total);
}
