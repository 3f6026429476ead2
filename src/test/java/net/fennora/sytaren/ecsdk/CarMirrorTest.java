/*
 * Plays both sides of the screen-capture consent inside one CarSession. It asks EcManager for the
 * mirror from a plain FragmentActivity, checks that the started intent is the system capture
 * intent, answers it with RESULT_OK and a token, then picks out the service start meant for the
 * mirror and runs TrueMirrorService with it by hand. After idling, the service and
 * MediaProjectService must both report the mirror, and the car must have received PAGE_STATUS for
 * page 101.
 */
package net.fennora.sytaren.ecsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import net.fennora.device.CarHeadUnit;
import net.fennora.sytaren.TrueMirrorService;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.ec.EcManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Full-screen phone mirroring: the connect card asks EcManager for the mirror; the app
 * asks the system for screen capture, the user allows it, TrueMirrorService takes the projection
 * and the app turns to the true mirror and tells the car (ECP_P2C_PAGE_STATUS, page 101).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarLinkTest.ShadowP2pDiscovery.class)
public class CarMirrorTest {
    @Test
    public void userAllowsCaptureAndCarGetsTheMirror() throws Exception {
        // try-with-resources closes the session, so the car link is torn down even when an
        // assertion fails.
        try (CarSession session = new CarSession()) {
            Application app = RuntimeEnvironment.getApplication();
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            EcManager.getManager().requestMirrorProjection(activity);

            Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
            // Only the components are compared, because a second capture intent is built here for
            // the check.
            assertEquals(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent(),
                    capture.getComponent());
            // the system's consent answers with a projection token
            Intent token = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
            shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, token);
            Intent start;
            // The app may start other services first, so started services are taken in order until
            // the one with the mirror's action appears.
            do { // the services that the app starts, up to the mirror's
                start = shadowOf(app).getNextStartedService();
            } while (!"net.fennora.carma.action.MEDIA_PROJECTION_RESULT".equals(start.getAction()));
            // Robolectric does not run started services by itself, so the service is built with
            // that intent and its create and start steps are run here.
            Robolectric.buildService(TrueMirrorService.class, start).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

            assertTrue(TrueMirrorService.hasMediaProjection());
            assertTrue(MediaProjectService.getInstance().isTrueMirror());
            CarHeadUnit.Frame status = session.car.awaitReceived("PAGE_STATUS", 5000);
            assertNotNull(status);
            assertEquals(101, new JSONObject(status.text()).getInt("page"));
            // The projection is static state in TrueMirrorService, and it would carry over into
            // later tests if it were not stopped here.
            TrueMirrorService.stopMediaProjection(TrueMirrorService.REASON_PXC_DISCONNECT);
            assertFalse(TrueMirrorService.hasMediaProjection());
        }
    }
}
