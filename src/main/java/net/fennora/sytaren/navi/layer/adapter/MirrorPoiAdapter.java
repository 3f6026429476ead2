/*
 * Lists sub-POI names, capped at a limit until showAll is set, and tracks at most one selected
 * item by POI id. A tap toggles the selection, reports it to the listener with the row's bound
 * position and rebinds every row. Binding marks the matching row as selected and colours it from
 * the map theme.
 */
package net.fennora.sytaren.navi.layer.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.poisearch.SubPoiItem;

import java.util.List;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

public class MirrorPoiAdapter extends RecyclerView.Adapter<MirrorPoiAdapter.NormalHolder> {

    private final List<SubPoiItem> items;
    private final int limit;
    private SubPoiItem selectedItem;
    private OnSubPoiItemListener listener;
    private boolean showAll;
    private final Context context;

    class NormalHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        /**
         * Position stored at bind time. The click handler reports this value but looks up the item
         * through getAdapterPosition.
         */
        int position;

        public NormalHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_name);
            itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    try {
                        SubPoiItem item = items.get(getAdapterPosition());
                        // Items are compared by POI id, not by identity. Tapping the selected row
                        // again therefore clears the selection, and the listener receives null.
                        if (selectedItem != null && TextUtils.equals(item.getPoiId(), selectedItem.getPoiId())) {
                            selectedItem = null;
                        } else {
                            selectedItem = item;
                        }
                        if (listener != null) {
                            listener.onSubPoiItemSelected(selectedItem, position);
                        }
                        // A full rebind is needed because both the previously selected row and the
                        // new one change appearance. An exception, such as an invalid adapter
                        // position during a change, is logged instead of propagating.
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        L.e("MirrorPoiAdapter", e);
                    }
                }
            });
        }
    }

    public MirrorPoiAdapter(Context context, List<SubPoiItem> items, int limit) {
        this.context = context;
        this.items = items;
        this.limit = limit;
    }

    @Override
    public int getItemCount() {
        int count = items.size();
        // Example: 10 items with a limit of 4 show 4 rows until setShowAll(true), while 3 items
        // show 3 rows either way.
        return count > limit && !showAll ? limit : count;
    }

    @Override
    public NormalHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_sub_poi, parent, false);
        return new NormalHolder(view);

    }

    public boolean getShowAll() {
        return showAll;
    }

    public void setListener(OnSubPoiItemListener listener) {
        this.listener = listener;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    /**
     * Sets the selection without notifying the adapter, so it shows only at the next bind.
     */
    public void setSubPoiItem(SubPoiItem selectedItem) {
        this.selectedItem = selectedItem;
    }

    @Override
    public void onBindViewHolder(final NormalHolder holder, int position) {
        Theme theme = ThemeManager.get().getMapTheme();
        SubPoiItem item = items.get(position);
        holder.nameView.setText(item.getSubName());
        holder.position = position;
        if (selectedItem != null) {
            holder.nameView.setSelected(TextUtils.equals(selectedItem.getPoiId(), item.getPoiId()));
        } else {
            holder.nameView.setSelected(false);
        }
        // The selected state set just above decides the colour: c_t3 for the selected row and c_t1
        // otherwise.
        if (holder.nameView.isSelected()) {
            holder.nameView.setTextColor(theme.color(R.color.c_t3));
        } else {
            holder.nameView.setTextColor(theme.color(R.color.c_t1));
        }
        holder.nameView.setBackground(theme.drawable(holder.itemView.getContext(), R.drawable.theme_mirror_poi_item));
    }

    /**
     * Receives the new selection, or null after a deselect, together with the position bound to
     * the tapped row.
     */
    public interface OnSubPoiItemListener {
        void onSubPoiItemSelected(SubPoiItem poiItem, int position);
    }
}
