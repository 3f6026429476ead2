/*
 * Checks the TTSPresenter speech queue using entries whose status callbacks append "text state"
 * strings to a shared list, then waits until that list has the expected length or content. In the
 * first test, a REAL_TIME entry added after two LOW ones is spoken before the second LOW one,
 * while the first LOW one finishes without interruption. In the second test, an entry still
 * waiting for an answer is ended when a new entry arrives. The entry helper builds the plain
 * entries, and every callback locks the list because it runs off the test thread.
 */
package net.fennora.sytaren.speech;

import com.iflytek.speech.libisstts;

import net.fennora.sytaren.speech.presenter.TTSPlayEntry;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.tts.IFlytekTTS;
import net.fennora.sytaren.speech.tts.TTS_SPEAK_LEVEL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * What the app says goes through the speech queue to the engine, one entry at a time and
 * by level; each entry is told when it starts and ends.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakTest {

    @Test
    public void queuedTextIsSpokenInLevelOrder() {
        SpeechTestSupport.start();
        List<String> events = new ArrayList<>();
        TTSPresenter tts = TTSPresenter.getPresenter();
        tts.addEntry(entry("第一句", TTS_SPEAK_LEVEL.LOW, events));
        tts.addEntry(entry("第二句", TTS_SPEAK_LEVEL.LOW, events));
        tts.addEntry(entry("导航提示", TTS_SPEAK_LEVEL.REAL_TIME, events));
        // Six events mean Start and End for each of the three entries.
        SpeechTestSupport.waitFor(() -> events.size() == 6, "three entries");
        // The first LOW entry is already playing when the others arrive and is not cut off. After
        // it ends, REAL_TIME outranks the remaining LOW entry, so the order is first sentence,
        // navigation prompt, second sentence.
        assertEquals("[第一句 Start, 第一句 End, 导航提示 Start, 导航提示 End, 第二句 Start, 第二句 End]", events.toString());
        // The engine's last text is the last entry spoken, which confirms the order reached the
        // engine and not only the callbacks.
        assertEquals("第二句", libisstts.getLastText());
    }

    @Test
    public void newEntryEndsTheWaitForAnAnswer() {
        SpeechTestSupport.start();
        List<String> events = new ArrayList<>();
        TTSPresenter tts = TTSPresenter.getPresenter();
        tts.addEntry(new TTSPlayEntry() {
            @Override
            public String ttsContentHead() {
                return "要导航吗";
            }

            @Override
            public TTS_SPEAK_LEVEL playLevel() {
                return TTS_SPEAK_LEVEL.HIGH;
            }

            @Override
            public int getWaitSecond() {
                // A 60-second answer wait outlasts the test's own wait, so only the arrival of the
                // new entry can end it.
                return 60;
            }

            @Override
            public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                synchronized (events) {
                    events.add("要导航吗 " + state);
                }
                return 0;
            }
        });
        // The presenter still reports speaking while the engine has no current entry, which means
        // the text is done and the answer wait is running.
        SpeechTestSupport.waitFor(() -> tts.isSpeaking() && IFlytekTTS.getInstance().getCurrentEntry() == null, "the wait for an answer");
        tts.addEntry(entry("下一句", TTS_SPEAK_LEVEL.LOW, events));
        SpeechTestSupport.waitFor(() -> events.contains("下一句 End"), "the next entry");
        // The waiting entry gets its End before the next entry's Start.
        assertEquals("[要导航吗 Start, 要导航吗 End, 下一句 Start, 下一句 End]", events.toString());
    }

    private static TTSPlayEntry entry(String text, TTS_SPEAK_LEVEL level, List<String> events) {
        return new TTSPlayEntry() {
            @Override
            public String ttsContentHead() {
                return text;
            }

            @Override
            public TTS_SPEAK_LEVEL playLevel() {
                return level;
            }

            @Override
            public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                synchronized (events) {
                    events.add(text + " " + state);
                }
                return 0;
            }
        };
    }
}
