package net.fennora.sytaren.ecsdk;

import android.os.Looper;
import android.view.View;

import net.fennora.sytaren.common.base.IBaseActivityImpl;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.custom.CarHomeSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reverse touch control: the car starts the mirror's picture, the app shows the car home
 * on its virtual display for the car; a tap on the car's screen (ECP screen events on the mirror's
 * control link) reaches the view of the car home at that point (its navigation button) as a click.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarLinkTest.ShadowP2pDiscovery.class)
public class CarTouchTest {
    @Test
    public void carTapClicksTheViewThere() throws Exception {
        try (CarSession session = new CarSession()) {
            // the car home's layouts and widgets, as EcManager.preInit registers them after the check
            CarHomeSetup.register(RuntimeEnvironment.getApplication());
            LinkPort.openMirror(session.car);
            session.car.mirrorCommand(112, new byte[0]); // the car starts the picture
            MirrorBasePresentation home = null;
            for (int i = 0; i < 200 && (home == null || !home.isShowing()); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                home = IBaseActivityImpl.getInstance(RuntimeEnvironment.getApplication()).getPresentation(0);
            }
            // the car taps once its first frame came (the app starts the touch state then); Robolectric draws no picture
            // into the virtual display's reader, so the app answers that frame empty after its wait (10 s)
            for (int i = 0; i < 150 && !MediaProjectService.getInstance().isProjectionConnected(); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                if (i % 30 == 29) {
                    session.car.mirrorCommand(64, new byte[0]); // the car's heartbeat
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            View target = home.getRootView().findViewById(R.id.iv_navi); // the car home's navigation button
            AtomicBoolean clicked = new AtomicBoolean();
            target.setOnClickListener(v -> clicked.set(true));
            int[] at = new int[2];
            target.getLocationOnScreen(at);
            session.car.tap(at[0] + target.getWidth() / 2, at[1] + target.getHeight() / 2);
            for (int i = 0; i < 30 && !clicked.get(); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(clicked.get());
        }
    }
}
