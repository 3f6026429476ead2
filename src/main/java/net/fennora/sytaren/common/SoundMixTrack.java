/*
 * A single shared trace of audio-mix events. Each event is written to L.d. Only while logging is
 * enabled is it also stamped with the local time and appended to a deque bounded at 200 lines.
 * After every append or reset, the listener gets the whole log as one newline-joined string. It
 * also keeps the last car audio flags and the original-playing state, which callers read back
 * through getters whether or not logging is on.
 */
package net.fennora.sytaren.common;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.L;

/**
 * Trace of the audio mix with the car ("融媒体"): which phone audio the car takes (setFlag), audio
 * focus changes, Bluetooth media commands, music pauses and resumes and car key events, kept as a
 * log of the last lines while enabled (debug page "sound mix").
 */
public class SoundMixTrack {
    private static final String TAG = "SoundMixTrack";
    /**
     * When the 201st line is appended, the oldest is dropped, so the deque never holds more than
     * 200 lines.
     */
    private static final int MAX_LINES = 200;
    private static volatile SoundMixTrack instance;

    private final Deque<String> lines = new ArrayDeque<>();
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized block in add,
     * so calls to format never overlap.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
    /**
     * Read outside the lock in add. Turning logging off keeps the lines already stored; only reset
     * clears them.
     */
    private volatile boolean enableLog;
    private volatile LogListener listener;
    /**
     * These fields are written by setFlag and setOriginalPlaying without a lock, and they hold the
     * last values passed even while logging is off.
     */
    private boolean ttsFlag;
    private boolean vrFlag;
    private boolean imFlag;
    private boolean musicFlag;
    private boolean btFlag;
    private boolean originalPlaying;

    public interface LogListener {
        void onLog(String allLog);
    }

    private SoundMixTrack() {
    }

    /**
     * Double-checked locking on the volatile field, so only one instance is ever created even when
     * threads race on first use.
     */
    public static SoundMixTrack getInstance() {
        if (instance == null) {
            synchronized (SoundMixTrack.class) {
                if (instance == null) {
                    instance = new SoundMixTrack();
                }
            }
        }
        return instance;
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    public void enableLog(boolean enable) {
        this.enableLog = enable;
    }

    public void setListener(LogListener listener) {
        this.listener = listener;
    }

    /**
     * Synchronized so iterating the deque cannot overlap an append or trim in add.
     */
    public synchronized String getAllLog() {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /**
     * The listener is then handed an empty string, because getAllLog joins no lines.
     */
    public synchronized void reset() {
        lines.clear();
        notifyListener();
    }

    /**
     * L.d runs before the enableLog check, so the debug log receives every event even when nothing
     * is stored.
     */
    private void add(String text) {
        L.d(TAG, text);
        if (!enableLog) {
            return;
        }
        synchronized (this) {
            // A stored line looks like "12:03:45.120 BT play car": the time, a space, then the
            // text.
            lines.addLast(timeFormat.format(new Date()) + " " + text);
            while (lines.size() > MAX_LINES) {
                lines.removeFirst();
            }
        }
        // Called after the lock is released. Each event hands the listener the full log again,
        // rebuilt under the lock by getAllLog.
        notifyListener();
    }

    private void notifyListener() {
        // Read into a local once, so setListener(null) running between the null check and the call
        // cannot cause a NullPointerException.
        LogListener current = listener;
        if (current != null) {
            current.onLog(getAllLog());
        }
    }

    /**
     * Which phone audio the car takes: TTS, voice recognition, talkie, music, Bluetooth.
     */
    public void setFlag(boolean tts, boolean vr, boolean im, boolean music, boolean bt) {
        // The flags are stored before the log line, so getTTsFlag and getMusicFlag return the new
        // values even when logging is disabled.
        ttsFlag = tts;
        vrFlag = vr;
        imFlag = im;
        musicFlag = music;
        btFlag = bt;
        add("car takes audio tts:" + tts + " vr:" + vr + " im:" + im + " music:" + music + " bt:" + bt);
    }

    public boolean getTTsFlag() {
        return ttsFlag;
    }

    public boolean getMusicFlag() {
        return musicFlag;
    }

    public boolean getAutoChangeMusicOverBluetoothFlag() {
        // Not stored here; the flag is asked of the car connection on each call.
        return PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().getAutoChangeMusicOverBluetoothFlag();
    }

    public void onAudioLongFocusGain(String from) {
        add("long focus gain by " + from);
    }

    public void onAudioLongFocusLoss(String from) {
        add("long focus loss by " + from);
    }

    public void onAudioShortFocusGain(String from) {
        add("short focus gain by " + from);
    }

    public void onAudioShortFocusLoss(String from) {
        add("short focus loss by " + from);
    }

    public void onBluetoothCmdPlay(String from) {
        add("BT play " + from);
    }

    public void onBluetoothCmdPause(String from) {
        add("BT pause " + from);
    }

    public void onBluetoothCmdStop(String from) {
        add("BT stop " + from);
    }

    public void onBluetoothCmdNext(String from) {
        add("BT next " + from);
    }

    public void onBluetoothCmdPrevious(String from) {
        add("BT previous " + from);
    }

    public void onBluetoothSkipCmdPlay(String from) {
        add("BT play skipped " + from);
    }

    public void onBluetoothSkipCmdPause(String from) {
        add("BT pause skipped " + from);
    }

    public void BTFixMsg(String msg) {
        add("BT fix: " + msg);
    }

    public void pauseMusicReallyBy(String reason) {
        add("music paused by " + reason);
    }

    public void tryReallyResume(String reason) {
        add("music resumed by " + reason);
    }

    public void setOriginalPlaying(boolean playing, String from) {
        originalPlaying = playing;
        add("original playing " + playing + " from " + from);
    }

    public boolean isOriginalPlaying() {
        return originalPlaying;
    }

    public void sendAcquireBtA2DP(String from) {
        add("acquire BT A2DP " + from);
    }

    public void addEcpKeyEventLog(String content) {
        add("key " + content);
    }
}
