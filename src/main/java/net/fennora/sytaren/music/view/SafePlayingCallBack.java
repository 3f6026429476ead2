/*
 * Implements each PlayingCallBack method with an empty body, so a listener can extend it and
 * override only the playback events it cares about while ignoring the rest.
 */
package net.fennora.sytaren.music.view;

import java.util.List;

import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.Callback;
import net.fennora.sytaren.music.manager.MusicPlaying;

public class SafePlayingCallBack implements PlayingCallBack {

    @Override
    public void playingPause(boolean isPause) {
    }

    @Override
    public void playingResume() {
    }

    @Override
    public void playingBegin(AudioAlbum info, AudioInfo audioInfo) {

    }

    @Override
    public void onHlsException() {
    }

    @Override
    public void clearAllPlayingStatus() {
    }


    @Override
    public void playingProgress(long progress, int max) {
    }

    /**
     * The refreshed list is ignored, so a subclass must override this to react to list updates.
     */
    @Override
    public void onlyRefreshList(List<AudioInfo> audioInfoList) {

    }

    @Override
    public void playingModel(MusicPlaying.MusicPlayModel model, String cycleModel) {

    }

    @Override
    public void playingPosition(int position) {

    }

    @Override
    public void playingLength(long length) {

    }

    @Override
    public void playingLastLength(long length) {

    }

    @Override
    public void playingLastProgress(long length, int progress) {

    }

    @Override
    public void playingBufferProgress(int bufferProgress) {

    }

    @Override
    public void requestAlbum(String albumId) {
    }

    /**
     * urlCallback is never invoked here, so a caller waiting for a play URL gets no answer unless
     * a subclass overrides this method.
     */
    @Override
    public void requestPlayUrl(String audioId, Callback<String> urlCallback) {

    }

}
