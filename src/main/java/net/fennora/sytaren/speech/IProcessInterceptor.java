package net.fennora.sytaren.speech;

import net.fennora.sytaren.speech.txz.TxzShowingObject;

/**
 * Hands a wake word or recognised command to its handler and takes the handler's answer back:
 * callBackInterceptor reports the spoken reply and whether the dialog ends.
 */
public interface IProcessInterceptor {
    TxzShowingObject getObject();

    int getScore();

    boolean isInDialog();

    boolean getInterceptState();

    int getType();

    void setType(int type);

    void callBackInterceptor(String tts, boolean exit, Runnable afterRunnable);
}
