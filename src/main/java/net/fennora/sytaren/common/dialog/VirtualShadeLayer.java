/*
 * Keeps a list of shown shades and mirrors it in child views. show detaches a shade's root view
 * from any old parent, adds it filling the layer, raises the layer above its siblings and then
 * calls onShow. dismiss removes the view and calls onDismiss, so the list and the children stay in
 * step only while changes go through these methods.
 */
package net.fennora.sytaren.common.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Layer over an activity's content that holds the shown shades. Main thread only.
 */
public class VirtualShadeLayer extends FrameLayout {
    /**
     * Shades in the order they were shown; a shade is held at most once, since show returns early
     * on a duplicate.
     */
    private final List<VirtualBaseShade> shades = new ArrayList<>();

    public VirtualShadeLayer(Context context) {
        this(context, null);
    }

    public VirtualShadeLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VirtualShadeLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void show(VirtualBaseShade shade) {
        if (shades.contains(shade)) {
            return;
        }
        View root = shade.getRootView();
        // A view can have only one parent, so addView would throw if the root still sat in another
        // group.
        if (root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        shades.add(shade);
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Raises the whole layer, not the single shade, over the activity's other content.
        bringToFront();
        shade.onShow();
    }

    void dismiss(VirtualBaseShade shade) {
        // remove returns false for a shade that is not shown, so a second dismiss does nothing and
        // onDismiss runs once per show.
        if (shades.remove(shade)) {
            removeView(shade.getRootView());
            shade.onDismiss();
        }
    }

    public void dismissAll() {
        // Iterates over a copy because dismiss removes from the list, which would break an
        // iterator over the list itself.
        for (VirtualBaseShade shade : new ArrayList<>(shades)) {
            dismiss(shade);
        }
    }

    boolean isShowing(VirtualBaseShade shade) {
        return shades.contains(shade);
    }
}
