package net.fennora.sytaren.speech.iflytek;

import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.txz.TxzShowingObject;

/**
 * A wake word of the iFlytek engine on its way to its handler. The type is the wake-up scene
 * (1 one word, 4 global); a handler's answer is spoken, then the after-runnable runs.
 */
public class IflytekProcessInterceptor implements IProcessInterceptor {
    /**
     * The type is not final, because setType can change the scene after construction.
     */
    private int type;
    private boolean intercepted;

    public IflytekProcessInterceptor(int scene) {
        this.type = scene;
    }

    /**
     * iFlytek wake words carry no showing object, no score and no dialog, so these return null, 0
     * and false.
     */
    @Override
    public TxzShowingObject getObject() {
        return null;
    }

    @Override
    public int getScore() {
        return 0;
    }

    @Override
    public boolean isInDialog() {
        return false;
    }

    @Override
    public boolean getInterceptState() {
        return intercepted;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void callBackInterceptor(String tts, boolean exit, Runnable afterRunnable) {
        // This flag is set first, so getInterceptState is true even when the text is empty or the
        // runnable throws.
        intercepted = true;
        // Null or empty text is not spoken, but the runnable still runs.
        if (tts != null && !tts.isEmpty()) {
            TTSPresenter.getPresenter().directionSpeak(tts);
        }
        // The runnable runs as soon as directionSpeak returns.
        if (afterRunnable != null) {
            afterRunnable.run();
        }
    }
}
