/*
 * Wraps a ThirdAppManagerView that fills the whole panel and slides the panel sideways by
 * translationX between the two offsets given to setAnimParams. Both show and dismiss cancel any
 * running animation first. They then either animate over ANIM_DURATION or jump straight to the end
 * position, and they notify the listener at once, not when the slide finishes. The panel starts
 * GONE. onDestroy stops the animation, drops the listener and destroys the inner view.
 */
package net.fennora.sytaren.mirror;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.view.ThirdAppManagerView;

/**
 * Panel of the split-screen mirror: the phone apps that can be mirrored next to the car home
 * (ThirdAppManagerView). It slides in from (and out to) the horizontal offset set by
 * setAnimParams, and tells its listener when it shows and hides.
 */
public class SplitMirrorManagerView extends FrameLayout {

    public interface OnPageStatusChangedListener {
        void onShow();

        void onDismiss();
    }

    private static final long ANIM_DURATION = 250L;

    private final ThirdAppManagerView appManagerView;
    private OnPageStatusChangedListener statusChangedListener;
    /**
     * Both offsets are 0 until setAnimParams is called, so an animated show or dismiss before that
     * call does not move the panel.
     */
    private float hiddenTranslationX;
    private float shownTranslationX;

    public SplitMirrorManagerView(Context context) {
        this(context, null);
    }

    public SplitMirrorManagerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SplitMirrorManagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        appManagerView = new ThirdAppManagerView(context);
        addView(appManagerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setVisibility(GONE);
    }

    public void setOnPageStatusChangedListener(OnPageStatusChangedListener listener) {
        this.statusChangedListener = listener;
    }

    /**
     * Horizontal offsets of the hidden and the shown panel.
     */
    public void setAnimParams(float hiddenTranslationX, float shownTranslationX) {
        this.hiddenTranslationX = hiddenTranslationX;
        this.shownTranslationX = shownTranslationX;
    }

    public void show(boolean useAnim) {
        // Cancelling keeps a running slide-out from reaching its end action, which would hide the
        // panel right after it was shown.
        animate().cancel();
        setVisibility(VISIBLE);
        if (useAnim) {
            // The slide always restarts from the hidden offset, even when the panel is already
            // visible partway.
            setTranslationX(hiddenTranslationX);
            animate().translationX(shownTranslationX).setDuration(ANIM_DURATION).start();
        } else {
            setTranslationX(shownTranslationX);
        }
        if (statusChangedListener != null) {
            statusChangedListener.onShow();
        }
    }

    public void dismiss(boolean useAnim) {
        animate().cancel();
        // A panel that is not visible has nothing to animate, so it is hidden directly. On the
        // animated path, GONE is set only in the end action, so the slide-out stays visible until
        // it ends.
        if (useAnim && getVisibility() == VISIBLE) {
            animate().translationX(hiddenTranslationX).setDuration(ANIM_DURATION)
                    .withEndAction(() -> setVisibility(GONE)).start();
        } else {
            setVisibility(GONE);
        }
        if (statusChangedListener != null) {
            statusChangedListener.onDismiss();
        }
    }

    public void onThemeChanged(Theme theme) {
        setBackgroundColor(theme.color(R.color.c_bg));
        appManagerView.onThemeChanged(theme);
    }

    public void onDestroy() {
        animate().cancel();
        statusChangedListener = null;
        appManagerView.onDestroy();
    }
}
