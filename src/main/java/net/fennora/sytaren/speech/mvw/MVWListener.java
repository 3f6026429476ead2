package net.fennora.sytaren.speech.mvw;

import java.util.List;

import net.fennora.sytaren.speech.IProcessInterceptor;

/**
 * A page or card that answers wake-word commands while it is shown.
 */
public interface MVWListener {
    String getStatFriendlyName();

    List<String> getMvwWords();

    boolean mvwSuccess(String command, IProcessInterceptor interceptor);
}
