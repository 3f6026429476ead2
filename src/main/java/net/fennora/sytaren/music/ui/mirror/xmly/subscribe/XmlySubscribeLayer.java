/*
 * Shows the user's subscribed albums in a pull-to-refresh list, fetched page by page from
 * MusicSource.getSubscribe with a timeline cursor. onCreate wires the views, hands the shared
 * mAlbumList to the adapter, and calls initData to load the first page. onResume, the empty view's
 * retry and a pull-down refresh also restart from cursor 0, while load-more continues from the
 * last album's timeline. Each result updates mAlbumList in place, ends the loading indicators and
 * switches between the list and the empty view. Clicking an album opens XmlyAlbumListLayer for it.
 */
package net.fennora.sytaren.music.ui.mirror.xmly.subscribe;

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

import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.ui.mirror.MusicChildLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.alubumlist.XmlyAlbumListLayer;
import net.fennora.sytaren.music.utils.MusicUtils;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.view.BaseListRefreshView;
import net.fennora.sytaren.view.MirrorCommonEmptyView;
import net.fennora.sytaren.view.MirrorLoadingView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XmlySubscribeLayer extends MusicChildLayer implements SubscribeLayerAdapter.ItemClickListener {
    private BaseListRefreshView headerRefreshView;
    private BaseListRefreshView footerRefreshView;
    private SmartRefreshLayout refreshLayout;
    private SubscribeLayerAdapter mRecAdapter;
    private MirrorCommonEmptyView mEmptyView;
    private MirrorLoadingView vLoadingView;
    /**
     * The same list object is given to the adapter, so it must be changed in place and never
     * reassigned.
     */
    private List<AudioAlbum> mAlbumList = new ArrayList<>();

    /**
     * Paging cursor passed to getSubscribe: 0 requests the first page; otherwise it holds the
     * timeline of the last album received.
     */
    private long mTimeline = 0;

    @Override
    public String[] getBizTypes() {
        return new String[]{"ximalaya_subscribe"};
    }

    @Override
    public int getLayoutId() {
        return OrientationManager.get().isLand(getContext()) ? R.layout.layer_xmly_subscribe_x : R.layout.layer_xmly_subscribe_y;
    }

    @Override
    public void onCreate(View contentView) {
        super.onCreate(contentView);
        mEmptyView = contentView.findViewById(R.id.empty_view);
        mEmptyView.setContent(R.string.xmly_no_subscribe, 3);
        mEmptyView.setClickListener(this::initData);
        vLoadingView = contentView.findViewById(R.id.loading_view);
        refreshLayout = contentView.findViewById(R.id.layer_xmly_subscribe_refresh);
        // Load-more stays off until a non-empty page arrives and getList turns it on.
        refreshLayout.setEnableLoadMore(false);

        headerRefreshView = contentView.findViewById(R.id.header_refresh_view);
        footerRefreshView = contentView.findViewById(R.id.footer_refresh_view);

        RecyclerView xRecyclerView = contentView.findViewById(R.id.layer_xmly_subscribe_recycle_view);
        xRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecAdapter = new SubscribeLayerAdapter(mAlbumList, getContext());
        xRecyclerView.setAdapter(mRecAdapter);
        mRecAdapter.setItemClickListener(this::itemClick);
        initData();
        initListener();
    }

    private void initListener() {
        // EventBus.register throws if this subscriber is already registered, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Without a network, both gestures end their indicator at once so the header or footer
        // does not keep spinning.
        refreshLayout.setOnRefreshListener(refreshLayout -> {
            if (!MusicUtils.checkNetwork(getContext(), true)) {
                refreshLayout.finishRefresh();
                return;
            }
            mTimeline = 0;
            getList(mTimeline);
        });
        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            if (!MusicUtils.checkNetwork(getContext(), true)) {
                refreshLayout.finishLoadMore();
                return;
            }
            getList(mTimeline);
        });
    }


    /**
     * With no network, the list is hidden and the empty view shows its no-network content. This
     * method is also the empty view's click action, so a tap there retries.
     */
    public void initData() {
        if (NetUtils.isOpenNetWork(getContext())) {
            mEmptyView.setVisible(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            mTimeline = 0;
            vLoadingView.setVisibility(View.VISIBLE);
            getList(mTimeline);
        } else {
            mEmptyView.switchNoNetworkContent();
            refreshLayout.setVisibility(View.GONE);
        }
    }

    private void getList(long timeline) {
        MusicSource.get().getSubscribe(timeline).subscribe(new SingleObserver<List<AudioAlbum>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(List<AudioAlbum> albumList) {
                // These checks run before stopLoading, which finishes the refresh and so changes
                // the state; the order matters. A pull-down refresh, or a plain load in state None
                // (as from initData or onResume), replaces the list, while a load-more in state
                // Loading appends to it.
                if (refreshLayout.getState() == RefreshState.Refreshing || refreshLayout.getState() == RefreshState.None) {
                    mAlbumList.clear();
                }

                // A non-empty first page also replaces the existing rows, whatever the refresh
                // state.
                if (albumList.size() > 0 && timeline == 0) {
                    mAlbumList.clear();
                }
                stopLoading();
                mAlbumList.addAll(albumList);
                // An empty page ends paging. Otherwise the last album's timeline becomes the next
                // cursor: for a page of 20 albums, the 20th album's timeline is used for the next
                // load-more.
                if (albumList.size() == 0) {
                    refreshLayout.setEnableLoadMore(false);
                } else {
                    mTimeline = albumList.get(albumList.size() - 1).getTimeline();
                    refreshLayout.setEnableLoadMore(true);
                }
                mRecAdapter.notifyDataSetChanged();
                // This is decided on the accumulated list, so an empty later page keeps the rows
                // already shown.
                if (mAlbumList.isEmpty()) {
                    mEmptyView.setVisible(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisible(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                stopLoading();
                // A failed load switches to the no-network view only when nothing is shown yet;
                // existing rows are kept.
                if (mAlbumList.isEmpty()) {
                    mEmptyView.switchNoNetworkContent();
                    refreshLayout.setVisibility(View.GONE);
                }
                mRecAdapter.notifyDataSetChanged();
            }
        });
    }

    private void stopLoading() {
        vLoadingView.setVisibility(View.GONE);
        // Both states are checked because this same path ends both refresh and load-more; only the
        // one in progress is finished.
        if (refreshLayout.getState() == RefreshState.Refreshing) {
            refreshLayout.finishRefresh();
        }
        if (refreshLayout.getState() == RefreshState.Loading) {
            refreshLayout.finishLoadMore();
        }
    }

    @Override
    public void itemClick(AudioAlbum item) {
        Bundle bundle = new Bundle();
        // The album is passed to XmlyAlbumListLayer under the key "album". Opening it needs a
        // layer manager, and the click does nothing when none is available.
        bundle.putSerializable("album", item);
        LayerManagerImpl layerManager = getFragmentLayerManager();
        if (layerManager != null) {
            layerManager.add(new XmlyAlbumListLayer(), bundle);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to this layer reloads from the first page; the state is then None, so the
        // result replaces the list.
        mTimeline = 0;
        getList(mTimeline);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String msg) {
        // Only the MUSIC_SPEECH_CHANGE_AUDIOLIST event triggers a rebind; the null check covers an
        // event that arrives before onCreate has built the adapter.
        if (EventConstants.MUSIC_SPEECH_CHANGE_AUDIOLIST.VALUE.equals(msg) && mRecAdapter != null)
            mRecAdapter.notifyDataSetChanged();
    }


    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        mEmptyView.onThemeChanged(theme);
        headerRefreshView.onThemeChanged(theme);
        footerRefreshView.onThemeChanged(theme);
        // Rebinding makes the adapter reread its colours, backgrounds and placeholder from the new
        // theme.
        mRecAdapter.notifyDataSetChanged();
        vLoadingView.onThemeChanged(theme);
    }

    @Override
    public String TAG() {
        return "XmlySubscribeLayer";
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

}
