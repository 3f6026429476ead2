/*
 * Tests voice and car-key control of local music under Robolectric. A test song is written as a
 * WAV file, loaded as the local playlist and started. Commands then arrive either as recognised
 * speech through say or as key messages from a simulated car. Playback and recognition are awaited
 * with MusicTestSupport.waitFor, which polls MusicServiceManager and the list of callback events.
 * The list is cleared before each command, so only that command's callbacks count.
 */
package net.fennora.sytaren.music;

import android.app.Application;
import android.os.Bundle;
import android.view.KeyEvent;

import com.example.wuyang_honda.RunWifiP2pManager;
import com.iflytek.speech.libisssr;

import net.fennora.device.CarHeadUnit;
import net.fennora.sytaren.ecsdk.LinkPort;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicServiceManager;
import net.fennora.sytaren.music.view.SafePlayingCallBack;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.SpeechTestSupport;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

/**
 * Voice music control: with local music playing, "暂停音乐" in a voice session reaches the
 * music handler (SlaverNewMusic) and pauses it, and "播放本地音乐" plays it again; the car's
 * play/pause key pauses it too.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceMusicTest {

    /**
     * Opens a voice session from a bundle tagged with the GLOBAL speech source, then hands the
     * text to libisssr.recognize as the recognised words; the session is opened first so the
     * result has a session to reach.
     */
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
        MusicPlaying playing = MusicTestSupport.localSongs(new String[]{song.getPath(), "晴天", "周杰伦"});
        // The callbacks may add to this list while the test thread reads it in waitFor, and a
        // copy-on-write list lets both happen without locking.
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
        // Index 0 is the one song built from the path, title and artist given to localSongs.
        playing.play(0, "BTN_CLICK");
        MusicTestSupport.waitFor(() -> MusicServiceManager.get().isPlaying("local"), "local music to play");

        // Cleared so that a pause raised while playback was starting cannot satisfy the wait
        // below.
        events.clear();
        say(app, "暂停音乐");
        // the session itself pauses the music while it listens; the command is what turns the
        // user's playing off
        MusicTestSupport.waitFor(() -> events.contains("pause") && !MusicServiceManager.get().isPlaying()
                && !MusicPlayerStatusManager.isOriginalPlaying(), "the music to pause");

        // Cleared so that only a resume caused by the play command counts.
        events.clear();
        say(app, "播放本地音乐");
        MusicTestSupport.waitFor(() -> events.contains("resume"), "local music to play again");
        // Checks that the same file is current again, not some other local source.
        assertEquals(song.getPath(), MusicServiceManager.get().getCurrentAudioInfo("local").getPlay_url());
    }

    /**
     * The car's play/pause steering-wheel key (ECP_C2P_SEND_BTN_EVENT_TO_PHONE, Android key code)
     * pauses local music that the car takes from the phone.
     */
    @Test
    @Config(shadows = RunWifiP2pManager.class)
    public void carPlayPauseKeyPausesLocalMusic() throws Exception {
        // Here the application comes from MusicTestSupport.start alone, with no speech setup,
        // since only the car's key is used.
        Application app = MusicTestSupport.start();
        MusicTestSupport.localSongs(new String[]{MusicTestSupport.wav(new File(app.getFilesDir(), "Music"), "song.wav").getPath(),
                "晴天", "周杰伦"}).play(0, "BTN_CLICK");
        MusicTestSupport.waitFor(() -> MusicServiceManager.get().isPlaying("local"), "local music to play");
        // The phone's end of the link listens before the simulated car connects to it.
        LinkPort.listen();
        CarHeadUnit car = LinkPort.connect().print(false);
        // Marks music as audio the car takes from the phone, the case the key test covers, before
        // the key is sent.
        car.send("ENABLE_DOWNLOAD_PHONE_AUDIO", "{\"music\":true}");
        // The payload carries the Android key code KEYCODE_MEDIA_PLAY_PAUSE, which is 85, with
        // type 1.
        car.send("SEND_BTN_EVENT_TO_PHONE", "{\"code\":" + KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE + ",\"type\":1}");
        MusicTestSupport.waitFor(() -> !MusicServiceManager.get().isPlaying(), "the car's key to pause the music");
        // the car leaves, so that the link does not outlive this test in the JVM's other tests
        car.close();
        // Polling the car link's connecting flag holds the test until the disconnect that close
        // started has been seen.
        MusicTestSupport.waitFor(() -> !PXCService.getInstance(app).getPXCForCar().isConnecting(), "the car to leave");
    }
}
