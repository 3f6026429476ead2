/*
 * Plays radio for a voice command in one of two ways. If the shared MusicPlaying already holds a
 * radio list and a radio album, it switches the player to the radio type and resumes. Otherwise it
 * fetches online stations asynchronously and, on success, installs them under a new radio album
 * and plays the first one.
 */
package net.fennora.sytaren.music.speech.dispatcher;

import android.content.Context;

import java.util.List;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.speech.MusicSpeechModel;
import net.fennora.sytaren.utils.L;

/**
 * "听电台": resumes the radio station played last, or starts the first online station.
 */
public class RadioMusicDispatcher extends BaseMusicDispatcher {
    private static final String TAG = "RadioMusicDispatcher";

    public RadioMusicDispatcher(Context context) {
        super(context);
    }

    @Override
    public String getMusicType() {
        return "radio";
    }

    @Override
    public void play(MusicSpeechModel model) {
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        List<AudioInfo> last = playing.getAudioListByType("radio");
        // Resuming needs both a non-empty radio list and a radio album; if either is missing, the
        // code falls through to the network fetch.
        if (!last.isEmpty() && playing.getPlayingAudioAlbumByType("radio") != null) {
            playing.checkAndSetMusicType("radio");
            playing.playResume("ASR");
            return;
        }
        MusicSource.get().getNetWorkRadios(0).subscribe(new SingleObserver<List<AudioInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(List<AudioInfo> radios) {
                // An empty result plays nothing and gives no feedback, and an error is only
                // logged, so in both cases the voice command ends silently.
                if (radios.isEmpty()) {
                    return;
                }
                AudioAlbum album = new AudioAlbum("radio", mContext.getString(R.string.radio_network), "radio");
                // The order is: set the type, then the album, then the list with start index 0,
                // and finally play(0) starts the first station with the same "ASR" tag as the
                // resume path.
                playing.checkAndSetMusicType("radio");
                playing.setAudioAlbum(album);
                playing.setAudioInfoList(radios, 0);
                playing.play(0, "ASR");
            }

            @Override
            public void onError(Throwable e) {
                L.e(TAG, "radio list failed " + e.getMessage());
            }
        });
    }
}
