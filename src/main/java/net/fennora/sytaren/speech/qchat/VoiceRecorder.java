/*
 * Starts the shared recorder's IM recording with a callback that forwards byte PCM buffers to the
 * listener, and stops it by halting the recorder and clearing that callback. Only byte buffers
 * reach the listener; short buffers, volume, errors and start or end events are dropped.
 */
package net.fennora.sytaren.speech.qchat;

import android.content.Context;

import net.fennora.sytaren.common.RecordCallBack;
import net.fennora.sytaren.common.voice.record.RecordManager;

/**
 * Records a talkie message from the microphone and hands the PCM to the listener as it comes.
 */
public class VoiceRecorder {
    public interface OnPCM2MP3Listener {
        void onMP3Byte(byte[] data, int length, int position, boolean isStart, boolean isFinish);

        void onPCMByte(byte[] data, int len, int flags);
    }

    /**
     * The callback is set before recording starts so the first buffers already reach the listener;
     * a null listener records but receives nothing.
     */
    public void startRecord(Context context, boolean highFrequency, final OnPCM2MP3Listener listener) {
        RecordManager.getManager().setIMCallBack(new RecordCallBack() {
            @Override
            public void OnRecordError(int errorCode) {
            }

            @Override
            public void onVolumeChange(int volume) {
            }

            @Override
            public void recordBuffer(byte[] buf, int len, int freq, int ch) {
                if (listener != null) {
                    listener.onPCMByte(buf, len, 0);
                }
            }

            @Override
            public void recordBuffer(short[] buf, int len, int freq, int ch) {
            }

            // Buffers from recordBufferByCar go through the same byte path, so the listener cannot
            // tell them apart; flags are always 0.
            @Override
            public void recordBufferByCar(byte[] buf, int len, int freq, int ch) {
                recordBuffer(buf, len, freq, ch);
            }

            @Override
            public void recordStart(int freq, int ch) {
            }

            @Override
            public void recordEnd() {
            }

            @Override
            public boolean isReadShort() {
                return false;
            }
        });
        RecordManager.getManager().startIMRecorder(context, highFrequency);
    }

    public void stopIMRecorder(Context context) {
        RecordManager.getManager().stopIMRecorder(context);
        // Clearing the callback after stopping keeps any late buffers from reaching the old
        // listener.
        RecordManager.getManager().setIMCallBack(null);
    }
}
