package net.fennora.sytaren.music;

import android.app.Application;
import android.os.Bundle;

import com.iflytek.speech.libisssr;

import net.fennora.sytaren.music.manager.MusicServiceManager;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.SpeechTestSupport;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;

/**
 * Job 45 (voice music control): in a voice session, "播放本地音乐" reaches the music handler
 * (SlaverNewMusic), which plays the device's songs; "暂停音乐" pauses them.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceMusicTest {

    @Test
    public void voicePlaysAndPausesLocalMusic() throws Exception {
        Application app = SpeechTestSupport.start();
        MusicTestSupport.start();
        File song = MusicTestSupport.wav(new File(app.getFilesDir(), "Music"), "song.wav");
        MusicTestSupport.mediaStore(new String[]{song.getPath(), "晴天", "周杰伦"});

        Bundle bundle = new Bundle();
        bundle.putString("speechSource", SpeechSource.GLOBAL.getValue());
        bundle.putInt("speechFrom", 2);
        VoiceStateProxy.get().initVoice(app, bundle);
        libisssr.recognize("播放本地音乐");
        MusicTestSupport.waitFor(() -> MusicServiceManager.get().isPlaying("local"), "local music to play");
        assertEquals(song.getPath(), MusicServiceManager.get().getCurrentAudioInfo("local").getPlay_url());

        VoiceStateProxy.get().initVoice(app, bundle);
        libisssr.recognize("暂停音乐");
        MusicTestSupport.waitFor(() -> !MusicServiceManager.get().isPlaying(), "the music to pause");
    }
}
