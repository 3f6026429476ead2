/*
 * Backs the phone list of local tracks: position 0 is a play-all header, and each later position
 * shows one AudioInfo from the constructor's list at index position minus one. Rows show title and
 * artist. A click passes the track to the AudioInfoListener unless the playing page is already the
 * top fragment. Each bind compares the track's id with the current local track to set the
 * highlight, and the theme is read again on every bind so recycled rows pick up changes.
 */
package net.fennora.sytaren.music.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.ui.normal.MusicPlayingFragment;
import net.fennora.sytaren.music.utils.MusicUtils;
import net.fennora.sytaren.music.view.AudioInfoListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

public class MusicListAdapter extends BaseAdapter {
    private static final String TAG = "MusicListAdapter";
    private Context context;
    /**
     * Holds AudioInfo tracks; the caller's list is kept by reference, so its edits show after
     * notifyDataSetChanged, and null leaves only the header.
     */
    private List<AudioInfo> albumList;
    private AudioInfoListener mAudioListener;
    /**
     * Shows the header's more control; read only when the header view is first built.
     */
    private boolean showMore;

    public MusicListAdapter(Context context, List<AudioInfo> list, boolean showMore) {
        super();
        this.context = context;
        this.albumList = list;
        this.showMore = showMore;
    }

    @Override
    public int getViewTypeCount() {
        // Header and track row are separate types, so the getTag casts in getView always meet the
        // matching holder.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    public void changeOrientation(boolean isLandscape) {
        // Rebinds the visible rows through getView.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Adds the header row: 10 tracks give 11 rows.
        return albumList != null ? albumList.size() + 1 : 1;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the track; the track is at albumList index position minus one.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Theme theme = ThemeManager.get().getPhoneTheme();
        if (position == 0) {
            PlayAllViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new PlayAllViewHolder(context, parent);
                // The listener goes to the header only on creation, so setAudioInfoListener has to
                // precede the first bind.
                viewHolder.setAudioInfoListener(mAudioListener);
                if (showMore) {
                    viewHolder.setMoreVisible();
                }
                convertView = viewHolder.getItemView();
            } else {
                viewHolder = (PlayAllViewHolder) convertView.getTag();
            }
            viewHolder.onThemeChanged(context, theme);
        } else {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_music_list, parent, false);
                holder = new ViewHolder();
                holder.rl_audio = (RelativeLayout) convertView.findViewById(R.id.rl_audio);
                holder.tvName = (TextView) convertView.findViewById(R.id.item_tv_list_name);
                holder.tvAlbum = (TextView) convertView.findViewById(R.id.item_tv_list_album);
                holder.tvSize = (TextView) convertView.findViewById(R.id.item_tv_list_size);
                holder.cbSelect = (CheckBox) convertView.findViewById(R.id.cb_list_select);
                holder.imgDonwload = (ImageView) convertView.findViewById(R.id.item_img_download);
                holder.tv_publish_date = (TextView) convertView.findViewById(R.id.tv_publish_date);
                holder.tv_artist = (TextView) convertView.findViewById(R.id.tv_artist);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The background is reapplied on each bind so recycled rows follow theme changes.
            convertView.setBackground(theme.drawable(convertView.getContext(), R.drawable.theme_bg_list_item));
            final AudioInfo audioInfo = albumList.get(position - 1);
            holder.tvName.setText(audioInfo.getTitle());

            // The publish date stays hidden in this list, and the artist takes its place in the
            // secondary text colour.
            holder.tv_publish_date.setVisibility(View.GONE);
            holder.tv_artist.setVisibility(View.VISIBLE);
            holder.tv_artist.setText(audioInfo.getArtist());
            holder.tv_artist.setTextColor(theme.color(R.color.C_Text_Scend));
            if (audioInfo.getPublish_date() != null) {
                holder.tv_publish_date.setText(MusicUtils.getFormatPublishDate(audioInfo.getPublish_date(), context));
            }

            // The download icon and size are hidden on every bind, since this list shows neither.
            holder.imgDonwload.setVisibility(View.GONE);
            holder.tvSize.setVisibility(View.GONE);
            convertView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Position 0 is the header, which has its own view, so index is never negative
                    // here and the check only logs.
                    int index = position - 1;
                    if (index < 0) {
                        L.d(TAG,"click invalid index:" + index);
                    } else {
                        // The playing page must not open another fragment on top of itself
                        if (ActivityBridge.getImpl().getTopFragment() instanceof MusicPlayingFragment) {
                            L.e(TAG, "skip add fragment when clicked");
                        } else {
                            mAudioListener.itemSelect(index, audioInfo);
                            // Rebinds the rows so the highlight reflects whichever track is
                            // playing after the selection.
                            notifyDataSetChanged();
                        }
                    }
                }
            });

            // A row is highlighted only if the playing type is local and the ids match, with
            // TextUtils.equals treating two null ids as equal; both branches set the selected
            // state and colour because rows are reused.
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                boolean isLocal = "local".equals(musicPlaying.getCurrentMusicType());
                AudioInfo currentInfo = musicPlaying.getPlayingAudioInfo();
                if (isLocal && currentInfo != null && TextUtils.equals(currentInfo.getId(), audioInfo.getId())) {
                    holder.tvName.setSelected(true);
                    holder.tvName.setTextColor(theme.color(R.color.C_Text_Focus));
                } else {
                    holder.tvName.setSelected(false);
                    holder.tvName.setTextColor(theme.color(R.color.C_Text_Main));
                }
            } else {
                holder.tvName.setSelected(false);
                holder.tvName.setTextColor(theme.color(R.color.C_Text_Main));
            }
        }

        return convertView;

    }

    /**
     * Row clicks read this field when they happen, but the header receives it only when it is
     * created.
     */
    public void setAudioInfoListener(AudioInfoListener mAudioListener) {
        this.mAudioListener = mAudioListener;
    }

    /**
     * Caches the child views so findViewById runs once per inflated row.
     */
    static class ViewHolder {
        RelativeLayout rl_audio;
        TextView tvName;
        TextView tvAlbum;
        TextView tvSize;
        TextView tv_publish_date;
        TextView tv_artist;
        CheckBox cbSelect;
        ImageView imgDonwload;
    }
}
