/*
 * Binds the home card entries for a sortable list, each row showing the entry's icon and title in
 * the current theme's colours. onItemMove applies a drag to entityList and typeList with the same
 * swaps so the two lists stay index-aligned, then reports the move to RecyclerView. Both lists are
 * kept by reference, so moves reorder the caller's lists. Pressing a row's drag handle calls
 * resetMove(true) on the touch callback, which only happens after addTouchCallBack has set it.
 */
package net.fennora.sytaren.system.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.inter.OnItemSwipeListener;
import net.fennora.sytaren.system.model.FixEntity;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

/**
 * The home cards in their order on the phone; rows are dragged by their handle. entityList and
 * typeList move together.
 */
public class FixCardSortAdapter extends RecyclerView.Adapter<FixCardSortAdapter.ViewHolder> implements OnItemSwipeListener {
    private final Context mContext;
    private final List<FixEntity> entityList;
    private final List<IHomeType> typeList;
    /**
     * Stays null until addTouchCallBack; until then, handle presses have no effect.
     */
    private SimpleItemTouchHelperCallback touchCallBack;

    public FixCardSortAdapter(Context context, List<FixEntity> entityList, List<IHomeType> typeList) {
        this.mContext = context;
        this.entityList = entityList;
        this.typeList = typeList;
    }

    public void addTouchCallBack(SimpleItemTouchHelperCallback callback) {
        this.touchCallBack = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_fix_card_sort_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binding reads only entityList; typeList just follows its order.
        FixEntity entity = entityList.get(position);
        Theme theme = ThemeManager.get().getTheme();
        holder.tvName.setText(entity.getTittle());
        holder.tvName.setTextColor(theme.color(R.color.C_Text_Main));
        holder.ivIcon.setImageDrawable(theme.drawable(mContext, entity.getDrawableRes()));
    }

    @Override
    public int getItemCount() {
        return entityList.size();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // An out-of-range move leaves both lists and the view unchanged.
        if (fromPosition < 0 || toPosition < 0 || fromPosition >= entityList.size() || toPosition >= entityList.size()) {
            return;
        }
        // Adjacent swaps shift the items in between by one, e.g. moving 1 to 3 in A B C D gives A
        // C D B, the same as removing and reinserting.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(entityList, i, i + 1);
                Collections.swap(typeList, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(entityList, i, i - 1);
                Collections.swap(typeList, i, i - 1);
            }
        }
        // A single move notification matches the net effect of all the swaps.
        notifyItemMoved(fromPosition, toPosition);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivIcon;
        final TextView tvName;
        final ImageView ivDrag;

        ViewHolder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.iv_fix_icon);
            tvName = itemView.findViewById(R.id.tv_fix_name);
            ivDrag = itemView.findViewById(R.id.iv_fix_drag);
            // Pressing the handle lets the list's long press pick the row up for dragging.
            ivDrag.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && touchCallBack != null) {
                    touchCallBack.resetMove(true);
                }
                // Returning false leaves the event unconsumed, so the row and list still receive
                // the press.
                return false;
            });
        }
    }
}
