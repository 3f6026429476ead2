/*
 * Buffers decoded IM voice between the sender and the player thread. appendData splits incoming
 * data into 32-byte AMR frames, decodes each through a native AmrDecoder handle into a pooled
 * VoiceFrame, and queues it; the player takes frames with readOneVoiceFrame. An atomic status,
 * moved by startPlay, endPlay, clearCache and onPlayingEnd2, decides whether new data is accepted
 * and when the shared EndFrame marker is queued to end playback. The object's monitor guards the
 * decoder handle, so that decoding and AmrDecoder.exit in release never overlap.
 */
package net.fennora.sytaren.speech.tts;

import io.kvh.media.amr.AmrDecoder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.fennora.sytaren.speech.presenter.TTSPlayEntry;
import net.fennora.sytaren.speech.tts.IMVoiceFrameCache.VoiceFrame;
import net.fennora.sytaren.utils.L;

@SuppressWarnings("ResultOfMethodCallIgnored")
class IMVoiceEntry extends TTSPlayEntry {
    /**
     * Static, so every entry draws its VoiceFrame objects from one shared pool.
     */
    static IMVoiceFrameCache frameCache = new IMVoiceFrameCache();

    private final LinkedBlockingQueue<VoiceFrame> frameQueue = new LinkedBlockingQueue<VoiceFrame>();
    private static final int STATUS_DEFAULT = -1;
    private static final int STATUS_START = 1;
    private static final int STATUS_END = 2;
    private static final int STATUS_CLEAR = 3;

    private boolean stopped = true;
    IMVoicePlayer player;
    /**
     * Scratch input for the decoder, reused for every 32-byte chunk, so it is only touched on the
     * appendData thread.
     */
    byte[] frameBuffer = new byte[32];
    private boolean released;
    long decoderHandle;
    /**
     * Read and cleared under the monitor; once false, the handle has been exited and must not be
     * passed to decode again.
     */
    volatile boolean decoderActive;

    /**
     * Set when the queue grows past three times the base size; new data is dropped until the
     * player drains it back down.
     */
    private volatile boolean congested = false;

    private final AtomicInteger status = new AtomicInteger(STATUS_DEFAULT);

    IMVoiceEntry(IMVoicePlayer player) {
        this.player = player;
        this.released = false;
        this.decoderHandle = AmrDecoder.init();
        this.decoderActive = true;
    }

    @Override
    public TTS_SPEAK_LEVEL playLevel() {
        return TTS_SPEAK_LEVEL.IM;
    }

    @Override
    public String ttsContentHead() {
        return null;
    }

    void onPlayingEnd2() {
        L.d("IMVoiceEntry", "onPlayingEnd() mStatus:" + statusName(status.get()));
        status.set(STATUS_DEFAULT);
    }

    public void appendData(String userId, byte[] data, int frequency, int channel) {
        int _status = status.get();
        L.v("IMVoiceEntry", "appendData() status:" + statusName(_status));
        // After endPlay or clearCache, data is refused until onPlayingEnd2 resets the status to
        // default or startPlay sets it to start.
        if (_status == STATUS_END || _status == STATUS_CLEAR) {
            L.w("IMVoiceEntry", "appendData() return because offer EndFrame");
            return;
        }

        // Only whole 32-byte frames are accepted: 96 bytes gives 3 frames, while 100 bytes is
        // rejected outright.
        if (data == null || data.length % 32 != 0) {
            L.e("IMVoiceEntry", "receive wrong size data:" + (data == null ? 0 : data.length));
            return;
        }

        if (frequency == 0) {
            frequency = 8000;
        }
        // Base size in frames scales with the sample rate: 8000 Hz gives 100 and 16000 Hz gives
        // 200, so at 8000 Hz congestion begins above 300 queued frames and ends at 100 or fewer.
        int baseSize = (int) ((double) frequency * 100 / 8000.0);

        // 丢包或网速慢来临，会先堵塞。而处理完堵塞后，需要在解开堵塞
        if (congested && frameQueue.size() <= baseSize) {
            congested = false;
        }

        boolean paused = player.isPause();
        if (paused || congested) {
            L.e("IMVoiceEntry", " drop data because pause:!" + paused + " or queue too long:" + frameQueue.size());
            return;
        }

        int chipped = data.length / 32;
        int index;
        for (int i = 0; i < chipped; i++) {
            index = 32 * i;
            System.arraycopy(data, index, frameBuffer, 0, 32);
            VoiceFrame frame = frameCache.getOne();
            frame.setUserId(userId);
            frame.setFrequency(frequency);
            frame.setChannel(channel);
            // If release ran meanwhile, the rest of this data is dropped; frames already queued
            // stay available to the player.
            synchronized (this) {
                if (!decoderActive) {
                    return;
                }
                AmrDecoder.decode(decoderHandle, frameBuffer, frame.getFrame());
            }
            frameQueue.offer(frame);
        }

        // 队列中堵塞过多数据，则不再继续收集。
        if (frameQueue.size() > baseSize * 3) {
            congested = true;
            L.v("IMVoiceEntry", "queue has too many items:" + frameQueue.size());
        }
    }

    /**
     * Does nothing on an empty queue, leaving the status unchanged; otherwise it ends up in the
     * clear state, which blocks further appendData.
     */
    public void clearCache() {
        int n = frameQueue.size();
        if (n <= 0) {
            L.e("IMVoiceEntry", "clearCache() break");
            return;
        }
        int _status = status.get();
        L.d("IMVoiceEntry", "clearCache() mQueueSize:" + n + " mStatus:" + statusName(_status));
        // While playing or ending, queued audio is discarded and only the end marker is left, so
        // the player stops at once instead of finishing the backlog.
        if (_status == STATUS_START) {
            // 正在播放状态，既有语音都不需要播放了。
            frameQueue.clear();
            frameQueue.offer(IMVoiceFrameCache.EndFrame);
            L.d("IMVoiceEntry", "offer EndFrame");
        } else if (_status == STATUS_END) {
            // STATUS_END状态下直接清空队列。
            frameQueue.clear();
            frameQueue.offer(IMVoiceFrameCache.EndFrame);
            L.d("IMVoiceEntry", "offer EndFrame");
        }
        status.set(STATUS_CLEAR);
    }

    /**
     * Acts only once per startPlay. In the start state the end marker goes behind the queued
     * frames, so the player finishes them before stopping.
     */
    public synchronized void endPlay() {
        if (!stopped) {
            stopped = true;
            int _status = status.get();
            L.d("IMVoiceEntry", "endPlay() mStatus:" + statusName(_status));
            if (_status == STATUS_START) {
                frameQueue.offer(IMVoiceFrameCache.EndFrame);
                L.d("IMVoiceEntry", "offer EndFrame");
            }
            status.set(STATUS_END);
        }
    }

    public int getFirstFrameFrequency() {
        VoiceFrame voiceFrame = frameQueue.peek();
        // Falls back to 8000, the same default that appendData uses when the frequency is 0.
        return voiceFrame != null ? voiceFrame.getFrequency() : 8000;
    }

    public int getQueueSize() {
        return frameQueue.size();
    }

    public boolean isReleased() {
        return released;
    }

    public boolean isStop() {
        return stopped;
    }

    @Override
    public VoiceFrame readOneVoiceFrame(int timeout) {
        // poll出的有可能为空
        try {
            // Returns null on timeout or interrupt; the player keeps polling until it gets a
            // frame.
            return frameQueue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignore) {

        }
        return null;
    }

    /**
     * Exits the decoder at most once and wakes the player so its wait loop sees isReleased and
     * ends.
     */
    public void release() {
        this.released = true;
        synchronized (this) {
            if (decoderActive) {
                decoderActive = false;
                AmrDecoder.exit(decoderHandle);
            }
        }
        player.notifyPlay();
    }

    /**
     * Wakes the player thread in case it is waiting on an empty queue.
     */
    public synchronized void startPlay() {
        stopped = false;
        L.d("IMVoiceEntry", "startPlay() mStatus:" + statusName(status.get()));
        status.set(STATUS_START);
        player.notifyPlay();
    }

    private static String statusName(int i) {
        switch (i) {
            case STATUS_START:
                return "STATUS_START";
            case STATUS_CLEAR:
                return "STATUS_CLEAR";
            case STATUS_END:
                return "STATUS_END";
            default:
                return "STATUS_DEFAULT";
        }
    }

}
