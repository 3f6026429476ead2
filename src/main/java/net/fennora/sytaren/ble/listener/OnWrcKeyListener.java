package net.fennora.sytaren.ble.listener;

/**
 * Takes the keys of the steering-wheel remote (and the mini remote); the boolean keys answer
 * whether they were handled, the centre keys return what was done.
 */
public interface OnWrcKeyListener extends OnBleLeftDownKeyListener, OnBleRightDownKeyListener {
    boolean onLeftUpKey(int keyCode);

    boolean onRightUpKey(int keyCode);

    /**
     * Returns an int rather than a boolean, so callers learn what was done, not just whether.
     */
    int onCenterKey(int keyCode);

    boolean onMiniLeftKey(int keyCode);

    boolean onMiniRightKey(int keyCode);

    int onMiniCenterKey(int keyCode);
}
