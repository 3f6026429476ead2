/*
 * Playback events: begin, completed, interrupted, and progress out of a total.
 */
package net.fennora.sytaren.speech.inter;

public interface ITTSListener {
    void onTTSPlayBegin();

    void onTTSPlayCompleted();

    void onTTSPlayInterrupted();

    void onTTSProgressReturn(int progress, int total);
}
