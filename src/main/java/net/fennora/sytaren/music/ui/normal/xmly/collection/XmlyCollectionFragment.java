/*
 * Shows the user's favourite audio items as a paged list with pull-to-refresh and load-more.
 * onViewCreated builds the adapter and calls initData, which either shows the no-network view or
 * fetches a page starting at the adapter's current item count. getList asks MusicSource for one
 * page from an offset; its observer stores the reported total in mTotal, replaces or appends
 * items, turns load-more on or off, and switches between the list and the empty-state view. Every
 * way out of getList, including the early return, passes through stopLoading so the dialog and the
 * refresh header or footer close.
 */
package net.fennora.sytaren.music.ui.normal.xmly.collection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.utils.MusicUtils;
import net.fennora.sytaren.music.widget.XmlyFloatImageview;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.NetUtils;

public class XmlyCollectionFragment extends BaseFragment {

    private SmartRefreshLayout refreshLayout;
    private ImageView mIvBack;
    private TextView mTitle;
    private XmlyFloatImageview mFloatImageview;
    private View mDivice;
    private CollectionFragmentAdapter mRecAdapter;
    private TextView vNoData;
    private View vNoNetwork;

    /**
     * Total number of favourites reported by the last successful page. It is -1 before any page
     * arrives, or when the result has no "total" key, and in that case getList skips its
     * end-of-list check.
     */
    private int mTotal = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_xmly_collection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitle = view.findViewById(R.id.fragment_xmly_col_title);
        mDivice = view.findViewById(R.id.fragment_xmly_col_view1);
        mIvBack = view.findViewById(R.id.fragment_xmly_col_back);
        refreshLayout = view.findViewById(R.id.fragment_xmly_col_refresh);
        mFloatImageview = view.findViewById(R.id.fragment_xmly_col_float);
        RecyclerView recyclerView = view.findViewById(R.id.fragment_xmly_col_recycle_view);
        // The adapter's item count is also the next paging offset, so the adapter is the only
        // record of how much has been loaded.
        mRecAdapter = new CollectionFragmentAdapter(getContext());
        recyclerView.setAdapter(mRecAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        vNoData = view.findViewById(R.id.tv_no_data);
        vNoData.setText(R.string.xmly_no_collect);
        vNoNetwork = view.findViewById(R.id.view_touch);
        initData();
        initListener();
        this.mFloatImageview.setSourceType("xmly");
    }

    /**
     * When a network is available, it shows the loading dialog and requests from the current item
     * count, which is 0 on first entry. Without a network it hides the refresh layout so only the
     * no-network view shows, and tapping that view calls this method again.
     */
    private void initData() {
        if (NetUtils.isOpenNetWork(mActivity)) {
            vNoNetwork.setVisibility(View.GONE);
            SytarenDialogUtil.show();
            getList(mRecAdapter.getItemCount());
        } else {
            vNoNetwork.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Once the total is known and the offset has reached it, for example mTotal 40 and offset 40,
     * nothing is requested and only the loading UI is stopped. While mTotal is -1 or 0, every
     * offset is fetched.
     */
    private void getList(final int offset) {
        if (mTotal > 0 && offset >= mTotal) {
            stopLoading();
            return;
        }
        MusicSource.get().getFavourite(offset).subscribe(new SingleObserver<Bundle>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(Bundle bundle) {
                mTotal = bundle.getInt("total", -1);
                List<AudioInfo> audioInfos = bundle.getParcelableArrayList("list");
                // Loading is stopped before the list is touched, so the header or footer finishes
                // even when the page is empty.
                stopLoading();
                // A page for offset 0 replaces the old items (an empty one clears the list, so the
                // empty-state view shows below); later pages append.
                if (offset == 0) {
                    mRecAdapter.setData(null);
                }
                if (audioInfos != null && audioInfos.size() > 0) {
                    mRecAdapter.addData(audioInfos);
                }
                // For example, a total of 25 with 25 items loaded turns load-more off. A total of
                // 0 or -1 leaves it on, because the end cannot be known.
                if (mTotal > 0 && mRecAdapter.getItemCount() >= mTotal) {
                    refreshLayout.setEnableLoadMore(false);
                } else {
                    refreshLayout.setEnableLoadMore(true);
                }
                // The empty-state view replaces the whole refresh layout, so pull-to-refresh
                // cannot be reached while the empty-state view is showing.
                if (mRecAdapter.getItemCount() == 0) {
                    vNoData.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                }else {
                    vNoData.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Throwable e) {
                // On failure the items already loaded stay in place, and the empty-state view
                // appears only when nothing has been loaded.
                stopLoading();
                if (mRecAdapter.getItemCount() == 0) {
                    vNoData.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                }
                if (mRecAdapter != null) {
                    mRecAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void initListener() {
        // Pull-to-refresh reloads from offset 0, so the result replaces the list. Without a
        // network the header is finished at once, so it does not keep spinning.
        refreshLayout.setOnRefreshListener(refreshLayout -> {
            if (!MusicUtils.checkNetwork(mActivity, true)) {
                XmlyCollectionFragment.this.refreshLayout.finishRefresh();
                return;
            }
            getList(0);
        });
        // Load-more asks for the page that follows the items already shown. The footer is closed
        // right away when there is no network.
        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            if (!MusicUtils.checkNetwork(mActivity, true)) {
                XmlyCollectionFragment.this.refreshLayout.finishLoadMore();
                return;
            }
            getList(mRecAdapter.getItemCount());
        });
        mIvBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mActivity.onBackPressed();
            }
        });
        vNoNetwork.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                initData();
            }
        });
    }


    /**
     * Works for all three callers: it closes the dialog only if it is showing, and closes only the
     * refresh or load-more state that is currently active.
     */
    private void stopLoading() {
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
    public String getSelfTag() {
        return "XmlyCollectionFragment";
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Rebinding the rows with notifyDataSetChanged lets every visible row be drawn again under the
     * new theme, together with the header views set here.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        mTitle.setTextColor(theme.color(R.color.C_Text_Main));
        mDivice.setBackgroundColor(theme.color(R.color.C_List_Line)); // list divide line
        if (mRecAdapter != null) {
            mRecAdapter.notifyDataSetChanged();
        }
        mIvBack.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
    }

    /**
     * Each time the fragment resumes, the float view updates its status and the rows are bound
     * again.
     */
    @Override
    public void _onResume() {
        super._onResume();
        this.mFloatImageview.updateStatus();
        if (mRecAdapter != null) {
            mRecAdapter.notifyDataSetChanged();
        }
    }
}
