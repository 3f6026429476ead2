/*
 * Switches the speech engine to TXZ through EngineManager and checks that the resulting TxzEngine
 * has its GUI, recorder and NLU interceptor set. The @After method disconnects through
 * EngineSwitcher and waits for the app's own engine to initialise again, so the static engine
 * state does not leak into later tests.
 */
package net.fennora.sytaren.speech;

import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.engine.EngineSwitcher;
import net.fennora.sytaren.speech.txz.TxzEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * When the car asks for the TXZ platform the engine switches to it, and the app hands the
 * platform its voice UI, audio and the businesses of its command handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class TxzPlatformTest {

    /** The car leaves: the app goes back to its own engine, as on a real disconnect. */
    @After
    public void carLeaves() {
        EngineSwitcher.onPxcDisconnected(RuntimeEnvironment.getApplication());
        // Waiting for init success as well as !isTxz makes sure the switch back has finished, not
        // just begun.
        SpeechTestSupport.waitFor(() -> !EngineManager.isTxz() && EngineManager.isEngineInitSuccess(), "the own engine");
    }

    @Test
    public void switchingToTxzRegistersTheAppWithThePlatform() {
        SpeechTestSupport.start();
        EngineManager.getInstance().switchEngine(EngineManager.ENGINE_TYPE_TXZ);
        // The switch can return before the platform is up, so init success is polled.
        SpeechTestSupport.waitFor(EngineManager::isEngineInitSuccess, "the platform start");
        assertTrue(EngineManager.isTxz());
        // The cast holds only because isTxz was asserted just above.
        TxzEngine engine = (TxzEngine) EngineManager.getEngine();
        // These three fields are filled while the platform starts.
        assertNotNull(engine.gui);
        assertNotNull(engine.recorder);
        assertNotNull(engine.nluInterceptor);
    }
}
