/*
 * Shows stored search keywords as rows and adds one trailing row that asks to clear the history.
 * The row count is the keyword count plus one, and the position equal to the list size gets the
 * bottom view type. Each bind reads the current theme for colours and drawables. Taps on keyword
 * rows report their position, and a tap on the bottom row requests a clear, both through the
 * callback.
 */
package net.fennora.sytaren.music.ui.mirror.xmly.search;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

public class XmlyHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These view types decide which layout onCreateViewHolder inflates: a keyword row or the clear
     * row.
     */
    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_BOTTOM = 2;

    private final Context mContext;
    /**
     * Held by reference and never copied. It must be non-null because getItemCount calls size on
     * it.
     */
    private final List<String> mDatas;
    private XmlySearchHistoryAdapterCallback callback;

    public XmlyHistoryAdapter(Context context, List<String> data) {
        this.mContext = context;
        this.mDatas = data;
    }

    public void setAdapterCallback(XmlySearchHistoryAdapterCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        // The extra row is the clear entry. With three keywords there are four rows: positions 0
        // to 2 are keywords and position 3 is the clear row. An empty list still shows the clear
        // row alone.
        return mDatas.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The index just past the last keyword is the clear row. Every lower index is a keyword.
        if (position == mDatas.size()) {
            return TYPE_BOTTOM;
        }
        return TYPE_NORMAL;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Binding dispatches on the holder class rather than the view type. Each holder class
        // comes from exactly one branch of onCreateViewHolder.
        if (holder instanceof HistoryHolder) {
            HistoryHolder historyHolder = (HistoryHolder) holder;
            // Keyword rows use only the title and the history icon, so the divider and description
            // views are hidden.
            historyHolder.vLine.setVisibility(View.GONE);
            historyHolder.vTitle.setText(mDatas.get(position));
            historyHolder.vDesc.setVisibility(View.GONE);

            // The theme is fetched on every bind. A notifyDataSetChanged after a theme switch
            // therefore restyles existing rows.
            Theme theme = ThemeManager.get().getTheme();
            historyHolder.vTitle.setTextColor(theme.color(R.color.c_t12));
            historyHolder.itemView.setBackground(theme.drawable(holder.itemView.getContext(), R.drawable.theme_selector_mirror_music_item));
            historyHolder.vHistory.setImageDrawable(theme.drawable(holder.itemView.getContext(), R.drawable.theme_ivi_music_list_ic_history));

        } else if (holder instanceof HistoryBottomHolder) {
            HistoryBottomHolder bottomHolder = (HistoryBottomHolder) holder;
            bottomHolder.vLine.setVisibility(View.GONE);
            Theme theme = ThemeManager.get().getTheme();
            bottomHolder.vClear.setTextColor(theme.color(R.color.c_t2));
            // getDimensionPixelSize already returns pixels. The size is applied with
            // COMPLEX_UNIT_PX so that it is not scaled a second time.
            bottomHolder.vClear.setTextSize(TypedValue.COMPLEX_UNIT_PX,mContext.getResources().getDimensionPixelSize(R.dimen.t_2));
            bottomHolder.itemView.setBackground(theme.drawable(holder.itemView.getContext(), R.drawable.theme_selector_mirror_music_item));
            bottomHolder.ivClear.setImageDrawable(theme.drawable(holder.itemView.getContext(), R.drawable.theme_ivi_personal_ic_delete_normal));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Any view type other than TYPE_NORMAL falls through to the clear row.
        if (viewType == TYPE_NORMAL) {
            View inflateView = inflater.inflate(R.layout.item_xmly_music_history_mirror, parent, false);
            return new HistoryHolder(inflateView);
        }
        View inflateView = inflater.inflate(R.layout.item_xmly_music_history_clear, parent, false);
        return new HistoryBottomHolder(inflateView);
    }


    class HistoryHolder extends RecyclerView.ViewHolder {
        TextView vTitle;
        TextView vDesc;
        ImageView vHistory;
        View vLine;

        private HistoryHolder(@NonNull View itemView) {
            super(itemView);
            vLine = itemView.findViewById(R.id.view_divide);
            vTitle = itemView.findViewById(R.id.tv_title);
            vDesc = itemView.findViewById(R.id.tv_desc);
            vHistory = itemView.findViewById(R.id.iv_history);

            itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // The adapter position doubles as an index into the keyword list, because the
                    // clear row always sits after every keyword.
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) return;
                    if (callback != null) {
                        callback.onClickHistoryItem(adapterPosition);
                    }
                }
            });
        }
    }

    class HistoryBottomHolder extends RecyclerView.ViewHolder {
        ImageView ivClear;
        TextView vClear;
        View vLine;

        private HistoryBottomHolder(@NonNull View itemView) {
            super(itemView);
            ivClear = itemView.findViewById(R.id.iv_clear);
            vClear = itemView.findViewById(R.id.tv_clear);
            vLine = itemView.findViewById(R.id.view_divide);

            itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // The clear row needs no position. It only signals the request, and confirming
                    // and deleting are left to the callback.
                    if (callback != null) {
                        callback.onClearHistory();
                    }
                }
            });
        }
    }
}
