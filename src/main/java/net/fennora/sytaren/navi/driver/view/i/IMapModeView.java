package net.fennora.sytaren.navi.driver.view.i;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A guidance screen that has two display modes: complex (all panels) and concise (map with the
 * turn card only), switched by a tap on the map or by voice.
 */
public abstract class IMapModeView extends RelativeLayout {
    /** The two display modes. */
    public enum Mode {
        COMPLEX,
        CONCISE
    }

    /**
     * Starts in COMPLEX until replaceMode is called.
     */
    private Mode mode = Mode.COMPLEX;

    public IMapModeView(Context context) {
        super(context);
    }

    public IMapModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IMapModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Switches to the mode and lays the panels out for it. */
    public void replaceMode(Mode mode) {
        // The mode is stored before the layout runs, so subclasses that read getMode see the new
        // value.
        this.mode = mode;
        resumeMode();
    }

    /** Lays the panels out again for the current mode (after the junction view came or went). */
    public void resumeMode() {
        // Anything other than CONCISE lays out the complex mode, including a null passed to
        // replaceMode.
        if (mode == Mode.CONCISE) {
            replaceConcise();
        } else {
            replaceComplex();
        }
    }

    public Mode getMode() {
        return mode;
    }

    /** Shows all panels. */
    public abstract void replaceComplex();

    /** Shows only the map and the turn card. */
    public abstract void replaceConcise();

    /** The "continue navigation" action (after the user moved the map). */
    public abstract void onContinueNavi();
}
