/*
 * Shows the tracks of one album as numbered rows, highlights the row the shared player is playing,
 * and starts playback when a playable row is tapped. The list is held by reference, so the owning
 * fragment fills or clears that same object and then calls notifyDataSetChanged to change the
 * rows. setBrought unlocks every track of the album at once, while each track's own free and
 * authorized flags unlock single rows. A tap hands the album, the list and the tapped position to
 * the MusicPlaying instance from MusicPlayingManager before the player screen is added.
 */
package net.fennora.sytaren.music.ui.normal.xmly.albumlist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Objects;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.ui.normal.MusicPlayingFragment;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

class AlbumListFragmentAdapter extends RecyclerView.Adapter<AlbumListFragmentAdapter.ViewHolder> {
    private Context mContext;
    private List<AudioInfo> mList;
    private AudioAlbum mAlbum;
    /**
     * When true, every row can be played whatever its own free or authorized flags say; it starts
     * false until setBrought is called.
     */
    private boolean isBrought;

    AlbumListFragmentAdapter(AudioAlbum album, List<AudioInfo> list, Context context) {
        this.mAlbum = album;
        this.mList = list;
        this.mContext = context;
        this.isBrought = false;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView shows no rows instead of failing on size().
        return mList == null ? 0 : mList.size();
    }

    public void setBrought(boolean b) {
        this.isBrought = b;
    }

    /**
     * Caches the row container, which takes the click listener and background, and the title view.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout mLayout;
        private TextView mTitle;

        ViewHolder(View itemView) {
            super(itemView);
            mLayout = itemView.findViewById(R.id.fragment_xmly_album_list_layout);
            mTitle = itemView.findViewById(R.id.fragment_xmly_album_list_item_title);
        }
    }

    @Override
    public void onBindViewHolder(AlbumListFragmentAdapter.ViewHolder holder, int position) {
        AudioInfo info = mList.get(position);
        Theme theme = ThemeManager.get().getPhoneTheme();
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        // Highlighting applies only while the player is in the "xmly" mode; with any other mode,
        // or no player, every row gets the main text color.
        if (null != musicPlaying && "xmly".equals(musicPlaying.getCurrentMusicType())) {
            AudioInfo playingAudioInfo = musicPlaying.getPlayingAudioInfo();
            if (null != playingAudioInfo) {
                // A row counts as current only when both the album id and the track id match the
                // playing track, so a track with the same id in another album stays plain.
                // Objects.equals treats two null ids as equal.
                boolean isCurrentAlbum = Objects.equals(info.getAlbumId(), playingAudioInfo.getAlbumId());
                boolean isCurrent = Objects.equals(info.getId(), playingAudioInfo.getId());
                if (isCurrentAlbum && isCurrent) {
                    holder.mTitle.setTextColor(theme.color(R.color.C_Text_Focus));
                } else {
                    holder.mTitle.setTextColor(theme.color(R.color.C_Text_Main));
                }
            }
        } else {
            holder.mTitle.setTextColor(theme.color(R.color.C_Text_Main));
        }
        // Rows are numbered from one: with a numeric order_position of 4, the addition runs before
        // the string join and yields "5. " followed by the title.
        String trackTitle = info.getOrder_position() + 1 + ". " + info.getTitle();


        holder.mTitle.setText(trackTitle);
        holder.mLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Without a network the tap only shows a toast and nothing is played.
                if (!NetUtils.isOpenNetWork(mContext)) {
                    CToast.show(R.string.stander_network_avoid);
                    return;
                }
                if (!NetUtils.isOpenNetWork(mContext)) {
                    CToast.show(R.string.stander_network_avoid);
                    return;
                }
                // A track is playable if it is free, if the whole album is unlocked through
                // isBrought, or if the track itself is authorized; otherwise a purchase prompt is
                // shown.
                if (info.is_free() || isBrought ||
                        (info.isIs_authorized())) {
                    // Adds nothing when the player screen is already on top, so repeated taps do
                    // not stack a second copy.
                    if (ActivityBridge.getImpl().getTopFragment() instanceof MusicPlayingFragment) {
                        L.d("AlbumListFragmentAdapter", "already add MusicPlayingFragment");
                    } else {
                        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
                        if (playing != null) {
                            playing.checkAndSetMusicType("xmly");
                            playing.setAudioAlbum(mAlbum);
                            // The player gets the same list object this adapter shows, plus the
                            // tapped index, so it can go on through the album from that track.
                            playing.setAudioInfoList(mList, position);
                            // Resets this stored mode to an empty string before the player opens.
                            SpMusicUtil.put(mContext, "ALBUM_XMLY_LIST_MODE", "");
                            BaseFragment musicFragment = new MusicPlayingFragment();
                            Bundle bundle = new Bundle();
                            bundle.putInt("position", position);
                            // position and need_refresh tell the new player screen which track to
                            // start and that it has to reload.
                            bundle.putBoolean("need_refresh", true);
                            musicFragment.setArguments(bundle);
                            ActivityBridge.getImpl().addFragment(musicFragment);
                        }
                    }
                } else {
                    CToast.show(R.string.xmly_buy);
                }
            }
        });
        // The item selector background is set again on every bind, so a recycled row always gets
        // the same pressed feedback.
        holder.mLayout.setBackgroundResource(R.drawable.selector_xmly_item);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params are resolved against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(net.fennora.sytaren.music.R.layout.item_fragment_xmly_album_list, parent, false);
        return new ViewHolder(view);

    }
}
