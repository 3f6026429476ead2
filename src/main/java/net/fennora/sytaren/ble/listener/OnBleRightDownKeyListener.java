package net.fennora.sytaren.ble.listener;

/**
 * Takes the right key of the steering-wheel remote; true when handled.
 */
public interface OnBleRightDownKeyListener {
    /**
     * OnWrcKeyListener extends this, so its implementers must handle this key too.
     */
    boolean onRightDownKey(int keyCode);
}
