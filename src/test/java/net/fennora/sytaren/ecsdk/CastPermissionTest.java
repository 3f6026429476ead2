/*
 * Runs the cast-screen permission flow end to end on Robolectric. With the mirror link open, a
 * permission check is started, and the PermissionRequestActivity it launches from the front
 * activity is built from the captured intent. The capture result is fed back to that screen. The
 * mirror service's start is then found among the started services and run by hand, and the asker's
 * callback is read only after the request screen is torn down. The projection is stopped at the
 * end so it does not stay on the static TrueMirrorService.
 */
package net.fennora.sytaren.ecsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.PermissionRequestActivity;
import net.fennora.sytaren.TrueMirrorService;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.permission.CheckingPermissionEntityUtils;
import net.fennora.sytaren.utils.PermissionCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * While the car takes the mirror's data, the cast-screen permission is asked on the
 * phone (PermissionRequestActivity); the user allows the capture, the permission flow hands it
 * through PermissionBridge to TrueMirrorService, which takes the projection, and the asker hears
 * the grant.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarLinkTest.ShadowP2pDiscovery.class)
public class CastPermissionTest {
    @Test
    public void grantOnPhoneStartsTheMirrorProjection() throws Exception {
        try (CarSession session = new CarSession()) {
            Application app = RuntimeEnvironment.getApplication();
            // Starts activity tracking before any activity is built below.
            ActivityStackManager.getInstance().onCreate(app); // as EcManager.initSdk does
            LinkPort.openMirror(session.car);
            // The check below must run while the car takes mirror data, so this confirms the link
            // reached that state first.
            assertTrue(MediaProjectService.isDataReceiving());
            FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            // Holds what the callback is given; it stays null until the flow answers, so the final
            // assertEquals(TRUE) also fails when no answer came.
            AtomicReference<Boolean> granted = new AtomicReference<>();
            PermissionCheck.checkFennoRaPermissions(CheckingPermissionEntityUtils.getCheckingPermissionFromType(app, 20), granted::set);
            Intent open = null;
            // Up to 50 rounds of 100 ms; each round sleeps, idles the main looper and checks what
            // home has started.
            for (int i = 0; i < 50 && open == null; i++) { // the request runs on the permission thread
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                open = shadowOf(home).getNextStartedActivity();
            }
            assertNotNull(open);
            ActivityController<PermissionRequestActivity> screen = Robolectric.buildActivity(PermissionRequestActivity.class, open).setup();
            // The request screen asks for the capture with a start-for-result on setup; that
            // intent is needed to deliver the result to the matching request.
            Intent capture = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
            // the user allows the capture
            Intent token = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
            // receiveResult matches the earlier request by its intent and hands RESULT_OK with the
            // token to the screen's onActivityResult.
            shadowOf(screen.get()).receiveResult(capture, Activity.RESULT_OK, token);
            shadowOf(Looper.getMainLooper()).idle();
            Intent start;
            // Skips the other services the app started until the one with the projection-result
            // action, which carries the grant.
            do { // the services that the app starts, up to the mirror's
                start = shadowOf(app).getNextStartedService();
            } while (!"net.fennora.carma.action.MEDIA_PROJECTION_RESULT".equals(start.getAction()));
            // Flags 0, start id 1; Robolectric does not start services on its own, so this is
            // where the projection is taken.
            Robolectric.buildService(TrueMirrorService.class, start).create().startCommand(0, 1);
            assertTrue(TrueMirrorService.hasMediaProjection());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The screen is paused, stopped and destroyed before the grant is checked, with 100 ms
            // of looper time for what that posts.
            screen.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(Boolean.TRUE, granted.get());
            // Leaves no projection behind for later tests in the same process.
            TrueMirrorService.stopMediaProjection(TrueMirrorService.REASON_PXC_DISCONNECT);
        }
    }
}
