/*
 * Checks the twin-space launcher's two states and two indicator views. The first test starts a
 * local MakerServer, points DebugManager at its url and plugs in VMBridgeImpl. It then opens the
 * launcher through topClick, writes a ROM file where VmFlowManager looks and lets initialize boot
 * the VM, polling the launcher's ViewAnimator until it switches to the grid. tearDown releases the
 * CarScreen and stops the server so the next test starts without either.
 */
package net.fennora.sytaren.layer;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;

import net.fennora.server.MakerServer;
import net.fennora.sytaren.bridge.VMBridgeImpl;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.ec.twinspace.TwinSpaceDownloadView;
import net.fennora.sytaren.ec.twinspace.TwinSpaceIntroduceIndicatorView;
import net.fennora.sytaren.mirror.vm.VmFlowManager;
import net.fennora.sytaren.system.layer.CarScreen;
import net.fennora.sytaren.view.PalaceGridIndicatorView;
import net.fennora.sytaren.view.TwinSpacePalaceGridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Twin space: the twin-space launcher opened before the VM's system image is installed
 * offers the download; once the app installs the downloaded image and the VM (a device stand-in)
 * has booted, the launcher shows the twin-space app grid instead.
 */
@RunWith(RobolectricTestRunner.class)
public class TwinSpaceLauncherLayerTest {
    /**
     * Kept as a field so tearDown can release it even when an assertion fails midway; it stays
     * null in tests that never build it.
     */
    private CarScreen screen;

    @After
    public void tearDown() {
        if (screen != null) screen.release();
        MakerServer.stop();
    }

    @Test
    public void launcherShowsGridOnceTheVmHasBooted() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application app = activity.getApplication();
        MainApplication.setInstance(app);
        DebugManager.get().setServerUrl(MakerServer.start().url());
        VMBridgeImpl.plugIn();
        screen = new CarScreen(activity);

        // Opens the launcher as the top layer; with no ROM file written yet, the animator is
        // expected to show the download view.
        TwinSpaceLauncherLayer.topClick(false);
        shadowOf(Looper.getMainLooper()).idle();
        ViewAnimator animator = LayerManager.get().getTop().getView().findViewById(R.id.view_animator);
        assertTrue(animator.getCurrentView() instanceof TwinSpaceDownloadView);

        // the image was downloaded; the app's start installs it and boots the VM
        File rom = new File(app.getExternalFilesDir(""), "roms/" + VmFlowManager.ROM_FILE_NAME);
        // The ROM goes under roms/ in the app's external files dir; the parent is created first
        // because Files.write does not create directories, and the content is three arbitrary
        // bytes.
        rom.getParentFile().mkdirs();
        Files.write(rom.toPath(), new byte[]{1, 2, 3});
        VmFlowManager.getInstance().initialize(app, false);
        // The boot finishes off the main thread, so the loop alternates idling the main looper
        // (running posted UI updates) with short sleeps and gives up after ten seconds; the
        // assertion below then prints the view actually shown.
        long end = System.currentTimeMillis() + 10_000;
        while (!(animator.getCurrentView() instanceof TwinSpacePalaceGridView) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(String.valueOf(animator.getCurrentView()), animator.getCurrentView() instanceof TwinSpacePalaceGridView);
    }

    @Test
    public void theLastOfFivePagesLightsTheLastDot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TwinSpaceIntroduceIndicatorView dots = new TwinSpaceIntroduceIndicatorView(activity);
        // Five dots with the first active; after page 4 is selected, the last dot must carry the
        // very Drawable instance the first dot had, which assertSame checks by identity.
        dots.createIndicators(5, 0);
        Drawable active = dots.getChildAt(0).getBackground();
        dots.onPageSelected(4);
        assertEquals(5, dots.getChildCount());
        assertSame(active, dots.getChildAt(4).getBackground());
    }

    @Test
    public void dotsBuiltBeforeLayoutKeepTheirSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        PalaceGridIndicatorView dots = new PalaceGridIndicatorView(activity);
        parent.addView(dots);
        // The dots are created while the parent has had no layout pass, and a middle dot's layout
        // params must still give a positive width.
        dots.createIndicators(3, 0);
        assertEquals(3, dots.getChildCount());
        assertTrue(dots.getChildAt(1).getLayoutParams().width > 0);
    }
}
