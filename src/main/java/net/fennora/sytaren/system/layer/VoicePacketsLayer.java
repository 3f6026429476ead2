package net.fennora.sytaren.system.layer;

import net.fennora.sytaren.speech.mirror.SpeechVoiceResourceSelectLayer;

/**
 * The voice packets (announcer voices) page of the settings and the personal centre: the voice
 * resource list of the speech part.
 */
public class VoicePacketsLayer extends SpeechVoiceResourceSelectLayer {
    /**
     * Only the tag differs from the speech part's list layer.
     */
    @Override
    public String TAG() {
        return "VoicePacketsLayer";
    }
}
