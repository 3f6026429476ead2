package net.fennora.sytaren.speech.presenter;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fennora.sytaren.speech.tts.IMVoiceFrameCache;
import net.fennora.sytaren.speech.tts.TTS_SPEAK_LEVEL;

/**
 * One thing to say: text (ttsContentHead), or ready PCM, at a level. TTSPresenter queues entries
 * and reports each one's start and end through OnPlayStatusChange and the added listeners.
 */
public abstract class TTSPlayEntry {
    /**
     * Copy-on-write: reporting iterates a snapshot, so adding or removing never disturbs it. A
     * listener removed during a report may still get that report.
     */
    private final List<TTSPresenter.IOnPlayStatusChange> listeners = new CopyOnWriteArrayList<>();
    private boolean sendStart;
    /** An end (End, Interrupted, Removed) was reported; later reports on this run are dropped. */
    private boolean finished;

    public abstract String ttsContentHead();

    public abstract TTS_SPEAK_LEVEL playLevel();

    public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
        return 0;
    }

    public boolean playEndWav() {
        return false;
    }

    public boolean isVoiceStartEntry() {
        return false;
    }

    public void onEntryStartPlay() {
    }

    public Object getCustomObject() {
        return null;
    }

    public boolean replaceTTSPinyinMistake() {
        return false;
    }

    public boolean replaceTTSNumber() {
        return false;
    }

    /**
     * Seconds the engine waits for more after this entry when nothing else is queued.
     */
    public int getWaitSecond() {
        return 0;
    }

    public PcmData getPCMData() {
        return null;
    }

    public File getMp3File() {
        return null;
    }

    /**
     * The next decoded frame of a voice message, waiting up to timeout ms; null when none came.
     */
    public IMVoiceFrameCache.VoiceFrame readOneVoiceFrame(int timeout) {
        return null;
    }

    /**
     * Plays getMp3File; an entry without a file ends at once.
     */
    public void playMp3File() {
        // Goes through the presenter, so the end also clears the current entry and lets the next
        // one start.
        TTSPresenter.getPresenter().callTTSPlayEntryStatusChange(this, TTSPresenter.TTSPlayStatus.End);
    }

    public boolean isSendStart() {
        return sendStart;
    }

    public void setSendStart(boolean sendStart) {
        this.sendStart = sendStart;
    }

    public void addOnPlayStatusChange(TTSPresenter.IOnPlayStatusChange listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Safe to call from inside the listener while the status is being reported.
     */
    public void removeOnPlayStatusChangeAsync(TTSPresenter.IOnPlayStatusChange listener) {
        listeners.remove(listener);
    }

    /**
     * Called by TTSPresenter.addEntry, so an entry queued again reports its start and end anew.
     */
    void reset() {
        synchronized (this) {
            finished = false;
        }
        sendStart = false;
    }

    void notifyStatus(TTSPresenter.TTSPlayStatus status) {
        // Start can be reported again, but the first end wins. The presenter's Interrupted and the
        // engine's own report of the same stop reach listeners once.
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = status != TTSPresenter.TTSPlayStatus.Start;
        }
        // The order is onEntryStartPlay, then the entry's own OnPlayStatusChange, then the added
        // listeners.
        if (status == TTSPresenter.TTSPlayStatus.Start) {
            onEntryStartPlay();
        }
        OnPlayStatusChange(status);
        for (TTSPresenter.IOnPlayStatusChange listener : listeners) {
            listener.OnPlayStatusChange(this, status);
        }
    }

    public static class PcmData {
        public final byte[] data;

        public PcmData(byte[] data) {
            this.data = data;
        }
    }

    @Override
    public String toString() {
        return "TTSPlayEntry{" + playLevel() + ", " + ttsContentHead() + "}";
    }
}
