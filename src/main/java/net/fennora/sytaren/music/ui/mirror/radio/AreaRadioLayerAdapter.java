/*
 * Shows a list of AudioInfo items as a grid of cover images with titles, and starts radio playback
 * when one is tapped. The adapter keeps the list given to its constructor. It reads the shared
 * MusicPlaying from MusicPlayingManager at two points. When binding, it colours the title of the
 * entry playing under the "radio" type. When playing, it hands over the whole list with the chosen
 * index and then opens MusicPlayingLayer.
 */
package net.fennora.sytaren.music.ui.mirror.radio;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;
import java.util.Objects;

import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.ScreenUtils;

public class AreaRadioLayerAdapter extends RecyclerView.Adapter<AreaRadioLayerAdapter.ViewHolder> {
    /**
     * Holds the caller's list by reference. It may be null, in which case the adapter reports no
     * items.
     */
    private List<AudioInfo> mList;
    private Context mContext;
    /**
     * Built on the first bind and reused for every later cover load.
     */
    private RequestOptions options;

    public AreaRadioLayerAdapter(List<AudioInfo> mList, Context mContext){
        this.mList =  mList;
        this.mContext = mContext;
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    public void playAll(){
        // The guard keeps doPlay(0) from indexing an empty or null list.
        if (getItemCount() > 0){
            doPlay(0);
        }
    }

    public void doPlay(int position){
        // With no network, a toast is shown and the method returns before it touches the playing
        // state or opens any layer.
        if (!NetUtils.isOpenNetWork(mContext)){
            MToast.show(R.string.stander_network_avoid);
            return;
        }
        // A fixed album descriptor is built on every call, so every entry here plays under the
        // same album id, name and source.
        AudioAlbum audioAlbum = new AudioAlbum();
        audioAlbum.setId("1000000003");
        audioAlbum.setName("radio");
        audioAlbum.setSource("radio");
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        // If no MusicPlaying exists, the list is not handed over, but the layer below is still
        // opened with the position.
        if (musicPlaying != null){
            musicPlaying.checkAndSetMusicType("radio");
            musicPlaying.setAudioAlbum(audioAlbum);
            // The whole list goes over with the index of the tapped item; for example, tapping the
            // third cell passes position 2.
            musicPlaying.setAudioInfoList(mList, position);
        }
        // The bundle gives MusicPlayingLayer the chosen index, with need_refresh set to false and
        // the card type set to radio.
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putBoolean("need_refresh", false);
        bundle.putString("xmly_card_type", "radio");
        LayerManager.get().add(new MusicPlayingLayer(),bundle);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is chosen when a holder is created, so holders made before an orientation
        // change keep the layout they were built with.
        if (OrientationManager.get().isLand(parent.getContext())) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.common_grid_layout_mirror_land, parent, false);
            return new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.common_grid_layout_mirror_port, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        AudioInfo info = mList.get(position);
        String title = info.getTitle();

        // Null or empty titles show as an empty string.
        holder.mTextView.setText(TextUtils.isEmpty(title) ? "" : title);

        Theme theme = ThemeManager.get().getTheme();
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null){
            AudioInfo playingInfo = musicPlaying.getAudioInfoByType("radio");
            if (playingInfo != null){
                // The highlight needs both the album id and the item id to match. Objects.equals
                // treats two nulls as equal, so entries with missing ids can match a playing entry
                // that also lacks them.
                boolean isSameAlbum = Objects.equals(info.getAlbumId(), playingInfo.getAlbumId());
                boolean isSameSong = Objects.equals(info.getId(), playingInfo.getId());
                if (isSameAlbum && isSameSong){
                    // Every branch sets a colour, so a recycled holder never keeps the highlight
                    // from an earlier item.
                    holder.mTextView.setTextColor(theme.color(R.color.c_music));
                }else {
                    holder.mTextView.setTextColor(ThemeManager.get().getTheme().color(R.color.c_t12));
                }
            }else {
                holder.mTextView.setTextColor(ThemeManager.get().getTheme().color(R.color.c_t12));
            }
        }else {
            holder.mTextView.setTextColor(theme.color(R.color.c_t12));
        }

        // dp2px turns 12 dp into pixels for the corner radius, using the adapter's context.
        if (options == null){
            options = new RequestOptions()
                    .transform(new RoundedCorners(ScreenUtils.dp2px(mContext, 12)))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        }
        // The placeholder and the error image are the same themed default cover.
        // diskCacheStrategy(NONE) is set after apply, so for these loads it replaces the AUTOMATIC
        // value carried in options.
        Glide.with(mContext).load(info.getCover())
                .placeholder(theme.drawable(holder.itemView.getContext(),R.drawable.theme_ivi_music_cdcover_default))
                .error(theme.drawable(holder.itemView.getContext(),R.drawable.theme_ivi_music_cdcover_default))
                .apply(options)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(holder.mImageView);
        // Both the whole cell and the title start playback at the position captured when the cell
        // was bound.
        holder.itemView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
               doPlay(position);
            }
        });
        holder.mTextView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                doPlay(position);
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mImageView;
        private TextView mTextView;

        ViewHolder(View view) {
            super(view);

            mImageView = view.findViewById(R.id.iv_cover);
            mTextView = view.findViewById(R.id.tv_title);

            // This adapter hides the shade overlay that the shared grid layout contains.
            view.findViewById(R.id.iv_shape).setVisibility(View.GONE);
        }
    }
}
