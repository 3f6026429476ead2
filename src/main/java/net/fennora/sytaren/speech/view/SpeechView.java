package net.fennora.sytaren.speech.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.fennora.sytaren.theme.Theme;

/**
 * The background of the phone's speech page. disablePack drops the pack (voice pack) entry it
 * shows on the simple page.
 */
public class SpeechView extends FrameLayout {
    /**
     * Starts enabled. disablePack turns it off, and nothing here turns it back on.
     */
    private boolean packEnabled = true;

    public SpeechView(Context context) {
        super(context);
    }

    public SpeechView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void disablePack() {
        packEnabled = false;
    }

    public boolean isPackEnabled() {
        return packEnabled;
    }

    /**
     * The theme is not read here; the view is only redrawn.
     */
    public void onThemeChanged(Theme theme) {
        invalidate();
    }
}
