/*
 * Reply from an interceptor: text to speak, whether to exit, and a task to run afterwards.
 */
package net.fennora.sytaren.speech.txz.tmp;

public interface ITmpINLUInterceptorListener {
    void onIntercept(String tts, boolean exit, Runnable afterRunnable);
}
