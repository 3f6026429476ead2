/*
 * Lists every available wallpaper vertically in position order, marks the one in use, and lets the
 * user switch to another. onCreate loads the list and the current wallpaper from WallpaperManager,
 * sets up the RecyclerView and subscribes for changes. onWallpaperChanged records the new
 * wallpaper and rebinds the rows, and onDestroy unsubscribes. The adapter reads mWallpaperList and
 * mCurrentWallpaper directly, so both are set before it is attached.
 */
package net.fennora.sytaren.system.layer;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.Collections;
import java.util.List;

import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.theme.Wallpaper;
import net.fennora.sytaren.theme.WallpaperManager;
import net.fennora.sytaren.utils.L;

public class WallpaperLayer extends SettingBaseLayer implements WallpaperManager.OnWallpaperChangedCallback {

    /**
     * Created with the layer but attached in onCreate only after the list is loaded and sorted.
     */
    private final WallpaperAdapter mAdapter = new WallpaperAdapter();
    private List<Wallpaper> mWallpaperList;
    private Wallpaper mCurrentWallpaper;

    @Override
    public String TAG() {
        return "WallpaperLayer";
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_wallpaper;
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        mWallpaperList = WallpaperManager.get().getAllWallpaper();
        // An empty list closes the layer at once, and the adapter and change callback are then
        // never set up.
        if (mWallpaperList.isEmpty()) {
            L.e(TAG(), "mWallpaperList empty");
            finish();
            return;
        }
        // Sorts ascending by position in place on the returned list. For example, positions 3, 1,
        // 2 become 1, 2, 3.
        Collections.sort(mWallpaperList, (wallpaper, other) -> wallpaper.getPosition() - other.getPosition());
        mCurrentWallpaper = WallpaperManager.get().getCurrentWallpaper();
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // Zeroing every duration and turning off change animations makes the notify rebinds swap
        // instantly when the in-use marker moves.
        final RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            animator.setAddDuration(0);
            animator.setChangeDuration(0);
            animator.setMoveDuration(0);
            animator.setRemoveDuration(0);
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);
        // Registered after the list and adapter exist, because the callback notifies the adapter.
        WallpaperManager.get().addOnWallpaperChangedCallback(this);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Rows read theme colors and drawables in onBindViewHolder, so a full rebind applies the
        // new theme.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WallpaperManager.get().removeWallpaperChangedCallback(this);
    }

    @Override
    public void onWallpaperChanged(Wallpaper wallpaper) {
        mCurrentWallpaper = wallpaper;
        // Rebinds every row because the old and new in-use items both change, and their positions
        // are not tracked.
        mAdapter.notifyItemRangeChanged(0, mWallpaperList.size());
    }

    private class WallpaperHolder extends RecyclerView.ViewHolder {

        public WallpaperHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Resolves a drawable by resource name in the app's own package. Returns 0 when the resources
     * or package name are missing, and getIdentifier also gives 0 for an unknown name.
     */
    private static int getDrawableId(Context context, String name) {
        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        if (resources == null || packageName == null || packageName.length() <= 0) return 0;
        return resources.getIdentifier(name, "drawable", packageName);

    }

    private class WallpaperAdapter extends RecyclerView.Adapter<WallpaperHolder> {

        @NonNull
        @Override
        public WallpaperHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new WallpaperHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_wallpaper, parent, false)
            );
        }

        @Override
        public void onBindViewHolder(@NonNull WallpaperHolder holder, int position) {
            // Uses the binding adapter position to index the sorted list, which matches
            // getItemCount.
            final Wallpaper wallpaper = mWallpaperList.get(holder.getBindingAdapterPosition());
            ImageView ivPreview = holder.itemView.findViewById(R.id.iv_preview);
            TextView tvName = holder.itemView.findViewById(R.id.tv_name);
            TextView tvUsed = holder.itemView.findViewById(R.id.tv_used);
            ivPreview.setImageResource(getDrawableId(holder.itemView.getContext(), wallpaper.getThumbnail()));
            tvName.setText(wallpaper.getName());
            Theme theme = ThemeManager.get().getTheme();
            tvName.setTextColor(theme.color(R.color.c_t1));
            // equals on Wallpaper decides which row shows the in-use state. With mCurrentWallpaper
            // null, every row shows the use button.
            if (wallpaper.equals(mCurrentWallpaper)) {
                tvUsed.setEnabled(false);
                tvUsed.setText(R.string.in_use);
                tvUsed.setTextColor(theme.color(R.color.c_t2));
                // Color 0 is fully transparent, which clears the button background on the in-use
                // row.
                tvUsed.setBackgroundColor(0);
            } else {
                tvUsed.setEnabled(true);
                tvUsed.setText(R.string.use);
                tvUsed.setTextColor(theme.color(R.color.c_t3));
                tvUsed.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_radius_3_button));
            }

            // Each bind installs a fresh listener that captures this row's wallpaper. A recycled
            // holder therefore always applies the item it currently shows.
            tvUsed.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    WallpaperManager.get().setCurrentWallpaper(wallpaper);
                    MToast.show(R.string.wallpaper_change_success);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mWallpaperList.size();
        }
    }
}
