package net.fennora.sytaren.ecsdk;

import android.app.Application;
import android.os.Looper;

import net.fennora.device.CarHeadUnit;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.ThemeManager;

import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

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
        LinkPort.hold();
        new DisplayService().startListen(true);
        car = connect();
    }

    /** The listener starts on a worker thread: retry while the main looper runs posted work. */
    private static CarHeadUnit connect() throws Exception {
        IOException last = null;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                return CarHeadUnit.connect(CarHeadUnit.PORT).print(false);
            } catch (IOException e) {
                last = e;
                Thread.sleep(100);
            }
        }
        throw last;
    }

    @Override
    public void close() throws IOException {
        car.close();
        PXCService.getInstance(RuntimeEnvironment.getApplication()).stopListen();
    }
}
