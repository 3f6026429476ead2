package net.fennora.sytaren.speech.txz;

/**
 * What runs after the platform has spoken a handler's answer.
 */
public class AfterRunnable implements Runnable {
    @Override
    public void run() {
    }
}
