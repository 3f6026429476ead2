package net.fennora.sytaren.sdk_communication;

/**
 * The audio streams the phone plays on the car; the value is the "type" number in the audio
 * commands.
 */
public enum ECP_AUDIO_TYPE {
    ECP_AUDIO_TYPE_TTS(1),
    ECP_AUDIO_TYPE_VR(2),
    ECP_AUDIO_TYPE_MUSIC(3),
    ECP_AUDIO_TYPE_IM(4);

    private final int value;

    ECP_AUDIO_TYPE(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The type with this number, or null for an unknown number.
     */
    public static ECP_AUDIO_TYPE convert(int value) {
        for (ECP_AUDIO_TYPE type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        // Callers must handle null. For example, convert(0) and convert(5) both return null.
        return null;
    }
}
