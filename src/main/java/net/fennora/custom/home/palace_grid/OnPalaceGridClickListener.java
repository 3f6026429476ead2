/*
 * Receives the tapped grid itself, so a handler can read its key, title or attached object.
 */
package net.fennora.custom.home.palace_grid;

public interface OnPalaceGridClickListener {
    void onPalaceGridClick(PalaceGrid palaceGrid);
}
