/*
 * Binds a list of AudioInfo search results to title and description rows in a RecyclerView, and
 * highlights the row that matches what the player reports as playing. The owner supplies the list
 * through setTrackDatas and a click callback through setAdapterCallback. Each row's click listener
 * forwards the clicked position to that callback. On every bind, reFreshView fills in the text,
 * then the row is compared with MusicPlayingManager's playing AudioInfo, and setItemTheme applies
 * the selected or normal colours from the current theme.
 */
package net.fennora.sytaren.music.ui.mirror.xmly.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

public class XmlyTrackSearchAdapter extends RecyclerView.Adapter<XmlyTrackSearchAdapter.NormalHolder> {

    private static final String TAG = "XmlySearchAdapter";
    private final Context mContext;
    private List<AudioInfo> mTrackDatas;
    /**
     * Receives the adapter position of a clicked row; while it is null, clicks are ignored.
     */
    private XmlyAlbumSearchAdapter.AlbumSearchAdapterCallback callback;

    public XmlyTrackSearchAdapter(Context context) {
        mContext = context;
    }

    public void setAdapterCallback(XmlyAlbumSearchAdapter.AlbumSearchAdapterCallback callback) {
        this.callback = callback;
    }


    /**
     * Stores a reference to the caller's list rather than a copy, so later changes to that list
     * appear once the adapter is notified. A null on the first call installs an empty list so
     * getItemCount has something to count; a null on later calls keeps the current list. Nothing
     * here notifies the RecyclerView, so the caller must call a notify method afterwards.
     */
    public void setTrackDatas(List<AudioInfo> trackDatas) {
        if (mTrackDatas == null) {
            if (trackDatas == null) {
                mTrackDatas = new ArrayList<>();
            } else {
                mTrackDatas = trackDatas;
            }
        } else if (trackDatas != null) {
            mTrackDatas = trackDatas;
        }
    }

    @Override
    public NormalHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_xmly_music_search_mirror, parent, false);
        return new NormalHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NormalHolder holder, int position) {
        reFreshView(holder, position);
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        if (playing != null) {
            AudioInfo playingAudioInfo = playing.getPlayingAudioInfo();
            if (playingAudioInfo != null) {
                // A row counts as playing only when the album ids match (Objects.equals tolerates
                // null ids) and AudioInfo.equals also holds for the whole item.
                boolean album = Objects.equals(mTrackDatas.get(position).getAlbumId(), playingAudioInfo.getAlbumId());
                boolean track = mTrackDatas.get(position).equals(playingAudioInfo);
                if (album && track) {
                    holder.vTitle.setSelected(true);
                    setItemTheme(holder, true);
                } else {
                    holder.vTitle.setSelected(false);
                    setItemTheme(holder, false);
                }
            } else {
                holder.vTitle.setSelected(false);
                setItemTheme(holder, false);
            }
        }
    }


    /**
     * Both text views are made visible first because a recycled holder may still carry GONE from
     * an earlier row without a description. A null item leaves the holder's previous text in
     * place.
     */
    private void reFreshView(@NonNull NormalHolder holder, int pos) {
        holder.vTitle.setVisibility(View.VISIBLE);
        holder.vDesc.setVisibility(View.VISIBLE);
        AudioInfo item = mTrackDatas.get(pos);
        if (item == null) return;
        holder.vLine.setVisibility(View.GONE);
        holder.vTitle.setText(item.getTitle());
        String description = item.getDescription();
        if (TextUtils.isEmpty(description)) {
            holder.vDesc.setVisibility(View.GONE);
        } else {
            holder.vDesc.setText(description);
        }
    }

    /**
     * Only the title colour differs between the two states; the description colour and background
     * selector are the same. All values are read from the theme at bind time, so a theme switch
     * takes effect on the next rebind.
     */
    private void setItemTheme(NormalHolder holder, boolean isPlaying) {
        Theme theme = ThemeManager.get().getTheme();
        if (isPlaying) {
            holder.vTitle.setTextColor(theme.color(R.color.c_music));
            holder.vDesc.setTextColor(theme.color(R.color.c_t13));
            holder.itemView.setBackground(theme.drawable(holder.itemView.getContext(), R.drawable.theme_selector_mirror_music_item));
        } else {
            holder.vTitle.setTextColor(theme.color(R.color.c_t12));
            holder.vDesc.setTextColor(theme.color(R.color.c_t13));
            holder.itemView.setBackground(theme.drawable(holder.itemView.getContext(), R.drawable.theme_selector_mirror_music_item));
        }
    }

    @Override
    public int getItemCount() {
        return mTrackDatas.size();
    }


    public interface AlbumSearchAdapterCallback {

        void onClickItem(int position);

    }

    class NormalHolder extends RecyclerView.ViewHolder {
        View vLine;
        TextView vTitle;
        TextView vDesc;

        public NormalHolder(View itemView) {
            super(itemView);
            vLine = itemView.findViewById(R.id.view_divide);
            vTitle = itemView.findViewById(R.id.tv_title);
            vDesc = itemView.findViewById(R.id.tv_desc);
            itemView.setOnClickListener(new OnSingleClickListener(3000) {
                @Override
                public void onSingleClick(View v) {
                    // A position of -1 (RecyclerView.NO_POSITION) means the holder was detached or
                    // its item removed before the click arrived, so nothing is reported.
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition == -1) return;
                    if (callback != null) {
                        callback.onClickItem(adapterPosition);
                    }
                }
            });
        }
    }
}
