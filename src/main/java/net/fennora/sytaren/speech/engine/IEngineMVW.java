/*
 * Keeps an engine's wake words in layers: global words, the words of the current page, and the car
 * page's words or domains. startMVW, stopMVW and startConfirmMVW run the listening. A plain
 * MVWListener is wrapped so engines only deal with IBaseController.
 */
package net.fennora.sytaren.speech.engine;

import java.util.List;

import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.inter.IBaseController;
import net.fennora.sytaren.speech.mvw.MVWListener;
import net.fennora.sytaren.speech.mvw.MvwThresholdWord;

/**
 * Wake words of one engine: the global words, the words of the page on top, and the car's.
 */
public interface IEngineMVW {
    boolean initMVW(List<MvwThresholdWord> nicknames);

    boolean getInitState();

    int release();

    int removeMVWWords(List<String> words);

    int setCurrentPageMVWWords(List<MvwThresholdWord> thresholdWords);

    int setGlobalWord(List<MvwThresholdWord> globalWords);

    int setNickName(String currentUsername, String nickName);

    void onConnectReady();

    void onEngineEnd();

    void resetPageMvw();

    void setApplicationPageMvw(IBaseController controller);

    /**
     * A plain listener is taken as a controller without business types.
     */
    default void setApplicationPageMvw(MVWListener listener) {
        // A listener that already is a controller goes straight through, and so does null, since
        // casting null is allowed; the controller overload must therefore handle null itself.
        if (listener instanceof IBaseController || listener == null) {
            setApplicationPageMvw((IBaseController) listener);
            return;
        }
        // The wrapper asks the listener on each call, so getMvwWords reflects the listener's
        // current list rather than a copy taken here.
        setApplicationPageMvw(new IBaseController() {
            @Override
            public String[] getBizTypes() {
                // A wrapped listener belongs to no recogniser domain, so code reading getBizTypes
                // must allow null.
                return null;
            }

            @Override
            public String getStatFriendlyName() {
                return listener.getStatFriendlyName();
            }

            @Override
            public List<String> getMvwWords() {
                return listener.getMvwWords();
            }

            @Override
            public boolean mvwSuccess(String command, IProcessInterceptor interceptor) {
                return listener.mvwSuccess(command, interceptor);
            }
        });
    }

    void setCarPageMvwDomain(String[] domains);

    void setCarPageMvwWords(List<MvwThresholdWord> words);

    void startConfirmMVW();

    void startMVW();

    void stopMVW();
}
