/*
 * Binds AudioInfo tracks as RecyclerView rows showing title, album name, duration and cover, and
 * highlights the row whose id matches the track MusicPlaying holds for type "xmly". A tap checks
 * the network and the paid and authorized flags of the track's album. It then hands the adapter's
 * list and the tapped position to MusicPlaying under a collection album built on the spot, and
 * adds MusicPlayingLayer for that position. The row layout follows the orientation at the time
 * each holder is created.
 */
package net.fennora.sytaren.music.ui.mirror.xmly.collection;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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

import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.music.utils.MusicUtils;
import net.fennora.sytaren.music.widget.RoundImageView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;

class CollectionLayerAdapter extends RecyclerView.Adapter<CollectionLayerAdapter.ViewHolder> {
    private List<AudioInfo> mList;
    private Context mContext;
    private RequestOptions options;

    CollectionLayerAdapter(List<AudioInfo> audioInfos, Context context) {
        this.mList = audioInfos;
        this.mContext = context;
        options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        Theme theme = ThemeManager.get().getTheme();
        // The title is first set to the normal colour, so a recycled holder that was highlighted
        // is reset even when nothing is playing or no "xmly" track is held.
        holder.mTitle.setTextColor(theme.color(R.color.c_t12));
        holder.mIntro.setTextColor(theme.color(R.color.c_t13));
        holder.mLayout.setBackground(theme.drawable(holder.itemView.getContext(), R.drawable.theme_selector_mirror_music_item));
        AudioInfo info = mList.get(position);
        holder.mTitle.setText(info.getTitle());
        AudioAlbum album = info.getAlbum();
        // 高亮当前正在播放的曲目
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (null != musicPlaying) {
            AudioInfo playingAf = musicPlaying.getAudioInfoByType("xmly");
            if (null != playingAf) {
                // A null track id never matches. Example: ids "42" and "42" get the highlight
                // colour, while "42" against "7" gets the normal colour.
                boolean isMatch = info.getId() != null && info.getId().equals(playingAf.getId());
                if (isMatch) {
                    holder.mTitle.setTextColor(theme.color(R.color.c_music));
                } else {
                    holder.mTitle.setTextColor(theme.color(R.color.c_t12));
                }
            }
        }
        if (album != null) {
            holder.mIntro.setText(album.getName());
        }
        // Integer division drops the remainder, so 125999 becomes 125 before MusicUtils formats
        // it.
        long duration = info.getDuration() / 1000;
        holder.mTime.setText(MusicUtils.getStrOfSeconds(duration));
        String cover = info.getCover();
        // The track's own cover is used first; a null or empty cover falls back to the album cover
        // when there is an album.
        if (TextUtils.isEmpty(cover) && album != null) {
            cover = album.getCover();
        }
        Glide.with(mContext).load(cover).apply(options).placeholder(theme.drawable(holder.itemView.getContext(), R.drawable.theme_ivi_music_cdcover_default)).into(holder.mImageView);
        holder.mLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!NetUtils.isOpenNetWork(mContext)) {
                    MToast.show(R.string.stander_network_avoid);
                    return;
                }
                // Only a track whose album is paid and not authorized is stopped; a track with no
                // album can be played.
                boolean need = (album != null && album.isIs_paid() && !album.isIs_authorized());
                if (need) {
                    MToast.show(R.string.xmly_buy);
                    return;
                }

                // From here on, this new local album hides the row's album; it describes the
                // collection as a whole, with fixed values, rather than the tapped track.
                AudioAlbum album = new AudioAlbum();
                album.setId("1000000001");
                album.setName("wodeshoucang");
                album.setIs_collection(true);
                album.setInclude_track_count(Integer.MAX_VALUE);
                album.setSource("xmly");

                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                // With no MusicPlaying the player state is left as it was, but MusicPlayingLayer
                // is still added.
                if (musicPlaying != null) {
                    // The type is set to "xmly" before the list is handed over, and the list call
                    // passes back the type MusicPlaying then reports.
                    musicPlaying.checkAndSetMusicType("xmly");
                    musicPlaying.setAudioAlbum(album);
                    // position is the index captured at bind time, so it is only correct as long
                    // as the rows are rebound after every change to the list.
                    musicPlaying.setAudioInfoList(mList, position, true, musicPlaying.getCurrentMusicType());
                }

                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                bundle.putBoolean("need_refresh", false);
                // Goes through the global LayerManager rather than a fragment layer manager.
                LayerManager.get().add(new MusicPlayingLayer(), bundle);
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Portrait inflates the _y layout and landscape the other one; both must contain the five
        // view ids the holder looks up.
        boolean isLand = OrientationManager.get().isLand(parent.getContext());
        if (!isLand) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layer_xmly_collection_y, parent, false);
            return new ViewHolder(v);
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layer_xmly_collection, parent, false);
        return new ViewHolder(v);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private RoundImageView mImageView;
        private TextView mTitle, mIntro, mTime;
        private ConstraintLayout mLayout;

        ViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.layer_xmly_col_item_iv);
            mLayout = itemView.findViewById(R.id.layer_xmly_col_item_cl);
            mTitle = itemView.findViewById(R.id.layer_xmly_col_item_title);
            mIntro = itemView.findViewById(R.id.layer_xmly_col_item_intro);
            mTime = itemView.findViewById(R.id.layer_xmly_col_item_time);
        }
    }
}
