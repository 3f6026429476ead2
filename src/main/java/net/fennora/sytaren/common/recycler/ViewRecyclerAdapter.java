package net.fennora.sytaren.common.recycler;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of rows that each bring their own layout and binding (ViewBinder); the view type is
 * the layout id. addView and removeAll notify the list.
 */
public class ViewRecyclerAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
    private final List<ViewBinder<?>> binders = new ArrayList<>();

    public void addView(ViewBinder<?> binder) {
        binders.add(binder);
        notifyItemInserted(binders.size() - 1);
    }

    public void removeAll() {
        binders.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return binders.get(position).getLayoutId();
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        ViewBinder binder = binders.get(position);
        binder.onBindView(holder, binder.getData());
    }

    @Override
    public int getItemCount() {
        return binders.size();
    }
}
