package net.fennora.sytaren.system.inter;

/**
 * Keeps the moved row in view: at the list's start, its end, or at a position.
 */
public interface OnListMoveListener {
    void toStart();

    void toEnd();

    void moveToVisible(int position);
}
