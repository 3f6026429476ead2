/*
 * Shows the favourite places in a RecyclerView, with a text that appears when the list is empty.
 * loadFavi replaces the list from BaseSearchModel.getFavorites and sorts it; the adapter binds
 * name, district, pin icon and delete icon in the current map theme, and each row hands its
 * address to the OnActionListener for a tap, a pin or a delete. The list itself changes only
 * through loadFavi.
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
import java.util.Collections;
import java.util.List;

import io.reactivex.rxjava3.disposables.Disposable;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.model.BaseSearchModel;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

/**
 * The favourites tab of the car's destination screen: pinned places first (newest pin first),
 * then the rest. Each row can be pinned/unpinned or removed; a tap goes there.
 */
public class MirrorFaviView extends FrameLayout {
    private final RecyclerView recyclerView;
    private final TextView emptyText;
    /**
     * The rows in display order; replaced on each load and read by the adapter.
     */
    private final List<SearchAddress> favorites = new ArrayList<>();
    private final Adapter adapter = new Adapter();
    private OnActionListener actionListener;
    /**
     * The running load, disposed before a new one starts and when the view leaves the window.
     */
    private Disposable loading;
    /**
     * Starts from the map theme at construction and is replaced by onMapModeChanged.
     */
    private Theme theme;

    public MirrorFaviView(Context context) {
        this(context, null);
    }

    public MirrorFaviView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorFaviView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.mirror_favi_view, this, true);
        recyclerView = findViewById(R.id.rv_favorite);
        emptyText = findViewById(R.id.tv_favorite_empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        theme = ThemeManager.get().getMapTheme();
    }

    /** Reads the favourites again (off the main thread) and shows them. */
    public void loadFavi() {
        // Dropping the previous load keeps an older result from overwriting a newer one.
        if (loading != null) loading.dispose();
        loading = BaseSearchModel.getFavorites(getContext()).subscribe(result -> {
            List<SearchAddress> list = result.get();
            favorites.clear();
            // A null list leaves the favourites empty and shows the empty text.
            if (list != null) favorites.addAll(list);
            // Pinned rows (isStick 1) come first, pinned rows by newest stick time and the rest by
            // newest time: A pinned at 500, B pinned at 900 and C unpinned at 1000 sort as B, A,
            // C.
            Collections.sort(favorites, (a, b) -> {
                if (a.getIsStick() != b.getIsStick()) return b.getIsStick() - a.getIsStick();
                if (a.getIsStick() == 1) return Long.compare(b.getStickTime(), a.getStickTime());
                return Long.compare(b.getTime(), a.getTime());
            });
            adapter.notifyDataSetChanged();
            emptyText.setVisibility(favorites.isEmpty() ? VISIBLE : GONE);
        });
    }

    public void onMapModeChanged(Theme theme) {
        this.theme = theme;
        emptyText.setTextColor(theme.color(R.color.c_t2));
        // Rebinding every row reapplies the new theme's colours and icons.
        adapter.notifyDataSetChanged();
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Disposing here stops a result that arrives after detach from touching the views.
        if (loading != null) loading.dispose();
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {
        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mirror_favorite, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            SearchAddress address = favorites.get(position);
            // A non-empty new name takes the place of the place's own name.
            String name = TextUtils.isEmpty(address.getNew_name()) ? address.getName() : address.getNew_name();
            holder.nameText.setText(name);
            holder.districtText.setText(address.getDistrict());
            // The selected state marks a pinned row; with a theme, pinned rows get the untop
            // drawable and the others the top drawable.
            holder.topImage.setSelected(address.getIsStick() == 1);
            if (theme != null) {
                holder.nameText.setTextColor(theme.color(R.color.c_t1));
                holder.districtText.setTextColor(theme.color(R.color.c_t2));
                holder.topImage.setImageDrawable(theme.drawable(getContext(), address.getIsStick() == 1
                        ? R.drawable.theme_ivi_map_ic_favorite_untop : R.drawable.theme_ivi_map_ic_favorite_top));
                holder.deleteImage.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_favorite_delete));
            }
            // Listeners are set on every bind and capture that bind's address, so a recycled row
            // always reports the address it now shows.
            holder.itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (actionListener != null) actionListener.onFavoriteItemClick(address);
                }
            });
            holder.topImage.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (actionListener != null) actionListener.onTopFavoriteClick(address);
                }
            });
            holder.deleteImage.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (actionListener != null) actionListener.onDeleteFavoriteClick(address);
                }
            });
        }

        @Override
        public int getItemCount() {
            return favorites.size();
        }
    }

    private static class Holder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView districtText;
        final ImageView topImage;
        final ImageView deleteImage;

        Holder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_name);
            districtText = itemView.findViewById(R.id.tv_district);
            topImage = itemView.findViewById(R.id.iv_top);
            deleteImage = itemView.findViewById(R.id.iv_delete);
        }
    }

    /**
     * Each callback gets the row's address; the view changes nothing itself, so a pin or delete
     * shows only after loadFavi runs again.
     */
    public interface OnActionListener {
        void onTopFavoriteClick(SearchAddress address);

        void onFavoriteItemClick(SearchAddress address);

        void onDeleteFavoriteClick(SearchAddress address);
    }
}
