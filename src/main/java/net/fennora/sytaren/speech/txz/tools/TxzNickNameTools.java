package net.fennora.sytaren.speech.txz.tools;

import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.utils.L;

/**
 * The TXZ platform reports the wake-up nickname the user gave it; it becomes the global wake word.
 */
public class TxzNickNameTools {
    public void onNickNameChanged(String nickName) {
        L.d("TxzNickNameTools", "onNickNameChanged " + nickName);
        // A null or empty nickname is only logged, and the current global wake word stays.
        if (nickName != null && !nickName.isEmpty()) {
            MVWPresenter.getInstance().setGlobalWord(nickName);
        }
    }
}
