/*
 * The constructor opens the app's link listener and connects the test car to it, and close()
 * undoes both, so tests use it in try-with-resources and get a fresh link each time. The
 * application instance and theme are set ahead of listening.
 */
package net.fennora.sytaren.ecsdk;

import android.app.Application;

import net.fennora.device.CarHeadUnit;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.ThemeManager;

import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.IOException;

/**
 * Test support for the link tests: the app's link service listening as EcManager's start has it
 * (behind the SDK licence check, as CarLinkTest sets it up) and the car stand-in connected.
 */
final class CarSession implements Closeable {
    /**
     * The connected car peer; tests send commands and read received frames through it, and close()
     * closes it.
     */
    final CarHeadUnit car;

    CarSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        ThemeManager.get().init(app, null); // as EcManager.preInit does after the check
        LinkPort.listen();
        car = LinkPort.connect().print(false);
    }

    @Override
    public void close() throws IOException {
        car.close();
        PXCService.getInstance(RuntimeEnvironment.getApplication()).stopListen();
    }
}
