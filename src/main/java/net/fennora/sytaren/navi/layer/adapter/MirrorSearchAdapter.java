package net.fennora.sytaren.navi.layer.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the car-screen searches: each row is a MirrorSearchBinder, whose layout id is also the
 * row's view type.
 */
public class MirrorSearchAdapter extends RecyclerView.Adapter<MirrorSearchHolder> {
    private final List<MirrorSearchBinder> viewBinders = new ArrayList<>();

    /**
     * This is the live list; changes made through it are not reported to the view.
     */
    public List<MirrorSearchBinder> getViewBinders() {
        return viewBinders;
    }

    public void addView(MirrorSearchBinder binder) {
        if (binder == null) return;
        viewBinders.add(binder);
        notifyItemInserted(viewBinders.size() - 1);
    }

    /** Empties the list and tells the view item by item (animated). */
    public void removeAll() {
        // The count must be taken before clear(), because the removal notice needs the number of
        // rows removed; an empty list sends no notice.
        int count = viewBinders.size();
        viewBinders.clear();
        if (count > 0) {
            notifyItemRangeRemoved(0, count);
        }
    }

    /** Empties the list at once (no animation). */
    public void removeAllFast() {
        viewBinders.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The layout id doubles as the view type, so binders with the same layout share recycled
        // holders.
        return viewBinders.get(position).getLayoutId();
    }

    @NonNull
    @Override
    public MirrorSearchHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is a layout resource id here (see getItemViewType), so it is inflated directly.
        return new MirrorSearchHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MirrorSearchHolder holder, int position) {
        viewBinders.get(position).bind(holder);
    }

    @Override
    public int getItemCount() {
        return viewBinders.size();
    }
}
