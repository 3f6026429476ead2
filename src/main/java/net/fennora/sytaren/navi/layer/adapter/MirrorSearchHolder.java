package net.fennora.sytaren.navi.layer.adapter;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row holder of MirrorSearchAdapter: finds (and remembers) the row's views by id; a click
 * listener set here is the whole row's.
 */
public class MirrorSearchHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    public MirrorSearchHolder(View itemView) {
        super(itemView);
    }

    /**
     * Found views are cached by id. A missing id caches null, so the lookup is repeated on every
     * call for that id.
     */
    public View getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }
}
