package net.fennora.sytaren.navi.fragment.navi;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The talkie "push to speak" button of the phone's guidance screen (shown while in a room in the
 * concise mode); taps and long presses are handled by the guidance screen.
 */
public class NaviSpeakView extends AppCompatImageView {

    public NaviSpeakView(Context context) {
        this(context, null);
    }

    public NaviSpeakView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NaviSpeakView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Set here so the button takes taps and long presses whatever the layout attributes say.
        setClickable(true);
        setLongClickable(true);
    }
}
