package net.fennora.sytaren;

import android.app.Application;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.theme.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone home hears that a Ximalaya sign-in finished: a sign-in started with no pending
 * action (no data) while a radio album plays replays nothing and goes on to refresh the page.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlyLoginEventTest {

    @Test
    public void signInWithNoPendingActionWhileRadioPlays() {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        ThemeManager.get().init(app, null); // as EcManager.preInit does after the licence check
        EcActivity home = Robolectric.buildActivity(EcActivity.class).setup().get();
        AudioAlbum radio = new AudioAlbum();
        radio.setId("radio");
        radio.setSource("radio");
        MusicPlayingManager.get().getMusicPlaying().setAudioAlbum(radio);

        home.onEventMainThread(new EventCenter<>(1401, null));
    }
}
