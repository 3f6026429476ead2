/*
 * Builds a MirrorPresentation on a Robolectric display and checks the car home root that
 * VirtualScreenRootManager keeps per display id. Themes and CarHomeSetup are initialised before
 * show, because the presentation lays out the themed custom home views. After a dismiss, a new
 * presentation on the same display id is expected to get the very same root view from the manager.
 */
package net.fennora.sytaren.mirror;

import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.View;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.VirtualScreenRootManager;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.custom.CarHomeSetup;
import net.fennora.sytaren.theme.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Car home: the presentation on the car's display (made as PresentationCreator makes it)
 * builds the car home root for a car that is neither DA nor FWNCC (the split-screen home with its
 * dock), and a second presentation on the same display reuses that root.
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorPresentationTest {

    @Test
    public void carDisplayShowsTheSplitHome() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MainApplication.setInstance(activity.getApplication());
        // the themes, the custom home layouts and widgets, set up as EcManager's start does
        ThemeManager.get().init(activity.getApplication(), null);
        CarHomeSetup.register(activity.getApplication());
        // Adds a 1280x720 dp display and returns its id, which both fetches the Display and keys
        // the virtual screen root.
        int displayId = ShadowDisplayManager.addDisplay("w1280dp-h720dp");
        Display display = activity.getSystemService(DisplayManager.class).getDisplay(displayId);
        // the app's own virtual display for the car is private
        shadowOf(display).setFlags(Display.FLAG_PRIVATE | Display.FLAG_PRESENTATION);

        MirrorPresentation presentation = new MirrorPresentation(activity, display, 0, displayId);
        presentation.show();
        // Showing posts layout work, so the root is only read after idling the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        View home = VirtualScreenRootManager.get().getVirtualScreenRoot(displayId).getContentView();
        assertTrue(String.valueOf(home), home instanceof VirtualScreenRootSplitMirror);
        assertNotNull(home.findViewById(R.id.navigation_bar));
        // the car's pages open in the layer container, which lies on the car screen
        View layers = home.findViewById(R.id.mirror_container);
        // The layer container must have been laid out with a real height and must end within the
        // home view, so layers opened in it lie on the car screen.
        assertTrue(layers.getHeight() > 0 && layers.getBottom() <= home.getHeight());

        presentation.dismiss();
        MirrorPresentation again = new MirrorPresentation(activity, display, 0, displayId);
        again.show();
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame compares by identity: the root survived the dismiss and was reused, not
        // rebuilt.
        assertSame(home, VirtualScreenRootManager.get().getVirtualScreenRoot(displayId).getContentView());
    }
}
