/*
 * Declares the voice contract that VoiceBridge forwards. It covers instant-message voice playback,
 * text-to-speech in several overloads, the speech dialog, registration of speech choice listeners
 * and a Bluetooth reconnect hook. The int constants are named as values for the ttsType argument
 * of tts.
 */
package net.fennora.sytaren.bridge;

import java.util.List;
import java.util.Map;

import net.fennora.sytaren.common.inter.SpeechChoiceActionListener;
import net.fennora.sytaren.common.inter.SpeechConstant;

public interface VoiceBridgeInterface {

    /**
     * The four constants take the values 0 to 3 in order.
     */
    int TTS_TYPE_WECAHT = 0;
    int TTS_TYPE_DIRECTION = 1;
    int TTS_TYPE_NAVI = 2;
    int TTS_TYPE_NAVI_END = 3;
    void imEndPlay();
    void imSpeaking(String userId, byte[] data, int frequency, int channel);
    void imStartPlay();
    void imReleaseCache();
    void tts(int ttsType, String contents);
    void tts(int ttsType, int res);
    void ttsDirection(int res);
    void ttsDirection(String contents);
    void ttsDirection(int res, boolean keepOriginal);
    void ttsDirection(String contents, boolean keepOriginal);
    List<SpeechChoiceActionListener> getChoiceListener();
    Map<String,Boolean> getTopFollowOrNavMap();
    boolean isContainMap(boolean isContainSetting);
    boolean isSpeechAlive();
    boolean supportThirdApp();
    void dismissSpeechDialog();
    void showSpeechDialog(int type, int speechFrom, byte[] cacheByte);
    void toSpeechSpecialMulSelectPage(String searchParams, List<SpeechConstant.ItemEntry> itemEntries, SpeechConstant.CustomItem customItem, int currentPage);
    void unRegisterMulSpeechChoiceAction(SpeechChoiceActionListener listener);
    void clearAllCallBackWaitSpeechFinish();
    void registerSpeechChoiceAction(SpeechChoiceActionListener listener);
    void onBlueToothReConnect(boolean isSppConnection);
}
