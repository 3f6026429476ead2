package net.fennora.sytaren.speech.inter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Words of the iFlytek wake-word engine that every page keeps: the words that cut the app's
 * speech short.
 */
public interface IXfMvwWords {
    /**
     * The list is unmodifiable, and adding a word at runtime throws. Change the list here instead.
     */
    List<String> strMVW_Interrupt_Words = Collections.unmodifiableList(Arrays.asList("停止播报", "别说了", "闭嘴"));
}
