/*
 * Forwards speech PCM from the TXZ platform to the car as voice-recognition audio commands, and
 * keeps a voice-active flag that its owner sets. Audio is sent only while the car link reports it
 * is connecting; otherwise it is logged and dropped.
 */
package net.fennora.sytaren.speech.txz;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_VR_DATA;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.L;

/**
 * Plays what the TXZ platform says: its PCM goes to the car as voice audio while linked.
 */
public class TxzPlayerBuilder {
    private static final String TAG = "TxzPlayerBuilder";
    private boolean voiceActive;

    public synchronized void onVoiceStateChanged(boolean active) {
        voiceActive = active;
    }

    public synchronized boolean isVoiceActive() {
        return voiceActive;
    }

    public void playPCMData(byte[] data) {
        // Null or empty buffers return before the car link is looked up.
        if (data == null || data.length == 0) {
            return;
        }
        PXCForCar pxc = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        // When not connecting, the chunk is not queued; only its size is logged.
        if (pxc.isConnecting()) {
            ECP_P2C_AUDIO_VR_DATA cmd = new ECP_P2C_AUDIO_VR_DATA(MainApplication.getInstance());
            // The whole array is sent, with its full length as the count.
            cmd.setAudioData(data, data.length);
            pxc.addSendCmdIfConnected(cmd);
        } else {
            L.d(TAG, "drop pcm " + data.length + " when not connected");
        }
    }

    public void onCarVrSpeakEnd() {
        L.d(TAG, "onCarVrSpeakEnd");
    }

    public void onStopSpeak() {
        L.d(TAG, "onStopSpeak");
    }
}
