package net.fennora.sytaren.im.view.i;

/** Told when the screen configuration (orientation, size) changes. */
public interface ConfigChangeListener {
    /**
     * The new configuration is not passed in.
     */
    void onConfigChange();
}
