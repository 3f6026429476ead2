/*
 * Drives the online music paths through a local MakerServer, whose url is put in the debug server
 * setting, with a connected Wi-Fi network reported by the shadow ConnectivityManager. The three
 * service tests sign out first, so sign-in state never carries over from an earlier test. They
 * then call MusicSource, whose Single results are awaited while the main looper is pumped, and the
 * playback tests hand the results to the shared MusicPlaying and wait until MusicServiceManager
 * reports the player for that source as playing. The last test shows the two online pages through
 * LayerManager and checks their grids' rendered children.
 */
package net.fennora.sytaren.music;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.fennora.server.MakerServer;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.data.source.http.HttpSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.manager.MusicServiceManager;
import net.fennora.sytaren.music.ui.mirror.radio.RadioMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.main.XmlyMusicFragmentLayer;
import net.fennora.sytaren.music.xmly.XMLYSsoHandler;
import net.fennora.sytaren.system.layer.CarScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ximalaya and online radio, against the Ximalaya server stand-in that the app
 * reaches through its server setting: the user signs in, albums and their tracks come from the
 * server and a track plays on the Ximalaya player; radio stations are listed without a sign-in
 * and a station plays on the radio player; the two pages' entry grids show their entries.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineMusicTest {
    private Application app;

    /**
     * The music start runs first, and then the server url and the network state are set for the
     * rebuilt singletons to use.
     */
    @Before
    public void setUp() {
        app = MusicTestSupport.start();
        DebugManager.get().setServerUrl(MakerServer.start().url());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Plays the list from its first entry, as a button click does. The music type follows the
     * album's source, and the list is copied, so changes the player makes to it don't reach the
     * caller's list.
     */
    private static void play(AudioAlbum album, List<AudioInfo> list) {
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        playing.checkAndSetMusicType(album.getSource());
        playing.setAudioAlbum(album);
        playing.setAudioInfoList(new ArrayList<>(list), 0);
        playing.play(0, "BTN_CLICK");
    }

    @Test
    public void signedInUserPlaysAnAlbumTrackFromXimalaya() {
        // Signing out first means needLogin holds and the authorization starts with no token.
        HttpSource.logout(app);
        assertTrue(HttpSource.needLogin(app));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Bundle> done = new ArrayList<>();
        // authorize must return 0. Completion arrives through the listener, so the test waits for
        // done to fill, and an exception callback fails the test.
        assertEquals(0, new XMLYSsoHandler().authorize(activity, new XMLYSsoHandler.AuthListener() {
            @Override
            public void onComplete(Bundle values) {
                done.add(values);
            }

            @Override
            public void onXmlyException(Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onCancel() {
            }
        }));
        MusicTestSupport.waitFor(() -> !done.isEmpty(), "the sign-in");
        assertTrue(HttpSource.loggedIn(app));

        // The first album of recommendation page 0 must come from the xmly source. Its first 20
        // tracks, ascending, are then fetched by its id.
        List<AudioAlbum> albums = MusicTestSupport.await(MusicSource.get().getRecommendations(0), "the recommended albums");
        assertFalse(albums.isEmpty());
        AudioAlbum album = albums.get(0);
        assertEquals("xmly", album.getSource());
        List<AudioInfo> tracks = MusicTestSupport.await(MusicSource.get().getTracks(album.getId(), 0, 20, "asc"), "the album's tracks");
        assertFalse(tracks.isEmpty());

        play(album, tracks);
        // isPlaying is keyed by source, so this waits for that player alone. The current track
        // must then be the first one, since play starts at index 0.
        MusicTestSupport.waitFor(() -> MusicServiceManager.get().isPlaying("xmly"), "the Ximalaya player");
        assertEquals(tracks.get(0).getId(), MusicServiceManager.get().getCurrentAudioInfo("xmly").getId());
    }

    @Test
    public void aCallWithAnExpiredSignInEndsWithAnError() {
        HttpSource.logout(app);
        // The stored token was never issued by a sign-in. The test expects the call to end in
        // HttpException and the sign-in to be needed again.
        SpMusicUtil.put(app, HttpSource.KEY_ACCESS_TOKEN, "expired");
        AtomicReference<Object> got = new AtomicReference<>();
        // This subscribes directly rather than using await, because await turns an error into an
        // AssertionError, and here the error itself is checked.
        MusicSource.get().getSubscribe(0).subscribe(got::set, got::set);
        MusicTestSupport.waitFor(() -> got.get() != null, "the end of the call");
        assertTrue(String.valueOf(got.get()), got.get() instanceof HttpSource.HttpException);
        assertTrue(HttpSource.needLogin(app));
    }

    @Test
    public void networkStationPlaysOnTheRadioPlayer() {
        HttpSource.logout(app);
        // Stations are fetched while signed out, which shows they need no sign-in.
        List<AudioInfo> stations = MusicTestSupport.await(MusicSource.get().getNetWorkRadios(0), "the network stations");
        assertFalse(stations.isEmpty());
        AudioInfo station = stations.get(0);
        assertEquals("radio", station.getType());

        // Stations come with no album, so one is built whose id and source are radio. That source
        // picks the radio player in play.
        AudioAlbum radio = new AudioAlbum();
        radio.setId("radio");
        radio.setName(station.getTitle());
        radio.setSource("radio");
        play(radio, stations);
        MusicTestSupport.waitFor(() -> MusicServiceManager.get().isPlaying("radio"), "the radio player");
        assertEquals(station.getId(), MusicServiceManager.get().getCurrentAudioInfo("radio").getId());
    }

    @Test
    public void ximalayaAndRadioPagesShowTheirEntryGrids() {
        new CarScreen(Robolectric.buildActivity(Activity.class).setup().get());
        for (Layer page : new Layer[]{new XmlyMusicFragmentLayer(), new RadioMusicFragmentLayer()}) {
            // replaceAll shows one page at a time. Idling the main looper lets the page lay out
            // and bind its grid before the checks run.
            LayerManager.get().replaceAll(page);
            shadowOf(Looper.getMainLooper()).idle();
            // Both pages are searched by the same recycler view id.
            RecyclerView grid = page.getView().findViewById(R.id.layer_xmly_main_recycle_view);
            TextView first = grid.getChildAt(0).findViewById(R.id.tv_title);
            // The first tile's title must be laid out visibly with a nonzero height, not just
            // bound.
            assertTrue(first.getText() + " shown", first.isShown() && first.getHeight() > 0);
            // Child count equal to item count means every entry has a view laid out at once, so no
            // entry is left unrendered.
            assertEquals(grid.getAdapter().getItemCount(), grid.getChildCount());
        }
    }
}
