/*
 * Keeps an ordered list of PalaceGrid entries as the data source of a PalaceGridPager and turns
 * each list edit into the matching adapter insert, remove or move notification. The constructor
 * installs the inner Adapter on the pager. That adapter builds each cell by reflectively
 * constructing the grid's itemClass with (Context, PalaceGrid), gives the item this holder, and
 * tags the created view with the item so later calls can find it again. Lookups by object, key or
 * key pattern scan the list in order and return the first match or -1. Messages reach live item
 * views through that view tag, and layer requests are forwarded to a caller-supplied listener.
 */
package net.fennora.custom.home.palace_grid;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.custom.home.LogUtil;
import net.fennora.custom.home.R;

public class PalaceGridHolder implements IPalaceGridHolder {

    private static final String TAG = "PalaceGridHolder";

    /**
     * Backing list shared by the adapter and every mutator; its order is the display order. The
     * add methods skip any grid already present by equals, while removal and lookup go by key.
     */
    private final List<PalaceGrid> palaceGridList = new ArrayList<>();
    private final PalaceGridPager pager;
    /**
     * One adapter for the holder's lifetime, so every mutation notifies through the same instance
     * the pager was given.
     */
    private final Adapter mAdapter = new Adapter();

    /**
     * Set through setOnPalaceGridClickListener; being protected, subclasses and same-package code
     * can read it.
     */
    protected OnPalaceGridClickListener mPalaceGridClickListener;
    private OnLayerActionListener mLayerActionListener;

    /**
     * The adapter is attached at once, so the pager sees a count of 0 until grids are added.
     */
    PalaceGridHolder(final PalaceGridPager pager) {
        this.pager = pager;
        pager.setAdapter(mAdapter);
    }

    private class Adapter extends PalaceGridPager.Adapter {

        @Override
        public int getCount() {
            return palaceGridList.size();
        }

        @Override
        public Object getItem(int position) {
            return palaceGridList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PalaceGrid palaceGrid = palaceGridList.get(position);
            if (convertView != null) {
                // A recycled view is kept only when its tagged item wraps an equal PalaceGrid;
                // otherwise a fresh item is built, so a cell never shows another grid's content.
                PalaceGridItem palaceGridItem = (PalaceGridItem) convertView.getTag(R.id.tag_palace_grid);
                if (palaceGridItem != null && palaceGridItem.palaceGrid.equals(palaceGrid)) {
                    return convertView;
                }
            }

            try {
                // getConstructor finds only public constructors, so itemClass needs a public
                // (Context, PalaceGrid) one. On any exception here or in onViewCreate the error is
                // logged and the incoming convertView, possibly null, is returned.
                Constructor<? extends PalaceGridItem> constructor = palaceGrid.itemClass.getConstructor(Context.class, PalaceGrid.class);
                PalaceGridItem palaceGridItem = constructor.newInstance(parent.getContext(), palaceGrid);
                // The holder is set before onViewCreate, so the item already has it while building
                // its view.
                palaceGridItem.setPalaceGridHolder(PalaceGridHolder.this);
                convertView = palaceGridItem.onViewCreate(LayoutInflater.from(parent.getContext()), parent);
                // This tag is what the reuse check above and both sendMessage2 methods read to get
                // from a view back to its item.
                convertView.setTag(R.id.tag_palace_grid, palaceGridItem);
            } catch (Exception e) {
                LogUtil.INSTANCE.e(TAG, e);
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so an item's id changes when it moves.
            return position;
        }
    }

    public List<PalaceGrid> getPalaceGridList() {
        return palaceGridList;
    }

    /////////////////////////////////////////////////////////////////////
    // 接档管理
    /////////////////////////////////////////////////////////////////////

    @Override
    public void release() {
        LogUtil.INSTANCE.d(TAG, "release()");
        // Clearing and then notifying lets the pager drop its cells; afterwards getMessageHandler
        // returns null until setMessageHandler is called again.
        palaceGridList.clear();
        mAdapter.notifyDataSetChanged();
        mMessageHandler = null;
    }

    /////////////////////////////////////////////////////////////////////
    // 宫格管理
    /////////////////////////////////////////////////////////////////////

    @Override
    public void addPalaceGridList(List<PalaceGrid> palaceGrids) {
        addPalaceGridList(palaceGridList.size(), palaceGrids);
    }

    @Override
    public void addPalaceGridList(int position, List<PalaceGrid> palaceGrids) {
        // Grids already in the list are filtered out first. Example: list [A, B], insert [B, C] at
        // 1 inserts only C, giving [A, C, B] and notifyItemRangeInserted(1, 1). A position outside
        // 0..size inserts nothing.
        if (palaceGrids.size() > 0) {
            List<PalaceGrid> paramPalaceGrids = new ArrayList<>();
            for (PalaceGrid palaceGrid : palaceGrids) {
                if (!palaceGridList.contains(palaceGrid)) {
                    paramPalaceGrids.add(palaceGrid);
                }
            }
            if (paramPalaceGrids.size() > 0 && position >= 0 && position <= palaceGridList.size()) {
                palaceGridList.addAll(position, paramPalaceGrids);
                mAdapter.notifyItemRangeInserted(position, paramPalaceGrids.size());
            }
        }
    }

    @Override
    public void addPalaceGrid(PalaceGrid palaceGrid) {
        addPalaceGrid(palaceGridList.size(), palaceGrid);
    }

    @Override
    public void addPalaceGrid(int position, PalaceGrid palaceGrid) {
        // A grid equal to one already present is ignored.
        if (palaceGridList.contains(palaceGrid)) {
            return;
        }

        if (position >= 0 && position <= palaceGridList.size()) {
            palaceGridList.add(position, palaceGrid);
        }
        mAdapter.notifyItemInserted(position);
    }

    @Override
    public void removePalaceGrid(PalaceGrid palaceGrid) {
        removePalaceGrid(palaceGrid.key);
    }

    @Override
    public void removePalaceGrid(String palaceGridKey) {
        // Finds the first entry whose key equals the given key; an unknown key leaves the list and
        // adapter untouched.
        int position = -1;
        for (int i = 0; i < palaceGridList.size(); i++) {
            PalaceGrid itemPalaceGrid = palaceGridList.get(i);
            if (itemPalaceGrid.key.equals(palaceGridKey)) {
                position = i;
                break;
            }
        }

        if (position != -1) {
            palaceGridList.remove(position);
            mAdapter.notifyItemRemoved(position);
        }
    }

    @Override
    public void removePalaceGrid(int position) {
        // Out-of-range positions are ignored.
        if (position >= 0 && position < palaceGridList.size()) {
            palaceGridList.remove(position);
            mAdapter.notifyItemRemoved(position);
        }
    }

    @Override
    public void movePalaceGrid(PalaceGrid palaceGrid, int toPosition) {
        // Looks the grid up by its key, not by equals.
        int position = findPositionWithPalaceGrid(palaceGrid);
        if (position != -1) {
            movePalaceGrid(position, toPosition);
        }
    }

    @Override
    public void movePalaceGrid(String palaceGridKey, int toPosition) {
        int position = findPositionWithPalaceGrid(palaceGridKey);
        if (position != -1) {
            movePalaceGrid(position, toPosition);
        }
    }

    @Override
    public void movePalaceGrid(int fromPosition, int toPosition) {
        // Both positions must index the current list; moving to the same position does nothing.
        if (fromPosition == toPosition || fromPosition < 0 || fromPosition >= palaceGridList.size() ||
                toPosition < 0 || toPosition >= palaceGridList.size()) {
            return;
        }

        // Remove then insert into the shortened list. Example: [A, B, C, D] moving 0 to 2 removes
        // A to give [B, C, D], then inserts at 2 to give [B, C, A, D], so A lands at index 2.
        PalaceGrid palaceGrid = palaceGridList.get(fromPosition);
        palaceGridList.remove(fromPosition);
        palaceGridList.add(toPosition, palaceGrid);

        mAdapter.notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public int findPositionWithPalaceGrid(PalaceGrid palaceGrid) {
        return findPositionWithPalaceGrid(palaceGrid.key);
    }

    @Override
    public int findPositionWithPalaceGrid(String palaceGridKey) {
        for (int i = 0; i < palaceGridList.size(); i++) {
            PalaceGrid itemPalaceGrid = palaceGridList.get(i);
            // The call is made on the argument, so a null key throws NullPointerException.
            if (palaceGridKey.equals(itemPalaceGrid.key)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int findPositionWithPalaceGrid(Pattern palaceGridKeyPattern) {
        for (int i = 0; i < palaceGridList.size(); i++) {
            PalaceGrid itemPalaceGrid = palaceGridList.get(i);
            // find() matches anywhere in the key: pattern "ab" matches key "xaby". Anchor with ^
            // and $ for a whole-key match.
            if (palaceGridKeyPattern.matcher(itemPalaceGrid.key).find()) {
                return i;
            }
        }
        return -1;
    }

    /////////////////////////////////////////////////////////////////////
    // 视图控制
    /////////////////////////////////////////////////////////////////////

    @Override
    public void setCurrentItem(int position) {
        pager.setCurrentItem(position);
    }

    @Override
    public void setItemSize(int width, int height) {
        // Same as the four-argument form with both margins 0.
        setItemSize(width, height, 0, 0);
    }

    @Override
    public void setItemSize(int width, int height, int verticalMargin, int horizontalMargin) {
        pager.setGridSize(width, height, verticalMargin, horizontalMargin);
    }

    @Override
    public void setHorizontalMinPageOffset(float horizontalMinPageOffset) {
        pager.setHorizontalMinPageOffset(horizontalMinPageOffset);
    }

    @Override
    public int getCurrentItem() {
        return pager.getCurrentItem();
    }

    @Override
    public int getPageCount() {
        return pager.getPageCount();
    }

    @Override
    public void notifyDataSetChanged() {
    }

    @Override
    public void setOnLayoutChangedListener(OnLayoutChangedListener onLayoutChangedListener) {
        pager.setOnLayoutChangedListener(onLayoutChangedListener);
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        pager.setOnPageChangeListener(listener);
    }

    @Override
    public void setOnLayerActionListener(OnLayerActionListener onLayerActionListener) {
        mLayerActionListener = onLayerActionListener;
    }

    @Override
    public void setOnPalaceGridClickListener(OnPalaceGridClickListener onPalaceGridClickListener) {
        mPalaceGridClickListener = onPalaceGridClickListener;
    }

    /////////////////////////////////////////////////////////////////////
    // 数据传递
    /////////////////////////////////////////////////////////////////////

    private Handler mMessageHandler;

    @Override
    public void setMessageHandler(Handler serviceHandler) {
        mMessageHandler = serviceHandler;
    }

    /**
     * Package-private; items reach the handler through the holder they were given in getView.
     */
    Handler getMessageHandler() {
        return mMessageHandler;
    }

    @Override
    public void sendMessage2Item(PalaceGrid palaceGrid, Message message) {
        sendMessage2Item(palaceGrid.key, message);
    }

    @Override
    public void sendMessage2Item(String palaceGridKey, Message message) {
        // The list index is used directly as the pager's child index. When no child exists there
        // or its tag is not a PalaceGridItem, the message is dropped.
        int position = findPositionWithPalaceGrid(palaceGridKey);

        View view = pager.getChildAt(position);
        if (view != null) {
            Object tag = view.getTag(R.id.tag_palace_grid);
            if (tag instanceof PalaceGridItem) {
                PalaceGridItem palaceGridItem = (PalaceGridItem) tag;
                palaceGridItem.onReceiveMessage(message);
            }
        }
    }

    @Override
    public void sendMessage2AllItem(Message message) {
        // Walks the pager's current child views rather than the list, so only items that currently
        // have a view receive the message; each gets the same Message object.
        int pageCount = pager.getChildCount();
        if (pageCount > 0) {
            for (int i = 0; i < pageCount; i++) {
                View view = pager.getChildAt(i);
                if (view != null) {
                    Object tag = view.getTag(R.id.tag_palace_grid);
                    if (tag instanceof PalaceGridItem) {
                        PalaceGridItem palaceGridItem = (PalaceGridItem) tag;
                        palaceGridItem.onReceiveMessage(message);
                    }
                }
            }
        }
    }

    @Override
    public void addLayer(Class<?> clazz, Bundle arguments) {
        // With no listener set, layer requests are silently dropped; the same holds for the two
        // replace methods below.
        if (mLayerActionListener != null) {
            mLayerActionListener.onAddLayer(clazz, arguments);
        }
    }

    @Override
    public void replaceLayer(Class<?> clazz, Bundle arguments) {
        if (mLayerActionListener != null) {
            mLayerActionListener.onReplaceLayer(clazz, arguments);
        }
    }

    @Override
    public void replaceAllLayer(Class<?> clazz, Bundle arguments) {
        if (mLayerActionListener != null) {
            mLayerActionListener.onReplaceAllLayer(clazz, arguments);
        }
    }
}
