package net.fennora.custom.home.palace_grid;

public interface OnIconClickListener {
    /**
     * @return true when the click was handled
     */
    boolean onClick();
}
