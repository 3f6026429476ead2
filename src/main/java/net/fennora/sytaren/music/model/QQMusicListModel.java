/*
 * Loads song lists from the QQ Music API for the list screen, shows them in a RecyclerView, and
 * starts playback at a chosen song. requestData picks a route by folder type: user folders first
 * go through requestAuth, while other folders are fetched directly. Both routes deliver JSON to
 * the shared mListener, which parses it, drops songs without a mid, and passes the rest to the
 * view. QQListAdapter always shows a "play all" header at adapter position 0 followed by one row
 * per song, so song index = adapter position − 1 in both binding and click handling. A row is
 * highlighted when its mid equals QQConstant.CURRENT_PLAY_SONG's mid.
 */
package net.fennora.sytaren.music.model;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.tencent.qqmusic.third.api.contract.Data;

import java.util.Iterator;
import java.util.List;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.adapter.PlayAllViewHolderEx;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.qq.QQConstant;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.qq.QQMusicApiHandler;
import net.fennora.sytaren.music.utils.MusicUtils;
import net.fennora.sytaren.music.view.IQQMusicListView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;

public class QQMusicListModel implements QQMusicApi.SongChangeListener {
    private final Context mContext;
    private final QQMusicApi mQQMusicApi;
    private final IQQMusicListView iView;

    public static final int SHOW_TYPE_CAR = 1;
    public static final int SHOW_TYPE_PHONE = 2;

    public QQMusicListModel(Context context, IQQMusicListView iView) {
        this.mContext = context;
        this.iView = iView;
        this.mQQMusicApi = QQMusicApi.getInstance(context);
        // Only the playback listener is registered here, and onDestroy removes it. A model that is
        // never destroyed keeps receiving song changes for its view.
        mQQMusicApi.addStateChangeListener(this);
    }

    public void onDestroy() {
        mQQMusicApi.removeStateChangeListener(this);
    }

    @Override
    public void onSongChanged(Data.Song song) {
        // Only song changes are forwarded, so the view can refresh which row is highlighted. The
        // other playback callbacks below do nothing.
        iView.onSongChanged();
    }

    @Override
    public void onPlayModeChanged(int mode) {

    }

    @Override
    public void onPlayListChanged() {

    }

    @Override
    public void onStateChanged(int state) {

    }

    @Override
    public void onSongPlayError() {

    }

    public static class QQListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final String TAG = "QQListAdapter";
        private final Context mContext;
        private final List<Data.Song> mDatas;
        private final IQQMusicListView iView;
        private boolean mRank;
        /**
         * Either SHOW_TYPE_CAR (mirror rows) or SHOW_TYPE_PHONE. The three-argument constructor
         * defaults to the car style, and any value other than SHOW_TYPE_CAR produces phone rows.
         */
        private int showTag;

        public QQListAdapter(Context context, List<Data.Song> datas, IQQMusicListView iView) {
            this.mContext = context;
            this.mDatas = datas;
            this.iView = iView;
            this.showTag = SHOW_TYPE_CAR;
        }

        public QQListAdapter(Context context, List<Data.Song> datas, IQQMusicListView iView, int show) {
            this.mContext = context;
            this.mDatas = datas;
            this.iView = iView;
            this.showTag = show;
        }

        /**
         * Styles one mirror row as playing (b true) or not. A playing row shows the playing icon
         * and c_t17 text, and its layout position is recorded in mPosition. Other rows hide the
         * icon and use c_t12. Both cases apply the same background selector.
         */
        private void setItemTheme(MirrorNormalHolder holder, boolean b) {
            Theme theme = ThemeManager.get().getTheme();
            holder.vIcon.setImageDrawable(theme.drawable(mContext, R.drawable.theme_ivi_music_list_playing));
            if (b) {
                mPosition = holder.getLayoutPosition();
                holder.vIcon.setVisibility(View.VISIBLE);
                holder.tv_index.setTextColor(theme.color(R.color.c_t17));
                holder.tv_audio_info.setTextColor(theme.color(R.color.c_t17));
                holder.itemView.setBackground(theme.drawable(holder.itemView.getContext(), R.drawable.theme_selector_mirror_music_item));
            } else {
                holder.vIcon.setVisibility(View.GONE);
                holder.tv_index.setTextColor(theme.color(R.color.c_t12));
                holder.tv_audio_info.setTextColor(theme.color(R.color.c_t12));
                holder.itemView.setBackground(theme.drawable(holder.itemView.getContext(), R.drawable.theme_selector_mirror_music_item));
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // View type 0 is only ever the header at position 0, as decided by getItemViewType.
            if (viewType == 0) {
                PlayAllViewHolderEx holderEx = new PlayAllViewHolderEx(inflater.inflate(R.layout.view_play_all_layout, parent, false), mContext);
                holderEx.setAudioInfoListener(iView);
                return holderEx;
            } else {
                if (SHOW_TYPE_CAR == showTag) {
                    return new MirrorNormalHolder(inflater.inflate(R.layout.item_music_list_mirror, parent, false), iView);
                }
                return new NormalHolder(inflater.inflate(R.layout.item_qq_music_list, parent, false), iView);
            }
        }

        /**
         * Holds the position of the row last bound as playing, or a value set through setPosition.
         * Phone rows store the adapter position here, and mirror rows store the layout position.
         */
        private int mPosition;

        public void setRank(boolean rank) {
            this.mRank = rank;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof PlayAllViewHolderEx) {
                ((PlayAllViewHolderEx) holder).onThemeChanged(mContext);
            } else {
                // The header occupies position 0, so adapter position 1 maps to mDatas index 0.
                Data.Song song = mDatas.get(position - 1);
                if (holder instanceof NormalHolder) {
                    NormalHolder normalHolder = (NormalHolder) holder;
                    normalHolder.vTitle.setText(song.getTitle());
                    // The description is set only when both album and singer exist. Otherwise a
                    // warning is logged and the text is left as it was.
                    if (song.getAlbum() != null && song.getSinger() != null) {
                        normalHolder.vDesc.setText(String.format(mContext.getString(R.string.qq_desc_format), song.getSinger().getTitle(), song.getAlbum().getTitle()));
                    } else {
                        L.w(TAG, "album or singer is null");
                    }
                    if (mRank) {
                        normalHolder.vNumber.setVisibility(View.VISIBLE);
                        normalHolder.vGap.setVisibility(View.GONE);
                        // Because of the header offset, the adapter position is already a 1-based
                        // rank: the first song, at position 1, shows "1".
                        normalHolder.vNumber.setText(String.valueOf(position));
                        MusicUtils.setAlbumIndexTextSize(normalHolder.vNumber);
                    } else {
                        normalHolder.vNumber.setVisibility(View.GONE);
                        normalHolder.vGap.setVisibility(View.VISIBLE);
                    }

                    MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();

                    Theme phoneTheme = ThemeManager.get().getPhoneTheme();

                    normalHolder.vDesc.setTextColor(phoneTheme.color(R.color.C_Text_Scend));

                    normalHolder.itemView.setBackground(phoneTheme.drawable(holder.itemView.getContext(), R.drawable.theme_bg_list_item));

                    // A phone row is highlighted only when the current player type is "qplay" and
                    // a current QQ song is known. In every other case, all rows use the main text
                    // color and are not selected.
                    if (musicPlaying == null || !"qplay".equals(musicPlaying.getCurrentMusicType()) || QQConstant.CURRENT_PLAY_SONG == null) {
                        normalHolder.vTitle.setSelected(false);
                        normalHolder.vNumber.setSelected(false);
                        normalHolder.vTitle.setTextColor(phoneTheme.color(R.color.C_Text_Main));
                        normalHolder.vNumber.setTextColor(phoneTheme.color(R.color.C_Text_Main));
                    } else {
                        // Playing
                        boolean currentPlayer = TextUtils.equals(song.getMid(), QQConstant.CURRENT_PLAY_SONG.getMid());
                        normalHolder.vTitle.setSelected(currentPlayer);
                        normalHolder.vNumber.setSelected(currentPlayer);

                        @ColorRes int textIdRes = (currentPlayer) ? R.color.C_Text_Focus : R.color.C_Text_Main;
                        normalHolder.vTitle.setTextColor(phoneTheme.color(textIdRes));
                        normalHolder.vNumber.setTextColor(phoneTheme.color(textIdRes));
                        if (currentPlayer) {
                            this.mPosition = position;
                        }
                    }

                } else if (holder instanceof MirrorNormalHolder) {
                    MirrorNormalHolder mirrorHolder = (MirrorNormalHolder) holder;
                    mirrorHolder.tv_audio_info.setText(song.getTitle());
                    // This replaces the text from the previous line. A song without a singer shows
                    // as "Title - " with nothing after the dash.
                    mirrorHolder.tv_audio_info.setText(song.getTitle() + " - " + (song.getSinger() == null ? "" : song.getSinger().getTitle()));
                    if (mRank) {
                        mirrorHolder.fl_index.setVisibility(View.VISIBLE);
                        mirrorHolder.tv_index.setText(String.valueOf(position));
                        MusicUtils.setAlbumIndexTextSize(mirrorHolder.tv_index);
                    } else {
                        mirrorHolder.fl_index.setVisibility(View.GONE);
                    }
                    MusicPlayingManager musicPlayingManager = MusicPlayingManager.get();
                    MusicPlaying musicPlaying = musicPlayingManager.getMusicPlaying();
                    // Unlike phone rows, mirror rows do not check the player type: a known current
                    // QQ song and any non-null MusicPlaying are enough.
                    if (musicPlaying != null && QQConstant.CURRENT_PLAY_SONG != null ) {
                        String mid = song.getMid();
                        setItemTheme(mirrorHolder, TextUtils.equals(mid, QQConstant.CURRENT_PLAY_SONG.getMid()));
                    } else {
                        setItemTheme(mirrorHolder, false);
                    }
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            // The extra 1 counts the header. A null list still shows the header alone.
            return mDatas != null ? mDatas.size() + 1 : 1;
        }

        public int getPosition() {
            return mPosition;
        }

        public void setPosition(int position) {
            mPosition = position;
        }
    }


    private static class NormalHolder extends RecyclerView.ViewHolder {
        TextView vTitle;
        TextView vDesc;
        TextView vNumber;
        View vGap;

        private NormalHolder(View itemView, final IQQMusicListView iView) {
            super(itemView);
            vTitle = itemView.findViewById(R.id.tv_title);
            vDesc = itemView.findViewById(R.id.tv_desc);
            vNumber = itemView.findViewById(R.id.tv_number);
            vGap = itemView.findViewById(R.id.view_gap);
            itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Converts the adapter position back to a song index. A result of -1 means the
                    // header position and is ignored, so iView.onClickItem receives indexes into
                    // the song list.
                    int position = getAdapterPosition() - 1;
                    if (position == -1) {
                        return;
                    }
                    iView.onClickItem(position);
                }
            });
            vTitle.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    int position = getAdapterPosition() - 1;
                    if (position == -1) {
                        return;
                    }
                    iView.onClickItem(position);
                }
            });
        }
    }

    private static class MirrorNormalHolder extends RecyclerView.ViewHolder {
        LinearLayout ll_audio_item;
        TextView tv_index;
        View fl_index;
        TextView tv_audio_info;
        ImageView vIcon;

        private MirrorNormalHolder(View itemView, final IQQMusicListView iView) {
            super(itemView);
            ll_audio_item = itemView.findViewById(R.id.ll_audio_item);
            tv_index = itemView.findViewById(R.id.tv_index);
            tv_audio_info = itemView.findViewById(R.id.tv_audio_info);
            fl_index = itemView.findViewById(R.id.fl_index);
            vIcon = itemView.findViewById(R.id.iv_music_icon);
            // Mirror rows attach the click only to the whole item. Unlike phone rows, the title
            // view has no listener of its own.
            itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    int position = getAdapterPosition() - 1;
                    if (position == -1) {
                        return;
                    }
                    iView.onClickItem(position);
                }
            });
        }
    }

    /**
     * Shared by both request routes in requestData, so whichever folder type was requested,
     * results and errors reach the view the same way. The isSong flag is not used.
     */
    private QQMusicApi.DataReceiveListener mListener = new QQMusicApi.DataReceiveListener() {
        @Override
        public void onError(boolean isSong, int errorCode) {
            iView.onGetError(errorCode);
        }

        @Override
        public void onReceive(boolean isSong, String data) {
            // If parsing returns null, the method returns early and the view gets neither items
            // nor an error.
            List<Data.Song> songList = GsonUtils.fromJson(data, new TypeToken<List<Data.Song>>() {
            }.getType());
            if (songList == null) {
                return;
            }
            // Songs with an empty or null mid are removed through the iterator, which is what
            // allows removal during iteration without a ConcurrentModificationException. Mids are
            // what rows are matched on for highlighting.
            Iterator<Data.Song> each = songList.iterator();
            while (each.hasNext()) {
                Data.Song song = each.next();
                if (TextUtils.isEmpty(song.getMid())) {
                    each.remove();
                }
            }
            iView.onGetItems(songList);
        }
    };

    public void requestData(String id, int type, final int page, int screenIndex) {
        final Data.FolderInfo folderInfo = new Data.FolderInfo();
        folderInfo.setId(id);
        folderInfo.setType(type);
        // Marks the request as a song folder, unlike the home model's grid request, which sets
        // false.
        folderInfo.setSongFolder(true);
        // User folders need authorization first. After a successful auth the list request is made,
        // an auth error is shown as not logged in, and any other error code goes to onGetError.
        // All other types skip auth and request the list directly.
        if (QQMusicApiHandler.isUserFolder(type)) {
            mQQMusicApi.requestAuth(new QQMusicApi.AuthListener() {
                @Override
                public void onSuccess() {
                    mQQMusicApi.getUserList(folderInfo, page, mListener, screenIndex);
                }

                @Override
                public void onError(int i) {
                    iView.onGetError(i);
                }

                @Override
                public void onAuthError() {
                    iView.onNotLogin();
                }
            }, screenIndex);
        } else {
            mQQMusicApi.getNormalList(folderInfo, page, mListener, screenIndex);
        }
    }

    /**
     * position is captured for the callback, so onAudioPlay reports the same index the caller
     * asked to play. A failure reports onPlayError without the error type.
     */
    public void playSong(String mid, List<Data.Song> songList, final int position, int screenIndex) {
        mQQMusicApi.playSongAtIndex(mid, songList, position, new QQMusicApi.SongPlayListener() {
            @Override
            public void onPlayError(int errorType) {
                iView.onPlayError();
            }

            @Override
            public void onPlaySuccess() {
                iView.onAudioPlay(position);
            }
        }, screenIndex);
    }

}
