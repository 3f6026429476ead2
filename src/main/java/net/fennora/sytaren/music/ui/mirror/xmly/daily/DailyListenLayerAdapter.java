/*
 * Binds each daily-listen track to a row showing its title, album name and cover in the current
 * theme's colours, and highlights the row that matches the track the player holds for "xmly".
 * Tapping a row checks the network, then builds an album object for the whole daily list. It hands
 * that album, the adapter's list and the tapped position to MusicPlaying, and opens
 * MusicPlayingLayer. The row layout is chosen by screen orientation when the holder is created.
 */
package net.fennora.sytaren.music.ui.mirror.xmly.daily;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import net.fennora.sytaren.music.widget.RoundImageView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;

public class DailyListenLayerAdapter extends RecyclerView.Adapter<DailyListenLayerAdapter.ViewHolder> {

    /**
     * Held by reference. The owning layer changes its contents and calls notifyDataSetChanged; the
     * adapter never changes it.
     */
    private List<AudioInfo> mList;
    private Context mContext;
    private RequestOptions options;

    public DailyListenLayerAdapter(List<AudioInfo> list, Context context) {
        mList = list;
        mContext = context;
        // Built once and reused for every cover load, with Glide's automatic disk cache strategy.
        options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioInfo audioInfo = mList.get(position);
        AudioAlbum audioAlbum = audioInfo.getAlbum();
        Theme theme = ThemeManager.get().getTheme();
        // Colours and background are set again on every bind because holders are reused across
        // rows in any theme.
        holder.mTitle.setTextColor(theme.color(R.color.c_t12));
        holder.mIntro.setTextColor(theme.color(R.color.c_t13));
        holder.mLayout.setBackground(theme.drawable(holder.itemView.getContext(), R.drawable.theme_selector_mirror_music_item));
        if (audioAlbum != null) {
            holder.mIntro.setText(audioAlbum.getName());
        }
        holder.mTitle.setText(audioInfo.getTitle());
        String coverImageUrl = audioInfo.getCover();
        // An empty or null track cover falls back to the album cover. The themed default cover is
        // shown while the image loads.
        if (TextUtils.isEmpty(coverImageUrl) && audioAlbum != null) {
            coverImageUrl = audioAlbum.getCover();
        }
        Glide.with(mContext)
                .load(coverImageUrl)
                .apply(options)
                .placeholder(theme.drawable(holder.itemView.getContext(), R.drawable.theme_ivi_music_cdcover_default))
                .into(holder.mImageView);
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            // The title is highlighted only when this track equals the player's "xmly" track.
            // Otherwise it gets the normal colour, so a reused holder loses an old highlight.
            AudioInfo audioInfo1 = musicPlaying.getAudioInfoByType("xmly");
            if (audioInfo.equals(audioInfo1)) {
                holder.mTitle.setTextColor(theme.color(R.color.c_music));
            } else {
                holder.mTitle.setTextColor(theme.color(R.color.c_t12));
            }
        } else {
            holder.mTitle.setTextColor(theme.color(R.color.c_t12));
        }
        holder.mLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The network is checked when the row is tapped, not when it is bound.
                boolean networkAvailable = NetUtils.isOpenNetWork(mContext);
                if (!networkAvailable) {
                    MToast.show(R.string.stander_network_avoid);
                    return;
                }
                // Rows whose track has no album do nothing after the network check.
                if (audioAlbum == null) return;
                // A fresh album stands for the whole daily list: marked as daily listen and not as
                // a collection, with a track count equal to the list size at tap time.
                AudioAlbum dailyListAlbum = new AudioAlbum();
                dailyListAlbum.setId("1000000002");
                dailyListAlbum.setName("dailyListen");
                dailyListAlbum.setSource("xmly");
                dailyListAlbum.setIs_collection(false);
                dailyListAlbum.setIs_daily_listen(true);
                dailyListAlbum.setInclude_track_count(mList.size());
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if (musicPlaying != null) {
                    musicPlaying.checkAndSetMusicType("xmly");
                    musicPlaying.setAudioAlbum(dailyListAlbum);
                    // The player gets this adapter's list and the position captured at bind time.
                    musicPlaying.setAudioInfoList(mList, position);
                }
                Bundle bundle = new Bundle();
                // The playing layer is opened at the same position, with "need_refresh" set to
                // false.
                bundle.putInt("position", position);
                bundle.putBoolean("need_refresh", false);
                LayerManager.get().add(new MusicPlayingLayer(), bundle);
            }
        });

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Portrait inflates the "_y" layout and landscape the other one. Both must contain the
        // four view IDs that ViewHolder looks up.
        if (!OrientationManager.get().isLand(parent.getContext())) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layer_xmly_daily_listen_y, parent, false);
            return new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layer_xmly_daily_listen, parent, false);
            return new ViewHolder(view);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout mLayout;//整体布局
        private RoundImageView mImageView;//图片
        private TextView mTitle;//歌名
        private TextView mIntro;//介绍

        ViewHolder(View view) {
            super(view);
            mLayout = view.findViewById(R.id.layer_xmly_daily_listen_item_cl);
            mImageView = view.findViewById(R.id.layer_xmly_daily_listen_item_iv);
            mTitle = view.findViewById(R.id.layer_xmly_daily_listen_item_title);
            mIntro = view.findViewById(R.id.layer_xmly_daily_listen_item_intro);
        }
    }
}
