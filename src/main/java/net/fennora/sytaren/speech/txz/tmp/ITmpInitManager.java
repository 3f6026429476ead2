/*
 * Takes a listener for initialisation outcomes, and starts initialisation when doInitialize is
 * called.
 */
package net.fennora.sytaren.speech.txz.tmp;

public interface ITmpInitManager {
    void setInitListener(ITmpInitListener listener);

    void doInitialize();
}
