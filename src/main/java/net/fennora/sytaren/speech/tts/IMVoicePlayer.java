/*
 * Plays instant-messaging voice from a single IMVoiceEntry on a dedicated thread. Each frame
 * either goes to a local AudioTrack or, when PXCForCar reports IM audio download to the car, is
 * packed into a 3200-sample little-endian buffer and sent as audio start, data and stop commands.
 * The public im* methods only forward to the entry; startPlayThread runs playLoop, and notifyPlay
 * wakes it through the shared lock. For each utterance the loop pauses global wake-up, may take
 * audio focus, pre-buffers and then plays until the EndFrame marker. At that point it flushes
 * leftover data, tears the track down, notifies the listener and restores music, wake-up and
 * focus. While paused, frames are discarded rather than held.
 */
package net.fennora.sytaren.speech.tts;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import net.fennora.sytaren.common.base.inter.OnImPlayingListener;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.sdk_communication.ECP_AUDIO_TYPE;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_START;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_STOP;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_TALKIE_DATA;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.controller.VoiceController;
import net.fennora.sytaren.speech.inter.IMVWPresenter;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.tts.IMVoiceFrameCache.VoiceFrame;
import net.fennora.sytaren.utils.L;

/**
 * 即时通信情况下的音频播放处理
 */
public class IMVoicePlayer {
    private static IMVoicePlayer instance;
    /**
     * Created, replaced and released only by the play thread; it is nulled under the player's
     * monitor so that setVolume, which holds that monitor, never acts on a half-released track.
     */
    private AudioTrack audioTrack = null;

    private Context context;
    private PXCService pxcService;
    /**
     * One start command is reused for every utterance and updated with the current format before
     * it is sent.
     */
    private ECP_P2C_AUDIO_START audioStartCmd;

    private Thread playThread;
    private IMVoiceEntry entry;
    private OnImPlayingListener playingListener;
    private String speakingUserId;
    private float volume = 1.0f;

    private boolean paused = false;
    /**
     * True while a start command has gone to the car without a matching stop; it decides when a
     * start or stop packet must be added.
     */
    private boolean audioStarted = false;

    private boolean playing;

    /**
     * 6400 bytes, that is 3200 16-bit samples; shortBuffer writes into it little-endian, and a
     * position of n shorts means n*2 bytes to send.
     */
    private byte[] sendBuffer = new byte[4 * 1600];
    private ShortBuffer shortBuffer;


    private IMVoicePlayer(Context ctx) {
        this.context = ctx;
        this.pxcService = PXCService.getInstance(this.context);
        this.audioStartCmd = new ECP_P2C_AUDIO_START(context);
        audioStarted = false;
        audioStartCmd.setAudioType(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_IM);
        audioStartCmd.setSampleRateInHz(8000);
        ByteBuffer byteBuffer = ByteBuffer.wrap(sendBuffer);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.shortBuffer = byteBuffer.asShortBuffer();
        // This one entry is what the play thread reads, and releasing it ends the loop.
        entry = new IMVoiceEntry(IMVoicePlayer.this);
    }

    public static synchronized IMVoicePlayer getInstance(Context ctx) {
        if (instance == null) {
            // Keeps only the application context, so the singleton holds no activity.
            instance = new IMVoicePlayer(ctx.getApplicationContext());
        }
        return instance;
    }

    public String getSpeakingUserId() {
        return speakingUserId;
    }

    public void imEndPlay() {
        if (entry != null) {
            entry.endPlay();
        }
    }

    public void imReleaseCache() {
        if (entry != null) {
            entry.clearCache();
        }
    }

    public void imSpeaking(String userId, byte[] data, int frequency, int channel) {
        if (entry != null) {
            entry.appendData(userId, data, frequency, channel);
        }
    }

    public void imStartPlay() {
        if (entry != null) {
            entry.startPlay();
        }
    }

    public boolean isPause() {
        return paused;
    }

    public boolean isSpeaking() {
        // Also reports true while recording, not only while IM audio plays.
        return playing || VoiceController.getController().isRecording();
    }


    /**
     * Wakes playLoop when it is waiting on an empty queue, as startPlay and release need.
     */
    public void notifyPlay() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private final Object lock = new Object();

    public void pausePlay() {
        paused = true;
        // Clearing this makes the first frame after resume send a fresh start command in car
        // download mode.
        audioStarted = false;
    }

    public void release() {
        if (entry != null) {
            entry.release();
        }
    }

    public void resume() {
        paused = false;
    }

    public void setOnPlayingListener(OnImPlayingListener playingListener) {
        this.playingListener = playingListener;
    }

    /**
     * Applies at once to an initialized track; otherwise the stored value is picked up by playLoop
     * when the next frame is written locally.
     */
    public synchronized void setVolume(float volume) {
        this.volume = volume;
        AudioTrack audioTrack = this.audioTrack;
        if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            try {
                L.v("IMVoicePlayer", "setVolume() current:" + volume);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    this.audioTrack.setVolume(volume);
                } else {
                    this.audioTrack.setStereoVolume(volume, volume);
                }
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Only the first call starts a thread; playThread stays set after the loop exits, so later
     * calls start nothing.
     */
    public synchronized void startPlayThread() {
        if (playThread == null) {
            playThread = new Thread("IMVoicePlayer") {
                @Override
                public void run() {
                    playLoop(IMVoicePlayer.this, entry);
                }
            };
            playThread.start();
        }
    }

    static void playLoop(IMVoicePlayer player, IMVoiceEntry entry) {
        short[] pcmBuffer;
        VoiceFrame pcmFrame;
        int pcmSize;

        int cacheWaitSize;
        int currentRate = 8000, currChannel = 1;
        int readTry = 0;
        long writeBytes = 0;
        float currentVolume = 0;

        while (!entry.isReleased()) {
            /*等待消息队列，刚开始队列为空的情况*/
            while (entry.getQueueSize() == 0 && !entry.isReleased()) {
                try {
                    synchronized (player.lock) {
                        player.lock.wait(1000);
                    }
                } catch (InterruptedException ignore) {
                }
            }
            if (entry.isReleased()) {
                break;
            }

            // 播放前暂停全局唤醒
            MVWPresenter.getInstance().pauseGlobalMVW(IMVWPresenter.PauseType.PAUSE_TYPE_BROADCAST_IM);

            // 非下发车机模式且队列中有多帧时，申请音频焦点。
            int requestAudioUsage = 0;
            // Focus is taken only for local playback of more than one queued frame;
            // requestAudioUsage remembers 2 or 0 for the matching abandon call at the end.
            if (!player.pxcService.getPXCForCar().isPhoneIMAudioDownload2Car() && entry.getQueueSize() > 1) {
                MusicPlayerStatusManager.getInstance(player.context).requestAudioFocusBySelf(3, 2, "IMPlay");
                requestAudioUsage = 2;
            }


            // The pre-buffer target scales with the first frame's rate, for example 100 frames at
            // 8000 Hz or 200 at 16000 Hz. The wait also ends once endPlay has stopped the entry,
            // so a short message still plays.
            cacheWaitSize = (int) ((double) entry.getFirstFrameFrequency() * 100 / 8000.0);
            L.d("IMVoicePlayer", "caching.....wait for:" + cacheWaitSize + ", queueSize:" + entry.getQueueSize());
            while (!entry.isStop() && entry.getQueueSize() < cacheWaitSize) {// 先缓存足够的数据
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignore) {
                }
            }

            // 消息循环体
            writeBytes = 0;
            currentVolume = -1;
            while (true) {
                readTry = 0;
                // Keeps polling in 20 ms steps until a frame arrives; readTry counts the empty
                // polls.
                while ((pcmFrame = entry.readOneVoiceFrame(20)) == null) {
                    readTry++;
                }
                // 多次读不到Frame时，重新缓存一遍。
                if (readTry >= cacheWaitSize * 0.15) {
                    L.d("IMVoicePlayer", "cache again .....");
                    while (!entry.isStop() && entry.getQueueSize() < (cacheWaitSize / 2)) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException ignore) {
                        }
                    }
                } else if (readTry > 0) {
                    L.e("IMVoicePlayer", "IM VoiceQueue empty! " + readTry);
                }

                // The end marker closes the utterance: leftover car data and a stop packet are
                // sent, state is reset and listeners are told, and the loop goes back to waiting.
                if (pcmFrame == IMVoiceFrameCache.EndFrame) {
                    L.d("IMVoicePlayer", "receive EndFrame");
                    if (player.pxcService.getPXCForCar().isPhoneIMAudioDownload2Car()) {
                        // 补发残留的数据
                        if (player.shortBuffer.position() > 0) {
                            ECP_P2C_AUDIO_TALKIE_DATA audioCmdData = new ECP_P2C_AUDIO_TALKIE_DATA(player.context);
                            audioCmdData.addAudioData(player.sendBuffer, player.shortBuffer.position() * 2);
                            player.pxcService.getPXCForCar().addSendCmdIfConnected(audioCmdData);
                            // 降低指针至起点，即完成数据重置。
                            ((Buffer) player.shortBuffer).rewind();
                        }
                        // 假如有开始音频帧，补发一个停止音频包
                        if (player.audioStarted) {
                            ECP_P2C_AUDIO_STOP audio_stop = new ECP_P2C_AUDIO_STOP(player.context);
                            audio_stop.setAudioType(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_IM);
                            player.pxcService.getPXCForCar().addSendCmdIfConnected(audio_stop);
                        }
                    }
                    player.entry.onPlayingEnd2();
                    player.speakingUserId = null;

                    OnImPlayingListener listener = player.playingListener;
                    if (listener != null) {
                        listener.onPlayImEnd();
                    }

                    // The track is released at the end of every utterance, which makes the next
                    // utterance create a new one.
                    if (player.audioTrack != null) {
                        L.d("IMVoicePlayer", "play end..... writeBytes:" + writeBytes);
                        player.audioTrack.stop();
                        player.audioTrack.release();

                        synchronized (player) {
                            player.audioTrack = null;
                        }
                        player.audioStarted = false;
                    }

                    player.playing = false;

                    // Restores music, wake-up and focus in the reverse order of the steps taken
                    // before playback.
                    MusicPlayerStatusManager.getInstance(player.context).resumePlayByIM();
                    MVWPresenter.getInstance().resumeGlobalMVW(IMVWPresenter.PauseType.PAUSE_TYPE_BROADCAST_IM);
                    // 发起abandonFocus动作
                    MusicPlayerStatusManager.getInstance(player.context).abandonAudioFocusBySelf(requestAudioUsage, "IMPlay");
                    break;
                }
                if (!player.paused) {
                    int dataSampleRate = pcmFrame.getFrequency();
                    int dataChannel = pcmFrame.getChannel();
                    // 接收到的音频格式变化，或者audioTrack为null时，需要激活新的audioTrack。
                    if (currentRate != dataSampleRate || currChannel != dataChannel || player.audioTrack == null) {
                        L.d("IMVoicePlayer", "Create audio currentRate: " + dataSampleRate + ", channel:" + dataChannel);

                        currentRate = dataSampleRate;
                        currChannel = dataChannel;

                        int channelConfiguration = dataChannel == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                        int minBufSize = AudioTrack.getMinBufferSize(currentRate, channelConfiguration, AudioFormat.ENCODING_PCM_16BIT);

                        // getMinBufferSize返回值不合法时，使用默认值
                        if (minBufSize % 4 != 0 || minBufSize < 1) {
                            minBufSize = 1024;
                        }

                        // In download mode a format change first closes the car stream with the
                        // pending data and a stop, so the next start carries the new rate.
                        if (player.pxcService.getPXCForCar().isPhoneIMAudioDownload2Car()) {
                            // 补发残留的数据
                            if (player.shortBuffer.position() > 0) {
                                ECP_P2C_AUDIO_TALKIE_DATA audioCmdData = new ECP_P2C_AUDIO_TALKIE_DATA(player.context);
                                audioCmdData.addAudioData(player.sendBuffer, player.shortBuffer.position() * 2);
                                player.pxcService.getPXCForCar().addSendCmdIfConnected(audioCmdData);
                                // 降低指针至起点，即完成数据重置。
                                ((Buffer) player.shortBuffer).rewind();
                            }
                            // 对应真正buffer停止发送后，补发一个停止音频包
                            ECP_P2C_AUDIO_STOP audio_stop = new ECP_P2C_AUDIO_STOP(player.context);
                            audio_stop.setAudioType(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_IM);
                            player.pxcService.getPXCForCar().addSendCmdIfConnected(audio_stop);
                            player.audioStarted = false;
                        }
                        if (player.audioTrack != null) {
                            player.audioTrack.flush();
                            player.audioTrack.stop();
                            player.audioTrack.release();
                        }

                        player.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                currentRate,
                                channelConfiguration,
                                AudioFormat.ENCODING_PCM_16BIT,
                                minBufSize,
                                AudioTrack.MODE_STREAM);

                        // On a failed init this frame is dropped and the track cleared, so the
                        // next frame tries creation again.
                        if (player.audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                            L.e("IMVoicePlayer", "Error: Can't init AudioRecord! Retry later.");
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException ignore) {
                            }
                            pcmFrame.release();
                            synchronized (player) {
                                player.audioTrack = null;
                            }
                            continue;
                        }

                        PXCForCar pxc = player.pxcService.getPXCForCar();
                        // A2DP is requested only when the car is connected and the audio is played
                        // on the phone.
                        if (pxc.isConnecting() && !pxc.isPhoneIMAudioDownload2Car()) {
                            pxc.sendAcquireBtA2dpCommand("im speaking.", MusicPlayerStatusManager.isOriginalPlaying());
                        }

                        // 暂停音乐播放。
                        MusicPlayerStatusManager.getInstance(player.context).pausePlayByIM();
                        player.playing = true;
                        player.speakingUserId = pcmFrame.getUserId();
                        OnImPlayingListener listener = player.playingListener;
                        if (listener != null) {
                            listener.onPlayImStart(player.speakingUserId);
                        }
                        // 更新audioCmd的各项参数
                        player.audioStartCmd.setSampleRateInHz(currentRate);
                        player.audioStartCmd.setChannelCnt(channelConfiguration);
                        player.audioStartCmd.setAudioFormat(AudioFormat.ENCODING_PCM_16BIT);

                        // The start command is sent here only in download mode; locally
                        // audioStarted is cleared, so no car stream stays marked open.
                        if (player.pxcService.getPXCForCar().isPhoneIMAudioDownload2Car()) {
                            // 假如没有发起开始音频帧，在播放前补发一个
                            if (!player.audioStarted) {
                                player.audioStartCmd.setBufferSize(3200);
                                player.pxcService.getPXCForCar().addSendCmdIfConnected(player.audioStartCmd);
                                player.audioStarted = true;
                            }
                        } else {
                            // 停止IM音频发送动作，若有。
                            player.audioStarted = false;
                        }

                        // play()可能抛出异常，在此处进行异常处理。
                        try {
                            player.audioTrack.play();
                        } catch (Throwable e) {
                            L.e("IMVoicePlayer", e);
                            pcmFrame.release();
                            synchronized (player) {
                                player.audioTrack = null;
                            }
                            continue;

                        }
                    }

                    pcmBuffer = pcmFrame.getFrame();
                    pcmSize = pcmBuffer.length;

                    writeBytes += pcmSize;

                    // In download mode nothing is written to the AudioTrack; samples are collected
                    // and sent to the car in blocks.
                    if (player.pxcService.getPXCForCar().isPhoneIMAudioDownload2Car()) {
                        // 假如尚未发送开始音频帧，先进行发送动作。
                        if (!player.audioStarted) {
                            player.pxcService.getPXCForCar().addSendCmdIfConnected(player.audioStartCmd);
                            player.audioStarted = true;
                        }

                        // A frame that does not fit sends the pending data first rather than being
                        // split; only a frame larger than the 3200-short buffer is skipped.
                        if (player.shortBuffer.remaining() < pcmBuffer.length && player.shortBuffer.position() > 0) {
                            ECP_P2C_AUDIO_TALKIE_DATA pendingCmdData = new ECP_P2C_AUDIO_TALKIE_DATA(player.context);
                            pendingCmdData.addAudioData(player.sendBuffer, player.shortBuffer.position() * 2);
                            player.pxcService.getPXCForCar().addSendCmdIfConnected(pendingCmdData);
                            ((Buffer) player.shortBuffer).rewind();
                        }
                        // The copy happens only when the whole frame fits, so frames are never
                        // split across two packets.
                        if (player.shortBuffer.remaining() >= pcmBuffer.length) {
                            player.shortBuffer.put(pcmBuffer, 0, pcmBuffer.length);
                        }
                        // 假如数据已至构造尺寸，直接发出。
                        if (player.shortBuffer.position() >= 3200) {
                            ECP_P2C_AUDIO_TALKIE_DATA audioCmdData = new ECP_P2C_AUDIO_TALKIE_DATA(player.context);
                            audioCmdData.addAudioData(player.sendBuffer, player.shortBuffer.position() * 2);
                            player.pxcService.getPXCForCar().addSendCmdIfConnected(audioCmdData);
                            // 降低指针至起点，即完成数据重置。
                            ((Buffer) player.shortBuffer).rewind();
                        }
                    } else {
                        // 假如音频设置和现有音量不匹配的情况下，再次重设音频播放音量信息
                        float volume = player.volume;
                        // The volume is reapplied here only when it changes, since setVolume can
                        // arrive before the track exists; currentVolume starts at -1 so the first
                        // frame always applies it.
                        if (currentVolume != volume) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                player.audioTrack.setVolume(volume);
                            } else {
                                player.audioTrack.setStereoVolume(volume, volume);
                            }
                            currentVolume = volume;
                        }
                        // 停止IM音频发送动作，若有。
                        player.audioStarted = false;
                        // 直出audioTrack流程
                        player.audioTrack.write(pcmBuffer, 0, pcmBuffer.length);
                    }
                    // Returns the frame to the shared pool once its samples have been copied or
                    // written.
                    pcmFrame.release();
                } else {
                    // 暂停此队列的数据
                    pcmFrame.release();
                    OnImPlayingListener listener = player.playingListener;
                    if (listener != null) {
                        listener.onPlayImPause();
                    }
                }
            }
        }
        // Reached only after the entry is released, when the outer loop sees isReleased.
        L.d("IMVoicePlayer", "exit im voice player!");
    }

}
