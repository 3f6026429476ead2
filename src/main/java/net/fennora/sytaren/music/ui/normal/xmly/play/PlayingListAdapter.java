/*
 * Lists a queue of AudioInfo items and plays the tapped one through the shared MusicPlaying from
 * MusicPlayingManager. The row equal to the player's current item for mPlaySource is highlighted
 * with theme colors and a playing indicator. A tap takes one of three paths: the same song id as
 * the one playing resumes it; a source that matches the player's current type plays that index in
 * the player's existing list; any other source switches the type, hands over the album and this
 * list, and plays from the tapped index. The third path needs setAlbum and setPlaySource to have
 * been called; otherwise it only logs an error.
 */
package net.fennora.sytaren.music.ui.normal.xmly.play;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

public class PlayingListAdapter extends RecyclerView.Adapter<PlayingListAdapter.ViewHolder> {

    private static final String TAG = "PlayingListAdapter";
    private Context mContext;
    private List<AudioInfo> mList;
    /**
     * Only stored and returned for callers; binding and click handling never read it.
     */
    private int playingPosition = -1;
    private AudioAlbum album;
    private String mPlaySource;

    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView vTitle;
        private ImageView vPlaying, vBg;

        ViewHolder(View view) {
            super(view);
            vTitle = view.findViewById(R.id.tv_title);
            vPlaying = view.findViewById(R.id.iv_playing);
            vBg = view.findViewById(R.id.iv_bg);
        }
    }

    public PlayingListAdapter(Context context, List<AudioInfo> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pop_item_playing_list, parent, false);
        return new PlayingListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The position and item are captured as finals so that the click listener built below uses
        // this row's values.
        final int pos = position;
        final AudioInfo info = mList.get(position);
        holder.vTitle.setText(info.getTitle());

        MusicPlaying mMusicPlaying = MusicPlayingManager.get().getMusicPlaying();
        // The highlight uses AudioInfo.equals against the player's item for this source type,
        // while the click path compares ids through isSameSongWithLast.
        if (mMusicPlaying != null && info.equals(mMusicPlaying.getAudioInfoByType(mPlaySource))) {
            holder.vTitle.setSelected(true);
            setItemTheme(holder, true);
        } else {
            holder.vTitle.setSelected(false);
            setItemTheme(holder, false);
        }

        OnSingleClickListener listener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(final View view) {
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if (musicPlaying != null) {
                    // A tap on the song already playing resumes it instead of restarting. When
                    // mPlaySource is set, the player's type is switched to it first.
                    if (isSameSongWithLast(pos, info)) {
                        if (mPlaySource != null) {
                            musicPlaying.checkAndSetMusicType(mPlaySource);
                        }
                        musicPlaying.playResume("BTN_CLICK");
                    } else {
                        // TextUtils.equals treats two nulls as equal. If both the source and the
                        // current type are "a", a tap on row 3 calls playingListplay(3) on the
                        // list the player already holds.
                        if (TextUtils.equals(mPlaySource,musicPlaying.getCurrentMusicType())) {
                            musicPlaying.playingListplay(pos, "BTN_CLICK");
                        } else {
                            // Switching to a new source needs both an album and a source. If
                            // either is missing, nothing plays and only the log line is written.
                            if (album == null || mPlaySource == null) {
                                L.e(TAG, "album is:" + album + ", mPlaySource is:" + mPlaySource);
                            } else {
                                // The type is set first, then the album, then this list with the
                                // start index, and only after that does playback begin, so play
                                // runs against the new list.
                                musicPlaying.checkAndSetMusicType(mPlaySource);
                                musicPlaying.setAudioAlbum(album);
                                musicPlaying.setAudioInfoList(mList, pos);
                                musicPlaying.play(pos, "BTN_CLICK");
                            }
                        }
                    }
                }
            }
        };
        holder.itemView.setOnClickListener(listener);
        // The title size is given in raw pixels from the dimension resource, so no further sp
        // scaling is applied, and it is reapplied on every bind.
        holder.vTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,mContext.getResources().getDimensionPixelSize(R.dimen.t_2));
    }

    /**
     * Resets everything a recycled row could carry over: height, background image, row background
     * (which depends on MusicPlayingLayer.isSuperWide), indicator drawable, title color and
     * visibility. Because of this, a reused row never keeps an earlier row's highlight. Playing
     * rows use color c_t17 and show the background and indicator, while other rows use c_t12 and
     * hide both.
     */
    private void setItemTheme(ViewHolder holder, boolean playing) {
        Theme theme = ThemeManager.get().getTheme(holder.itemView.getContext());
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        // getLayoutParams is non-null here because onCreateViewHolder inflates the row with the
        // parent and attachToRoot set to false, which gives it the parent's layout params.
        layoutParams.height = mContext.getResources().getDimensionPixelSize(R.dimen.L_1);
        holder.itemView.setLayoutParams(layoutParams);
        holder.vBg.setImageDrawable(theme.drawable(mContext, R.drawable.theme_ivi_music_list_img_bg));
        if (MusicPlayingLayer.isSuperWide()) {
            holder.itemView.setBackground(theme.drawable(holder.itemView.getContext(),
                    R.drawable.theme_selector_mirror_list_item_bg3));
        } else {
            holder.itemView.setBackground(theme.drawable(holder.itemView.getContext(),
                    R.drawable.theme_selector_mirror_list_item_bg2));
        }
        holder.vPlaying.setImageDrawable(theme.drawable(holder.itemView.getContext(),
                R.drawable.theme_ivi_music_list_playing));
        if (playing) {
            holder.vTitle.setTextColor(theme.color(R.color.c_t17));
            holder.vBg.setVisibility(View.VISIBLE);
            holder.vPlaying.setVisibility(View.VISIBLE);
        } else {
            holder.vTitle.setTextColor(theme.color(R.color.c_t12));
            holder.vBg.setVisibility(View.GONE);
            holder.vPlaying.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so onBindViewHolder never reads from it.
        return mList != null ? mList.size() : 0;
    }

    public int getPlayingPosition() {
        return playingPosition;
    }

    /**
     * Returns true only when a player exists, both items are non-null, the new item's id is
     * non-null, and that id equals the id of the player's current item; in every other case it
     * returns false.
     */
    public boolean isSameSongWithLast(int pos, AudioInfo newInfo) {
        boolean result = false;
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            AudioInfo lastAudioInfo = musicPlaying.getPlayingAudioInfo();
            if (newInfo != null && lastAudioInfo != null && newInfo.getId() != null && newInfo.getId().equals(lastAudioInfo.getId())) {
                result = true;
            }
        }
        return result;
    }

    public void setAlbum(AudioAlbum album) {
        this.album = album;
    }

    public void setPlaySource(String playSource) {
        this.mPlaySource = playSource;
    }

    public void setPlayingPosition(int playingPosition) {
        this.playingPosition = playingPosition;
    }
}
