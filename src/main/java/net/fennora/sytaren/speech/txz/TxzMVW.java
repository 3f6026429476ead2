/*
 * Adapts the app's wake-word engine interface to the TXZ platform. Nickname, domain and wake
 * on/off calls go to the settings object from EngineManager.getSettings(). Page wake words are
 * only kept in a local list, and initialization only flips a flag. The class is a lazily built
 * singleton, and the methods that touch the flag or the list are synchronized on it.
 */
package net.fennora.sytaren.speech.txz;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.IBaseController;
import net.fennora.sytaren.speech.mvw.MvwThresholdWord;

/**
 * Wake words while the TXZ platform runs: the platform wakes on its nickname and on the domains
 * of the page shown, so words become nickname and domain updates.
 */
public class TxzMVW implements net.fennora.sytaren.speech.engine.IEngineMVW {
    private static TxzMVW instance;
    private boolean initialized;
    /**
     * Filled by setCurrentPageMVWWords and emptied by release, resetPageMvw and removeMVWWords.
     */
    private final List<String> pageWords = new ArrayList<>();

    public static synchronized TxzMVW getInstance() {
        if (instance == null) {
            instance = new TxzMVW();
        }
        return instance;
    }

    @Override
    public synchronized boolean initMVW(List<MvwThresholdWord> nicknames) {
        initialized = true;
        return true;
    }

    @Override
    public synchronized boolean getInitState() {
        return initialized;
    }

    @Override
    public synchronized int release() {
        initialized = false;
        pageWords.clear();
        return 0;
    }

    @Override
    public synchronized int removeMVWWords(List<String> words) {
        if (words != null) {
            pageWords.removeAll(words);
        }
        return 0;
    }

    @Override
    public synchronized int setCurrentPageMVWWords(List<MvwThresholdWord> thresholdWords) {
        // Replaces the words rather than adding to them, so a null list leaves the page with no
        // words. Each entry's getWord() is taken, and a null element would throw.
        pageWords.clear();
        if (thresholdWords != null) {
            for (MvwThresholdWord word : thresholdWords) {
                pageWords.add(word.getWord());
            }
        }
        return 0;
    }

    @Override
    public int setGlobalWord(List<MvwThresholdWord> globalWords) {
        return 0;
    }

    @Override
    public int setNickName(String currentUsername, String nickName) {
        // Only the nickname is forwarded; currentUsername is not used.
        EngineManager.getSettings().updateNickname(nickName);
        return 0;
    }

    @Override
    public void onConnectReady() {
    }

    @Override
    public void onEngineEnd() {
        // Ends the same way as release: the flag is turned off and the page words are dropped.
        release();
    }

    @Override
    public synchronized void resetPageMvw() {
        pageWords.clear();
    }

    @Override
    public void setApplicationPageMvw(IBaseController controller) {
        // The domains come from the controller's biz types; a null controller or null types leave
        // the current domain unchanged.
        if (controller != null && controller.getBizTypes() != null) {
            EngineManager.getSettings().updateCurrentDomain(controller.getBizTypes());
        }
    }

    @Override
    public void setCarPageMvwDomain(String[] domains) {
        if (domains != null) {
            EngineManager.getSettings().updateCurrentDomain(domains);
        }
    }

    @Override
    public void setCarPageMvwWords(List<MvwThresholdWord> words) {
        // Car pages share the same local page list as app pages.
        setCurrentPageMVWWords(words);
    }

    @Override
    public void startConfirmMVW() {
    }

    @Override
    public void startMVW() {
        EngineManager.getSettings().enableWakeup(true);
    }

    @Override
    public void stopMVW() {
        EngineManager.getSettings().enableWakeup(false);
    }
}
