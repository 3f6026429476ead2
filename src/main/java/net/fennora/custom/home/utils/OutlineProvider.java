package net.fennora.custom.home.utils;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class OutlineProvider {
    private OutlineProvider() {
    }

    /**
     * Clips the view to a rectangle with rounded corners of the given radius in pixels.
     */
    public static void clipRoundRect(View view, final float radius) {
        if (view == null) {
            return;
        }
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                // Uses the view's size when the outline is queried, not when the provider is set.
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        // A radius of 0 or less still sets the provider but leaves clipping off.
        view.setClipToOutline(radius > 0);
    }
}
