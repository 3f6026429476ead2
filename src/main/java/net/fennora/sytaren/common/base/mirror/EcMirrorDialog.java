/*
 * Provides a MirrorDialog base whose content width is a share of the display width and which
 * follows theme changes while it is shown. onShow registers a theme listener with ThemeManager and
 * onDismiss removes it, forwarding each change to the overridable onThemeChanged. The
 * setContentView overloads wrap a layout or view in FrameLayout parameters built from that width,
 * getDialogHeight and a gravity that defaults to centre.
 */
package net.fennora.sytaren.common.base.mirror;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.OrientationManager;

public class EcMirrorDialog extends MirrorDialog {

    /**
     * A field rather than a fresh instance, so the very listener added in onShow is the one
     * removed in onDismiss.
     */
    private final OnThemeChangedListener themeListener = new OnThemeChangedListener() {
        @Override
        public void onThemeChanged(Theme theme) {
            EcMirrorDialog.this.onThemeChanged(theme);
        }
    };

    public EcMirrorDialog(DialogContainer dialogContainer) {
        super(dialogContainer);
    }

    /**
     * The share is 0.38 in landscape when the mirror screen type is 1, 0.45 in other landscape
     * cases and 0.78 in portrait. For example, 1920 px in landscape with type 1 gives 729, since
     * 729.6 is truncated. It falls back to MATCH_PARENT when resources are null or anything
     * throws.
     */
    private int getDialogWidth() {
        try {
            Resources res = getResources();
            if (res == null) {
                return ViewGroup.LayoutParams.MATCH_PARENT;
            }
            DisplayMetrics displayMetrics = res.getDisplayMetrics();
            return (int) (displayMetrics.widthPixels * (OrientationManager.get().isLand(getContext()) ?
                    ( OrientationManager.get().getMirrorScreenType() == 1 ?
                            0.38f : 0.45f ) : 0.78f));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Subclasses override this to fix the height; by default the dialog wraps its content.
     */
    protected int getDialogHeight(){
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onDismiss(int dialogResult) {
        super.onDismiss(dialogResult);
        ThemeManager.get().removeThemeChangeListener(getContext(), themeListener);
    }

    @Override
    public void onShow() {
        super.onShow();
        ThemeManager.get().addThemeChangeListener(getContext(), themeListener);
    }

    public void onThemeChanged(Theme theme) {
    }

    protected void setContentView(int layoutId) {
        setContentView(layoutId, Gravity.CENTER);
    }

    protected void setContentView(int layoutId, int gravity) {
        int width = getDialogWidth();
        int height = getDialogHeight();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        lp.gravity = gravity;
        setContentView(layoutId, lp);
    }

    protected void setContentView(View view) {
        setContentView(view, Gravity.CENTER);
    }

    protected void setContentView(View view, int gravity) {
        int width = getDialogWidth();
        int height = getDialogHeight();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        lp.gravity = gravity;
        setContentView(view, lp);
    }
}
