/*
 * Shows the track list of one album passed in the arguments, fetches it from MusicSource 20 tracks
 * at a time, and lets the user flip the sort order and subscribe or unsubscribe. initView finds
 * the views first; then initdata reads the album, restores the stored sort order and starts the
 * first fetch; only after that is the adapter built around the shared mInfoList. getList fills
 * that list in its success callback and asks the adapter to redraw. Pull to refresh, load more and
 * the sort button each set offset and call getList again. On back, the subscription state is
 * written into the album and returned as result 1001.
 */
package net.fennora.sytaren.music.ui.normal.xmly.albumlist;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.ui.normal.MusicBaseFragment;
import net.fennora.sytaren.music.utils.MusicUtils;
import net.fennora.sytaren.music.widget.XmlyFloatImageview;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.NetUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XmlyAlbumListFragment extends MusicBaseFragment {
    private AudioAlbum mAlbum;
    /**
     * Album-wide unlock flag read from the "brought" argument and handed to the adapter.
     */
    private boolean isBroght;

    private SmartRefreshLayout refreshLayout;
    private TextView mTvTitle;
    private TextView vNoData;
    private ImageView mIvBack;
    private ImageView mAddSub;
    private ImageView mIvSort;

    private AlbumListFragmentAdapter mAlbumListAdapter;
    private XmlyFloatImageview mFloatImageview;

    /**
     * Shared with the adapter by reference, so every fetch changes this list in place and never
     * replaces it.
     */
    private List<AudioInfo> mInfoList = new ArrayList<>();
    private View vNoNetwork;
    /**
     * Mirrors the server's subscription state; it changes only in the success callbacks of the
     * subscribe and unsubscribe requests.
     */
    private boolean isSubscribe = false;
    private View mDivider;
    private String id = null;
    private int position;
    private String title = "";
    /**
     * Offset of the first track to request; 0 means a fresh load that replaces the list.
     */
    private int offset = 0;
    /**
     * Either "asc" or "desc"; it is sent with every track request and stored for each album.
     */
    private String sort = "asc";

    @Override
    public int getRangeView() {
        return R.layout.fragment_xmly_album_list;
    }


    @Override
    public void initView(View view) {
        mDivider = view.findViewById(R.id.fragment_xmly_album_list_view1);
        vNoData = view.findViewById(R.id.tv_no_data);
        vNoData.setText(R.string.xmly_no_subscribe);
        // Tapping the no-network overlay retries the whole load, which rereads the arguments and
        // fetches again.
        vNoNetwork = view.findViewById(R.id.view_touch);
        vNoNetwork.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                initdata();
            }
        });
        mTvTitle = view.findViewById(R.id.fragment_xmly_album_list_title);
        mIvBack = view.findViewById(R.id.fragment_xmly_album_list_back);
        mAddSub = view.findViewById(R.id.fragment_xmly_album_list_add_iv);
        mIvSort = view.findViewById(R.id.fragment_xmly_album_list_sort_iv);
        mFloatImageview = view.findViewById(R.id.fragment_xmly_album_list_float);
        refreshLayout = view.findViewById(R.id.fragment_xmly_album_list_refresh);
        // Load more stays off until a page with tracks arrives, so an empty or failed first load
        // never starts paging.
        refreshLayout.setEnableLoadMore(false);
        // Must run after the header views are found, because it sets their title and icons. Must
        // run before the adapter is built, because it sets the mAlbum and isBroght values the
        // adapter receives.
        initdata();
        RecyclerView mRecycleView = view.findViewById(R.id.fragment_xmly_album_list_recycle_view);
        mAlbumListAdapter = new AlbumListFragmentAdapter(mAlbum, mInfoList, getContext());
        mAlbumListAdapter.setBrought(isBroght);
        mRecycleView.setAdapter(mAlbumListAdapter);
        mRecycleView.setLayoutManager(new LinearLayoutManager(getContext()));
        initListener();
        mFloatImageview.setSourceType("xmly");
    }


    private void initListener() {
        // Registered here and unregistered in onDestroy; a rebuilt view keeps the existing
        // registration, as registering twice would make EventBus throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        refreshLayout.setOnRefreshListener(refreshLayout -> {
            if (!MusicUtils.checkNetwork(mActivity, true)) {
                XmlyAlbumListFragment.this.refreshLayout.finishRefresh();
                return;
            }
            // A refresh restarts from the first page, so the success callback clears the list
            // before adding.
            offset = 0;
            getList(0);
        });
        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            if (!MusicUtils.checkNetwork(mActivity, true)) {
                XmlyAlbumListFragment.this.refreshLayout.finishLoadMore();
                return;
            }
            // The next page starts right after the tracks already held: with 40 loaded, the
            // request asks for 20 more at offset 40.
            offset = mInfoList.size();
            getList(offset);
        });
        mIvSort.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!MusicUtils.checkNetwork(mActivity, true)) {
                    return;
                }
                // Toggles between the two orders and shows the matching arrow. The choice is saved
                // under the album id so the next visit opens in the same order, and the list then
                // reloads from the start.
                if ("asc".equals(sort)) {
                    sort = "desc";
                    mIvSort.setImageResource(R.drawable.xmly_sort_list_down);
                } else {
                    sort = "asc";
                    mIvSort.setImageResource(R.drawable.xmly_sort_list_up);
                }
                if (mAlbum != null) {
                    SpMusicUtil.put(mActivity, id + "ALBUM_LIST_MODE", sort);
                }
                offset = 0;
                getList(offset);
            }
        });

        mAddSub.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The action depends on the current flag, and the flag itself changes only after
                // the server confirms.
                if (isSubscribe) {
                    cancelSubscribe(id);
                } else {
                    addSubscribe(id);
                }
            }
        });
        mIvBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mActivity.onBackPressed();
            }
        });
    }

    private void addSubscribe(String id) {
        // On success the flag and icon switch to subscribed; on failure the icon goes back to
        // unsubscribed, which matches the unchanged flag.
        MusicSource.get().addSubscribe(id).subscribe(new SingleObserver<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(String jsonObject) {
                isSubscribe = true;
                mAddSub.setImageResource(R.drawable.xmly_my_sub_subed);
                CToast.show("订阅成功");

            }

            @Override
            public void onError(Throwable e) {
                CToast.show("订阅失败");
                mAddSub.setImageResource(R.drawable.xmly_my_sub_unsub);
            }
        });
    }

    private void cancelSubscribe(String id) {
        // On success the flag and icon switch to unsubscribed; on failure the icon goes back to
        // subscribed, matching the unchanged flag.
        MusicSource.get().cancelSubscribe(id).subscribe(new SingleObserver<String>() {

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(String jsonObject) {
                isSubscribe = false;
                mAddSub.setImageResource(R.drawable.xmly_my_sub_unsub);
                CToast.show("取消订阅成功");
            }

            @Override
            public void onError(Throwable e) {
                CToast.show("取消订阅失败");
                mAddSub.setImageResource(R.drawable.xmly_my_sub_subed);
            }
        });
    }

    private void getList(int offset) {
        // The offset parameter shadows the field, so the callbacks see the offset this request was
        // made with, not a later value of the field.
        MusicSource.get().getTracks(id, offset, 20, sort).subscribe(new SingleObserver<List<AudioInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(List<AudioInfo> audioTracksBeans) {
                // The list is cleared only for a first-page request; a load-more result is
                // appended to the tracks already shown.
                if (offset == 0) {
                    mInfoList.clear();
                }
                // Ends the loading dialog and any refresh or load-more animation before the list
                // is updated.
                stopLoading();
                mInfoList.addAll(audioTracksBeans);
                // An empty page means there is nothing more to fetch, so load more is switched
                // off; any non-empty page turns it back on.
                if (audioTracksBeans.size() == 0) {
                    refreshLayout.setEnableLoadMore(false);
                } else {
                    refreshLayout.setEnableLoadMore(true);
                }
                // With no tracks at all, the empty message takes the place of the list.
                if (mInfoList.isEmpty()) {
                    vNoData.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                } else {
                    vNoData.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                }
                // The null check covers a callback that arrives before initView has built the
                // adapter.
                if (mAlbumListAdapter != null) {
                    mAlbumListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Throwable e) {
                stopLoading();
                // On failure the tracks already shown are kept; only an empty list switches to the
                // empty message.
                if (mInfoList.isEmpty()) {
                    vNoData.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                }
                if (mAlbumListAdapter != null) {
                    mAlbumListAdapter.notifyDataSetChanged();
                }
            }
        });

    }

    private void initdata() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mAlbum = (AudioAlbum) bundle.getSerializable("album");
            position = bundle.getInt("position");
            isBroght = bundle.getBoolean("brought");
            // Without an album in the arguments, id stays null and the early return below skips
            // the fetch.
            if (mAlbum != null) {
                id = mAlbum.getId();
                title = mAlbum.getName();
                isSubscribe = mAlbum.is_subscribe();
                if (isSubscribe) {
                    mAddSub.setImageResource(R.drawable.xmly_my_sub_subed);
                } else {
                    mAddSub.setImageResource(R.drawable.xmly_my_sub_unsub);
                }
                // The default order depends on is_finished: 2 defaults to asc and any other value
                // to desc. A value stored earlier under a key such as "123ALBUM_LIST_MODE" for
                // album id "123" overrides either default, and writing it back stores the default
                // on the first visit.
                if (mAlbum.getIs_finished() == 2) {
                    sort = SpMusicUtil.getString(getContext(), id + "ALBUM_LIST_MODE", "asc");
                } else {
                    sort = SpMusicUtil.getString(getContext(), id + "ALBUM_LIST_MODE", "desc");
                }
                SpMusicUtil.put(mActivity, id + "ALBUM_LIST_MODE", sort);

                if ("asc".equals(sort)) {
                    mIvSort.setImageResource(R.drawable.xmly_sort_list_up);
                } else {
                    mIvSort.setImageResource(R.drawable.xmly_sort_list_down);
                }
            }
        }

        // Without an album id nothing is fetched and the title is left unset.
        if (TextUtils.isEmpty(id)) {
            return;
        }
        mTvTitle.setText(title);

        // With a network, the loading dialog is shown and the page at the current offset is
        // fetched. Without one, the no-network overlay appears, and tapping it calls this method
        // again.
        if (NetUtils.isOpenNetWork(mActivity)) {
            vNoNetwork.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            SytarenDialogUtil.show();
            getList(offset);
        } else {
            vNoNetwork.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        }
    }

    private void stopLoading() {
        if (SytarenDialogUtil.isShowing()) {
            SytarenDialogUtil.dismiss();
        }
        // Finishes only the animation that is actually running, so the state checks choose between
        // finishRefresh and finishLoadMore.
        if (refreshLayout.getState() == RefreshState.Refreshing) {
            refreshLayout.finishRefresh();
        }
        if (refreshLayout.getState() == RefreshState.Loading) {
            refreshLayout.finishLoadMore();
        }
        // A second dismiss one second later catches a dialog that is still showing, and the back
        // button is made visible at that point.
        mIvBack.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (SytarenDialogUtil.isShowing()) {
                    SytarenDialogUtil.dismiss();
                }
                mIvBack.setVisibility(View.VISIBLE);
            }
        }, 1000);
    }

    @Override
    public void _onResume() {
        super._onResume();
        mFloatImageview.updateStatus();
        // Redraws the rows so the highlighted track matches whatever the player switched to while
        // this screen was hidden.
        if (null != mAlbumListAdapter) {
            mAlbumListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void lazyLoadInfo() {
    }

    @Override
    public boolean onBackPressed() {
        // Copies the current subscription state into the album object and returns the position and
        // is_sub under result code 1001, so the previous screen can update that entry.
        if (mAlbum != null) {
            mAlbum.setIs_subscribe(isSubscribe);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putBoolean("is_sub", isSubscribe);

        setResult(1001, bundle);
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the guarded register in initListener.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String event) {
        // Only the start-playing event is handled; it redraws the rows so the highlight moves to
        // the new track.
        if (EventConstants.MUSIC_START_PLAYING.VALUE.equals(event)) {
            if (mAlbumListAdapter != null) {
                mAlbumListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public String getSelfTag() {
        return "XmlyAlbumListFragment";
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Rows are redrawn so the adapter picks up the new theme colors when it binds them.
        mTvTitle.setTextColor(theme.color(R.color.C_Text_Main));
        mDivider.setBackgroundColor(theme.color(R.color.C_List_Line));
        if (null != mAlbumListAdapter) {
            mAlbumListAdapter.notifyDataSetChanged();
        }
    }
}
