/*
 * Tests the wake word with a car linked through SpeechTestSupport.connectCar, using the
 * CarLinkTest P2P discovery shadow. The first test wakes the assistant with the default phrase,
 * renames it by voice, and checks that the new name wakes it. The second test checks that the
 * rename pattern leaves out a trailing particle. The third checks that the recorder is still
 * recording after a stop followed at once by a start.
 */
package net.fennora.sytaren.speech;

import com.iflytek.speech.libissmvw;
import com.iflytek.speech.libisssr;
import com.iflytek.speech.libisstts;

import net.fennora.device.CarHeadUnit;
import net.fennora.sytaren.common.voice.record.Recorder;
import net.fennora.sytaren.ecsdk.CarLinkTest;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.slaver.SlaverChangeGlobalMVM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.regex.Matcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * With a car linked, the wake word heard by the engine opens a voice session; "给你改名叫小白"
 * said in the session makes 小白 a wake word, and saying it opens the session again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarLinkTest.ShadowP2pDiscovery.class)
public class WakeWordTest {

    @Test
    public void wakeWordOpensSessionAndCustomNameReplacesIt() throws Exception {
        SpeechTestSupport.start();
        CarHeadUnit car = SpeechTestSupport.connectCar();
        // The default phrase must be accepted before any rename.
        assertTrue(libissmvw.wakeup("你好小亿"));
        SpeechTestSupport.waitFor(() -> VoicePresenter.getPresenter().isAlive(), "the session");

        libisssr.recognize("给你改名叫小白");
        // The session ends on its own after the rename sentence, without an exit word.
        SpeechTestSupport.waitFor(() -> !VoicePresenter.getPresenter().isAlive(), "the session to end");
        // The spoken confirmation must name the new wake word.
        assertTrue(libisstts.getLastText(), libisstts.getLastText().contains("小白"));

        // After the rename, the new name alone must be accepted as a wake word.
        assertTrue(libissmvw.wakeup("小白"));
        SpeechTestSupport.waitFor(() -> VoicePresenter.getPresenter().isAlive(), "the session by the new name");
        car.close();
    }

    @Test
    public void trailingParticleIsNotPartOfTheNewName() {
        Matcher matcher = SlaverChangeGlobalMVM.SPEECH_CHANGE_NAME_PATTERN.matcher("给你改名叫小白吧");
        assertTrue(matcher.matches());
        // Group 1 holds only the name: for "给你改名叫小白吧" it yields "小白", not "小白吧".
        assertEquals("小白", matcher.group(1));
    }

    @Test
    public void recorderRestartedOnResumeKeepsListening() throws Exception {
        Recorder recorder = Recorder.getRecorder();
        recorder.startRecorder();
        // The short sleep lets the recorder get going before it is stopped, as it does when an
        // activity resumes while already recording.
        Thread.sleep(200);
        // as EcActivity.onResume restarts it for the wake word
        recorder.stopRecorder();
        recorder.startRecorder();
        // Half a second gives a failed restart time to show before isRecording is checked.
        Thread.sleep(500);
        assertTrue(recorder.isRecording());
        recorder.stopRecorder();
    }
}
