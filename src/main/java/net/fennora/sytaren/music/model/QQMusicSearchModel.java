/*
 * Runs keyword searches and keeps a search history for a screen behind IQQMusicSearchView.
 * doSearch checks the network first, then QQMusicApi delivers results to mListener, which passes
 * the parsed songs to the view, or null on error. The constructor registers the model for song
 * changes, which it forwards; onDestroy removes it. History is a JSON string array stored via
 * SpUtil under SP_HISTORY_KEY, newest first and capped at 20. QQSearchAdapter lists results and
 * highlights the playing song, QQHistoryAdapter lists entries plus a trailing clear row, and
 * holders report positions, not items, to the view.
 */
package net.fennora.sytaren.music.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.tencent.qqmusic.third.api.contract.Data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.qq.QQConstant;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.view.IQQMusicSearchView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

public class QQMusicSearchModel implements QQMusicApi.SongChangeListener {

    private static final String TAG = "QQMusicSearchModel";
    private static final String SP_HISTORY_KEY = "qq_search_history_key";

    private final Context mContext;
    private final IQQMusicSearchView iView;
    private final QQMusicApi mQQMusicApi;

    /**
     * View type for a history entry. QQHistoryAdapter.getItemViewType returns the literal 1, which
     * equals this value.
     */
    private static final int TYPE_NORMAL = 1;

    /**
     * View type for the single clear-history row after the last entry.
     */
    private static final int TYPE_BOTTOM = 2;

    // 搜索结果回调
    private QQMusicApi.DataReceiveListener mListener = new QQMusicApi.DataReceiveListener() {
        // On any error the view gets null instead of a list, so onGetItems must accept null.
        @Override
        public void onError(boolean isSong, int errorCode) {
            iView.onGetItems(null);
        }

        @Override
        public void onReceive(boolean isSong, String jsonData) {
            // The raw JSON is parsed into songs and passed on as is; isSong is not checked.
            List<Data.Song> songs = GsonUtils.fromJson(jsonData, new TypeToken<List<Data.Song>>() {
            }.getType());
            iView.onGetItems(songs);
        }
    };

    public QQMusicSearchModel(Context context, IQQMusicSearchView view) {
        mContext = context;
        iView = view;
        mQQMusicApi = QQMusicApi.getInstance(context);
        // The model stays registered with the shared QQMusicApi instance until onDestroy removes
        // it.
        mQQMusicApi.addStateChangeListener(this);
    }

    @Override
    public void onSongChanged(Data.Song song) {
        iView.onSongChanged();
    }

    @Override
    public void onStateChanged(int state) {

    }

    @Override
    public void onPlayModeChanged(int mode) {

    }

    @Override
    public void onPlayListChanged() {

    }

    @Override
    public void onSongPlayError() {

    }

    /**
     * Lists search results. The highlight comes from global playing state rather than from the
     * list, so rows follow a song change only when they are rebound.
     */
    public static class QQSearchAdapter extends RecyclerView.Adapter<NormalHolder> {

        private final List<Data.Song> mDatas;
        private final Context mContext;
        private final IQQMusicSearchView iView;

        public QQSearchAdapter(Context context, List<Data.Song> datas, IQQMusicSearchView view) {
            mContext = context;
            mDatas = datas;
            iView = view;
        }

        @Override
        public int getItemCount() {
            return mDatas.size();
        }

        @Override
        public void onBindViewHolder(NormalHolder holder, int position) {

            Data.Song song = mDatas.get(position);
            holder.vLine.setVisibility(View.GONE);
            holder.vDesc.setVisibility(View.GONE);

            String title = song.getTitle();
            // A missing singer gives an empty name, so the row reads "Title - " rather than
            // failing.
            String singer = song.getSinger() == null ? "" : song.getSinger().getTitle();
            String show = String.format("%s - %s", title, singer);
            holder.vTitle.setText(show);

            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            // A row is highlighted only when the current music type is "qplay", a current song is
            // known and its id equals this song's id. In every other case the title is unselected
            // and gets the plain color.
            if (musicPlaying != null && "qplay".equals(musicPlaying.getCurrentMusicType()) && QQConstant.CURRENT_PLAY_SONG != null) {
                boolean playing = TextUtils.equals(song.getId(), QQConstant.CURRENT_PLAY_SONG.getId());
                holder.vTitle.setSelected(playing);
                setItemTheme(holder, playing);
            } else {
                holder.vTitle.setSelected(false);
                setItemTheme(holder, false);
            }
        }

        @Override
        public NormalHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(mContext);
            View root = inflater.inflate(R.layout.item_qq_music_search_mirror, parent, false);
            return new NormalHolder(root, iView);
        }

        /**
         * The background is set on every call. Only the title color differs, c_music when playing
         * and c_t12 otherwise; the description stays c_t13.
         */
        private void setItemTheme(NormalHolder holder, boolean isPlaying) {
            Theme theme = ThemeManager.get().getTheme();
            holder.itemView.setBackground(theme.drawable(holder.itemView.getContext(),
                    R.drawable.theme_selector_mirror_music_item));

            if (isPlaying) {
                holder.vTitle.setTextColor(theme.color(R.color.c_music));
                holder.vDesc.setTextColor(theme.color(R.color.c_t13));
            } else {
                holder.vTitle.setTextColor(theme.color(R.color.c_t12));
                holder.vDesc.setTextColor(theme.color(R.color.c_t13));
            }
        }
    }

    /**
     * Search row holder. A click passes the adapter position, not the song, so the view must
     * resolve it against the same list it gave the adapter. Clicks at NO_POSITION are ignored.
     */
    private static class NormalHolder extends RecyclerView.ViewHolder {

        View vLine;
        TextView vTitle;
        TextView vDesc;

        private NormalHolder(View itemView, final IQQMusicSearchView view) {
            super(itemView);
            vLine = itemView.findViewById(R.id.view_divide);
            vTitle = itemView.findViewById(R.id.tv_title);
            vDesc = itemView.findViewById(R.id.tv_desc);

            itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }

                    view.onClickItem(position);
                }
            });
        }
    }

    /**
     * History list with one extra clear row at the end, so the row count is the number of entries
     * plus one.
     */
    public static class QQHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<String> mDatas;
        private final Context mContext;
        private final IQQMusicSearchView iView;

        public QQHistoryAdapter(Context context, List<String> datas, IQQMusicSearchView view) {
            mContext = context;
            mDatas = datas;
            iView = view;
        }

        @Override
        public int getItemCount() {
            // Example: 3 entries give 4 rows. Positions 0 to 2 are entries and position 3 is the
            // clear row; an empty history still shows the clear row alone.
            return mDatas.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the position equal to the entry count is the bottom row, which keeps mDatas.get
            // in onBindViewHolder within range for entry holders.
            if (position == mDatas.size()) {
                return TYPE_BOTTOM;
            }
            return 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Binding branches on the holder's class rather than on position. The view type used
            // in onCreateViewHolder puts entry holders only at positions below mDatas.size().
            if (holder instanceof HistoryHolder) {
                HistoryHolder historyHolder = (HistoryHolder) holder;
                historyHolder.vLine.setVisibility(View.GONE);
                String history = mDatas.get(position);
                historyHolder.vTitle.setText(history);
                historyHolder.vDesc.setVisibility(View.GONE);
                Theme theme = ThemeManager.get().getTheme();
                historyHolder.vTitle.setTextColor(theme.color(R.color.c_t12));
                historyHolder.itemView.setBackground(theme.drawable(holder.itemView.getContext(),
                        R.drawable.theme_selector_mirror_music_item));
                historyHolder.vHistory.setImageDrawable(theme.drawable(holder.itemView.getContext(),
                        R.drawable.theme_ivi_music_list_ic_history));
            } else if (holder instanceof HistoryBottomHolder) {
                HistoryBottomHolder bottomHolder = (HistoryBottomHolder) holder;
                bottomHolder.vLine.setVisibility(View.GONE);
                Theme theme = ThemeManager.get().getTheme();
                bottomHolder.vClear.setTextColor(theme.color(R.color.c_t2));
                // The clear label's size comes from the t_2 dimension in pixels and is set with
                // COMPLEX_UNIT_PX, so it is not scaled a second time.
                int px = mContext.getResources().getDimensionPixelSize(R.dimen.t_2);
                bottomHolder.vClear.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
                bottomHolder.itemView.setBackground(theme.drawable(holder.itemView.getContext(),
                        R.drawable.theme_selector_mirror_music_item));
                bottomHolder.ivClear.setImageDrawable(theme.drawable(holder.itemView.getContext(),
                        R.drawable.theme_ivi_personal_ic_delete_normal));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Any view type other than TYPE_NORMAL builds the clear row.
            if (viewType == TYPE_NORMAL) {
                View root = inflater.inflate(R.layout.item_qq_music_history_mirror, parent, false);
                return new HistoryHolder(root, iView);
            } else {
                View root = inflater.inflate(R.layout.item_qq_music_history_clear, parent, false);
                return new HistoryBottomHolder(root, iView);
            }
        }
    }

    /**
     * Entry holder. It passes the adapter position to onClickHistoryItem, and for entry rows that
     * position is also the index into the history list.
     */
    private static class HistoryHolder extends RecyclerView.ViewHolder {

        View vLine;
        TextView vTitle;
        TextView vDesc;
        ImageView vHistory;

        private HistoryHolder(View itemView, final IQQMusicSearchView view) {
            super(itemView);
            vLine = itemView.findViewById(R.id.view_divide);
            vTitle = itemView.findViewById(R.id.tv_title);
            vDesc = itemView.findViewById(R.id.tv_desc);
            vHistory = itemView.findViewById(R.id.iv_history);

            itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }

                    view.onClickHistoryItem(position);
                }
            });
        }
    }

    /**
     * Clear-row holder. A click only calls onClearHistory on the view; the stored data is removed
     * separately, by clearHistoryData.
     */
    private static class HistoryBottomHolder extends RecyclerView.ViewHolder {

        ImageView ivClear;
        TextView vClear;
        View vLine;

        private HistoryBottomHolder(View itemView, final IQQMusicSearchView view) {
            super(itemView);
            ivClear = itemView.findViewById(R.id.iv_clear);
            vClear = itemView.findViewById(R.id.tv_clear);
            vLine = itemView.findViewById(R.id.view_divide);

            itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    view.onClearHistory();
                }
            });
        }
    }

    public void clearHistoryData() {
        SpUtil.remove(mContext, SP_HISTORY_KEY);
    }

    /**
     * Being static, this method needs only a Context. If stored data exists but parses to null, it
     * logs the error and returns without writing, so the old history stays in place.
     */
    public static void saveHistoryData(Context context, String newHistory) {

        String historyData = SpUtil.getString(context, SP_HISTORY_KEY, null);
        List<String> historyList;
        if (TextUtils.isEmpty(historyData)) {
            historyList = new ArrayList<>();
        } else {
            historyList = GsonUtils.parseArray(historyData, String.class);
        }

        if (historyList == null) {
            L.e(TAG, "list is null");
            return;
        }

        // Removes at most one earlier copy of the keyword, then puts the keyword first. Example:
        // [a, b, c] plus b becomes [b, a, c].
        Iterator<String> iterator = historyList.iterator();
        while (iterator.hasNext()) {
            String str = iterator.next();
            if (TextUtils.equals(newHistory, str)) {
                iterator.remove();
                break;
            }
        }
        historyList.add(0, newHistory);

        // With 20 entries and a new keyword the list reaches 21, and subList(0, 20) drops the
        // oldest. subList is only a view, but it is serialized at once.
        int max = 20;
        if (historyList.size() <= max) {
            SpUtil.put(context, SP_HISTORY_KEY, GsonUtils.toJson(historyList));
        } else {
            List<String> limitList = historyList.subList(0, max);
            SpUtil.put(context, SP_HISTORY_KEY, GsonUtils.toJson(limitList));
        }
    }

    /**
     * Returns null, not an empty list, when nothing or an empty string is stored, so callers must
     * check for null.
     */
    public List<String> loadHistoryData() {
        String historyData = SpUtil.getString(mContext, SP_HISTORY_KEY, null);
        List<String> historyList;
        if (!TextUtils.isEmpty(historyData)) {
            historyList = GsonUtils.parseArray(historyData, String.class);
        } else {
            historyList = null;
        }
        return historyList;
    }

    /**
     * Without a network connection, no request is sent and onNetworkError is called instead.
     * loadMore and via go to QQMusicApi unchanged.
     */
    public void doSearch(String keyword, boolean loadMore, int via) {
        if (NetUtils.isOpenNetWork(mContext)) {
            mQQMusicApi.searchByKeyword(keyword, loadMore, mListener, via);
        } else {
            iView.onNetworkError();
        }
    }

    /**
     * The view gets onAudioPlay only when jump is true: after a success, or after error code 1030.
     * Every error calls onPlayError first.
     */
    public void playSong(final String title, final List<Data.Song> songs, final int position, final boolean jump, int via) {
        mQQMusicApi.playSongAtIndex(title, songs, position, new QQMusicApi.SongPlayListener() {
            @Override
            public void onPlaySuccess() {
                if (jump) {
                    iView.onAudioPlay(position);
                }
            }

            @Override
            public void onPlayError(int errorCode) {
                iView.onPlayError();
                if (errorCode == 1030 && jump) {
                    iView.onAudioPlay(position);
                }
            }
        }, via);
    }

    /**
     * Undoes the listener registration made in the constructor, so it belongs in the screen's
     * teardown.
     */
    public void onDestroy() {
        mQQMusicApi.removeStateChangeListener(this);
    }
}
