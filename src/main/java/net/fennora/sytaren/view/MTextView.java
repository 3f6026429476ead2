/*
 * Text view that lets long text wrap at any character. setMText inserts a zero-width space between
 * characters before showing the text, and getMText returns the text as it was passed, without
 * those spaces.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view for long mixed Chinese/Latin text: setMText breaks the text at any character, so a
 * long Latin word or URL does not leave the line ends ragged.
 */
public class MTextView extends AppCompatTextView {

    /**
     * Kept separately because getText returns the text with the inserted spaces; a null argument
     * is stored as "".
     */
    private CharSequence mText = "";

    public MTextView(Context context) {
        super(context);
    }

    public MTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMText(CharSequence text) {
        mText = text == null ? "" : text;
        // Twice the length is enough for one inserted space per character.
        StringBuilder builder = new StringBuilder(mText.length() * 2);
        for (int i = 0; i < mText.length(); i++) {
            char c = mText.charAt(i);
            // No space is added after the last character, after a line break, or between the two
            // halves of a surrogate pair; a space there would split an emoji or any other
            // character outside the basic plane.
            builder.append(c);
            // a zero-width space after every character lets the line break anywhere
            if (c != '\n' && i < mText.length() - 1 && !Character.isSurrogatePair(c, mText.charAt(i + 1))) {
                builder.append('\u200B');
            }
        }
        // Only characters are copied into the builder, so spans in a Spanned argument are not
        // kept.
        setText(builder);
    }

    public CharSequence getMText() {
        return mText;
    }
}
