/*
 * Puts a GameCenterLayer on top of LayerManager inside a Robolectric activity. A DialogContainer
 * is added to the activity's content and set as the car dialog container, so the warning dialog
 * has somewhere to show. The test clicks the fishing block, then the dialog's enter button, and
 * waits in wall time until another layer replaces the game centre at the top. That layer must be a
 * MirrorGamePage whose WebView last loaded the game URL under the loopback server's address.
 * tearDown releases the CarScreen and stops the server after every test.
 */
package net.fennora.sytaren.game.layer;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import net.fennora.server.MakerServer;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.DialogContainer;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.system.layer.CarScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * H5 game centre: a tap on the fishing game and "start game" in the warning dialog ask
 * the maker's server (loopback stand-in) where the game is played, and the game page loads it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameCenterLayerTest {
    /**
     * Kept in a field only so tearDown can release it.
     */
    private CarScreen screen;

    @After
    public void tearDown() {
        if (screen != null) screen.release();
        MakerServer.stop();
    }

    @Test
    public void fishingGameOpensInTheGamePage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MainApplication.setInstance(activity.getApplication());
        DebugManager.get().setServerUrl(MakerServer.start().url());
        screen = new CarScreen(activity);
        DialogContainer dialogs = new DialogContainer(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(dialogs);
        DialogFactory.setCarDialogContainer(dialogs);

        LayerManager.get().add(new GameCenterLayer());
        // One second of looper time so the layer lays out its view before the clicks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Layer center = LayerManager.get().getTop();
        // Zeroes the shared static last-click time before each click, so neither click is judged
        // against the time of an earlier one.
        ReflectionHelpers.setStaticField(OnSingleClickListener.class, "gLastClickTime", 0L);
        center.getView().findViewById(R.id.happy_fishing_block).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ReflectionHelpers.setStaticField(OnSingleClickListener.class, "gLastClickTime", 0L);
        dialogs.findViewById(R.id.tv_enter).performClick();

        // Up to 10 s of wall time. The server request runs off the main thread, and each 20 ms
        // round idles the looper to run what it posts back.
        long end = System.currentTimeMillis() + 10_000;
        while (LayerManager.get().getTop() == center && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Layer top = LayerManager.get().getTop();
        // The message names the top layer found, e.g. still the game centre if the server never
        // answered.
        assertTrue(String.valueOf(top), top instanceof MirrorGamePage);
        WebView game = top.getView().findViewById(R.id.web_game);
        // start() is called again only for its url, which plus /game/fishing.html must be what the
        // game page loaded.
        assertEquals(MakerServer.start().url() + "/game/fishing.html", shadowOf(game).getLastLoadedUrl());
    }
}
