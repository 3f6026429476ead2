package net.fennora.sytaren.speech.inter;

import net.fennora.sytaren.speech.presenter.VoiceSlaver;

/**
 * A handler that offers a list of choices; a wake word equal to entry i selects it.
 */
public interface MvwForMulSelectListener extends MvwForSlaverListener {
    String[] getMulSelectArray();

    /**
     * selectedIndex is the position in getMulSelectArray().
     */
    VoiceSlaver.ProcessResult onMulSelect(int selectedIndex);

    /**
     * Such a handler takes no other wake words: None.
     */
    @Override
    default VoiceSlaver.ProcessResult dispatchMvw(String command) {
        // Each call returns a new result with no text and no object.
        return new VoiceSlaver.ProcessResult() {
            @Override
            public VoiceSlaver.ProcessResultCode getResult() {
                return VoiceSlaver.ProcessResultCode.None;
            }

            @Override
            public String getTTS() {
                return null;
            }

            @Override
            public Object getObject() {
                return null;
            }
        };
    }
}
