/*
 * Shows AudioAlbum entries as RecyclerView rows, choosing a portrait or landscape row layout when
 * each holder is created and restyling every bound row from the current theme. A row tap first
 * checks for a network connection, then stops albums that are paid but not authorized with a
 * purchase toast, and otherwise hands the album to the registered ItemClickListener. The
 * constructor stores the given list and context by reference, so new data needs a new adapter or a
 * notify call.
 */
package net.fennora.sytaren.music.ui.mirror.xmly.bought;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.widget.RoundImageView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;

class PurLayerAdapter extends RecyclerView.Adapter<PurLayerAdapter.ViewHolder> {
    private List<AudioAlbum> mList;
    private Context mContext;
    private ItemClickListener mListener;
    /**
     * Glide options with automatic disk caching, built once in the constructor and reused for
     * every cover load.
     */
    private RequestOptions options;

    PurLayerAdapter(List<AudioAlbum> list, Context context) {
        this.mList = list;
        this.mContext = context;
        options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so an adapter built from a null result shows no rows and
        // onBindViewHolder is never called.
        return mList == null ? 0 : mList.size();
    }

    /**
     * Called only for rows that passed both the network check and the purchase check.
     */
    interface ItemClickListener {
        void itemClick(AudioAlbum audioAlbum);
    }

    /**
     * May be left unset; taps on openable albums then do nothing.
     */
    public void setItemClickListener(ItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final AudioAlbum album = mList.get(position);
        // Colours and the row background are reapplied on every bind, so a full notify after a
        // theme change restyles rows already on screen.
        Theme theme = ThemeManager.get().getTheme();
        holder.mTitle.setTextColor(theme.color(R.color.c_t12));
        holder.mIntro.setTextColor(theme.color(R.color.c_t13));
        holder.mLayout.setBackground(theme.drawable(holder.itemView.getContext(),R.drawable.theme_selector_mirror_music_item));
        holder.mTitle.setText(album.getName());
        holder.mIntro.setText(album.getLast_update_track());
        // The theme's default cover drawable shows until the cover has loaded.
        Glide.with(mContext).load(album.getCover()).apply(options).placeholder(theme.drawable(holder.itemView.getContext(),R.drawable.theme_ivi_music_cdcover_default)).into(holder.mImageView);
        holder.mTitle.setTextColor(theme.color(R.color.c_t12));
        holder.mLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The network is checked when the row is tapped, not when it is bound, so a row
                // bound while online still warns if the connection has dropped since.
                if (!NetUtils.isOpenNetWork(mContext)) {
                    MToast.show(R.string.stander_network_avoid);
                    return;
                }
                // Only paid and unauthorized albums are stopped. Example: paid=true,
                // authorized=false shows the purchase toast; paid=true, authorized=true or
                // paid=false reaches the listener.
                if (album.isIs_paid() && !album.isIs_authorized()) {
                    MToast.show(R.string.xmly_buy);
                } else {
                    if (mListener != null) {
                        mListener.itemClick(album);
                    }
                }
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Portrait inflates the _y layout and landscape the other one; both must contain the four
        // view ids the holder looks up.
        boolean isLand = OrientationManager.get().isLand(parent.getContext());
        if (!isLand) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layer_xmly_pur_y, parent, false);
            return new ViewHolder(v);
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layer_xmly_pur, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Looks up the row's views once, so binding reuses them instead of searching the view tree
     * each time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private RoundImageView mImageView;
        private TextView mTitle, mIntro;
        private ConstraintLayout mLayout;

        ViewHolder(View itemView) {
            super(itemView);
            mLayout = itemView.findViewById(R.id.layer_xmly_pur_item_cl);
            mImageView = itemView.findViewById(R.id.layer_xmly_pur_item_iv);
            mTitle = itemView.findViewById(R.id.layer_xmly_pur_item_title);
            mIntro = itemView.findViewById(R.id.layer_xmly_pur_item_intro);
        }
    }
}
