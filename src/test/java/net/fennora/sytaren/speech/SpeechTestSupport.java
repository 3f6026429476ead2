package net.fennora.sytaren.speech;

import android.app.Application;
import android.os.Looper;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.speech.engine.EngineManager;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the speech engine the way the app's start does and waits for what its threads report.
 */
public final class SpeechTestSupport {
    private SpeechTestSupport() {
    }

    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        EngineManager.attachBaseContext(app);
        waitFor(EngineManager::isEngineInitSuccess, "engine start");
        return app;
    }

    public static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
