package net.fennora.sytaren.common.inter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import net.fennora.sytaren.common.entity.PageDataInfo;

/**
 * A multiple-choice list the voice assistant drives: it fills it, pages it, selects by voice and
 * closes it.
 */
public interface SpeechChoiceActionListener {

    /**
     * Pages that tell which kind of voice page they are.
     */
    interface VoicePageTypeListener {
        /**
         * SOURCE retention means the annotation is gone after compiling and is no longer present
         * at run time.
         */
        @Retention(RetentionPolicy.SOURCE)
        @interface VoicePageType {
        }

        @VoicePageType
        int getPageVoiceType();
    }

    /**
     * page and total give the list its position within all the choices.
     */
    void setItemData(List<SpeechConstant.ItemEntry> entries, SpeechConstant.CustomItem customItem, int page, int total);

    /**
     * Moves to another page; returns the new page (or a negative value when there is none).
     */
    int refreshItemData(int direction, int type);

    void setSelectedByVoice(int index);

    void resetSelectIndex();

    void exitSpeechMultiPage(boolean destroyVoice);

    /**
     * The default methods do nothing or return null, so only pages that need them override.
     */
    default void onVoiceState(boolean speaking) {
    }

    default PageDataInfo getPageInfo() {
        return null;
    }

    default void refreshText(String text) {
    }
}
