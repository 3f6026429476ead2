package net.fennora.sytaren.im;

import net.fennora.sytaren.im.bean.IUser;

/**
 * Talkie state that screens read: mute, location reporting and who holds the microphone.
 */
public interface IStore {
    /** Playback of the room's voice is muted on this phone. */
    boolean isGMute();

    /** The user is online in a room and shares the location there. */
    boolean isReportLocation();

    /** 0 another member speaks, 1 nobody speaks, 2 the user speaks. */
    int getMicrophoneState();

    /**
     * The member whose speech is current; getMicrophoneState tells whether that is another member
     * or the user.
     */
    IUser getSpeakingUser();
}
