/*
 * Builds the icon tint for grid items from three library colours.
 */
package net.fennora.custom.home.palace_grid;

import android.content.res.ColorStateList;
import android.content.res.Resources;

import net.fennora.custom.home.R;

public final class PalaceGridUtil {
    private PalaceGridUtil() {
    }

    /**
     * Icon tint: darkened while pressed, greyed while waiting (selected) or disabled, none
     * otherwise.
     */
    public static ColorStateList getImageTintList(Resources resources) {
        // ColorStateList uses the first row whose states all match, so pressed wins over selected
        // and selected over disabled. The negative attribute matches a view that is not enabled,
        // and the empty last row catches the rest with colour 0.
        return new ColorStateList(
                new int[][]{
                        {android.R.attr.state_pressed},
                        {android.R.attr.state_selected},
                        {-android.R.attr.state_enabled},
                        {}
                },
                new int[]{
                        resources.getColor(R.color.ripple_pressed, null),
                        resources.getColor(R.color.ripple_pause, null),
                        resources.getColor(R.color.ripple_disable, null),
                        0
                });
    }
}
