package net.fennora.sytaren.ble.listener;

/**
 * Takes the left key of the steering-wheel remote; true when handled.
 */
public interface OnBleLeftDownKeyListener {
    /**
     * OnWrcKeyListener extends this, so its implementers must handle this key too.
     */
    boolean onLeftDownKey(int keyCode);
}
