package net.fennora.sytaren.common.inter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * Voice assistant constants and the items of its multiple-choice lists: an ItemEntry is one
 * choice, a CustomItem draws the choices of a domain (navigation, phone, apps ...).
 */
public class SpeechConstant {
    /**
     * The default wake-up name ("你好" + name wakes the assistant).
     */
    public static final String DEFAULT_WVW_WORDS = "小安";

    /**
     * The private constructor means this class only holds constants and nested types.
     */
    private SpeechConstant() {
    }

    public abstract static class ItemEntry {
        public abstract String getTitle();

        public abstract String getSubTitle();

        public abstract String getDescription();

        public abstract Drawable getDrawable(ImageView imageView);

        /**
         * What the assistant says for this choice.
         */
        public String ttsContent() {
            // The defaults chain: ttsContentHead falls back to ttsContent, and ttsContent falls
            // back to getTitle. Overriding getTitle alone therefore changes all three.
            return getTitle();
        }

        /**
         * The start of what the assistant says when it reads the choices.
         */
        public String ttsContentHead() {
            return ttsContent();
        }

        /**
         * Whether the numbers of the spoken text are read digit by digit.
         */
        public boolean replaceTTSNumber() {
            return false;
        }

        /**
         * Whether the choice at that row shows an image.
         */
        public boolean hasDrawable(int position) {
            return false;
        }

        /**
         * Whether known misread characters of the spoken text are corrected.
         */
        public boolean replaceTTSPinyinMistake() {
            return false;
        }
    }

    public abstract static class CustomItem {
        /**
         * The words searched for (kept in the search history).
         */
        public String keyWords;

        public abstract View bindView(Context context, ItemEntry entry, int position, View convertView);

        /**
         * 0 means the choices are not map places; see isMapType.
         */
        public int getCustomItemType() {
            return 0;
        }

        /**
         * The choices are map places (navi 2, home 4, company 8, as getCustomItemType tells), shown
         * on the separate selection page.
         */
        public boolean isMapType() {
            // Any non-zero type counts as a map place, so a type that is not a map place must stay
            // 0.
            return getCustomItemType() != 0;
        }

        /**
         * The default ignores the index; override it to mark the selected choice.
         */
        public void setSelectIndex(int selectIndex) {
        }

        /**
         * Item background on the car screen; null for the default.
         */
        public Drawable getMirrorItemBackGroundColor(Context context) {
            return null;
        }

        /**
         * Colour of the selected item on the car screen; 0 for the default.
         */
        public int getMirrorItemSelectedColor(Context context) {
            return 0;
        }
    }
}
