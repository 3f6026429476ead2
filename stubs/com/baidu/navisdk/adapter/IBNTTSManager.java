// Stand-in for the Baidu navigation SDK (not served): hands the guidance speech to the app's player.
package com.baidu.navisdk.adapter;

public interface IBNTTSManager {
    interface IBNOuterTTSPlayerCallback {
        /**
         * Returns 1 when the text was taken.
         */
        int playTTSText(String speech, int preempt, String speechId);

        /**
         * 1 idle, 2 playing.
         */
        int getTTSState();
    }

    void initTTS(IBNOuterTTSPlayerCallback callback);
}
