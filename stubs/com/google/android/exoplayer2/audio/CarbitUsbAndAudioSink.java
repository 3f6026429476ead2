// Stand-in for a vendor fork's ExoPlayer audio sink (com.google.android.exoplayer2.audio.CarbitUsbAndAudioSink),
// which is not in the served ExoPlayer 2.19.1: it forwards to the served sink (the phone's
// AudioTrack) and keeps the stream type and the volume it was given.
package com.google.android.exoplayer2.audio;

import net.fennora.sytaren.sdk_communication.ECP_AUDIO_TYPE;

public class CarbitUsbAndAudioSink extends ForwardingAudioSink {
    private final ECP_AUDIO_TYPE audioType;
    private float volume = 1f;

    public CarbitUsbAndAudioSink(AudioSink sink, ECP_AUDIO_TYPE audioType) {
        super(sink);
        this.audioType = audioType;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        super.setVolume(volume);
    }

    public float getVolume() {
        return volume;
    }

    public ECP_AUDIO_TYPE getAudioType() {
        return audioType;
    }
}
