/*
 * Lists recommended Ximalaya albums on the phone page by page and opens a chosen album's track
 * list for a result. onViewCreated wires the views and listeners and calls initData, which checks
 * the network, shows the shared progress dialog and loads offset 0 through getList. Refresh and
 * load-more also go through getList, which merges pages into mAlbumList, the list the adapter
 * reads. showFragment opens XmlyAlbumListFragment for the album it is given.
 */
package net.fennora.sytaren.music.ui.normal.xmly.recommenddations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.ui.normal.xmly.albumlist.XmlyAlbumListFragment;
import net.fennora.sytaren.music.ui.normal.xmly.subscribe.SubscribeFragmentAdapter;
import net.fennora.sytaren.music.utils.MusicUtils;
import net.fennora.sytaren.music.view.IXmlSubscribeView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.NetUtils;

/**
 * The recommended Ximalaya albums on the phone, paged; an album opens its track list.
 */
public class XmlyRecommendFragment extends BaseFragment implements IXmlSubscribeView {
    /**
     * Request code passed along when the album list page is opened.
     */
    private static final int REQUEST_ALBUM_LIST = 10002;
    /**
     * All albums loaded so far. The adapter is given this same list object, so changes show up
     * after notifyDataSetChanged.
     */
    private final List<AudioAlbum> mAlbumList = new ArrayList<>();
    private SubscribeFragmentAdapter mAdapter;
    private SmartRefreshLayout refreshLayout;
    private TextView vNoData;
    private View vNoNetwork;
    private TextView mTitle;
    private ImageView mIvBack;
    private View mDivider;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_xmly_subscribe, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitle = view.findViewById(R.id.fragment_xmly_subscribe_title);
        mTitle.setText(R.string.xmly_hot_recommend);
        mDivider = view.findViewById(R.id.fragment_xmly_subscribe_view1);
        mIvBack = view.findViewById(R.id.fragment_xmly_subscribe_back);
        // The shared layout's float view is hidden on this page.
        view.findViewById(R.id.fragment_xmly_subscribe_float).setVisibility(View.GONE);
        refreshLayout = view.findViewById(R.id.fragment_xmly_subscribe_refresh);
        RecyclerView recyclerView = view.findViewById(R.id.fragment_xmly_subscribe_recycle_view);
        mAdapter = new SubscribeFragmentAdapter(mAlbumList, getContext(), this);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        vNoData = view.findViewById(R.id.tv_no_data);
        vNoData.setText(R.string.play_no_data);
        vNoNetwork = view.findViewById(R.id.view_touch);
        // Refresh reloads from offset 0; without a network the gesture is closed at once.
        refreshLayout.setOnRefreshListener(layout -> {
            if (!MusicUtils.checkNetwork(mActivity, true)) {
                layout.finishRefresh();
                return;
            }
            getList(0);
        });
        refreshLayout.setOnLoadMoreListener(layout -> {
            if (!MusicUtils.checkNetwork(mActivity, true)) {
                layout.finishLoadMore();
                return;
            }
            // Load-more uses the count already held as the offset; for example, with 30 albums
            // loaded it asks for offset 30.
            getList(mAlbumList.size());
        });
        mIvBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mActivity.onBackPressed();
            }
        });
        // Tapping the no-network view retries initData.
        vNoNetwork.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                initData();
            }
        });
        initData();
    }

    private void initData() {
        // Without a network the list is hidden and the no-network view is shown; no request is
        // made.
        if (!NetUtils.isOpenNetWork(mActivity)) {
            refreshLayout.setVisibility(View.GONE);
            vNoNetwork.setVisibility(View.VISIBLE);
            return;
        }
        vNoNetwork.setVisibility(View.GONE);
        // stopLoading closes this dialog again on either success or error.
        SytarenDialogUtil.show();
        getList(0);
    }

    private void getList(int offset) {
        MusicSource.get().getRecommendations(offset).subscribe(new SingleObserver<List<AudioAlbum>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(List<AudioAlbum> list) {
                stopLoading();
                // Offset 0 replaces the list only when the new page arrives, so the old albums
                // stay visible during a refresh.
                if (offset == 0) {
                    mAlbumList.clear();
                }
                mAlbumList.addAll(list);
                // Load-more stays on until a page comes back empty, so reaching the end costs one
                // extra empty request.
                refreshLayout.setEnableLoadMore(!list.isEmpty());
                mAdapter.notifyDataSetChanged();
                vNoData.setVisibility(mAlbumList.isEmpty() ? View.VISIBLE : View.GONE);
                refreshLayout.setVisibility(mAlbumList.isEmpty() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onError(Throwable e) {
                stopLoading();
                // A failure after some pages have loaded keeps the list. An empty list shows the
                // no-data text rather than the no-network view.
                if (mAlbumList.isEmpty()) {
                    vNoData.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    private void stopLoading() {
        // The dialog is dismissed only if it is showing, since refresh and load-more never open
        // it.
        if (SytarenDialogUtil.isShowing()) {
            SytarenDialogUtil.dismiss();
        }
        if (refreshLayout.getState() == RefreshState.Refreshing) {
            refreshLayout.finishRefresh();
        }
        if (refreshLayout.getState() == RefreshState.Loading) {
            refreshLayout.finishLoadMore();
        }
    }

    @Override
    public void showFragment(AudioAlbum audioAlbum) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("album", audioAlbum);
        BaseFragment fragment = new XmlyAlbumListFragment();
        fragment.setArguments(bundle);
        // The album bundle is set both as the fragment's arguments and as the bundle passed to
        // addFragmentForResult.
        ActivityBridge.getImpl().addFragmentForResult(this, fragment, REQUEST_ALBUM_LIST, bundle);
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves back handling to the caller; the back icon calls the activity's
        // onBackPressed itself.
        return false;
    }

    @Override
    public String getSelfTag() {
        return "XmlyRecommendFragment";
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        mTitle.setTextColor(theme.color(R.color.C_Text_Main));
        mDivider.setBackgroundColor(theme.color(R.color.C_List_Line));
        // The rows are redrawn so they pick up the new theme colours.
        mAdapter.notifyDataSetChanged();
    }
}
