/*
 * Exercises playback state with local songs under Robolectric. Each test starts the music module,
 * writes WAV files under files/Music and registers them through MusicTestSupport's media-store
 * helpers, so LocalMusicController can list them. The focus test plays a song, then calls the
 * focus listener that ShadowAudioManager recorded to pause and resume it. The list test shows
 * MusicPlayingLayer and clicks its list key. The call test switches to call mode before asking for
 * focus.
 */
package net.fennora.sytaren.music;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.local.LocalMusicController;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.manager.MusicServiceManager;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.system.layer.CarScreen;
import net.fennora.sytaren.music.view.SafePlayingCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Now playing and audio focus: a song that starts holds the music focus and tells the
 * playing page what plays; when another app takes the focus for a while the music pauses, and it
 * resumes when the focus comes back. On the player layer the list key opens the playing list,
 * the songs in its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayingFocusTest {

    @Test
    public void musicPausesWhileAnotherAppHoldsTheFocus() throws Exception {
        Application app = MusicTestSupport.start();
        // The WAV file, then its media-store row of path, title and artist. After that,
        // againGetAudioAlbumList rescans, so the PLAY_ALL list holds exactly this one song.
        File song = MusicTestSupport.wav(new File(app.getFilesDir(), "Music"), "song.wav");
        MusicTestSupport.mediaStore(new String[]{song.getPath(), "晴天", "周杰伦"});
        LocalMusicController.get().againGetAudioAlbumList();
        List<AudioInfo> songs = LocalMusicController.get().getAudioInfoList(LocalMusicController.PLAY_ALL);
        assertEquals(1, songs.size());

        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        List<String> begun = new ArrayList<>();
        // The callback is registered before play, so the playingBegin call for this song cannot be
        // missed. It records each title that starts.
        playing.registerPlayingCallBackOnly(new SafePlayingCallBack() {
            @Override
            public void playingBegin(AudioAlbum audioAlbum, AudioInfo audioInfo) {
                begun.add(audioInfo.getTitle());
            }
        });
        // An album named PLAY_ALL with the "local" source. The type, album and list are set in the
        // same order the online tests use, and only then does playback start.
        AudioAlbum all = new AudioAlbum();
        all.setName(LocalMusicController.PLAY_ALL);
        all.setSource("local");
        playing.checkAndSetMusicType("local");
        playing.setAudioAlbum(all);
        playing.setAudioInfoList(songs, 0);
        playing.play(0, "BTN_CLICK");
        // Two separate waits: the first for the local player to run, the second for the callback
        // to deliver the song's title to listeners.
        MusicTestSupport.waitFor(() -> MusicServiceManager.get().isPlaying("local"), "the song to play");
        MusicTestSupport.waitFor(() -> begun.contains("晴天"), "the playing page to hear of it");

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The most recent focus request recorded by the shadow. Calling its listener directly acts
        // as another app taking or returning focus.
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest();
        assertNotNull("music holds the focus", focus);
        // A transient loss must pause playback. isPlaying() with no argument is polled, so a pause
        // on any source ends the wait.
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        MusicTestSupport.waitFor(() -> !MusicServiceManager.get().isPlaying(), "the music to pause");
        // Regaining focus must restart the same local player.
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        MusicTestSupport.waitFor(() -> MusicServiceManager.get().isPlaying("local"), "the music to resume");
    }

    @Test
    public void listKeyShowsThePlayingSongs() throws Exception {
        Application app = MusicTestSupport.start();
        File music = new File(app.getFilesDir(), "Music");
        // localSongs registers two rows and returns the MusicPlaying, which plays the first song.
        MusicTestSupport.localSongs(new String[]{MusicTestSupport.wav(music, "a.wav").getPath(), "晴天", "周杰伦"},
                new String[]{MusicTestSupport.wav(music, "b.wav").getPath(), "稻香", "周杰伦"}).play(0, "BTN_CLICK");
        MusicTestSupport.waitFor(() -> MusicServiceManager.get().isPlaying("local"), "the song to play");
        new CarScreen(Robolectric.buildActivity(Activity.class).setup().get());
        MusicPlayingLayer layer = new MusicPlayingLayer();
        LayerManager.get().replaceAll(layer);
        // the user taps a second later (the key takes no tap within 500 ms of the last)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Clicking the list key and idling the looper lets the list open. The list's recycler view
        // sits inside the layer_xmly_play_iv_foreground view.
        layer.getView().findViewById(R.id.rl_play_list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = layer.getView().findViewById(R.id.layer_xmly_play_iv_foreground).findViewById(R.id.recycler_view);
        assertTrue("the list shown", list.isShown() && list.getHeight() > 0);
        // There are two rows for the two songs, and the second row's title must equal the second
        // song's title and be laid out.
        assertEquals(2, list.getChildCount());
        TextView second = list.getChildAt(1).findViewById(R.id.tv_title);
        assertTrue(second.getText() + " shown", "稻香".contentEquals(second.getText()) && second.getHeight() > 0);
    }

    @Test
    public void noFocusIsTakenDuringACall() {
        // The audio mode is switched to an ongoing call right after start, so the focus request
        // below is made during a call.
        Application app = MusicTestSupport.start();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        // the request gives up after its ten tries, and the song is not started
        assertFalse(MusicPlayerStatusManager.getInstance(app).requestMusicAudioFocus());
    }
}
