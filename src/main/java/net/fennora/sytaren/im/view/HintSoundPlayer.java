/*
 * Plays the short prompt tones for the talk feature, either by sending them to a connected car or
 * by playing them on the phone. playStart and playStop pick the clip, sample rate and channel
 * layout from the car connection state. They load each clip once into a static cache and pass it
 * to playWav. playWav either sends the PCM to the car as a VR start, data and stop sequence and
 * waits on a latch for the car's play-end event, or writes it to a local AudioTrack and polls the
 * play head. In both cases the calling thread is blocked while the tone plays.
 */
package net.fennora.sytaren.im.view;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.voice.record.RecordManager;
import net.fennora.sytaren.sdk_communication.CarAudioPlayEndDispatcher;
import net.fennora.sytaren.sdk_communication.ECP_AUDIO_TYPE;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_START;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_STOP;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_VR_DATA;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class HintSoundPlayer {

    /**
     * Each clip is read from its asset only while its field is still null, so a clip that loaded
     * once is never read again.
     */
    private static byte[] startSound;
    private static byte[] endSound;
    private static byte[] startSoundTxz;
    private static byte[] endSoundTxz;
    private static byte[] errorSound;
    private static byte[] errorSoundTxz;

    /**
     * Uses the car path only while the car is connecting and phone VR audio is routed to it.
     * Otherwise it plays locally, and does nothing if the audio service is unavailable.
     */
    private static void playWav(final Context context, final byte[] src, final int sampleRate, final int channelConfig, final int audioFormat) {
        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        if (pxcForCar.isConnecting() && pxcForCar.isPhoneVRAudioDownload2Car()) {
            {
                ECP_P2C_AUDIO_START cmd = new ECP_P2C_AUDIO_START(context);
                cmd.setAudioType(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_VR);
                cmd.setChannelCnt(channelConfig);
                cmd.setSampleRateInHz(sampleRate);
                cmd.setAudioFormat(audioFormat);
                pxcForCar.addSendCmdIfConnected(cmd);
            }
            {
                // The whole clip goes into one data command, placed between the start and stop
                // commands.
                int recvLen = src.length;
                ECP_P2C_AUDIO_VR_DATA voiceData = new ECP_P2C_AUDIO_VR_DATA(context);
                voiceData.setAudioData(src, recvLen);
                pxcForCar.addSendCmdIfConnected(voiceData);
            }
            {
                CountDownLatch latch = new CountDownLatch(1);
                ECP_P2C_AUDIO_STOP stop = new ECP_P2C_AUDIO_STOP(context);
                stop.setAudioType(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_VR);

                // Connection is checked again here; if it has dropped, no stop is sent and there
                // is no wait.
                if (pxcForCar.isConnecting()) {
                    long start = System.currentTimeMillis();
                    {
                        pxcForCar.addSendCmdIfConnected(stop);
                        OnCarPlayEnd onCarPlayEnd = new OnCarPlayEnd(latch);
                        try {
                            // The listener counts the latch down when the car reports that VR
                            // playback has ended. The finally block removes it even after an
                            // interrupt, and an interrupt ends the wait early and is swallowed.
                            CarAudioPlayEndDispatcher.get().addListener(onCarPlayEnd);
                            // wait at most 1s for the car to report the end of playback
                            synchronized (latch) {
                                latch.await(1000, TimeUnit.MILLISECONDS);
                            }
                            // then wait another 0.2s
                            synchronized (latch) {
                                // Object.wait on the latch monitor returns after 200 ms unless
                                // something notifies it, so this pause also runs after the car has
                                // already reported the end.
                                latch.wait(200);
                            }
                        } catch (InterruptedException ignored) {

                        } finally {
                            CarAudioPlayEndDispatcher.get().removeListener(onCarPlayEnd);
                        }
                    }
                    L.i(TalkingBaseView.TAG, "-------on playWav Completed------" + (System.currentTimeMillis() - start));
                } else {
                    L.e(TalkingBaseView.TAG, "on playWav Completed 1");
                }
            }
        } else {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
                        channelConfig, audioFormat);
                // While Bluetooth SCO is on, the tone uses the voice-call stream instead of the
                // music stream.
                boolean bOn = audioManager.isBluetoothScoOn();
                int streamType = AudioManager.STREAM_MUSIC;
                if (bOn) {
                    streamType = AudioManager.STREAM_VOICE_CALL;
                }
                AudioTrack track = new AudioTrack(streamType, sampleRate, channelConfig, audioFormat, bufferSize,
                        AudioTrack.MODE_STREAM);
                int systemVolume = SpUtil.getInt(context, "tts_setting_volume", 100);
                // Maps the 0–100 volume setting onto a logarithmic gain that is then scaled by the
                // track maximum. For example, 90 gives 1 - ln(10)/ln(100) = 0.5 and 0 gives 0. On
                // API 21 and below the gain is not applied.
                float log = (float) (1 - (Math.log(100 - systemVolume) / Math.log(100)));
                float volume = AudioTrack.getMaxVolume() * log;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    track.setVolume(volume);
                }
                try {
                    track.play();
                    track.write(src, 0, src.length);
                    // 16-bit samples: two bytes per frame position
                    final int totalSize = src.length / 2;
                    int currentPosition;
                    long buffTimeoutMilis = 0;
                    final long buffTimeoutLimite = 200;
                    int lastPosition = -1;
                    while ((currentPosition = track.getPlaybackHeadPosition()) < totalSize) {
                        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
                            break;
                        // Remaining play time in ms, clamped to 50–200. For example, 3200 frames
                        // left at 16000 Hz gives 200 ms, and the thread sleeps 150 ms. At 50 ms or
                        // less the loop ends without sleeping and leaves the rest to the track.
                        long waitTime = (totalSize - currentPosition) * 1000 / track.getSampleRate();
                        if (waitTime < 50) {
                            waitTime = 50;
                        } else if (waitTime > 200) {
                            waitTime = 200;
                        }
                        // A play head that has not moved adds up the wait times. With 200 ms steps
                        // the first repeat reaches 200, which is not over the limit, and the
                        // second reaches 400 and aborts.
                        if (currentPosition == lastPosition) {
                            buffTimeoutMilis += waitTime;
                            if (buffTimeoutMilis > buffTimeoutLimite) {
                                L.w(TalkingBaseView.TAG, "Waited unsuccessfully for " + buffTimeoutLimite + "ms " + "for AudioTrack to make progress, Aborting");
                                break;
                            }
                        } else {
                            buffTimeoutMilis = 0;
                        }
                        lastPosition = currentPosition;
                        if (waitTime > 50) {
                            try {
                                Thread.sleep(waitTime - 50);
                            } catch (InterruptedException ignored) {
                            }
                        } else {
                            break;
                        }
                    }
                    track.stop();
                    track.release();
                } catch (Throwable e) {
                    L.e(TalkingBaseView.TAG, e);
                }
            }
        }
    }

    /**
     * A DA car that is connecting gets the Txz clip at the configured sample rate. Otherwise the
     * phone plays the 16 kHz mono clip.
     */
    public static void playStart(Context context) {
        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        if (pxcForCar.isDAProduct() && pxcForCar.isConnecting()) {
            if (startSoundTxz == null) {
                startSoundTxz = RecordManager.getWavByte(context, "talkie_start_txz.wav");
            }
            playWav(context, startSoundTxz, getTxzSampleRate(), AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        } else {
            if (startSound == null) {
                startSound = RecordManager.getWavByte(context, "talkie_start.wav");
            }
            playWav(context, startSound, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        }
    }

    /**
     * The error flag chooses the stereo error clip (44.1 kHz locally) or the mono end clip (16 kHz
     * locally). A clip that failed to load stays null, is not played, and is read again on the
     * next call.
     */
    public static void playStop(Context context, boolean error) {
        if (error) {
            PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
            if (pxcForCar.isDAProduct() && pxcForCar.isConnecting()) {
                if (errorSoundTxz == null) {
                    errorSoundTxz = RecordManager.getWavByte(context, "talkie_error_txz.wav");
                }
                if (errorSoundTxz != null) {
                    playWav(context, errorSoundTxz, getTxzSampleRate(), AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                }
            } else {
                if (errorSound == null) {
                    errorSound = RecordManager.getWavByte(context, "talkie_error_txz.wav");
                }
                if (errorSound != null) {
                    playWav(context, errorSound, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                }
            }
        } else {
            PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
            if (pxcForCar.isDAProduct() && pxcForCar.isConnecting()) {
                if (endSoundTxz == null) {
                    endSoundTxz = RecordManager.getWavByte(context, "talkie_end_txz.wav");
                }
                if (endSoundTxz != null) {
                    playWav(context, endSoundTxz, getTxzSampleRate(), AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                }
            } else {
                if (endSound == null) {
                    endSound = RecordManager.getWavByte(context, "talkie_end.wav");
                }
                if (endSound != null) {
                    playWav(context, endSound, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                }
            }
        }
    }

    /**
     * Read from preferences on every call, with 22050 Hz as the default.
     */
    public static int getTxzSampleRate() {
        return SpUtil.getInt(MainApplication.getInstance(), "sample_rate_txz", 22050);
    }

    /**
     * Connects the play-end dispatcher to one playWav wait. Only VR-type end events release the
     * latch.
     */
    private static class OnCarPlayEnd implements CarAudioPlayEndDispatcher.ICarAudioPlayEndListener {

        private CountDownLatch latch;

        OnCarPlayEnd(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void onCarAudioPlayEnd(ECP_AUDIO_TYPE type) {
            if (latch != null && type == ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_VR) {
                try {
                    latch.countDown();
                    L.i(TalkingBaseView.TAG, "-------on onPlayEnd------");
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
