/*
 * Plays TTS entries through Android TextToSpeech for text, or through a blocking AudioTrack for
 * raw PCM, while tracking one current entry. speechSpeak stores the entry, may mirror its text to
 * the car, and then either plays the PCM on the calling thread or queues the text with
 * TextToSpeech. The UtteranceProgressListener callbacks onStart, onDone and onError report Start,
 * End or Interrupted to TTSPresenter, clear the entry, and request or give up STREAM_MUSIC audio
 * focus. stopSpeak clears the same shared playEntry and playState. initTTS must run before any
 * text entry or stop, because it creates the TextToSpeech instance those paths use.
 */
package net.fennora.sytaren.speech.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_VR_TTS_TEXT;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.engine.IEngineTTS;
import net.fennora.sytaren.speech.engine.OnSetRoleResultListener;
import net.fennora.sytaren.speech.model.VoiceResourceEntity;
import net.fennora.sytaren.speech.presenter.TTSPlayEntry;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.tts.IFlytekTTS;
import net.fennora.sytaren.speech.tts.TTS_SPEAK_LEVEL;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class DefaultTTS extends UtteranceProgressListener implements TextToSpeech.OnInitListener, IEngineTTS {
    private static final String logTag = "DefaultTTS";
    private TextToSpeech tts;
    /**
     * The entry currently being spoken. It is null when idle, and the callbacks ignore events
     * while it is null.
     */
    private TTSPlayEntry playEntry;
    /**
     * Zero means idle and one means speaking. Only onStart sets it to one.
     */
    private int playState = 0;
    /**
     * Counts downward, so sequences sent to the car are -1, -2, -3 and so on.
     */
    private final AtomicInteger sequence = new AtomicInteger(0);
    /**
     * Produces utterance IDs 1, 2, 3 and so on for each text request, which come back in the
     * progress callbacks.
     */
    private final AtomicInteger utteranceCounter = new AtomicInteger(0);
    /**
     * Focus type given up after playback. It matches the STREAM_MUSIC type requested before
     * playback.
     */
    private int audioFocusType = AudioManager.STREAM_MUSIC;

    @Override
    public TTSPlayEntry getCurrentPlayEntry() {
        return playEntry;
    }

    @Override
    public int getPlayState() {
        return playState;
    }

    @Override
    public void initTTS(Context context) {
        L.d(logTag, "initTTS ");
        // Passing this as the OnInitListener means onInit configures the engine once it is ready,
        // and the engine is not usable before that.
        TextToSpeech tts = new TextToSpeech(context, this);
        this.tts = tts;
        tts.setOnUtteranceProgressListener(this);
    }


    @Override
    public void onDone(String s) {
        L.d(logTag, "onDone "+s);
        // The state is reset before the entry check, so a stray onDone still marks the engine
        // idle.
        playState = 0;
        L.d(logTag, "onComplete");
        if (playEntry != null) {
            TTSPresenter.getPresenter(MainApplication.getInstance()).callTTSPlayEntryStatusChange(playEntry, TTSPresenter.TTSPlayStatus.End);
            playEntry = null;
        }
        // When the car is receiving the phone's TTS audio, focus is kept rather than given up.
        if (!PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isPhoneTTSAudioDownload2Car()) {
            MusicPlayerStatusManager.getInstance(MainApplication.getInstance()).abandonAudioFocusBySelf(audioFocusType, "TTSPlay");
        }
    }

    @Override
    public void onEngineEnd() {
        // Ending the engine interrupts any current entry, in the same way as release.
        stopSpeak();
    }

    @Override
    public void onError(String s) {
        L.d(logTag, "onError "+s);
        if (playEntry != null) {
            playState = 0;
            TTSPresenter.getPresenter(MainApplication.getInstance()).callTTSPlayEntryStatusChange(playEntry, TTSPresenter.TTSPlayStatus.Interrupted);
            playEntry = null;
        }
        if (!PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isPhoneTTSAudioDownload2Car()) {
            MusicPlayerStatusManager.getInstance(MainApplication.getInstance()).abandonAudioFocusBySelf(audioFocusType, "TTSPlay");
        }
    }


    @Override
    public void onInit(int status) {
        L.d(logTag, "status = " + status);
        // A failed init leaves pitch, rate and language unset. A missing or unsupported default
        // language is only logged, and speaking is still attempted.
        if (status == TextToSpeech.SUCCESS) {
            tts.setPitch(1.0f);
            //语速
            tts.setSpeechRate(1.0f);
            int result = tts.setLanguage(Locale.getDefault());
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                L.e(logTag, "数据不支持");
            }
        }
    }

    @Override
    public void onStart(String s) {
        L.d(logTag, "onStart "+s);
        if (playEntry != null) {
            // Focus is requested here again, because the callback marks when the engine actually
            // begins to play.
            playState = 1;
            TTSPresenter.getPresenter(MainApplication.getInstance()).callTTSPlayEntryStatusChange(playEntry, TTSPresenter.TTSPlayStatus.Start);
            MusicPlayerStatusManager.getInstance(MainApplication.getInstance()).requestAudioFocusBySelf(AudioManager.STREAM_MUSIC, AudioManager.STREAM_MUSIC, "TTSPlay");
        } else {
            L.e(logTag, "playEntry alReady stop !");
        }
    }

    @Override
    public void release() {
        stopSpeak();
    }

    @Override
    public int speechSpeak(TTSPlayEntry playEntry) {
        // The entry is stored before any check, so even the empty-content case briefly counts as
        // current.
        this.playEntry = playEntry;
        Context context = MainApplication.getInstance();
        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        if (playEntry != null) {
            PXCForCar pxcForCar1 = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
            // Only SELF-level entries with non-empty text are mirrored as on-screen text, and only
            // to cars that support it. The command is sent only if setText accepts the text.
            if (playEntry.playLevel() == TTS_SPEAK_LEVEL.SELF
                    && pxcForCar1.isSupportSpeechVrShowText()
                    && !TextUtils.isEmpty(playEntry.ttsContentHead())) {
                ECP_P2C_VR_TTS_TEXT ecp_p2C_vr_tts_text = new ECP_P2C_VR_TTS_TEXT(MainApplication.getInstance());
                if (ecp_p2C_vr_tts_text.setText(playEntry.ttsContentHead())) {
                    // Each mirrored text gets a fresh negative sequence number from the shared
                    // counter.
                    ecp_p2C_vr_tts_text.setSequence(sequence.decrementAndGet());
                    ecp_p2C_vr_tts_text.setTextFrom(2);
                    pxcForCar1.addSendCmdIfConnected(ecp_p2C_vr_tts_text);
                }
            }
            // Nothing to play: Start and End are reported back to back and 0 is returned without
            // requesting audio focus. The notifications use the parameter, which is still non-null
            // here.
            if (TextUtils.isEmpty(playEntry.ttsContentHead()) && playEntry.getPCMData() == null) {
                L.d(logTag, "onStart");
                TTSPresenter.getPresenter(context).callTTSPlayEntryStatusChange(playEntry, TTSPresenter.TTSPlayStatus.Start);
                L.d(logTag, "onEnd");
                this.playEntry = null;
                TTSPresenter.getPresenter(context).callTTSPlayEntryStatusChange(playEntry, TTSPresenter.TTSPlayStatus.End);
                return 0;
            }
            // Focus is requested before either playback path begins.
            MusicPlayerStatusManager.getInstance(MainApplication.getInstance()).requestAudioFocusBySelf(AudioManager.STREAM_MUSIC, AudioManager.STREAM_MUSIC, "TTSPlay");
            final TTSPlayEntry.PcmData pcmData = playEntry.getPCMData();
            if (pcmData != null) {
                L.d(logTag, "onStart");
                TTSPresenter.getPresenter(context).callTTSPlayEntryStatusChange(playEntry, TTSPresenter.TTSPlayStatus.Start);
                final byte[] b = pcmData.data;
                // PCM data is assumed to be 16 kHz, mono, 16-bit. A different format would play at
                // the wrong speed.
                int mSampleRate = 16000;
                int channels = AudioFormat.CHANNEL_OUT_MONO;
                int codeFormat = AudioFormat.ENCODING_PCM_16BIT;
                int mMinBufferSize = AudioTrack.getMinBufferSize(mSampleRate, channels, codeFormat);
                int streamType = AudioManager.STREAM_MUSIC;
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // With Bluetooth SCO active, and the settings not supporting wake-up while
                // Bluetooth is connected, audio is routed to the voice-call stream instead of
                // music.
                if (null != audioManager && audioManager.isBluetoothScoOn() && !EngineManager.getSettings().supportWakeupAndBlueToothIsConnected()) {
                    streamType = AudioManager.STREAM_VOICE_CALL;
                }
                final AudioTrack audioTrack = new AudioTrack(streamType, mSampleRate,
                        channels, codeFormat, mMinBufferSize, AudioTrack.MODE_STREAM);

                try {
                    // 设置音量
                    float maxVolume = audioTrack.getMaxVolume();
                    // The saved volume setting runs from 0 to 100. Missing or out-of-range values
                    // count as 100, which is full volume.
                    int progress = SpUtil.getInt(context, "tts_setting_volume", 100);
                    if (progress < 0 || progress > 100) {
                        progress = 100;
                    }
                    // Logarithmic curve: factor = 1 - ln(101 - p) / ln(101). For p = 100 the
                    // factor is 1 - 0 = 1. For p = 0 it is 1 - 1 = 0. For p = 50 it is 1 -
                    // 3.93/4.62, about 0.15.
                    maxVolume *= (float) (1.0 - Math.log(101 - progress) / Math.log(101));
                    // setVolume is used above Lollipop. On Lollipop and below, the same gain is
                    // applied to both channels with setStereoVolume.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                        audioTrack.setVolume(maxVolume);
                    } else {
                        audioTrack.setStereoVolume(maxVolume, maxVolume);
                    }
                    audioTrack.play();
                    audioTrack.write(b, 0, b.length);
                    // Each mono 16-bit frame is 2 bytes, so b.length / 2 is the frame count passed
                    // on. This runs on the calling thread until playback finishes.
                    IFlytekTTS.blockUntilCompletion(audioTrack, b.length / 2, null);
                    audioTrack.stop();
                    audioTrack.release();

                } catch (Throwable e) {
                    // Any playback failure is only logged, so the code below still clears the
                    // entry and reports End.
                    L.e(logTag, e);
                }
                L.d(logTag, "onEnd");
                // The field is cleared, but End is still reported with the non-null parameter.
                this.playEntry = null;
                if (!PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isPhoneTTSAudioDownload2Car()) {
                    MusicPlayerStatusManager.getInstance(MainApplication.getInstance()).abandonAudioFocusBySelf(audioFocusType, "TTSPlay");
                }
                TTSPresenter.getPresenter(context).callTTSPlayEntryStatusChange(playEntry, TTSPresenter.TTSPlayStatus.End);
            } else {
                String ttsHead = playEntry.ttsContentHead();
                L.d(logTag, "speechSpeak " + ttsHead);
                //音高
                tts.setPitch(1.0f);
                //语速
                tts.setSpeechRate(1.0f);

                // With Bluetooth audio connected, half a second of silence is played first. This
                // blocks the caller before the text is queued.
                if (!pxcForCar.isPhoneTTSAudioDownload2Car() && BluetoothUtil.isBlueToothA2DPConnectedOrHeadsetConnected() && ttsHead != null) {
                    acquireTTSPlayEventForBlueTooth(0.5f);
                }
                // QUEUE_FLUSH drops any utterance still queued, so only the newest text plays. The
                // counter gives each request a distinct ID.
                tts.speak(ttsHead, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(utteranceCounter.incrementAndGet()));
                TTSPresenter.getPresenter(MainApplication.getInstance()).callTTSPlayEntryStatusChange(playEntry, TTSPresenter.TTSPlayStatus.Start);
            }

            // After either playback path, Bluetooth A2DP is requested from the car on these two
            // channels only, passing whether original music is playing.
            if (!pxcForCar.isPhoneTTSAudioDownload2Car() && BluetoothUtil.isBlueToothA2DPConnectedOrHeadsetConnected()) {
                if (ChannelUtil.isAHJH01Channel() || ChannelUtil.isAHJH03Channel()) {
                    //请求发声
                    pxcForCar.sendAcquireBtA2dpCommand("DefaultTTs", MusicPlayerStatusManager.isOriginalPlaying());
                }
            }
        }

        return 0;
    }

    @Override
    public void stopSpeak() {
        L.d(logTag, "stopSpeak");
        // Only an entry still in progress is interrupted. Without one the call does nothing, not
        // even tts.stop.
        if (playEntry != null) {
            Context context = MainApplication.getInstance();
            String text = playEntry.ttsContentHead();
            tts.stop();
            TTSPresenter.getPresenter(context).callTTSPlayEntryStatusChange(playEntry, TTSPresenter.TTSPlayStatus.Interrupted);
            playState = 0;
            L.d(logTag, "Stop 0 ,interrupt " + text);
            playEntry = null;
            if (!PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isPhoneTTSAudioDownload2Car()) {
                MusicPlayerStatusManager.getInstance(MainApplication.getInstance()).abandonAudioFocusBySelf(audioFocusType, "TTSPlay");
            }
        }
    }

    @Override
    public void onCarVrSpeakEnd() {

    }

    @Override
    public void setTTSRole(VoiceResourceEntity voiceResourceEntity, OnSetRoleResultListener listener) {

    }


    /**
     * Plays silence for about timeSecond seconds, blocking the caller, so a Bluetooth audio route
     * is active before real speech starts.
     */
    public void acquireTTSPlayEventForBlueTooth(float timeSecond) {
        int sampleRate = 16000; // 采样频率
        int channels = AudioFormat.CHANNEL_OUT_MONO; // 声道
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT; // 编码格式
        // A two-byte buffer holds exactly one 16-bit mono frame, so each write is one sample.
        int bufferSize = 2; // buffer大小

        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
        try {
            //写入空数据播放
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                L.e(logTag, "acquireTTSPlayEventForBlueTooth init");
                audioTrack.play();
                byte[] data = new byte[bufferSize];
                // One frame per pass, for timeSecond * 16000 passes. With 0.5 that is 8000 frames,
                // or half a second at 16 kHz.
                for (int i = 0; i < (int) (timeSecond * sampleRate);) {

                    audioTrack.write(data, 0, data.length);
                    IFlytekTTS.blockUntilCompletion(audioTrack, data.length / 2, null);
                    i++;
                }
                L.d(logTag, "write empty data audioTrack");
            } else {
                L.e(logTag, "Error: Cannot init AudioRecord!");
            }
        } catch (IllegalStateException e) {
            L.e(logTag, e);
        } finally {
            // The track is released on every path, including init failure and
            // IllegalStateException.
            audioTrack.release();
        }
    }
}
