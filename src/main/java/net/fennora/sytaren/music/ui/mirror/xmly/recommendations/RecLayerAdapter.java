/*
 * Shows recommended albums as rows in a RecyclerView, each with a Glide-loaded cover, a title and
 * a one-line description, all colored from the current theme at bind time. The row layout is
 * picked by screen orientation when a holder is created, and ViewHolder caches the four views that
 * onBindViewHolder fills. A tap is gated first on network availability, then on
 * paid-but-unauthorized albums (both answered with a toast), and only then forwarded through
 * ItemClickListener to the owner.
 */
package net.fennora.sytaren.music.ui.mirror.xmly.recommendations;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;

class RecLayerAdapter extends RecyclerView.Adapter<RecLayerAdapter.ViewHolder> {
    /**
     * Kept by reference, not copied, so items the owner clears or appends in place appear once the
     * owner calls notifyDataSetChanged.
     */
    private List<AudioAlbum> mList;
    private ItemClickListener mListener;
    private Context mContext;
    /**
     * Built once in the constructor and reused for every cover load; AUTOMATIC lets Glide choose
     * the disk caching per image source.
     */
    private RequestOptions options;

    RecLayerAdapter(List<AudioAlbum> list, Context mContext) {
        this.mList = list;
        this.mContext = mContext;
        options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return mList == null ? 0 : mList.size();
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The theme is read on every bind rather than cached, so a notifyDataSetChanged after a
        // theme switch recolors rows already on screen.
        Theme theme = ThemeManager.get().getTheme();
        holder.mTextView.setTextColor(theme.color(R.color.c_t12));
        holder.mTextDesc.setTextColor(theme.color(R.color.c_t13));
        holder.mLayout.setBackground(theme.drawable(holder.itemView.getContext(),
                R.drawable.theme_selector_mirror_music_item));
        final AudioAlbum album = mList.get(position);
        String name = album.getName();
        // When getIs_finished() returns 2 the title gets a prefix character and a bar; the span
        // from 0 to 2 colors only those two characters, so for a name "Abc" the text is three
        // characters longer and "Abc" keeps the normal title color.
        if (album.getIs_finished() == 2) {
            SpannableString spannableString = new SpannableString("完" + "|" + name);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(theme.color(R.color.c_music));
            spannableString.setSpan(colorSpan, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.mTextView.setText(spannableString);
        } else {
            holder.mTextView.setText(name);
        }
        // The themed default cover is set as the placeholder, so a recycled row does not show the
        // previous album's image while the new cover loads.
        Glide.with(mContext).load(album.getCover()).apply(options)
                .placeholder(theme.drawable(holder.itemView.getContext(), R.drawable.theme_ivi_music_cdcover_default))
                .into(holder.mImageView);
        // An empty or null description falls back to the album name, so the second line repeats
        // the title rather than staying blank.
        if (TextUtils.isEmpty(album.getDescription())) {
            holder.mTextDesc.setText(album.getName());
        } else {
            holder.mTextDesc.setText(album.getDescription());
        }

        holder.mTextView.setTextColor(theme.color(R.color.c_t12));
        holder.mTextView.setTextColor(theme.color(R.color.c_t12));

        // Checks run in order: no network shows one toast, a paid album without authorization
        // shows another, and only otherwise is the listener called, with the position captured at
        // bind time; with no listener set the tap does nothing.
        holder.mLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!NetUtils.isOpenNetWork(mContext)) {
                    MToast.show(R.string.stander_network_avoid);
                } else if (album.isIs_paid() && !album.isIs_authorized()) {
                    MToast.show(R.string.xmly_buy);
                } else {
                    if (mListener != null) {
                        mListener.itemClick(album, position);
                    }
                }
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Portrait inflates the _y item layout and landscape the other one; both must contain the
        // four view ids that ViewHolder looks up.
        if (!OrientationManager.get().isLand(parent.getContext())) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layer_xmly_rec_y, parent, false);
            return new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layer_xmly_rec, parent, false);
            return new ViewHolder(view);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout mLayout;
        private ImageView mImageView;
        private TextView mTextView;
        private TextView mTextDesc;

        /**
         * findViewById gives null for an id the inflated layout lacks, which would fail in
         * onBindViewHolder rather than here.
         */
        ViewHolder(View itemView) {
            super(itemView);
            mLayout = itemView.findViewById(R.id.layer_xmly_rec_item_cl);
            mImageView = itemView.findViewById(R.id.layer_xmly_rec_item_iv);
            mTextView = itemView.findViewById(R.id.layer_xmly_rec_item_tv);
            mTextDesc = itemView.findViewById(R.id.layer_xmly_rec_listen_item_intro);
        }
    }

    /**
     * Implemented by the owning layer to learn which album was tapped and at which row.
     */
    interface ItemClickListener {
        void itemClick(AudioAlbum album, int position);
    }
}
