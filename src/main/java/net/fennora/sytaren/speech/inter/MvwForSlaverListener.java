package net.fennora.sytaren.speech.inter;

import net.fennora.sytaren.speech.presenter.VoiceSlaver;

/**
 * A command handler that also answers global wake-word commands (MvWDispatcher).
 */
public interface MvwForSlaverListener {
    /**
     * The code of the result tells whether the command was handled.
     */
    VoiceSlaver.ProcessResult dispatchMvw(String command);

    String getStatFriendlyName();
}
