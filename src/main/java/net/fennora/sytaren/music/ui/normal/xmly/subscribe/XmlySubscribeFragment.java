/*
 * Hosts the subscription list screen, which fetches album pages from MusicSource and displays them
 * through SubscribeFragmentAdapter. The adapter shares mAlbumList, so every fetch result changes
 * that list and then notifies the adapter. mTimeline is a paging cursor: 0 requests the first
 * page, and after each non-empty page it holds the last album's timeline for load-more. Opening an
 * album adds XmlyAlbumListFragment for a result and hides this view; the result for
 * REQUEST_ALBUM_LIST shows the view again. Initial load, pull-to-refresh and resume each fetch
 * from 0, while load-more continues from the cursor.
 */
package net.fennora.sytaren.music.ui.normal.xmly.subscribe;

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
import net.fennora.sytaren.music.utils.MusicUtils;
import net.fennora.sytaren.music.view.IXmlSubscribeView;
import net.fennora.sytaren.music.widget.XmlyFloatImageview;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

/**
 * @desc 喜马拉雅订阅
 */
public class XmlySubscribeFragment extends BaseFragment implements IXmlSubscribeView {
    /**
     * Request code that pairs showFragment with onFragmentResult, so only the album-list result
     * makes this view visible again.
     */
    private static final int REQUEST_ALBUM_LIST = 10001;
    /**
     * The same instance is passed to the adapter, so it must be changed in place (clear and
     * addAll) and never reassigned.
     */
    private List<AudioAlbum> mAlbumList = new ArrayList<>();
    private SubscribeFragmentAdapter mRecAdapter;
    private SmartRefreshLayout refreshLayout;
    private XmlyFloatImageview mFloatImageview;
    private TextView vNoData;
    private View vNoNetwork;
    private TextView mTitle;
    private ImageView mIvBack;
    private View mDivider;
    private long mTimeline = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_xmly_subscribe, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitle = view.findViewById(R.id.fragment_xmly_subscribe_title);
        mDivider = view.findViewById(R.id.fragment_xmly_subscribe_view1);
        mFloatImageview = view.findViewById(R.id.fragment_xmly_subscribe_float);
        mIvBack = view.findViewById(R.id.fragment_xmly_subscribe_back);

        refreshLayout = view.findViewById(R.id.fragment_xmly_subscribe_refresh);
        // Load-more stays off until a fetch returns a non-empty page.
        refreshLayout.setEnableLoadMore(false);

        RecyclerView recyclerView = view.findViewById(R.id.fragment_xmly_subscribe_recycle_view);
        mRecAdapter = new SubscribeFragmentAdapter(mAlbumList, getContext(), this);
        recyclerView.setAdapter(mRecAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        vNoData = view.findViewById(R.id.tv_no_data);
        vNoData.setText(R.string.xmly_no_subscribe);
        vNoNetwork = view.findViewById(R.id.view_touch);

        initdata();

        initListener();
    }

    private void initListener() {
        refreshLayout.setOnRefreshListener((refreshLayout) -> {
            if (!MusicUtils.checkNetwork(mActivity, true)) {
                refreshLayout.finishRefresh();
                return;
            }
            // Resetting the cursor makes the refresh fetch from the first page rather than
            // continue after the last one loaded.
            mTimeline = 0;
            getList(0);
        });
        refreshLayout.setOnLoadMoreListener((refreshLayout) -> {
            if (!MusicUtils.checkNetwork(mActivity, true)) {
                refreshLayout.finishLoadMore();
                return;
            }
            getList(mTimeline);
        });

        mIvBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mActivity.onBackPressed();
            }
        });

        // Tapping the no-network view retries the whole initial load, including the new network
        // check.
        vNoNetwork.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                initdata();
            }
        });
    }

    /**
     * When offline, the list is hidden and the no-network view is shown. When online, that view is
     * hidden, but the list becomes visible again only after onSuccess sets it.
     */
    private void initdata() {
        if (!NetUtils.isOpenNetWork(mActivity)) {
            refreshLayout.setVisibility(View.GONE);
            vNoNetwork.setVisibility(View.VISIBLE);
            return;
        }
        vNoNetwork.setVisibility(View.GONE);
        SytarenDialogUtil.show();
        getList(mTimeline);
    }

    @Override
    public void _onResume() {
        super._onResume();
        mFloatImageview.updateStatus();
        if (null != mRecAdapter) mRecAdapter.notifyDataSetChanged();
        mTimeline = 0;
        getList(0);
    }

    /**
     * Hides the whole view, not just the list, while the album list fragment is on top.
     */
    private void onHide() {
        if (getView() != null) {
            getView().setVisibility(View.GONE);
        }
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ALBUM_LIST) {
            if (getView() != null) {
                getView().setVisibility(View.VISIBLE);
            }
        }
        L.d(getSelfTag(), "onFragmentResult requestCode = " + requestCode);
    }

    /**
     * The timeline argument is the paging cursor: 0 means the first page, and any other value
     * continues after an earlier page.
     */
    private void getList(long timeline) {
        MusicSource.get()
                .getSubscribe(timeline).subscribe(new SingleObserver<List<AudioAlbum>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(List<AudioAlbum> list) {

                // This check must come before stopLoading, because stopLoading ends the refresh
                // and changes the state. State None also covers the initial load, resume and
                // no-network retry, so those replace the list instead of appending to it.
                if (refreshLayout.getState() == RefreshState.Refreshing || refreshLayout.getState() == RefreshState.None) {
                    mAlbumList.clear();
                }
                stopLoading();
                // A non-empty first-page result replaces the list even when the refresh state
                // would have allowed appending.
                if (list.size() > 0 && timeline == 0 ) {
                    mAlbumList.clear();
                }
                mAlbumList.addAll(list);
                // An empty page ends paging. Otherwise the last item's timeline becomes the
                // cursor; for example, if the last album has timeline 1700, the next load-more
                // calls getList(1700).
                if (list.size() == 0) {
                    refreshLayout.setEnableLoadMore(false);
                } else {
                    mTimeline = list.get(list.size() - 1).getTimeline();
                    refreshLayout.setEnableLoadMore(true);
                }
                if (null != mRecAdapter) mRecAdapter.notifyDataSetChanged();
                // The no-data text and the list take turns, so exactly one of them is visible
                // after a successful fetch.
                if (mAlbumList.isEmpty()) {
                    vNoData.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                } else {
                    vNoData.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onError(Throwable e) {
                stopLoading();
                if (mAlbumList.isEmpty()){
                    vNoData.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                }
                if (null != mRecAdapter) mRecAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Dismisses the loading dialog opened in initdata and ends whichever refresh or load-more
     * gesture is running, so each fetch outcome leaves no spinner behind.
     */
    private void stopLoading(){
        if(SytarenDialogUtil.isShowing()) SytarenDialogUtil.dismiss();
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
        ActivityBridge.getImpl().addFragmentForResult(this, fragment, REQUEST_ALBUM_LIST, bundle);
        onHide();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public String getSelfTag() {
        return "XmlySubscribeFragment";
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        mTitle.setTextColor(theme.color(R.color.C_Text_Main));
        mDivider.setBackgroundColor(theme.color(R.color.C_List_Line));
        // The adapter reads the theme again on every bind, so notifying it re-colours the rows
        // already on screen.
        if (null != mRecAdapter) mRecAdapter.notifyDataSetChanged();
        mIvBack.setImageDrawable(theme.drawable(getContext(),R.drawable.common_back_selector));
    }
}
