/*
 * Drives the browser layers end to end on a Robolectric activity. A Screen supplies one
 * FrameLayout as every container and owns its own LayerManagerImpl, which the test installs as the
 * global LayerManager's phone implementation before adding a BrowseLayer. The test then clicks
 * through the card's views and reads the top layer after each step. tearDown releases the
 * installed implementation so later tests do not see this screen's layers.
 */
package net.fennora.sytaren.layer;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import net.fennora.sytaren.WebviewContainManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerHost;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.common.base.mirror.Owner;
import net.fennora.sytaren.ec.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In-car browser: the browser card shows its safety notice until confirmed, an address
 * typed into it opens in a web page layer, and a page kept as favourite is listed on the card
 * when the page is closed.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseLayerTest {

    /** The car screen's root: one container that the layers are laid into. */
    private static class Screen implements LayerHost, Owner {
        final FrameLayout root;
        /**
         * Built with this screen as host, so every layer it manages gets its container and context
         * from root.
         */
        final LayerManagerImpl manager = new LayerManagerImpl(this);

        Screen(Activity activity) {
            root = new FrameLayout(activity);
            activity.setContentView(root);
        }

        /**
         * Every container id maps to the same root, so layers stack in one FrameLayout whatever id
         * they ask for.
         */
        @Override public ViewGroup getContainer(int containerId) { return root; }
        @Override public Context getContext() { return root.getContext(); }
        @Override public LayerManagerImpl getLayerManager() { return manager; }
        @Override public Owner getOwner() { return this; }
        /**
         * Pause and resume of the top layer are ignored; the test reads state directly from the
         * views.
         */
        @Override public void onPause(Layer topLayer) { }
        @Override public void onResume(Layer topLayer) { }
    }

    @After
    public void tearDown() {
        // Undoes setPhoneImpl from the test; without it the global LayerManager would keep routing
        // to a screen built on a finished activity.
        LayerManager.get().releasePhoneImpl();
    }

    private static void click(View view) {
        // Advancing the main looper's clock a second first lets delayed posts run before the
        // click; the idle afterwards runs whatever the click posted, such as opening the next
        // layer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addressOpensAPageAndAFavouriteIsListed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MainApplication.setInstance(activity.getApplication());
        Screen screen = new Screen(activity);
        LayerManager.get().setPhoneImpl(screen.manager);

        LayerManager.get().add(new BrowseLayer());
        // Adding is finished on the main looper, so the top is only checked after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LayerManager.get().getTop() instanceof BrowseLayer);
        View card = LayerManager.get().getTop().getView();
        assertEquals(View.VISIBLE, card.findViewById(R.id.cl_safe_dialog).getVisibility());
        click(card.findViewById(R.id.tv_safe_ok));
        assertEquals(View.GONE, card.findViewById(R.id.cl_safe_dialog).getVisibility());

        ((EditText) card.findViewById(R.id.et_address)).setText("example.com");
        click(card.findViewById(R.id.tv_go));
        Layer page = LayerManager.get().getTop();
        assertTrue(String.valueOf(page), page instanceof WebViewLayer);
        assertEquals("http://example.com",
                shadowOf(WebviewContainManager.getInstance().getWebViewContainer().getWebView()).getLastLoadedUrl());

        click(page.getView().findViewById(R.id.iv_collet));
        // The favourite is kept before the home click closes the page; the card view read earlier
        // is then expected to list exactly one entry.
        click(page.getView().findViewById(R.id.iv_home));
        assertTrue(LayerManager.get().getTop() instanceof BrowseLayer);
        LinearLayout favourites = card.findViewById(R.id.ll_favorites);
        assertEquals(1, favourites.getChildCount());
    }
}
