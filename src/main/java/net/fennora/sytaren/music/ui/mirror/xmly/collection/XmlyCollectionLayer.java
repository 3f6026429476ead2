/*
 * Shows the user's favourite audio items as a paged list with pull-to-refresh and load-more,
 * fetched through MusicSource. Each resume and each refresh requests the page at offset 0, and
 * load-more requests the page that starts at the number of rows already held. Every response
 * stores the reported total, replaces or extends mInfoList, decides whether more pages may be
 * loaded, and switches between the list and the empty view. mInfoList is the same list the adapter
 * reads, so each change is followed by notifyDataSetChanged. String events from EventBus redraw
 * the rows and can scroll to the track being played.
 */
package net.fennora.sytaren.music.ui.mirror.xmly.collection;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.ui.mirror.MusicChildLayer;
import net.fennora.sytaren.music.utils.MusicUtils;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.view.BaseListRefreshView;
import net.fennora.sytaren.view.MirrorCommonEmptyView;
import net.fennora.sytaren.view.MirrorLoadingView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XmlyCollectionLayer extends MusicChildLayer {

    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private CollectionLayerAdapter mRecAdapter;
    private BaseListRefreshView headerRefreshView, footerRefreshView;
    private MirrorLoadingView vLoadingView;
    private MirrorCommonEmptyView mEmptyView;

    /**
     * Passed to CollectionLayerAdapter as the same instance, so the adapter only sees changes made
     * in place here followed by a notify call.
     */
    private List<AudioInfo> mInfoList = new ArrayList<>();
    /**
     * Start index of the page to request: 0 means a fresh first page, and load-more sets it to the
     * current row count.
     */
    private int offset = 0;
    /**
     * Total reported by the last response; -1 means unknown, and only a positive value can stop
     * paging.
     */
    private int mTotal = -1;

    @Override
    public int getLayoutId() {
        return R.layout.layer_xmly_collection;
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        mEmptyView = view.findViewById(R.id.empty_view);
        mEmptyView.initContent(R.string.xmly_no_collect, 3, ThemeManager.get().getTheme());
        // Tapping the empty view retries the same way a resume does.
        mEmptyView.setClickListener(this::initData);
        headerRefreshView = view.findViewById(R.id.header_refresh_view);
        footerRefreshView = view.findViewById(R.id.footer_refresh_view);
        refreshLayout = view.findViewById(R.id.layer_xmly_col_refresh);
        recyclerView = view.findViewById(R.id.layer_xmly_col_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecAdapter = new CollectionLayerAdapter(mInfoList, getContext());
        recyclerView.setAdapter(mRecAdapter);
        vLoadingView = view.findViewById(R.id.loading_view);
        initListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is fetched again from the first page on every resume, not only on the first
        // one.
        initData();
    }

    public void initData() {
        boolean networkAvailable = NetUtils.isOpenNetWork(getContext());
        if (networkAvailable) {
            mEmptyView.setVisible(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            vLoadingView.setVisibility(View.VISIBLE);
            // Resetting to 0 makes onSuccess replace the old rows instead of appending to them.
            offset = 0;
            getList(offset);
        } else {
            mEmptyView.switchNoNetworkContent();
            refreshLayout.setVisibility(View.GONE);
        }
    }

    private void getList(int offset) {
        // Once the total is known, no request is made past it: with mTotal 20 and offset 20 only
        // the spinners stop. A first page (offset 0) always passes this check.
        if (mTotal > 0 && offset >= mTotal) {
            stopLoading();
            return;
        }
        // The callbacks read the offset parameter, not the field, so each response is handled by
        // the offset it was requested with.
        MusicSource.get().getFavourite(offset).subscribe(new SingleObserver<Bundle>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(Bundle bundle) {
                // A response without "total" resets it to -1, which turns the paging limit off.
                mTotal = bundle.getInt("total", -1);
                List<AudioInfo> list = bundle.getParcelableArrayList("list");
                stopLoading();
                if (list != null && list.size() > 0) {
                    if (offset == 0) {
                        mInfoList.clear();
                    }
                    mInfoList.addAll(list);
                    // The whole merged list, not just the new page, goes through
                    // MusicUtils.removeSameItem.
                    MusicUtils.removeSameItem(mInfoList);
                } else {
                    // An empty first page clears the list; an empty later page keeps the rows
                    // already loaded.
                    if (offset == 0) {
                        mInfoList.clear();
                    }
                }
                // Load-more stays on while the total is unknown or more rows remain: with a total
                // of 25 it is on at 20 rows and off at 25.
                refreshLayout.setEnableLoadMore(mTotal <= 0 || mInfoList.size() < mTotal);
                mRecAdapter.notifyDataSetChanged();
                //设置空页面
                if (mInfoList.isEmpty()) {
                    mEmptyView.setVisible(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisible(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Throwable e) {
                stopLoading();
                //设置空页面
                if (mInfoList.isEmpty()) {
                    mEmptyView.switchNoNetworkContent();
                    refreshLayout.setVisibility(View.GONE);
                }
                mRecAdapter.notifyDataSetChanged();
            }
        });
    }


    private void initListener() {
        // EventBus throws if the same subscriber is registered twice, so this check keeps a
        // repeated call from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        refreshLayout.setOnRefreshListener(layout -> {
            //判断当前网络是否正常
            boolean networkAvailable = MusicUtils.checkNetwork(getContext(), true);
            if (!networkAvailable) {
                // The request is skipped here, so the refresh has to be finished by hand or the
                // header would stay in its refreshing state.
                refreshLayout.finishRefresh();
                return;
            }
            offset = 0;
            getList(offset);
        });
        refreshLayout.setOnLoadMoreListener(layout -> {
            //判断当前网络是否正常
            boolean networkAvailable = MusicUtils.checkNetwork(getContext(), true);
            if (!networkAvailable) {
                refreshLayout.finishLoadMore();
                return;
            }
            // The next page starts right after the loaded rows: with 20 rows the request uses
            // offset 20.
            offset = mInfoList.size();
            getList(offset);
        });
    }

    /**
     * Runs on the main thread. A finished download or a new track redraws the rows, and if the
     * player's current type is "xmly" the list scrolls to the player's current position. An
     * audio-list change only redraws.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String value) {
        if (EventConstants.DOWNLOAD_COMPLETE.VALUE.equals(value)
                || EventConstants.MUSIC_START_PLAYING.VALUE.equals(value)) {
            if (mRecAdapter != null) {
                mRecAdapter.notifyDataSetChanged();
            }
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null && "xmly".equals(musicPlaying.getCurrentMusicType())) {
                recyclerView.smoothScrollToPosition(musicPlaying.getCurrentPosition());
            }
        } else if (EventConstants.MUSIC_SPEECH_CHANGE_AUDIOLIST.VALUE.equals(value)) {
            if (mRecAdapter != null) {
                mRecAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hides the loading view and ends whichever gesture is still running. Checking the state first
     * means only a refresh or load-more that is actually in progress gets finished.
     */
    private void stopLoading() {
        vLoadingView.setVisibility(View.GONE);
        if (refreshLayout.getState() == RefreshState.Refreshing) {
            refreshLayout.finishRefresh();
        }
        if (refreshLayout.getState() == RefreshState.Loading) {
            refreshLayout.finishLoadMore();
        }
    }

    @Override
    public String TAG() {
        return "XmlyCollectionLayer";
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"ximalaya_list"};
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        mEmptyView.onThemeChanged(theme);
        headerRefreshView.onThemeChanged(theme);
        footerRefreshView.onThemeChanged(theme);
        // The rows are rebound so that they draw with the new theme.
        mRecAdapter.notifyDataSetChanged();
        vLoadingView.onThemeChanged(theme);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
