/*
 * Binds album search results into rows that show a title and an optional description. A row is
 * highlighted when its album id matches the album of the current playback, and each tap reports
 * the row position to a callback. setAlbumDatas has to run before the list is attached, because
 * getItemCount reads the stored list directly. Rows take their theme colours and background again
 * on every bind, so a data-set refresh is enough to restyle them.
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
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

/**
 * 喜马拉雅 专辑搜索结果
 */
public class XmlyAlbumSearchAdapter extends RecyclerView.Adapter<XmlyAlbumSearchAdapter.NormalHolder> {
    private static final String TAG = "XmlySearchAdapter";

    private final Context mContext;
    /**
     * Held by reference as passed in, not copied. It stays null until setAlbumDatas runs.
     */
    private List<AudioAlbum> mAlbumDatas;
    private AlbumSearchAdapterCallback callback;

    public void setAdapterCallback(AlbumSearchAdapterCallback callback) {
        this.callback = callback;
    }

    public XmlyAlbumSearchAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public int getItemCount() {
        return mAlbumDatas.size();
    }

    /**
     * A non-null argument always replaces the list. A null argument gives an empty list only on
     * the first call and otherwise keeps the current list. Observers are not notified here, so
     * rows change only after the caller refreshes the adapter.
     */
    public void setAlbumDatas(List<AudioAlbum> audioAlbum) {
        if (mAlbumDatas == null) {
            if (audioAlbum == null) {
                mAlbumDatas = new ArrayList<>();
            } else {
                mAlbumDatas = audioAlbum;
            }
        } else {
            if (audioAlbum != null) {
                mAlbumDatas = audioAlbum;
            }
        }
    }

    @NonNull
    @Override
    public NormalHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View inflateView = inflater.inflate(R.layout.item_xmly_music_search_mirror, parent, false);
        return new NormalHolder(inflateView);
    }

    @Override
    public void onBindViewHolder(@NonNull NormalHolder holder, int position) {
        // Text and visibility are set first. Highlighting follows, so the playback state is
        // applied to the freshly bound content.
        reFreshView(holder, position);
        boolean isPlayItem = false;
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            AudioAlbum playingAudioAlbum = musicPlaying.getPlayingAudioAlbum();
            // A null entry, or the absence of a playing album, leaves the row unhighlighted.
            // Objects.equals also treats two null ids as equal: an entry without an id matches a
            // playing album without an id.
            if (playingAudioAlbum != null && mAlbumDatas.get(position) != null) {
                isPlayItem = Objects.equals(mAlbumDatas.get(position).getId(), playingAudioAlbum.getId());
            }
        }
        holder.vTitle.setSelected(isPlayItem);
        setItemTheme(holder, isPlayItem);
    }

    /**
     * Both views are made visible before the data is read, because a recycled holder may still
     * have the description hidden from an earlier row.
     */
    private void reFreshView(NormalHolder holder, int position) {
        holder.vTitle.setVisibility(View.VISIBLE);
        holder.vDesc.setVisibility(View.VISIBLE);
        final AudioAlbum mAlbumData = mAlbumDatas.get(position);
        // A null entry stops here after the visibility reset, so no text is written for that row.
        if (mAlbumData == null) return;
        holder.vLine.setVisibility(View.GONE);
        holder.vTitle.setText(mAlbumData.getName());
        String description = mAlbumData.getDescription();
        // A null or empty description hides the description view, and the title stands alone.
        if (TextUtils.isEmpty(description)) {
            holder.vDesc.setVisibility(View.GONE);
        } else {
            holder.vDesc.setText(description);
        }
    }

    /**
     * Both branches set the same description colour and the same background. Only the title colour
     * differs: c_music marks the playing album and c_t12 is used otherwise.
     */
    private void setItemTheme(NormalHolder holder, boolean isPlayItem) {
        Theme theme = ThemeManager.get().getTheme();
        if (isPlayItem) {
            holder.vTitle.setTextColor(theme.color(R.color.c_music));
            holder.vDesc.setTextColor(theme.color(R.color.c_t13));
            holder.itemView.setBackground(theme.drawable(holder.itemView.getContext(), R.drawable.theme_selector_mirror_music_item));
        } else {
            holder.vTitle.setTextColor(theme.color(R.color.c_t12));
            holder.vDesc.setTextColor(theme.color(R.color.c_t13));
            holder.itemView.setBackground(theme.drawable(holder.itemView.getContext(), R.drawable.theme_selector_mirror_music_item));
        }
    }

    class NormalHolder extends RecyclerView.ViewHolder {
        TextView vTitle;
        TextView vDesc;
        View vLine;

        public NormalHolder(@NonNull View itemView) {
            super(itemView);
            this.vTitle = itemView.findViewById(R.id.tv_title);
            this.vLine = itemView.findViewById(R.id.view_divide);
            this.vDesc = itemView.findViewById(R.id.tv_desc);

            itemView.setOnClickListener(new OnSingleClickListener(3000) {
                @Override
                public void onSingleClick(View v) {
                    // RecyclerView returns NO_POSITION while the holder is being removed or a
                    // layout is pending, so the tap is dropped instead of reporting a stale index.
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) return;
                    if (callback != null) {
                        callback.onClickItem(adapterPosition);
                    }
                }
            });
        }
    }

    /**
     * The position is an index into the list passed to setAlbumDatas, and the receiver maps it to
     * its own data.
     */
    public interface AlbumSearchAdapterCallback {
        void onClickItem(int position);
    }
}
