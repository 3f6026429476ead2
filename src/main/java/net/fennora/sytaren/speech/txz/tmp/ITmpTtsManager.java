/*
 * Sets the voice model from an ITmpTTSModel and returns an int status code.
 */
package net.fennora.sytaren.speech.txz.tmp;

public interface ITmpTtsManager {
    int setTTSModel(ITmpTTSModel model);
}
