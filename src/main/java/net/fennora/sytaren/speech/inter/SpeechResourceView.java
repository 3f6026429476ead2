package net.fennora.sytaren.speech.inter;

import java.util.List;

import net.fennora.sytaren.speech.engine.OnSetRoleResultListener;
import net.fennora.sytaren.speech.model.VoiceResourceEntity;

/**
 * The voice pack page: the list, the voice in use, and switching to another.
 */
public interface SpeechResourceView {
    void onResourceLoaded(List<VoiceResourceEntity> data);

    void onLoadTittle(VoiceResourceEntity res);

    VoiceResourceEntity getLoadTittle();

    /**
     * The listener gets 0 when the voice was set and -1 otherwise.
     */
    void useSource(VoiceResourceEntity entity, OnSetRoleResultListener listener);
}
