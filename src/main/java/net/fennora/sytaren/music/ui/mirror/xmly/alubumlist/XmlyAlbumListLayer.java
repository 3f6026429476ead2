/*
 * Shows a Ximalaya album's tracks on the mirror display and lets the user page through, re-sort,
 * subscribe to and play them. onCreate wires the views and listeners and registers on EventBus;
 * then readArguments picks the album and initData starts the first load. Every load goes through
 * getList, which merges pages into mInfoList, the list the adapter draws: offset 0 replaces it and
 * any other offset appends. Tapping a track hands a copy of mInfoList to the shared MusicPlaying
 * and opens the playing layer. The back key returns position and subscribe state to the caller.
 */
package net.fennora.sytaren.music.ui.mirror.xmly.alubumlist;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.ui.mirror.MusicChildLayer;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.music.utils.MusicUtils;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.view.MirrorCommonEmptyView;
import net.fennora.sytaren.view.MirrorLoadingView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The tracks of one Ximalaya album on the car display ("album" argument; without it, the album
 * playing now), 20 a page, with a sort order kept per album and a subscribe toggle. A tapped track
 * plays the list from there. Going back returns {position, is_sub} with result 1001.
 */
public class XmlyAlbumListLayer extends MusicChildLayer {
    /**
     * Page size sent to getTracks; a page shorter than this turns load-more off.
     */
    private static final int PAGE_SIZE = 20;
    private AudioAlbum mAlbum;
    /**
     * Album id. It stays null when no album was found, and then initData shows only the empty
     * view.
     */
    private String id;
    /**
     * Position received in the arguments and returned unchanged on back; it stays 0 when the album
     * came from the player.
     */
    private int position;
    private boolean isSubscribe;
    /**
     * Either "asc" or "desc". readArguments replaces it with the value stored for this album, and
     * the sort button flips it.
     */
    private String sort = "asc";
    /**
     * Every track loaded so far across pages, in server order. The adapter reads it directly, and
     * its size is the next load-more offset.
     */
    private final List<AudioInfo> mInfoList = new ArrayList<>();
    private SmartRefreshLayout refreshLayout;
    private TextView mTitle;
    private ImageView mAddSub;
    private ImageView mSort;
    private MirrorCommonEmptyView mEmptyView;
    private MirrorLoadingView vLoadingView;
    private TrackAdapter mAdapter;

    @Override
    public String TAG() {
        return "XmlyAlbumListLayer";
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"ximalaya_album"};
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_xmly_album_list;
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        mTitle = view.findViewById(R.id.layer_xmly_album_list_title);
        mAddSub = view.findViewById(R.id.layer_xmly_album_list_add_iv);
        mSort = view.findViewById(R.id.layer_xmly_album_list_sort_iv);
        mEmptyView = view.findViewById(R.id.empty_view);
        vLoadingView = view.findViewById(R.id.loading_view);
        refreshLayout = view.findViewById(R.id.layer_xmly_album_list_refresh);
        RecyclerView recyclerView = view.findViewById(R.id.layer_xmly_album_list_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new TrackAdapter();
        recyclerView.setAdapter(mAdapter);
        mEmptyView.setContent(R.string.play_no_data, 3);
        // Tapping the empty view retries the whole load, including the network check.
        mEmptyView.setClickListener(this::initData);
        // Pull-to-refresh reloads from offset 0. Without a network the gesture is closed at once
        // so the layout is not left refreshing.
        refreshLayout.setOnRefreshListener(layout -> {
            if (!MusicUtils.checkNetwork(getContext(), true)) {
                layout.finishRefresh();
                return;
            }
            getList(0);
        });
        refreshLayout.setOnLoadMoreListener(layout -> {
            if (!MusicUtils.checkNetwork(getContext(), true)) {
                layout.finishLoadMore();
                return;
            }
            // Load-more asks for the next page at the count already held; for example, after two
            // full pages the offset is 40.
            getList(mInfoList.size());
        });
        mSort.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The new order is stored under the album id plus "ALBUM_LIST_MODE", so each album
                // keeps its own. The list reloads from offset 0 because the pages already held are
                // in the old order.
                sort = "asc".equals(sort) ? "desc" : "asc";
                SpMusicUtil.put(getContext(), id + "ALBUM_LIST_MODE", sort);
                mSort.setImageResource("asc".equals(sort) ? R.drawable.xmly_sort_list_up : R.drawable.xmly_sort_list_down);
                getList(0);
            }
        });
        mAddSub.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Requests the opposite of the current state; isSubscribe changes only once the
                // request succeeds.
                subscribe(!isSubscribe);
            }
        });
        // The guard stops a repeated onCreate from registering twice; onDestroy undoes the
        // registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // readArguments has to run before initData, which needs id and sort.
        readArguments();
        initData();
    }

    private void readArguments() {
        Bundle bundle = getArguments();
        // An AudioAlbum passed as "album" takes priority. Anything else, or no arguments at all,
        // falls back to the album playing now, which may be null.
        if (bundle != null && bundle.getSerializable("album") instanceof AudioAlbum) {
            mAlbum = (AudioAlbum) bundle.getSerializable("album");
            position = bundle.getInt("position");
        } else {
            MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
            mAlbum = playing.getPlayingAudioAlbum();
        }
        if (mAlbum == null) {
            return;
        }
        id = mAlbum.getId();
        isSubscribe = mAlbum.is_subscribe();
        mTitle.setText(mAlbum.getName());
        // When nothing is stored for this album, the default is "asc" if getIs_finished() is 2 and
        // "desc" otherwise.
        sort = SpMusicUtil.getString(getContext(), id + "ALBUM_LIST_MODE", mAlbum.getIs_finished() == 2 ? "asc" : "desc");
        mSort.setImageResource("asc".equals(sort) ? R.drawable.xmly_sort_list_up : R.drawable.xmly_sort_list_down);
        mAddSub.setImageResource(isSubscribe ? R.drawable.xmly_my_sub_subed : R.drawable.xmly_my_sub_unsub);
    }

    public void initData() {
        // With no album id there is nothing to fetch, so only the empty view is shown.
        if (TextUtils.isEmpty(id)) {
            mEmptyView.setVisible(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
            return;
        }
        if (!NetUtils.isOpenNetWork(getContext())) {
            mEmptyView.switchNoNetworkContent();
            mEmptyView.setVisible(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
            return;
        }
        mEmptyView.setVisible(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        // The loading view appears only on this path; stopLoading hides it when any response
        // arrives.
        vLoadingView.setVisibility(View.VISIBLE);
        getList(0);
    }

    private void getList(int offset) {
        MusicSource.get().getTracks(id, offset, PAGE_SIZE, sort).subscribe(new SingleObserver<List<AudioInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(List<AudioInfo> list) {
                stopLoading();
                // Offset 0 means a first load, a refresh or a re-sort. The old tracks are dropped
                // only once the new page arrives, so they stay on screen in the meantime.
                if (offset == 0) {
                    mInfoList.clear();
                }
                for (AudioInfo info : list) {
                    // Each track gets the current album set on it before it joins the list.
                    info.setAlbum(mAlbum);
                }
                mInfoList.addAll(list);
                // Load-more stays on only after a full page: 20 items keep it on, while 19 or
                // fewer mean the end was reached.
                refreshLayout.setEnableLoadMore(list.size() >= PAGE_SIZE);
                mAdapter.notifyDataSetChanged();
                mEmptyView.setVisible(mInfoList.isEmpty() ? View.VISIBLE : View.GONE);
                refreshLayout.setVisibility(mInfoList.isEmpty() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onError(Throwable e) {
                stopLoading();
                // A failed page after earlier pages loaded keeps the list on screen; only a list
                // that is still empty turns into the no-network view.
                if (mInfoList.isEmpty()) {
                    mEmptyView.switchNoNetworkContent();
                    mEmptyView.setVisible(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Sends the add or cancel request depending on add. On success the field, the album object and
     * the icon are updated together, so the state returned on back matches what the user sees.
     */
    private void subscribe(boolean add) {
        (add ? MusicSource.get().addSubscribe(id) : MusicSource.get().cancelSubscribe(id))
                .subscribe(new SingleObserver<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(String albumId) {
                        isSubscribe = add;
                        mAlbum.setIs_subscribe(add);
                        mAddSub.setImageResource(add ? R.drawable.xmly_my_sub_subed : R.drawable.xmly_my_sub_unsub);
                        MToast.show(add ? R.string.xmly_subscribe_success : R.string.xmly_unsubscribe_success);
                    }

                    @Override
                    public void onError(Throwable e) {
                        MToast.show(add ? R.string.xmly_subscribe_fail : R.string.xmly_unsubscribe_fail);
                    }
                });
    }

    private void stopLoading() {
        vLoadingView.setVisibility(View.GONE);
        // Closes whichever pull gesture is in progress, if any.
        if (refreshLayout.getState() == RefreshState.Refreshing) {
            refreshLayout.finishRefresh();
        }
        if (refreshLayout.getState() == RefreshState.Loading) {
            refreshLayout.finishLoadMore();
        }
    }

    private void play(int index) {
        // Without a network nothing is changed and only a toast is shown.
        if (!NetUtils.isOpenNetWork(getContext())) {
            MToast.show(R.string.stander_network_avoid);
            return;
        }
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        musicPlaying.checkAndSetMusicType("xmly");
        // The album's track count is raised to at least the number loaded, never lowered; for
        // example, 15 reported with 40 loaded becomes 40.
        mAlbum.setInclude_track_count(Math.max(mAlbum.getInclude_track_count(), mInfoList.size()));
        musicPlaying.setAudioAlbum(mAlbum);
        // A copy is handed over, so pages appended to mInfoList later do not change the player's
        // list.
        musicPlaying.setAudioInfoList(new ArrayList<>(mInfoList), index);
        Bundle bundle = new Bundle();
        bundle.putInt("position", index);
        LayerManager.get().add(new MusicPlayingLayer(), bundle);
    }

    /**
     * Redraws the rows when playback starts so the highlight moves to the track now playing; other
     * events are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String event) {
        if (EventConstants.MUSIC_START_PLAYING.VALUE.equals(event) && mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putBoolean("is_sub", isSubscribe);
        // Result code 1001 carries the position received at start and the latest subscribe state
        // back to the layer that opened this one.
        setResult(1001, bundle);
        return super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        mTitle.setTextColor(theme.color(R.color.c_t12));
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @NonNull
        @Override
        public TrackHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layer_xmly_daily_listen, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull TrackHolder holder, int index) {
            AudioInfo info = mInfoList.get(index);
            Theme theme = ThemeManager.get().getTheme();
            holder.title.setText(info.getTitle());
            // getDuration() is divided by 1000 before getStrOfSeconds formats it; for example,
            // 185000 becomes 185.
            holder.intro.setText(MusicUtils.getStrOfSeconds(info.getDuration() / 1000));
            AudioInfo playing = MusicPlayingManager.get().getMusicPlaying().getAudioInfoByType("xmly");
            // A row is highlighted when its track equals the xmly track the player holds now.
            holder.title.setTextColor(theme.color(info.equals(playing) ? R.color.c_music : R.color.c_t12));
            holder.intro.setTextColor(theme.color(R.color.c_t13));
            // A track without its own cover falls back to the album cover, with the theme's
            // default disc as the placeholder.
            Glide.with(holder.itemView.getContext())
                    .load(TextUtils.isEmpty(info.getCover()) ? mAlbum.getCover() : info.getCover())
                    .placeholder(theme.drawable(holder.itemView.getContext(), R.drawable.theme_ivi_music_cdcover_default))
                    .into(holder.cover);
            holder.itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // The position is read at click time rather than taken from index, so it
                    // follows later changes to the list.
                    play(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return mInfoList.size();
        }
    }

    private static class TrackHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;
        final TextView intro;

        TrackHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.layer_xmly_daily_listen_item_iv);
            title = view.findViewById(R.id.layer_xmly_daily_listen_item_title);
            intro = view.findViewById(R.id.layer_xmly_daily_listen_item_intro);
        }
    }
}
