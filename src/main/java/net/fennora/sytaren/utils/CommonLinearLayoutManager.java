package net.fennora.sytaren.utils;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager that survives an adapter changed without notify (the list of found devices
 * changes from a background scan): the inconsistency is logged instead of crashing.
 */
public class CommonLinearLayoutManager extends LinearLayoutManager {
    private static final String TAG = "CommonLinearLayoutManager";

    public CommonLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            L.e(TAG, e);
        }
    }
}
