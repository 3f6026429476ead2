/*
 * Starts a global voice session through VoiceStateProxy.initVoice, feeds recognised sentences
 * through libisssr, and waits on libisstts for the spoken answer. startGlobalSession is the shared
 * setup. It asserts the session is alive before any sentence is fed, so a start failure shows as a
 * setup failure and not as a missing answer.
 */
package net.fennora.sytaren.speech;

import android.app.Application;
import android.os.Bundle;

import com.iflytek.speech.libisssr;
import com.iflytek.speech.libisstts;

import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/**
 * A voice session started the app's way hears a sentence from the recogniser, runs it
 * through the session's handlers and speaks the answer; "退出" ends the session.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceAssistantTest {

    @Test
    public void sentenceRunsToItsHandlerAndTheAnswerIsSpoken() {
        startGlobalSession();

        libisssr.recognize("三加五等于几");
        // The answer is matched as the exact spoken string, with the result written as a digit.
        SpeechTestSupport.waitFor(() -> "三加五等于8".equals(libisstts.getLastText()), "the answer");

        libisssr.recognize("退出");
        // Saying the exit word must end the session, not just produce speech.
        SpeechTestSupport.waitFor(() -> !VoicePresenter.getPresenter().isAlive(), "the session to end");
    }

    @Test
    public void dateQueryWithoutTimestampIsAnswered() {
        startGlobalSession();

        libisssr.recognize("今天几号");
        // String.valueOf turns a null last text into "null", so the poll does not throw before
        // anything is spoken. Only the prefix is checked because the rest depends on the current
        // date.
        SpeechTestSupport.waitFor(() -> String.valueOf(libisstts.getLastText()).startsWith("今天"), "the date");
    }

    private static void startGlobalSession() {
        Application app = SpeechTestSupport.start();
        Bundle bundle = new Bundle();
        bundle.putString("speechSource", SpeechSource.GLOBAL.getValue());
        bundle.putInt("speechFrom", 2);
        VoiceStateProxy.get().initVoice(app, bundle);
        // The session must be alive right after initVoice returns.
        assertTrue(VoicePresenter.getPresenter().isAlive());
    }
}
