package net.fennora.sytaren.view.cover;

import android.app.Application;
import android.os.Looper;

import net.fennora.device.CarHeadUnit;
import net.fennora.sytaren.EcActivity;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.view.BaseCoverLayout;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.layer.DrivingCoverLayer;
import net.fennora.sytaren.mirror.VirtualScreenRootSplitMirror;
import net.fennora.sytaren.ecsdk.CarLinkTest;
import net.fennora.sytaren.ecsdk.LinkPort;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cover screens: while a car shows the app in split-screen mode the phone home is covered
 * by the lock cover, and the driving cover on the car display follows the car's driving state;
 * when the car goes away the lock cover is removed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarLinkTest.ShadowP2pDiscovery.class)
public class CoverTest {

    @Test
    public void lockCoverWhileTheCarIsLinked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        ThemeManager.get().init(app, null); // as EcManager.preInit does after the licence check
        LinkPort.listen();
        CarHeadUnit car = LinkPort.connect();
        PXCForCar pxcForCar = PXCService.getInstance(app).getPXCForCar();
        pxcForCar.inferProjectionScreenType(); // as CLIENT_INFO does once the licence check passes
        for (int i = 0; i < 50 && !pxcForCar.isConnecting(); i++) {
            idle(100);
        }
        assertTrue(pxcForCar.isConnecting() && pxcForCar.isCoverMode());

        EcActivity home = Robolectric.buildActivity(EcActivity.class).setup().get();
        idle(500);
        BaseCoverLayout cover = home.findViewById(R.id.layout_cover);
        assertTrue(cover.isShowing());
        assertTrue(String.valueOf(cover.getTopView()), cover.getTopView() instanceof CoverLockLayout);

        // the car home on the car display: the driving cover shown there (for a twin-space app)
        // closes when the car reports that driving stopped
        new VirtualScreenRootSplitMirror(home);
        DrivingCoverLayer.topClick();
        idle(300);
        assertNotNull(LayerManager.get().findLayerByTag(DrivingCoverLayer.TAG));
        car.send("CAR_INFO", "{\"drivingMode\":4113}");
        idle(300);
        assertNull(LayerManager.get().findLayerByTag(DrivingCoverLayer.TAG));

        car.close();
        for (int i = 0; i < 50 && pxcForCar.isConnecting(); i++) {
            Thread.sleep(100);
        }
        idle(500);
        assertFalse(cover.isShowing());
        assertTrue(cover.getTopView() == null);
        PXCService.getInstance(app).stopListen();
    }

    @Test
    public void drivingCoverOverAnAppTellsTheCarItsPageClosed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        ThemeManager.get().init(app, null);
        LinkPort.listen();
        CarHeadUnit car = LinkPort.connect();
        PXCForCar pxcForCar = PXCService.getInstance(app).getPXCForCar();
        pxcForCar.inferProjectionScreenType();
        for (int i = 0; i < 50 && !pxcForCar.isConnecting(); i++) {
            idle(100);
        }
        new VirtualScreenRootSplitMirror(Robolectric.buildActivity(EcActivity.class).setup().get());

        // the cover opens over a twin-space app, the driving state asks for it once more, then it closes
        VMBridge.InstallAppInfo info = new VMBridge.InstallAppInfo("App", "com.example.app", 1, "1.0", 0, "", "", "", 1, 0, 0);
        DrivingCoverLayer.topClick(info);
        idle(300);
        DrivingCoverLayer.topClick();
        DrivingCoverLayer.popClick();
        String closed = "{\"page\":" + info.ecpAppPage + ",\"status\":2,\"type\":1}";
        boolean told = false;
        for (int i = 0; i < 50 && !told; i++) {
            idle(100);
            told = car.received().stream().anyMatch(f -> f.text().equals(closed));
        }
        assertTrue(String.valueOf(car.received()), told);

        car.close();
        PXCService.getInstance(app).stopListen();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
