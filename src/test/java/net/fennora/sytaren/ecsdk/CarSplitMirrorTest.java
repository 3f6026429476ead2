/*
 * Builds the split-mirror path by hand. The SplitMirrorManager singleton is given the car's
 * overlay support and capture size, and the car home is registered and shown as a
 * MirrorPresentation on a Robolectric display. The split mirror view is then found in the virtual
 * screen root for that display id. A capture grant goes through TrueMirrorService's start, the
 * service intent is picked out of the started services and run, and restartMirror begins
 * mirroring. Finally the car's received frames are polled for the app status with
 * mirrorOverlayPos, whose width must match the mirror view's layout width.
 */
package net.fennora.sytaren.ecsdk;

import android.app.Activity;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.Looper;
import android.view.Display;
import android.view.View;

import androidx.activity.result.ActivityResult;

import net.fennora.device.CarHeadUnit;
import net.fennora.sytaren.TrueMirrorService;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.base.mirror.VirtualScreenRootManager;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.MirrorPresentation;
import net.fennora.sytaren.mirror.custom.CarHomeSetup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Split-screen mirror: on a wide car screen whose head unit takes a mirror overlay, the
 * car home (VirtualScreenRootSplitMirror on the car's display) holds the split mirror view; once
 * the user has allowed screen capture and opens a phone app, SplitMirrorManager mirrors the phone
 * beside the car UI and the app tells the car where the mirror sits (ECP_P2C_APPSTATUS_*).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarLinkTest.ShadowP2pDiscovery.class)
public class CarSplitMirrorTest {
    @Test
    public void phoneMirrorsBesideTheCarHome() throws Exception {
        try (CarSession session = new CarSession()) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // what the car's client info (behind the licence check) and its 1920x720 capture set
            SplitMirrorManager split = (SplitMirrorManager) SplitMirrorManager.getInstance();
            split.setClientSupportOverlay(true, 0, true);
            split.setRVSize(1920, 720);
            CarHomeSetup.register(activity.getApplication());
            // The qualifier string sizes the new display in dp, 960 by 360, a wide screen like the
            // car's. The returned id keys both the presentation and the virtual screen root lookup
            // below.
            int displayId = ShadowDisplayManager.addDisplay("w960dp-h360dp");
            Display display = activity.getSystemService(DisplayManager.class).getDisplay(displayId);
            shadowOf(display).setFlags(Display.FLAG_PRIVATE | Display.FLAG_PRESENTATION);
            new MirrorPresentation(activity, display, 0, displayId).show();
            // Runs the posted work so the car home's content view exists before it is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            View home = VirtualScreenRootManager.get().getVirtualScreenRoot(displayId).getContentView();
            View mirror = home.findViewById(R.id.split_mirror_display);
            assertNotNull(mirror);

            // the user allows screen capture
            Intent token = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
            TrueMirrorService.startMediaProjection(new ActivityResult(Activity.RESULT_OK, token));
            shadowOf(Looper.getMainLooper()).idle();
            Intent start;
            // Drains the application's started-service queue in order until the intent with the
            // projection-result action, skipping the other services the app started on the way.
            do { // the services that the app starts, up to the mirror's
                start = shadowOf(activity.getApplication()).getNextStartedService();
            } while (!"net.fennora.carma.action.MEDIA_PROJECTION_RESULT".equals(start.getAction()));
            // Robolectric does not run started services by itself. The intent is therefore fed to
            // a created TrueMirrorService with flags 0 and start id 1, which is where it takes the
            // projection.
            Robolectric.buildService(TrueMirrorService.class, start).create().startCommand(0, 1);

            split.restartMirror(); // as AppCommonUtils.openApp does once the app is in front
            // One second of looper time for the mirror to start and lay out its view, after which
            // its width must be positive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(split.onMirroring());
            assertTrue(mirror.getLayoutParams().width > 0);
            CarHeadUnit.Frame status = null;
            // Up to 50 rounds with 100 ms of real sleep each, about 5 s. Each round rescans every
            // frame received so far and keeps the last one whose text has mirrorOverlayPos, so
            // status frames without it are passed over.
            for (int i = 0; i < 50 && status == null; i++) { // the app status that carries the mirror's place
                Thread.sleep(100);
                for (CarHeadUnit.Frame f : session.car.received()) {
                    status = f.text().contains("mirrorOverlayPos") ? f : status;
                }
            }
            assertNotNull(status);
            JSONObject pos = new JSONObject(status.text()).getJSONObject("mirrorOverlayPos");
            // The width the car is told must equal the mirror view's width on the phone side.
            assertEquals(mirror.getLayoutParams().width, pos.getInt("width"));
        }
    }
}
