/*
 * Loads the user's search history off the main thread into records and shows it through an inner
 * RecyclerView adapter. An empty text and an optional delete bar follow whether records is empty.
 * reloadHistory disposes any running load before starting another, then replaces records on the
 * main thread and clears the selection; a failed load shows an empty list. selectedPosition is
 * shared by the view and the adapter: row taps move it and refresh the old and new rows, and
 * resetSelectState clears it. The theme captured at construction, later replaced by
 * onMapModeChanged, colours rows at bind time.
 */
package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.dao.UserHistoryDao;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.model.BaseSearchModel;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

/**
 * The history tab of the car's destination screen, newest first. Keywords (type 0/1) are searched
 * again on a tap, places (type 2) open their card or are navigated to with the arrow; a long
 * press asks to delete one entry. The last tapped row stays highlighted until resetSelectState.
 * The delete bar given in initDeleteContent clears the whole history.
 */
public class MirrorSearchHistoryView extends FrameLayout {
    private final RecyclerView recyclerView;
    private final TextView emptyText;
    /**
     * Changed only on the main thread, since load results arrive after observeOn(mainThread). The
     * adapter reads this list directly for every bind and count.
     */
    private final List<SearchAddress> records = new ArrayList<>();
    private final Adapter adapter = new Adapter();
    private OnActionListener actionListener;
    private View deleteContent;
    /**
     * -1 means no highlighted row. Any other value is an adapter position, and every successful
     * reload resets it.
     */
    private int selectedPosition = -1;
    /**
     * The pending history query. It is kept so that a newer reload, or leaving the window, can
     * dispose it before it delivers stale results.
     */
    private Disposable loading;
    /**
     * Stays null if the theme manager has no map theme yet. Rows then keep the colours from their
     * layout.
     */
    private Theme theme;

    public MirrorSearchHistoryView(Context context) {
        this(context, null);
    }

    public MirrorSearchHistoryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorSearchHistoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.mirror_search_history_view, this, true);
        recyclerView = findViewById(R.id.rv_history);
        emptyText = findViewById(R.id.tv_history_empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        theme = ThemeManager.get().getMapTheme();
    }

    /** The bar with "清空历史"; shown while there is history. */
    public void initDeleteContent(View deleteRoot) {
        // Stored even when null, so updateDeleteContent simply skips it.
        deleteContent = deleteRoot;
        if (deleteRoot == null) return;
        View clear = deleteRoot.findViewById(R.id.tv_delete_all);
        if (clear != null) {
            clear.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // A copy of records is passed for deletion, and then the list is reloaded from
                    // the database to show what remains.
                    BaseSearchModel.deleteHistory(getContext(), new ArrayList<>(records));
                    reloadHistory();
                }
            });
        }
        // Matches the bar to what records holds right now: for example, hidden if no load has
        // finished yet.
        updateDeleteContent();
    }

    public void reloadHistory() {
        // Disposing the previous subscription stops an older, slower query from overwriting a
        // newer one.
        if (loading != null) loading.dispose();
        final Context context = getContext();
        // queryAll runs on the io scheduler, and rows appear in the order it returns. A null
        // result goes to the error branch, because fromCallable rejects null.
        loading = Observable.fromCallable(() -> UserHistoryDao.get().queryAll(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    records.clear();
                    records.addAll(list);
                    // The selection is cleared because positions in the old list no longer apply.
                    selectedPosition = -1;
                    adapter.notifyDataSetChanged();
                    emptyText.setVisibility(records.isEmpty() ? VISIBLE : GONE);
                    updateDeleteContent();
                }, throwable -> {
                    // On failure the list is emptied and the empty text is shown, as if no history
                    // existed.
                    records.clear();
                    adapter.notifyDataSetChanged();
                    emptyText.setVisibility(VISIBLE);
                    updateDeleteContent();
                });
    }

    private void updateDeleteContent() {
        if (deleteContent != null) {
            deleteContent.setVisibility(records.isEmpty() ? GONE : VISIBLE);
        }
    }

    public void resetSelectState() {
        // Only the previously highlighted row is rebound, not the whole list.
        if (selectedPosition != -1) {
            int old = selectedPosition;
            selectedPosition = -1;
            adapter.notifyItemChanged(old);
        }
    }

    public void onMapModeChanged(Theme theme) {
        this.theme = theme;
        emptyText.setTextColor(theme.color(R.color.c_t2));
        // A full rebind, so every row picks up the new theme's colours and icons.
        adapter.notifyDataSetChanged();
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends a pending query, so its callback cannot touch this view after it leaves the window.
        if (loading != null) loading.dispose();
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {
        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mirror_search_history, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            SearchAddress record = records.get(position);
            // Types 0 and 1 are keywords. Any other type shows the navigation arrow, but only type
            // 2 answers a row tap.
            boolean keyword = record.getType() == 0 || record.getType() == 1;
            holder.nameText.setText(record.getName());
            holder.districtText.setText(record.getDistrict());
            // An empty or null district hides its line instead of leaving a blank gap.
            holder.districtText.setVisibility(TextUtils.isEmpty(record.getDistrict()) ? GONE : VISIBLE);
            holder.navigationImage.setVisibility(keyword ? GONE : VISIBLE);
            // Set on every bind, since a recycled holder would otherwise keep another row's
            // highlight.
            holder.itemView.setSelected(position == selectedPosition);
            // Without a theme, colours and icons stay as the layout or a recycled row left them.
            if (theme != null) {
                holder.nameText.setTextColor(theme.color(R.color.c_t1));
                holder.districtText.setTextColor(theme.color(R.color.c_t2));
                holder.typeImage.setImageDrawable(theme.drawable(getContext(), keyword
                        ? R.drawable.theme_ivi_map_list_ic_search : R.drawable.theme_ivi_map_list_ic_poi));
                holder.navigationImage.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_img_nav));
            }
            holder.itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    int old = selectedPosition;
                    // The position is read from the holder at click time rather than taken from
                    // the bind, because rows may have moved since binding.
                    selectedPosition = holder.getBindingAdapterPosition();
                    // The old row is refreshed first to drop its highlight, then the new row to
                    // show it. Tapping the same row again refreshes it twice, and it stays
                    // highlighted.
                    if (old != -1) notifyItemChanged(old);
                    notifyItemChanged(selectedPosition);
                    // The highlight moves even when no listener is set.
                    if (actionListener == null) return;
                    if (keyword) {
                        actionListener.onKeywordItemClick(record);
                    } else if (record.getType() == 2) {
                        actionListener.onPoiItemClick(record);
                    }
                }
            });
            // Returning true consumes the long press, so the row's click does not also fire.
            holder.itemView.setOnLongClickListener(v -> {
                if (actionListener != null) actionListener.onLongClickDelete(record);
                return true;
            });
            // The arrow, shown only for non-keyword rows, reports the record directly without
            // moving the selection.
            holder.navigationImage.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (actionListener != null) actionListener.onItemNavigationClick(record);
                }
            });
        }

        @Override
        public int getItemCount() {
            return records.size();
        }
    }

    private static class Holder extends RecyclerView.ViewHolder {
        final ImageView typeImage;
        final TextView nameText;
        final TextView districtText;
        final ImageView navigationImage;

        Holder(View itemView) {
            super(itemView);
            typeImage = itemView.findViewById(R.id.iv_type);
            nameText = itemView.findViewById(R.id.tv_name);
            districtText = itemView.findViewById(R.id.tv_district);
            navigationImage = itemView.findViewById(R.id.iv_navigation);
        }
    }

    public interface OnActionListener {
        void onKeywordItemClick(SearchAddress record);

        void onPoiItemClick(SearchAddress record);

        void onLongClickDelete(SearchAddress record);

        void onItemNavigationClick(SearchAddress record);
    }
}
