/*
 * Keeps the waiting queue and the single entry being spoken under the instance lock, and calls the
 * engine and the entry callbacks outside it. current is set before the engine is asked to speak.
 * It is cleared by any report except Start, by an interrupt or by a cancel. startNext runs only
 * when current is null, so at most one entry speaks at a time. The cancelled and confirmEntry
 * fields mark the two special cases: a report that must be ignored, and an open wait that a new
 * entry ends.
 */
package net.fennora.sytaren.speech.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.engine.IEngineTTS;
import net.fennora.sytaren.speech.tts.TTS_SPEAK_LEVEL;
import net.fennora.sytaren.utils.L;

/**
 * The queue of everything the app says. Entries wait in level order (TTS_SPEAK_LEVEL) and are
 * handed one at a time to the engine's TTS; the engine reports Start and End (or Interrupted)
 * back through callTTSPlayEntryStatusChange, and End starts the next entry (on the main thread).
 */
public class TTSPresenter {
    private static final String TAG = "TTSPresenter";
    /**
     * Created lazily under the class lock in getPresenter; the Context overload ignores its
     * argument.
     */
    private static TTSPresenter instance;

    public enum TTSPlayStatus {
        Start, End, Interrupted, Removed
    }

    public enum TTS_STATUS {
        Normal, Paused
    }

    public interface IOnPlayStatusChange {
        int OnPlayStatusChange(TTSPlayEntry entry, TTSPlayStatus status);
    }

    private final List<TTSPlayEntry> queue = new ArrayList<>();
    /**
     * The entry handed to the engine or waiting for a confirm answer. Null means nothing is
     * speaking and startNext may begin the next entry.
     */
    private TTSPlayEntry current;
    /** Stopped with stopSpeakAndCancelEntryCallback: the engine's later report on it is dropped. */
    private TTSPlayEntry cancelled;
    /** The entry waiting for its confirm answer (startTTSMVM), while it is the current one. */
    private TTSPlayEntry confirmEntry;
    private TTS_STATUS status = TTS_STATUS.Normal;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TTSPresenter() {
    }

    public static synchronized TTSPresenter getPresenter() {
        if (instance == null) {
            instance = new TTSPresenter();
        }
        return instance;
    }

    public static TTSPresenter getPresenter(Context context) {
        return getPresenter();
    }

    private static TTSPlayEntry textEntry(final String text, final TTS_SPEAK_LEVEL level) {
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
            public boolean replaceTTSNumber() {
                return true;
            }
        };
    }

    /**
     * A spoken answer or hint.
     */
    public void directionSpeak(String text) {
        if (!TextUtils.isEmpty(text)) {
            addEntry(textEntry(text, TTS_SPEAK_LEVEL.HIGH));
        }
    }

    /**
     * Navigation guidance.
     */
    public void naviSpeak(String text) {
        if (!TextUtils.isEmpty(text)) {
            addEntry(textEntry(text, TTS_SPEAK_LEVEL.REAL_TIME));
        }
    }

    /**
     * Drops guidance still waiting and stops the guidance being spoken; a non-empty text is then
     * said as the last guidance.
     */
    public void naviEndSpeak(String text) {
        stopSpeakByLevel(TTS_SPEAK_LEVEL.REAL_TIME);
        naviSpeak(text);
    }

    public void weChatSpeak(String text) {
        if (!TextUtils.isEmpty(text)) {
            addEntry(textEntry(text, TTS_SPEAK_LEVEL.IM));
        }
    }

    public void addEntry(TTSPlayEntry entry) {
        if (entry == null) {
            return;
        }
        entry.reset();
        TTSPlayEntry ended = null;
        synchronized (this) {
            // Re-adding a cancelled entry lifts the cancel, so the engine's reports on it count
            // again.
            if (entry == cancelled) {
                cancelled = null;
            }
            int rank = entry.playLevel().ordinal();
            int index = queue.size();
            // Inserted before the first entry of a higher ordinal, so lower ordinals play first
            // and equal ones keep their order. With ordinals 0, 2, 2 waiting, a new 1 lands at
            // index 1 and a new 2 goes at the end.
            for (int i = 0; i < queue.size(); i++) {
                if (queue.get(i).playLevel().ordinal() > rank) {
                    index = i;
                    break;
                }
            }
            queue.add(index, entry);
            // A pending confirm wait ends as soon as anything is queued. Its End is reported after
            // the lock is released; that clears current, so startNext below can play the new
            // entry.
            if (current != null && current == confirmEntry) {
                ended = current;
                confirmEntry = null;
            }
        }
        if (ended != null) {
            callTTSPlayEntryStatusChange(ended, TTSPlayStatus.End);
        }
        startNext();
    }

    /**
     * After a report the next entry starts from the main thread, once the report has returned:
     * the engine clears its own current entry only after reporting its end.
     */
    private void playNext() {
        handler.post(this::startNext);
    }

    private void startNext() {
        TTSPlayEntry next;
        synchronized (this) {
            // A Paused status blocks playback until resumeSpeak sets Normal again.
            if (current != null || status == TTS_STATUS.Paused || queue.isEmpty()) {
                return;
            }
            next = queue.remove(0);
            // current is claimed before speechSpeak, so a second caller returns at the check above
            // instead of starting another entry.
            current = next;
            confirmEntry = null;
        }
        IEngineTTS tts = EngineManager.getTTS();
        int ret = tts == null ? -1 : tts.speechSpeak(next);
        if (ret != 0) {
            L.e(TAG, "speechSpeak ret " + ret + " for " + next);
            // A missing engine or a non-zero return reports Removed. That clears current and posts
            // the next start, so one failed entry does not stall the queue.
            callTTSPlayEntryStatusChange(next, TTSPlayStatus.Removed);
        }
    }

    /**
     * The engine's report on an entry. Anything but Start ends it and starts the next one.
     */
    public void callTTSPlayEntryStatusChange(TTSPlayEntry entry, TTSPlayStatus state) {
        if (entry == null) {
            return;
        }
        synchronized (this) {
            // All reports on the cancelled entry are dropped, Start included. Only the last
            // cancelled entry is tracked, so a late report on an earlier one gets through.
            if (entry == cancelled) {
                return;
            }
            if (state != TTSPlayStatus.Start) {
                if (entry == current) {
                    current = null;
                }
                // Also removes a queued entry reported before it was played. A report on an entry
                // that is neither current nor queued only reaches its own callbacks.
                queue.remove(entry);
            }
        }
        entry.notifyStatus(state);
        if (state != TTSPlayStatus.Start) {
            playNext();
        }
    }

    /**
     * An entry that waits for an answer after it was said (getWaitSecond): the confirm wake words
     * listen for that long, then the entry ends. A new entry ends the wait at once.
     */
    public void startTTSMVM(final TTSPlayEntry entry) {
        synchronized (this) {
            // The entry becomes current without passing through the queue, so nothing else starts
            // until the wait ends.
            current = entry;
            confirmEntry = entry;
        }
        MVWPresenter.getInstance().startConfirmMVW();
        // With a 5-second wait the check runs after 5000 ms, and 1000L keeps the product a long.
        // If the wait has already ended or another entry is current, nothing is reported a second
        // time.
        handler.postDelayed(() -> {
            boolean waiting;
            synchronized (this) {
                waiting = current == entry;
            }
            if (waiting) {
                callTTSPlayEntryStatusChange(entry, TTSPlayStatus.End);
            }
        }, entry.getWaitSecond() * 1000L);
    }

    /**
     * Stops what is being said without telling its entry: the entry's own follow-up (such as
     * listening again) does not run. What waits plays on.
     */
    public void stopSpeakAndCancelEntryCallback() {
        synchronized (this) {
            if (current == null) {
                return;
            }
            // Clearing current first lets startNext begin the next entry while the engine is still
            // stopping this one.
            cancelled = current;
            current = null;
        }
        IEngineTTS tts = EngineManager.getTTS();
        if (tts != null) {
            tts.stopSpeak();
        }
        playNext();
    }

    /**
     * The car finished playing the voice audio sent to it.
     */
    public void onCarVrSpeakEnd() {
        IEngineTTS tts = EngineManager.getTTS();
        if (tts != null) {
            tts.onCarVrSpeakEnd();
        }
    }

    public synchronized boolean isSpeaking() {
        return current != null;
    }

    public synchronized int getTTSEntrySize() {
        return queue.size();
    }

    public synchronized TTS_STATUS getTtsStatus() {
        return status;
    }

    /**
     * Everything waiting is dropped and the current entry is interrupted.
     */
    public void stopSpeak() {
        List<TTSPlayEntry> removed;
        synchronized (this) {
            // Copied and cleared under the lock; each dropped entry is told Removed afterwards,
            // outside the lock.
            removed = new ArrayList<>(queue);
            queue.clear();
        }
        for (TTSPlayEntry entry : removed) {
            entry.notifyStatus(TTSPlayStatus.Removed);
        }
        interruptCurrent(null);
    }

    public void stopSpeakByLevel(TTS_SPEAK_LEVEL level) {
        removeAllEntry(level);
        interruptCurrent(level);
    }

    /**
     * Drops the waiting entries of a level; the one being spoken goes on.
     */
    public void removeAllEntry(TTS_SPEAK_LEVEL level) {
        List<TTSPlayEntry> removed = new ArrayList<>();
        synchronized (this) {
            Iterator<TTSPlayEntry> iterator = queue.iterator();
            while (iterator.hasNext()) {
                TTSPlayEntry entry = iterator.next();
                if (entry.playLevel() == level) {
                    iterator.remove();
                    removed.add(entry);
                }
            }
        }
        for (TTSPlayEntry entry : removed) {
            entry.notifyStatus(TTSPlayStatus.Removed);
        }
    }

    /**
     * A null level interrupts whatever is speaking; a given level interrupts only an entry of that
     * level.
     */
    private void interruptCurrent(TTS_SPEAK_LEVEL level) {
        TTSPlayEntry entry;
        synchronized (this) {
            entry = current;
            if (entry == null || (level != null && entry.playLevel() != level)) {
                return;
            }
            current = null;
        }
        IEngineTTS tts = EngineManager.getTTS();
        if (tts != null) {
            tts.stopSpeak();
        }
        // The engine reports the stop itself; this covers an engine that had nothing to stop.
        entry.notifyStatus(TTSPlayStatus.Interrupted);
        playNext();
    }

    /**
     * Stops what is being said (for example before listening starts); what waits plays on.
     */
    public void pauseSpeak() {
        interruptCurrent(null);
    }

    public void resumeSpeak() {
        synchronized (this) {
            // Resuming also posts a start, so waiting entries begin even if nothing else triggers
            // playback.
            status = TTS_STATUS.Normal;
        }
        playNext();
    }
}
