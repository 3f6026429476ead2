package net.fennora.sytaren.speech.model;

/**
 * An iFlytek voice: its role number for the TTS engine.
 */
public class XfVoiceResourceEntity extends VoiceResourceEntity {
    private final int role;

    public XfVoiceResourceEntity(int id, int role, String name, String describe, int res, String url, int state) {
        super(id, name, describe, res, url, state);
        // Separate from id. The voice in use is found by matching the stored role.
        this.role = role;
    }

    public int getRole() {
        return role;
    }
}
