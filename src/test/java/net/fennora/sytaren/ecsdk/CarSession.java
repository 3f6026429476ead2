package net.fennora.sytaren.ecsdk;

import android.app.Application;

import net.fennora.device.CarHeadUnit;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.RSAUtil;

import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.IOException;

/**
 * Test support for the link jobs: the app's link service listening as EcManager's start has it
 * (behind the SDK licence check, as CarLinkTest sets it up) and the car stand-in connected.
 */
final class CarSession implements Closeable {
    final CarHeadUnit car;

    CarSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        ThemeManager.get().init(app, null); // as EcManager.preInit does after the check
        LinkPort.listen();
        car = LinkPort.connect().print(false);
    }

    /**
     * The user agreed to this car, and the car opens its mirror links (CarHeadUnit.openMirror) with
     * the HUID that the app's answer to its CLIENT_INFO carries (behind the app's flavor check).
     * Waits until MediaProjectService receives; the links stay open until close().
     */
    void openMirror() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientVerify.agree(app, "TestCar", "HU0001");
        car.openMirror(RSAUtil.encryptHUID(app, "HU0001"));
        for (int i = 0; i < 50 && !MediaProjectService.isDataReceiving(); i++) {
            Thread.sleep(100);
        }
    }

    @Override
    public void close() throws IOException {
        car.close();
        PXCService.getInstance(RuntimeEnvironment.getApplication()).stopListen();
    }
}
