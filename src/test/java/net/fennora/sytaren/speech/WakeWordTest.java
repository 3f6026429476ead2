package net.fennora.sytaren.speech;

import android.os.Looper;

import com.iflytek.speech.libissmvw;

import net.fennora.device.CarHeadUnit;
import net.fennora.sytaren.ecsdk.DisplayService;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.presenter.MVWPresenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 51: a car with a microphone and echo cancelling connects; the engine then listens for the
 * global wake words, and saying one wakes the assistant, other words do not.
 */
@RunWith(RobolectricTestRunner.class)
public class WakeWordTest {
    private CarHeadUnit car;

    @After
    public void stop() throws IOException {
        if (car != null) {
            car.close();
        }
        PXCService.getInstance(RuntimeEnvironment.getApplication()).stopListen();
    }

    @Test
    public void globalWakeWordWakesTheAssistant() throws Exception {
        SpeechTestSupport.start();
        new DisplayService().startListen(true);
        car = connect().print(false);
        String clientInfo = CarHeadUnit.clientInfo("HU0051", "1001").replace("\"supportMic\":true",
                "\"supportMic\":true,\"carMicSupportFeature\":1,\"supportSpeechEngine\":2");
        car.send("CLIENT_INFO", clientInfo);
        AtomicInteger wakes = new AtomicInteger();
        MVWPresenter.getInstance().setOnMvwSuccessListener(wakes::incrementAndGet);

        assertFalse(libissmvw.wakeup("随便说说"));
        SpeechTestSupport.waitFor(() -> libissmvw.wakeup("你好小亿"), "the wake word to be set");
        SpeechTestSupport.waitFor(() -> wakes.get() == 1, "the wake-up");
        assertEquals(1, wakes.get());
    }

    /** The listener starts on a worker thread: retry while the main looper runs posted work. */
    private static CarHeadUnit connect() throws Exception {
        IOException last = null;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                return CarHeadUnit.connect(CarHeadUnit.PORT);
            } catch (IOException e) {
                last = e;
                Thread.sleep(100);
            }
        }
        throw last;
    }
}
