/*
 * Contract of a paged holder of palace grids. Callers change the grid list by object, key or
 * position, move the pager and size its items, and reach items through Messages. Layer calls and
 * the click, page and layout listeners carry item actions back to the host. release ends the
 * holder's use.
 */
package net.fennora.custom.home.palace_grid;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.regex.Pattern;

/**
 * What a palace grid page offers: its grid list, the pager view and messages to the items.
 */
public interface IPalaceGridHolder {
    void release();

    void addPalaceGridList(List<PalaceGrid> palaceGrids);

    void addPalaceGridList(int position, List<PalaceGrid> palaceGrids);

    void addPalaceGrid(PalaceGrid palaceGrid);

    void addPalaceGrid(int position, PalaceGrid palaceGrid);

    void removePalaceGrid(PalaceGrid palaceGrid);

    void removePalaceGrid(String palaceGridKey);

    void removePalaceGrid(int position);

    void movePalaceGrid(PalaceGrid palaceGrid, int toPosition);

    void movePalaceGrid(String palaceGridKey, int toPosition);

    void movePalaceGrid(int fromPosition, int toPosition);

    int findPositionWithPalaceGrid(PalaceGrid palaceGrid);

    int findPositionWithPalaceGrid(String palaceGridKey);

    int findPositionWithPalaceGrid(Pattern palaceGridKeyPattern);

    void setCurrentItem(int position);

    /**
     * The four-argument form also sets the vertical and horizontal gaps between items.
     */
    void setItemSize(int width, int height);

    void setItemSize(int width, int height, int verticalMargin, int horizontalMargin);

    void setHorizontalMinPageOffset(float horizontalMinPageOffset);

    int getCurrentItem();

    int getPageCount();

    void notifyDataSetChanged();

    void setOnLayoutChangedListener(OnLayoutChangedListener onLayoutChangedListener);

    void setOnPageChangeListener(OnPageChangeListener listener);

    void setOnLayerActionListener(OnLayerActionListener onLayerActionListener);

    void setOnPalaceGridClickListener(OnPalaceGridClickListener onPalaceGridClickListener);

    void setMessageHandler(Handler serviceHandler);

    /**
     * An item can be addressed by its grid or by the grid's key; sendMessage2AllItem sends one
     * Message to every item.
     */
    void sendMessage2Item(PalaceGrid palaceGrid, Message message);

    void sendMessage2Item(String palaceGridKey, Message message);

    void sendMessage2AllItem(Message message);

    void addLayer(Class<?> clazz, Bundle arguments);

    void replaceLayer(Class<?> clazz, Bundle arguments);

    void replaceAllLayer(Class<?> clazz, Bundle arguments);
}
