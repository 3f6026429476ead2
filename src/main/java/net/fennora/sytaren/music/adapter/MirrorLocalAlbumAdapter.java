/*
 * Feeds the mirror screen's list of local music folders: position 0 is a play-all header, and
 * every later position shows one AudioAlbum at index position minus one. Data arrives through
 * setData, which replaces the list, or addData, which appends to it, and both refresh the view.
 * Each album row shows the folder name and an info line that combines the track count from the
 * LocalItemListener with the parent path. Clicks go to that same listener.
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
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.view.LocalItemListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

public class MirrorLocalAlbumAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Created lazily by addData or setData; until then it is null and the list holds only the
     * header.
     */
    private List<AudioAlbum> albumList;
    private LocalItemListener localItemListener;

    public MirrorLocalAlbumAdapter(Context context) {
        this.mContext = context;
    }

    public void addData(List<AudioAlbum> list) {
        if (albumList == null) {
            albumList = new ArrayList<>();
        }
        if (list != null) {
            albumList.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Header plus albums: 3 albums give 4 rows.
        return albumList != null ? albumList.size() + 1 : 1;
    }

    public List<AudioAlbum> getData() {
        // Returns the adapter's own list, so changes made through it show only after a refresh.
        return albumList;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Separate types for header and album row keep recycled views matched to the holder that
        // getView casts from the tag.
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
        // The theme comes from the parent's context, not the phone theme used by the non-mirror
        // adapters.
        Theme theme = ThemeManager.get().getTheme(viewGroup.getContext());
        if (position == 0) {
            PlayAllViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new PlayAllViewHolder(mContext, viewGroup);
                // The listener reaches the header only when the header is first built; a later
                // setListener does not update an existing header.
                viewHolder.setAudioInfoListener(localItemListener);
                convertView = viewHolder.getItemView();
            } else {
                viewHolder = (PlayAllViewHolder) convertView.getTag();
            }
            viewHolder.onThemeChanged(mContext, theme);
        } else {
            AlbumViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_music_local_mirror, viewGroup, false);
                holder = new AlbumViewHolder();
                holder.iv_icon = convertView.findViewById(R.id.iv_icon);
                holder.tv_name = convertView.findViewById(R.id.tv_name);
                holder.tv_info = convertView.findViewById(R.id.tv_info);
                convertView.setTag(holder);
            } else {
                holder = (AlbumViewHolder) convertView.getTag();
            }

            final int itemPos = position - 1;
            final AudioAlbum album = albumList.get(itemPos);
            String playlistPath = album.getName();
            // A null name clears the text, so a recycled row does not keep the previous folder's
            // name.
            if (playlistPath == null) {
                holder.tv_name.setText("");
            } else {
                holder.tv_name.setText(playlistPath.substring(playlistPath.lastIndexOf("/") + 1));
            }
            // Parent part of the path: /storage/music/rock gives /storage/music, and a null name
            // gives an empty string.
            String playlistPath2 = playlistPath != null ? playlistPath.substring(0, playlistPath.lastIndexOf("/")) : "";
            String countString = "";
            if (localItemListener != null) {
                List list = localItemListener.getAlbumInfosByAlbum(playlistPath);
                if (list != null) {
                    countString = list.size() + mContext.getResources().getString(R.string.music_count);
                }
            }
            // With 12 tracks this reads 12 followed by the music_count text, a bar, then the path;
            // with no listener the count part is empty and the line starts with the bar.
            holder.tv_info.setText(String.format("%s | %s", countString, playlistPath2));

            convertView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (localItemListener != null) {
                        localItemListener.itemClick(album, itemPos);
                    }
                }
            });

            convertView.setOnLongClickListener(v -> {
                if (localItemListener != null) {
                    localItemListener.albumLongClick(album, itemPos);
                }
                // Returns false, so the long press is reported as not consumed.
                return false;
            });

            holder.iv_icon.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (localItemListener != null) {
                        localItemListener.albumClick(album, itemPos);
                    }
                }
            });
            // Icon, colours and background are reapplied on each bind so recycled rows follow the
            // current theme.
            holder.iv_icon.setImageDrawable(theme.drawable(convertView.getContext(), R.drawable.theme_ivi_music_list_ic_folder));
            holder.tv_name.setTextColor(theme.color(R.color.c_t12));
            holder.tv_info.setTextColor(theme.color(R.color.c_t13));
            convertView.setBackground(theme.drawable(convertView.getContext(), R.drawable.theme_selector_mirror_music_item));
        }

        return convertView;
    }

    public void setListener(LocalItemListener localItemListener) {
        this.localItemListener = localItemListener;
    }

    static class AlbumViewHolder {
        ImageView iv_icon;
        TextView tv_name;
        TextView tv_info;
    }

    /**
     * Replaces the contents instead of appending; a null argument leaves the list empty but still
     * refreshes.
     */
    public void setData(List<AudioAlbum> data) {
        if (albumList == null) {
            albumList = new ArrayList<>();
        }
        albumList.clear();
        if (data != null) {
            albumList.addAll(data);
        }
        notifyDataSetChanged();
    }
}
