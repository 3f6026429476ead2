/*
 * Lists local tracks for the mirror screen, with a play-all header at position 0 and one AudioInfo
 * row per later position. Both addData and setData replace the whole list and refresh. Each row
 * shows title and artist, and a click hands the track and its index to the AudioInfoListener, then
 * rebinds so the playing highlight moves. Binding marks the row whose track equals the current
 * local track and records its index, which getPosition returns.
 */
package net.fennora.sytaren.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.view.AudioInfoListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

public class MirrorLocalAudioAdapter extends BaseAdapter {
    private Context mContext;
    private List<AudioInfo> audioInfoList;
    private AudioInfoListener mAudioListener;
    /**
     * Index of the last bound row that matched the playing track; it starts at 0 and keeps its old
     * value when no bound row matches.
     */
    private int mPosition;

    public MirrorLocalAudioAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Clears before adding, so it replaces the contents exactly as setData does.
     */
    public void addData(List<AudioInfo> list) {
        if (audioInfoList == null) {
            audioInfoList = new ArrayList<>();
        }
        audioInfoList.clear();
        if (list != null) {
            audioInfoList.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Yields 0 rows, header included, until data has been set; after that it is the track
        // count plus one.
        return audioInfoList != null ? audioInfoList.size() + 1 : 0;
    }

    public List<AudioInfo> getData() {
        return audioInfoList;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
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

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        Theme theme = ThemeManager.get().getTheme(viewGroup.getContext());
        if (position == 0) {
            PlayAllViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new PlayAllViewHolder(mContext, viewGroup);
                // Passed only when the header view is first built, so setAudioInfoListener has to
                // come before the list is shown.
                viewHolder.setAudioInfoListener(mAudioListener);
                convertView = viewHolder.getItemView();
            } else {
                viewHolder = (PlayAllViewHolder) convertView.getTag();
            }
            viewHolder.onThemeChanged(mContext, theme);
        } else {
            AudioItemViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_music_list_mirror_local, viewGroup, false);
                viewHolder = new AudioItemViewHolder();
                viewHolder.tv_audio_info = (TextView) convertView.findViewById(R.id.tv_audio_info);
                viewHolder.vBg = (ImageView) convertView.findViewById(R.id.iv_bg);
                viewHolder.vIcon = (ImageView) convertView.findViewById(R.id.iv_music_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (AudioItemViewHolder) convertView.getTag();
            }
            // Position 1 is track 0, since the header takes position 0.
            AudioInfo audioInfo = audioInfoList.get(position - 1);
            // Shows, for example, Song - Artist; String.format prints a null title or artist as
            // null.
            viewHolder.tv_audio_info.setText(String.format("%s - %s", audioInfo.getTitle(), audioInfo.getArtist()));

            convertView.setOnClickListener(new OnSingleClickListener(100) {
                @Override
                public void onSingleClick(View v) {
                    // The header never reaches this branch, so index is at least 0 here and the
                    // check only logs.
                    int index = position - 1;
                    if (index < 0) {
                        L.d("MirrorLocalAudioAdapter", "click invalid index:" + index);
                    } else {
                        mAudioListener.itemSelect(index, audioInfo);
                        // Rebinds all rows so the playing highlight and mPosition follow the new
                        // selection.
                        notifyDataSetChanged();
                    }
                }
            });
            // Resets the colour, icon and background to the idle look on every bind, since a
            // recycled row may still show the playing look.
            viewHolder.tv_audio_info.setTextColor(theme.color(R.color.c_t12));
            viewHolder.vIcon.setVisibility(View.GONE);
            viewHolder.vIcon.setImageDrawable(theme.drawable(mContext, R.drawable.theme_ivi_music_list_playing));
            viewHolder.vBg.setVisibility(View.GONE);
            viewHolder.vBg.setImageDrawable(theme.drawable(mContext, R.drawable.theme_ivi_music_list_img_bg));
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                // Compares the track with equals against the track held for the local type; on a
                // match it uses the c_t17 colour, shows the icon and background, and stores the
                // track index.
                if (audioInfo.equals(musicPlaying.getAudioInfoByType("local"))) {
                    viewHolder.tv_audio_info.setTextColor(theme.color(R.color.c_t17));
                    viewHolder.vIcon.setVisibility(View.VISIBLE);
                    viewHolder.vBg.setVisibility(View.VISIBLE);
                    mPosition = position - 1;
                }
            }
            convertView.setBackground(theme.drawable(convertView.getContext(), R.drawable.theme_selector_mirror_music_item));
        }
        return convertView;
    }

    public void setAudioInfoListener(AudioInfoListener mAudioListener) {
        this.mAudioListener = mAudioListener;
    }

    public int getPosition() {
        // Reflects only rows bound so far; a playing track that has never been scrolled into view
        // is not reported.
        return mPosition;
    }

    static class AudioItemViewHolder {
        TextView tv_audio_info;
        ImageView vBg;
        ImageView vIcon;
    }

    public void setData(List<AudioInfo> data) {
        if (audioInfoList == null) {
            audioInfoList = new ArrayList<>();
        }
        audioInfoList.clear();
        if (data != null) {
            audioInfoList.addAll(data);
        }
        // Refreshes even when data is null, so the list drops to the header alone.
        notifyDataSetChanged();
    }
}
