/*
 * Callbacks the voice presenter makes as a session moves from listening through recognition to an
 * answer, plus the hooks for a list of spoken choices.
 */
package net.fennora.sytaren.speech.inter;

import java.util.List;

import net.fennora.sytaren.common.inter.SpeechConstant;

/**
 * What the voice presenter shows: listening, the recognised text, the answer and choices.
 */
public interface IVoiceView {
    void hiddenSpeechImage();

    void onlyReadAction(String speakText);

    void supportAction(String response, String speakText, SpeechConstant.CustomItem customItem, List<SpeechConstant.ItemEntry> items, int singleSelect, int changeToPage);

    void unsupportAction(String response, String speakText, int errorCode, String ttsText);

    void recognizing();

    void recognized(String speakText, int threshold);

    void recognizedSuccess(String text);

    /**
     * Returns whether a choice was selected; SpeechLayer answers false when it shows no choices.
     */
    boolean speechSelect(int index);

    void monitorSelect(boolean enabled);

    void monitoring(int volume);

    void initFailed();

    void dismissMyDialog();

    void actionComplete(boolean isCard);

    void actionComplete(boolean isCard, boolean isClose);

    /**
     * SpeechLayer returns -2 when no choices are shown, and VoiceStateProxy returns 0 when no view
     * is shown.
     */
    int refreshMultiDialog(int start, int end);

    void resetMultiDialog();

    int getMulItemCount();

    /**
     * 2 for the phone's route page; 0 otherwise.
     */
    default int getPageVoiceType() {
        return 0;
    }
}
