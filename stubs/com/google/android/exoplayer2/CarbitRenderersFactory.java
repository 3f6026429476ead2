// Stand-in for a vendor fork's ExoPlayer renderers factory (com.google.android.exoplayer2.CarbitRenderersFactory),
// which is not in the served ExoPlayer 2.19.1: the served DefaultRenderersFactory whose audio goes
// through a CarbitUsbAndAudioSink, kept so that the player's volume reaches it.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.CarbitUsbAndAudioSink;

import net.fennora.sytaren.sdk_communication.ECP_AUDIO_TYPE;

public class CarbitRenderersFactory extends DefaultRenderersFactory {
    private final ECP_AUDIO_TYPE audioType;
    private CarbitUsbAndAudioSink sink;

    public CarbitRenderersFactory(Context context, ECP_AUDIO_TYPE audioType) {
        super(context);
        this.audioType = audioType;
    }

    @Override
    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
                                       boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
        AudioSink base = super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams, enableOffload);
        sink = new CarbitUsbAndAudioSink(base, audioType);
        return sink;
    }

    /**
     * The sink of the renderers built last, null before the player is built.
     */
    public CarbitUsbAndAudioSink getMidetoUsbAndAudioSink() {
        return sink;
    }
}
