/*
 * Connects a car through SpeechTestSupport, switches the speech engine to the TXZ type and starts
 * listening. It then pushes bytes into the car link's microphone data handler and finds them in
 * the TXZ engine's recorder. The class installs CarLinkTest's P2P discovery shadow. After each
 * test, carLeaves reports the car gone and waits until the own engine is running again, so later
 * tests do not start on TXZ.
 */
package net.fennora.sytaren.speech.txz;

import android.app.Application;

import net.fennora.device.CarHeadUnit;
import net.fennora.sytaren.ecsdk.CarLinkTest;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_MICRECORD_DATA;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.SpeechTestSupport;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.engine.EngineSwitcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

/**
 * On the TXZ platform with a car that has a microphone, what the car's microphone hears while the
 * platform listens reaches the platform's recorder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarLinkTest.ShadowP2pDiscovery.class)
public class TxzASRTest {

    @After
    public void carLeaves() {
        // Reports the car disconnected, then waits until the engine is no longer TXZ and has
        // finished initialising.
        EngineSwitcher.onPxcDisconnected(RuntimeEnvironment.getApplication());
        SpeechTestSupport.waitFor(() -> !EngineManager.isTxz() && EngineManager.isEngineInitSuccess(), "the own engine");
    }

    @Test
    public void carMicAudioReachesThePlatformWhileItListens() throws Exception {
        Application app = SpeechTestSupport.start();
        CarHeadUnit car = SpeechTestSupport.connectCar();
        EngineManager.getInstance().switchEngine(EngineManager.ENGINE_TYPE_TXZ);
        // The engine must finish starting before the ASR is initialised and asked to listen.
        SpeechTestSupport.waitFor(EngineManager::isEngineInitSuccess, "the platform start");
        TxzEngine engine = (TxzEngine) EngineManager.getEngine();
        TxzASR asr = TxzASR.getInstance();
        asr.initASR(app, null);
        engine.audioFocus.onBeginASR();
        asr.startUnderstand(false);
        // A fixed 300 ms pause lets listening begin before any audio is fed in.
        Thread.sleep(300);
        // 100 ms of the car's microphone arrive, in a buffer larger than the audio
        ECP_C2P_MICRECORD_DATA mic = ReflectionHelpers.getField(PXCService.getInstance(app).getPXCForCar(), "mMicrecordDataInstance");
        // The length argument, not the array size, decides how much is taken: 6400 bytes are
        // passed and only the first 3200 count.
        mic.onEchoResult(new byte[6400], 3200);
        // The recorder must hold exactly the 3200 valid bytes and none of the buffer's padding.
        assertEquals(3200, engine.recorder.getRecorded().length);
        car.close();
    }
}
