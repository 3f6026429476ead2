package net.fennora.custom.home.palace_grid;

import android.os.Bundle;

/**
 * Lets a grid item open a layer through the host that shows the grid.
 */
public interface OnLayerActionListener {
    void onAddLayer(Class<?> clazz, Bundle arguments);

    /**
     * The three calls match IPalaceGridHolder's addLayer, replaceLayer and replaceAllLayer.
     */
    void onReplaceLayer(Class<?> clazz, Bundle arguments);

    void onReplaceAllLayer(Class<?> clazz, Bundle arguments);
}
