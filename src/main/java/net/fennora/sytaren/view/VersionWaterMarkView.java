/*
 * Text overlay at 30% opacity that takes no clicks or focus; it stays hidden until
 * setWaterMarkText gives it text, and hides again when the text is null or empty.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Faint text over the screen (e.g. a test build's version); no text hides it.
 */
public class VersionWaterMarkView extends AppCompatTextView {

    public VersionWaterMarkView(Context context) {
        this(context, null);
    }

    public VersionWaterMarkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VersionWaterMarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Not clickable or focusable, so touches and focus go to the views beneath it.
        setClickable(false);
        setFocusable(false);
        setAlpha(0.3f);
        // Starts GONE, so nothing shows before any text arrives.
        setVisibility(GONE);
    }

    public void setWaterMarkText(CharSequence text) {
        setText(text);
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }
}
