package net.fennora.sytaren.music;

import android.app.Application;
import android.os.Bundle;

import com.iflytek.speech.libisssr;

import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.source.local.LocalMusicController;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.manager.MusicServiceManager;
import net.fennora.sytaren.music.view.SafePlayingCallBack;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.SpeechTestSupport;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

/**
 * Job 45 (voice music control): with local music playing, "暂停音乐" in a voice session reaches the
 * music handler (SlaverNewMusic) and pauses it, and "播放本地音乐" plays it again.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceMusicTest {

    private static void say(Application app, String text) {
        Bundle bundle = new Bundle();
        bundle.putString("speechSource", SpeechSource.GLOBAL.getValue());
        bundle.putInt("speechFrom", 2);
        VoiceStateProxy.get().initVoice(app, bundle);
        libisssr.recognize(text);
    }

    @Test
    public void voicePausesAndPlaysLocalMusic() throws Exception {
        Application app = SpeechTestSupport.start();
        MusicTestSupport.start();
        File song = MusicTestSupport.wav(new File(app.getFilesDir(), "Music"), "song.wav");
        MusicTestSupport.mediaStore(new String[]{song.getPath(), "晴天", "周杰伦"});
        LocalMusicController.get().againGetAudioAlbumList();
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        AudioAlbum all = new AudioAlbum();
        all.setName(LocalMusicController.PLAY_ALL);
        all.setSource("local");
        playing.checkAndSetMusicType("local");
        playing.setAudioAlbum(all);
        playing.setAudioInfoList(LocalMusicController.get().getAudioInfoList(LocalMusicController.PLAY_ALL), 0);
        List<String> events = new CopyOnWriteArrayList<>();
        playing.registerPlayingCallBackOnly(new SafePlayingCallBack() {
            @Override
            public void playingPause(boolean isPause) {
                events.add("pause");
            }

            @Override
            public void playingResume() {
                events.add("resume");
            }
        });
        playing.play(0, "BTN_CLICK");
        MusicTestSupport.waitFor(() -> MusicServiceManager.get().isPlaying("local"), "local music to play");

        events.clear();
        say(app, "暂停音乐");
        MusicTestSupport.waitFor(() -> events.contains("pause") && !MusicServiceManager.get().isPlaying(), "the music to pause");

        events.clear();
        say(app, "播放本地音乐");
        MusicTestSupport.waitFor(() -> events.contains("resume"), "local music to play again");
        assertEquals(song.getPath(), MusicServiceManager.get().getCurrentAudioInfo("local").getPlay_url());
    }
}
