/*
 * Backs a list of local music folders, with a fixed play-all header at position 0 and one row per
 * AudioAlbum after it, so every album index is the list position minus one. getView binds the
 * header through PlayAllViewHolder and each album row through ViewHolder, reading the phone theme
 * again on every bind. Row clicks, long clicks, icon clicks, play clicks and checkbox changes go
 * to the LocalItemListener given to setListener, which also supplies each folder's track count.
 * Checkbox states live in selectList, indexed the same way as albumList.
 */
package net.fennora.sytaren.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.view.LocalItemListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

/**
 * 媒体音乐 - 本地 ListView Adapter
 */
public class LocalAdapter extends BaseAdapter {

    /**
     * Kept by reference from the constructor, so the caller's later changes show after
     * notifyDataSetChanged; null leaves only the header row.
     */
    private List<AudioAlbum> albumList;
    /**
     * Checked state per album index; it grows only when a checkbox changes, and any index past its
     * end counts as checked.
     */
    private List<Boolean> selectList;
    private Context context;
    /**
     * When true, the header gets its more control shown; read only when the header view is first
     * built.
     */
    private boolean showMore;
    private LocalItemListener localItemListener;

    public LocalAdapter(Context context, List<AudioAlbum> list, boolean showMore) {
        super();
        this.context = context;
        this.albumList = list;
        this.selectList = new ArrayList<>();
        this.showMore = showMore;
    }

    public void setListener(LocalItemListener localItemListener) {
        this.localItemListener = localItemListener;
    }

    @Override
    public int getViewTypeCount() {
        // Header and album row are separate types, so the list recycles each view only into its
        // own kind and the getTag casts in getView stay valid.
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
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra slot for the header: 5 albums give 6 rows, and a null list gives just the
        // header.
        return albumList != null ? albumList.size() + 1 : 1;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not an album; callers wanting the album subtract one and
        // index albumList.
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
                // The cast in the else branch relies on the view from getItemView carrying this
                // holder as its tag.
                viewHolder = new PlayAllViewHolder(context, parent);
                viewHolder.setAudioInfoListener(localItemListener);
                if (showMore) {
                    viewHolder.setMoreVisible();
                }
                convertView = viewHolder.getItemView();
            } else {
                viewHolder = (PlayAllViewHolder) convertView.getTag();
            }
            // Reapplied to recycled headers too, so a theme switch reaches views built under the
            // old theme.
            viewHolder.onThemeChanged(context, theme);
        } else {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_music_local, parent, false);
                holder = new ViewHolder();
                holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_size = (TextView) convertView.findViewById(R.id.tv_size);
                holder.tv_path = (TextView) convertView.findViewById(R.id.tv_path);
                holder.cb_select = (CheckBox) convertView.findViewById(R.id.cb_select);
                holder.rl_center = (RelativeLayout) convertView.findViewById(R.id.rl_center);
                holder.btn_play = (ImageView)convertView.findViewById(R.id.btn_play);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Colours and background are set on every bind, since a recycled row may still carry
            // an older theme.
            holder.tv_name.setTextColor(theme.color(R.color.C_Text_Main));
            holder.tv_size.setTextColor(theme.color(R.color.C_Text_Scend));
            holder.tv_path.setTextColor(theme.color(R.color.C_Text_Scend));
            convertView.setBackground(theme.drawable(convertView.getContext(), R.drawable.theme_bg_list_item));
            // Shifts past the header: list position 3 is album index 2.
            final int itemPos = position - 1;
            final AudioAlbum album = albumList.get(itemPos);
            // The album name holds a slash-separated folder path; for /storage/music/rock the name
            // line shows rock and the path line shows /storage/music.
            String playlistPath = album.getName();
            if (playlistPath != null) {
                holder.tv_name.setText(playlistPath.substring(playlistPath.lastIndexOf("/") + 1));
            }
            if (playlistPath != null) {
                holder.tv_path.setText(playlistPath.substring(0, playlistPath.lastIndexOf("/")));
            }
            if (localItemListener != null) {
                // The listener resolves the tracks in this folder; the size line becomes their
                // count followed by the music_count text, and it is left unchanged when there is
                // no listener or no list.
                List list = localItemListener.getAlbumInfosByAlbum(playlistPath);
                if (list != null) {
                    holder.tv_size.setText(list.size() + context.getResources().getString(R.string.music_count));
                }
            }

            convertView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (localItemListener != null) {
                        localItemListener.itemClick(album, itemPos);
                    }
                }
            });
            // Returns false, so the long press is reported as not consumed.
            convertView.setOnLongClickListener(v -> {
                if (localItemListener != null) {
                    localItemListener.albumLongClick(album, itemPos);
                }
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

            // Records an action event with the view path and the new state, pads selectList so the
            // index exists, stores the state, then notifies the listener.
            holder.cb_select.setOnCheckedChangeListener((buttonView, isChecked) -> {
                MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, OnSingleClickListener.getViewPath(buttonView) + "-" + isChecked);
                // Pads with true so albums that were never touched keep the default checked state;
                // for itemPos 4 and an empty list, five entries are added before the set.
                while (selectList.size() <= itemPos) {
                    selectList.add(true);
                }
                selectList.set(itemPos, isChecked);
                if (localItemListener != null) {
                    localItemListener.albumChecked(isChecked, itemPos);
                }
            });

            // Restores this album's state on a recycled row; albums that were never toggled show
            // as checked, matching the padding value.
            if (itemPos < selectList.size()) {
                holder.cb_select.setChecked(selectList.get(itemPos));
            } else {
                holder.cb_select.setChecked(true);
            }

            holder.btn_play.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    localItemListener.playAlbum(album);
                }
            });

            // Highlights the name only when local music is playing and its album has the same name
            // as this one; otherwise the selected state is cleared, because rows are reused.
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                if ("local".equals(musicPlaying.getCurrentMusicType())
                        && musicPlaying.getPlayingAudioAlbum() != null
                        && album.getName().equals(musicPlaying.getPlayingAudioAlbum().getName())) {
                    holder.tv_name.setSelected(true);
                } else {
                    holder.tv_name.setSelected(false);
                }
            } else {
                holder.tv_name.setSelected(false);
            }
        }

        return convertView;
    }

    /**
     * Caches the child views so findViewById runs once per inflated row.
     */
    static class ViewHolder {
        ImageView iv_icon;
        TextView tv_name;
        TextView tv_size;
        TextView tv_path;
        CheckBox cb_select;
        ImageView btn_play;
        RelativeLayout rl_center;
    }
}
