/*
 * Recognition settings on the TXZ platform side: wake-up switches, the current domains, keywords
 * and nickname, and registered names for apps, channels, contacts and lists. It also takes an NLU
 * interceptor and a nickname listener, and opens or closes the dialog flow.
 */
package net.fennora.sytaren.speech.txz.tmp;

import net.fennora.sytaren.speech.txz.tools.TxzNickNameTools;

/**
 * The TXZ platform's recognition settings and dialog flow.
 */
public interface ITmpAsrManager {
    void enableWakeup(boolean enable);

    void enableWakeupAsr(boolean enable);

    void enableWakeupGlobal(boolean enable);

    void updateCurrentDomain(String[] domains);

    void updateWakeupKeywords(String[] keywords);

    void updateNickname(String nickname);

    void regAppNames(String[] apps);

    void regAudioChannel(String provider, String[] names);

    void regContactMobile(String[] contacts);

    void regListName(String provider, String[] names);

    void setNLUInterceptor(ITmpINLUInterceptor interceptor);

    void setNicknameListener(TxzNickNameTools nickNameTools);

    void openDialogFlow();

    void closeDialogFlow();
}
