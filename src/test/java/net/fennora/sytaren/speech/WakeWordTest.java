package net.fennora.sytaren.speech;

import com.iflytek.speech.libissmvw;

import net.fennora.sytaren.speech.presenter.MVWPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Job 51: after the app's start the engine listens for the global wake words; saying one wakes
 * the assistant, other words do not.
 */
@RunWith(RobolectricTestRunner.class)
public class WakeWordTest {

    @Test
    public void globalWakeWordWakesTheAssistant() {
        SpeechTestSupport.start();
        AtomicInteger wakes = new AtomicInteger();
        MVWPresenter.getInstance().setOnMvwSuccessListener(wakes::incrementAndGet);

        assertFalse(libissmvw.wakeup("随便说说"));
        SpeechTestSupport.waitFor(() -> libissmvw.wakeup("你好小亿"), "the wake word to be set");
        SpeechTestSupport.waitFor(() -> wakes.get() == 1, "the wake-up");
        assertEquals(1, wakes.get());
    }
}
