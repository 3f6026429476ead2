/*
 * Shows the recommended album list, loading it page by page through MusicSource and showing a
 * loading view, an empty view or a no-network view as results arrive. A single list instance is
 * shared with RecLayerAdapter: getList clears it for offset 0, appends otherwise, then notifies
 * the adapter. Tapping a row opens XmlyAlbumListLayer for a result, and onLayerResult writes the
 * returned subscription flag back into the matching album. EventBus is registered in initListener
 * and unregistered in onDestroy, and theme changes are pushed to the child views and rows.
 */
package net.fennora.sytaren.music.ui.mirror.xmly.recommendations;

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
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.view.BaseListRefreshView;
import net.fennora.sytaren.view.MirrorCommonEmptyView;
import net.fennora.sytaren.view.MirrorLoadingView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XmlyRecommendLayer extends MusicChildLayer implements RecLayerAdapter.ItemClickListener{
    private RecyclerView mRecycleView;
    private RecLayerAdapter mRecAdapter;
    /**
     * Handed to the adapter in onCreate and only mutated in place afterwards; assigning a new list
     * would leave the adapter showing the old one.
     */
    private List<AudioAlbum> mAlbumList = new ArrayList<>();
    private BaseListRefreshView headerRefreshView, footerRefreshView;
    /**
     * 0 requests the first page; a later page uses the number of albums already loaded.
     */
    private int offset = 0;
    private MirrorCommonEmptyView mEmptyView;
    private SmartRefreshLayout refreshLayout;
    private MirrorLoadingView vLoadingView;

    @Override
    public void onCreate(View contentView) {
        super.onCreate(contentView);
        mEmptyView = contentView.findViewById(R.id.empty_view);
        // Tapping the empty or no-network view retries the first page.
        mEmptyView.setClickListener(this::initdata);
        refreshLayout = contentView.findViewById(R.id.layer_xmly_rec_refresh);
        // Both gestures start off; load more is switched on only after a page with items arrives,
        // and pull-to-refresh stays off here.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableRefresh(false);
        headerRefreshView = contentView.findViewById(R.id.header_refresh_view);
        footerRefreshView = contentView.findViewById(R.id.footer_refresh_view);
        mRecycleView = contentView.findViewById(R.id.layer_xmly_rec_recycle_view);
        mRecycleView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecAdapter = new RecLayerAdapter(mAlbumList, getContext());
        mRecycleView.setAdapter(mRecAdapter);
        mRecAdapter.setItemClickListener(this);
        vLoadingView = contentView.findViewById(R.id.loading_view);
        initdata();
        initListener();
    }

    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor interceptor) {
        return false;
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"ximalaya_recommend"};
    }

    @Override
    public int getLayoutId() {
        if (!OrientationManager.get().isLand(getContext())) {
            return R.layout.layer_xmly_rec_y;
        } else {
            return R.layout.layer_xmly_rec_x;
        }
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-binding on resume picks up subscription flags written by onLayerResult and the
        // current theme colors.
        if(mRecAdapter != null){
            mRecAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The parameter shadows the field, so onSuccess tests the offset this request was made with
     * even if the field changes before the reply.
     */
    private void getList(int offset) {
        MusicSource.get().getRecommendations(offset).subscribe(new SingleObserver<List<AudioAlbum>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(List<AudioAlbum> audioAlbums) {
                stopLoading();
                // A first page replaces the list and later pages append: with 20 loaded, load more
                // asks for offset 20, and 10 results make 30 rows.
                if (offset == 0) {
                    mAlbumList.clear();
                }
                mAlbumList.addAll(audioAlbums);
                // An empty page is taken as the end of the data, so load more is disabled until a
                // later page brings items again.
                if (audioAlbums.size() == 0) {
                    refreshLayout.setEnableLoadMore(false);
                } else {
                    refreshLayout.setEnableLoadMore(true);
                }

                // The empty view replaces the list only when nothing at all is loaded, not merely
                // when the latest page is empty.
                if (mAlbumList.isEmpty()) {
                    mEmptyView.setVisible(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisible(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                }
                mRecAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable e) {
                stopLoading();
                // On failure albums already shown stay visible; the no-network view appears only
                // when the list is empty.
                if (mAlbumList.isEmpty()) {
                    mEmptyView.switchNoNetworkContent();
                    refreshLayout.setVisibility(View.GONE);
                }
                mRecAdapter.notifyDataSetChanged();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String event) {
        // Other String events are ignored; this one only re-binds the rows.
        if (EventConstants.MUSIC_SPEECH_CHANGE_AUDIOLIST.VALUE.equals(event)) {
            if (mRecAdapter != null) {
                mRecAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onLayerResult(int requestCode, int resultCode, Bundle bundle) {
        super.onLayerResult(requestCode, resultCode, bundle);
        // Only result code 1001 for request 1000, the request itemClick starts, is applied; a
        // missing "position" reads as 0.
        if (requestCode == 1000 && resultCode == 1001) {
            if (bundle != null) {
                int position = bundle.getInt("position");
                // The bound check skips a result whose row no longer exists, for example after the
                // list was reloaded with fewer albums.
                if (mAlbumList.size() > position) {
                    mAlbumList.get(position).setIs_subscribe(bundle.getBoolean("is_sub"));
                }
            }
        }
    }

    private void initdata() {
        // The empty view content is reset first so a retry after an offline attempt does not keep
        // the no-network message.
        mEmptyView.setContent(R.string.play_no_data, 3);
        mEmptyView.setVisible(View.GONE);
        // When offline no request is made and the loading view stays hidden.
        if (NetUtils.isOpenNetWork(getContext())) {
            offset = 0;
            refreshLayout.setVisibility(View.VISIBLE);
            vLoadingView.setVisibility(View.VISIBLE);
            getList(offset);
        } else {
            mEmptyView.switchNoNetworkContent();
        }
    }

    private void initListener() {
        // EventBus throws if the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        refreshLayout.setOnRefreshListener(refreshLayout -> {
            // With no network the gesture is finished at once so the header does not keep
            // spinning.
            if (!MusicUtils.checkNetwork(getContext(), true)) {
                this.refreshLayout.finishRefresh();
            } else {
                offset = 0;
                getList(offset);
            }
        });

        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            if (!MusicUtils.checkNetwork(getContext(), true)) {
                this.refreshLayout.finishLoadMore();
            } else {
                // The next page starts after the albums already held.
                offset = mAlbumList.size();
                getList(offset);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops events reaching this layer after it is destroyed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

    }

    private void stopLoading() {
        vLoadingView.setVisibility(View.GONE);
        // Whichever gesture is active is finished, so one helper serves first load, refresh and
        // load more alike.
        if (refreshLayout.getState() == RefreshState.Refreshing) {
            refreshLayout.finishRefresh();
        }
        if (refreshLayout.getState() == RefreshState.Loading) {
            refreshLayout.finishLoadMore();
        }
    }


    @Override
    public void itemClick(AudioAlbum album, int position) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("album", album);
        bundle.putInt("position", position);
        LayerManagerImpl layerManager = getFragmentLayerManager();
        if (layerManager != null) {
            layerManager.startForResult(new XmlyAlbumListLayer(), bundle, 1000);
        }
    }

    @Override
    public String TAG() {
        return "XmlyRecommendLayer";
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Each child view recolors itself, and the notify makes the adapter re-read theme colors
        // for every visible row.
        mEmptyView.onThemeChanged(theme);
        headerRefreshView.onThemeChanged(theme);
        footerRefreshView.onThemeChanged(theme);
        mRecAdapter.notifyDataSetChanged();
        vLoadingView.onThemeChanged(theme);
    }
}
