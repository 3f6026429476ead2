package net.fennora.sytaren.speech.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * One line of recognised or spoken text that scrolls when it is longer than the view.
 */
public class MarqueeTextView extends AppCompatTextView {
    public MarqueeTextView(Context context) {
        this(context, null);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 repeats the marquee without end.
        setMarqueeRepeatLimit(-1);
    }

    /**
     * mode 1 scrolls once the text is shown; mode 2 shows it still.
     */
    public void setScrollText(String text, int mode) {
        setText(text);
        // Any mode other than 1 stops the scroll.
        setSelected(mode == 1);
    }

    /**
     * Reports focus as the selected state, so the marquee follows setSelected and not input focus.
     */
    @Override
    public boolean isFocused() {
        return isSelected();
    }
}
