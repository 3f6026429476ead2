/*
 * Lists listening-history entries as rows and turns a tap on one into playback. Each bind styles
 * the row from the current theme, shows album name and track title, loads the cover with Glide,
 * and highlights the title when the playing album matches the row's album. A tap checks the
 * network, the album and its purchase state, shows a loading overlay, and fetches the album's
 * tracks. It then hands them, with the tapped track's index, to the shared MusicPlaying and opens
 * MusicPlayingLayer. The list passed in is kept by reference, so the owner can refill it and call
 * notifyDataSetChanged.
 */
package net.fennora.sytaren.music.ui.mirror.xmly.history;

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

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;
import java.util.Objects;

import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.music.widget.RoundImageView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;

class HistoryLayerAdapter extends RecyclerView.Adapter<HistoryLayerAdapter.ViewHolder> {

    /**
     * Held by reference, not copied; the owning layer clears and refills this same instance. May
     * be null, which getItemCount treats as an empty list.
     */
    private List<AudioInfo> mList;
    private Context mContext;
    private RequestOptions options;

    HistoryLayerAdapter(List<AudioInfo> list, Context context) {
        this.mList = list;
        this.mContext = context;
        options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder viewHolder;
        View view;
        // Portrait uses the _y row layout and landscape the other one; both must carry the four
        // view ids ViewHolder looks up, or findViewById returns null.
        if(!OrientationManager.get().isLand(parent.getContext())) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layer_xmly_history_y, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layer_xmly_history, parent, false);
        }
        viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Theme theme = ThemeManager.get().getTheme();
        holder.mTitle.setTextColor(theme.color(R.color.c_t12));
        holder.mIntro.setTextColor(theme.color(R.color.c_t13));
        holder.mLayout.setBackground(theme.drawable(holder.itemView.getContext(), R.drawable.theme_selector_mirror_music_item));
        AudioInfo info = mList.get(position);
        AudioAlbum album = info.getAlbum();
        if (album != null) {
            holder.mIntro.setText(info.getTitle());
            holder.mTitle.setText(album.getName());
        }
        String url = info.getCover();
        // Falls back to the album cover only when the track has no cover of its own; otherwise the
        // track's cover is used even when the album also has one.
        if (TextUtils.isEmpty(url) && album != null) {
            url = album.getCover();
        }
        Glide.with(mContext).load(url).apply(options).placeholder(theme.drawable(holder.itemView.getContext(), R.drawable.theme_ivi_music_cdcover_default)).into(holder.mImageView);
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        // The title gets the music colour only when the player's current type is xmly and the
        // playing track's album id equals this row's album id (Objects.equals, so two null ids
        // also match). Every other case resets it to c_t12, which matters because holders are
        // recycled and may carry an earlier highlight.
        if(musicPlaying != null && "xmly".equals(musicPlaying.getCurrentMusicType())) {
            AudioInfo audioInfo = musicPlaying.getPlayingAudioInfo();
            if(audioInfo != null && Objects.equals(audioInfo.getAlbumId(), info.getAlbumId())) {
                holder.mTitle.setTextColor(theme.color(R.color.c_music));
            } else {
                holder.mTitle.setTextColor(theme.color(R.color.c_t12));
            }
        } else {
            holder.mTitle.setTextColor(theme.color(R.color.c_t12));
        }
        holder.mLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Guards run in order: no network shows a toast, a row without an album does
                // nothing, and a paid album not yet authorised shows the purchase toast. The
                // request is made only after all three pass.
                if (!NetUtils.isOpenNetWork(mContext)) {
                    MToast.show(R.string.stander_network_avoid);
                    return;
                }
                if (album == null) {
                    return;
                }
                if (album.isIs_paid() && !album.isIs_authorized()) {
                    MToast.show(R.string.xmly_buy);
                    return;
                }
                // The loading overlay is dismissed in both onSuccess and onError, so each outcome
                // clears it.
                MirrorLoadingUtils.show(holder.mLayout.getContext());
                MusicSource.get().getTracks(album.getId(), info.getId(), "asc").subscribe(new SingleObserver<List<AudioInfo>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onSuccess(@NonNull List<AudioInfo> list) {
                        MirrorLoadingUtils.dismiss();
                        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                        // Index of the tapped track within the fetched list; for example, tapped
                        // id 7 in ids [5, 7, 9] gives 1. The same index goes to the player and
                        // into the bundle for the opened layer.
                        int position = getPositonInList(info, list);
                        // If there is no MusicPlaying, the list is not handed over, but the
                        // playing layer still opens.
                        if(musicPlaying != null) {
                            musicPlaying.checkAndSetMusicType("xmly");
                            musicPlaying.setAudioAlbum(album);
                            musicPlaying.setAudioInfoList(list, position);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putInt("position", position);
                        bundle.putBoolean("need_refresh", true);
                        LayerManager.get().add(new MusicPlayingLayer(), bundle);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        MirrorLoadingUtils.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Linear search by id. On a match, the tapped entry's played time is copied onto the fetched
     * entry before its index is returned. A null id or no match returns 0, the first track.
     */
    private int getPositonInList(AudioInfo info, List<AudioInfo> mList) {
        for (int i = 0; i < mList.size(); i++) {
            if (info.getId()!=null && info.getId().equals(mList.get(i).getId())) {
                mList.get(i).setPlayed_mills(info.getPlayed_mills());
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    /**
     * Looks up the four row views once per inflated row, so binding does not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout mLayout;
        private RoundImageView mImageView;
        private TextView mTitle, mIntro;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            mLayout = itemView.findViewById(R.id.layer_xmly_history_item_cl);
            mImageView = itemView.findViewById(R.id.layer_xmly_history_item_iv);
            mTitle = itemView.findViewById(R.id.layer_xmly_history_item_title);
            mIntro = itemView.findViewById(R.id.layer_xmly_history_item_intro);
        }
    }
}
