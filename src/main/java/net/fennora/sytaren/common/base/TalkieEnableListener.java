package net.fennora.sytaren.common.base;

/**
 * Told when the talkie (IM) function becomes available or unavailable.
 */
public interface TalkieEnableListener {
    /**
     * The flag is the new state after a change, not a toggle.
     */
    void onTalkieEnabled(boolean enabled);
}
