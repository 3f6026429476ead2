/*
 * Shows a paged list of songs for the id, type and title passed in the layer arguments, and plays
 * a song chosen by tap or by voice. Requests go out through QQMusicListModel, which answers
 * through onGetItems, onGetError, onAudioPlay and onPlayError. Each page is appended to mList,
 * which the adapter reads directly. Reaching the scroll trigger asks for the next page until a
 * page comes back empty or error code 4 arrives, and every reload resets the page index, clears
 * mList and turns paging back on. EventBus string events redraw the rows when playback starts, and
 * favourite changes reload one particular list, either at once or on the next resume.
 */
package net.fennora.sytaren.music.ui.mirror.layer;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.qqmusic.third.api.contract.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerStandardTitleView;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.model.QQMusicListModel;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.ui.mirror.MusicChildLayer;
import net.fennora.sytaren.music.utils.RecyclerViewUtils;
import net.fennora.sytaren.music.view.IQQMusicListView;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.view.MirrorCommonEmptyView;
import net.fennora.sytaren.view.MirrorLoadingView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QQMusicListLayer extends MusicChildLayer implements IQQMusicListView, IVoiceController {

    /**
     * Matched against the whole recognized text in mvwSuccess, so a phrase that only contains this
     * word does not trigger playAll.
     */
    private static final Pattern PLAY_ALL = Pattern.compile("播放全部");

    private RecyclerView recyclerView;
    private QQMusicListModel.QQListAdapter mAdapter;
    /**
     * Passed to the adapter by reference, so each change to it must be followed by an adapter
     * notify; it is also the list handed to playSong.
     */
    private final List<Data.Song> mList = new ArrayList<>();
    private MirrorCommonEmptyView vEmptyView;
    private MirrorLoadingView vLoadingView;
    private LayerStandardTitleView vTitleView;
    private String mRequestId;
    /**
     * Read from the arguments and sent with every request; 102 turns on rank display in the
     * adapter and 103 disables scroll paging.
     */
    private int mType;
    private QQMusicListModel qqMusicListModel;
    /**
     * Cleared once a page comes back empty or with error code 4, which stops scroll paging. It is
     * set back to true whenever the list is reloaded from page 0.
     */
    private boolean mNeedMoreData = true;
    /**
     * Zero-based page number; the scroll callback pre-increments it, so the first scroll request
     * after a load asks for page 1.
     */
    private int mPageIndex = 0;
    /**
     * Set by favourite events for the list whose id matches; cleared by whichever reload consumes
     * it, in the event handler or in onResume.
     */
    private boolean mNeedRefresh;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_qq_music_list_mirror;
    }


    /**
     * Must run after onCreate has built the views, the adapter and the model, since it uses all of
     * them; without arguments nothing is loaded and the fields keep their defaults. The loading
     * view shown here stays up until onGetItems or onGetError hides it.
     */
    private void initArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }
        mRequestId = arguments.getString("id");
        mType = arguments.getInt("type");
        mAdapter.setRank(mType == 102);
        vTitleView.setTitle(arguments.getString("title"));
        if (NetUtils.isOpenNetWork(getContext())) {
            mPageIndex = 0;
            vLoadingView.setVisibility(View.VISIBLE);
            qqMusicListModel.requestData(mRequestId, mType, mPageIndex, 2);
        } else {
            // With no network the list is hidden and the empty view shows its no-network content;
            // a later tap on it retries through the click listener.
            vEmptyView.switchNoNetworkContent();
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void playAll() {
        // Plays from the first row through the same network and playability checks as a tap.
        onClickItem(0);
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"qqmusic_list"};
    }

    @Override
    public List<String> getMvwWords() {
        return Arrays.asList("播放全部");
    }

    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor interceptor) {
        if (PLAY_ALL.matcher(text).matches()) {
            playAll();
            return true;
        }
        return false;
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    @Override
    public void onCreate(final View view) {
        super.onCreate(view);
        vTitleView = view.findViewById(R.id.title_view);
        recyclerView = view.findViewById(R.id.rv_qq_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        mAdapter = new QQMusicListModel.QQListAdapter(getContext(), mList, this);
        recyclerView.setAdapter(mAdapter);
        // The page index advances only when a request is actually sent; without network a toast is
        // shown and the index stays put, so the next attempt asks for the same page.
        RecyclerViewUtils.onScrollState(recyclerView, () -> {
            if (mNeedMoreData && mType != 103) {
                if (NetUtils.isOpenNetWork(getContext())) {
                    qqMusicListModel.requestData(mRequestId, mType, ++mPageIndex, 2);
                } else {
                    MToast.show(getContext(), R.string.stander_network_avoid);
                }
            }
        });

        vLoadingView = view.findViewById(R.id.loading_view);
        vEmptyView = view.findViewById(R.id.empty_view);
        // Retry resets the page index, paging flag and songs before initArguments, so page 0 is
        // not appended to stale rows.
        vEmptyView.setClickListener(() -> {
            if (NetUtils.isOpenNetWork(getContext())) {
                vEmptyView.setVisibility(View.GONE);
                mPageIndex = 0;
                mNeedMoreData = true;
                mList.clear();
                initArguments();
            } else {
                vEmptyView.switchNoNetworkContent();
            }
        });
        // Built before initArguments because that method sends the first request through this
        // model.
        qqMusicListModel = new QQMusicListModel(getContext(), this);
        // The rank flag is set in initArguments once mType has been read.
        recyclerView.setVisibility(View.GONE);
        vEmptyView.setVisible(View.GONE);
        initArguments();
        // The guard avoids a second registration; onDestroy undoes it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        qqMusicListModel.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String event) {
        // Playback start only redraws every row; the favourite events below may instead reload the
        // list.
        if (mAdapter != null && TextUtils.equals(EventConstants.MUSIC_START_PLAYING.VALUE, event)) {
            mAdapter.notifyDataSetChanged();
        } else if (TextUtils.equals(EventConstants.QQ_FAVOURITE_STATE_CHANGE.VALUE, event)
                || TextUtils.equals(EventConstants.QQ_ADD_FAVOURITE.VALUE, event)
                || TextUtils.equals(EventConstants.QQ_REMOVE_FAVOURITE.VALUE, event)) {
            // Only the list whose id equals this string reacts to favourite changes. The flag is
            // set first, so if this check fails onResume still performs the reload later.
            if (TextUtils.equals(mRequestId, "201|1")) {
                mNeedRefresh = true;
                // The top fragment layer beneath the top non-speech layer must be a
                // QQMusicListLayer of any instance, and the network must be up.
                if (LayerManager.get().getTopExcludeSpeech().getFragmentLayerManager().getTopExcludeSpeech() instanceof QQMusicListLayer
                        && mNeedRefresh && NetUtils.isOpenNetWork(getContext())) {
                    mNeedRefresh = false;
                    mList.clear();
                    mAdapter.notifyDataSetChanged();
                    mPageIndex = 0;
                    mNeedMoreData = true;
                    // The list is cleared and the adapter notified before the request, so stale
                    // rows disappear at once instead of waiting for page 0.
                    qqMusicListModel.requestData(mRequestId, mType, 0, 2);
                }
            }
        }
    }

    @Override
    public void onGetItems(List<Data.Song> list) {
        vLoadingView.setVisibility(View.GONE);
        // A null or empty page ends paging but keeps what is loaded; e.g. pages 0 and 1 with songs
        // followed by an empty page 2 leave both pages shown and stop further scroll requests.
        if (list == null || list.isEmpty()) {
            L.w(TAG(), "items is null");
            mNeedMoreData = false;
        } else {
            mList.addAll(list);
        }
        // The empty view depends on the total accumulated list, not on this page alone.
        if (mList.isEmpty()) {
            vEmptyView.setContent(R.string.play_no_data, 3);
            recyclerView.setVisibility(View.GONE);
        } else {
            vEmptyView.setVisible(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void moreSetting(View v) {

    }

    @Override
    public void onLayerResult(int requestCode, int resultCode, Bundle requestData) {
        super.onLayerResult(requestCode, resultCode, requestData);
        if (requestData == null) {
            return;
        }
        if (requestCode == 1 && resultCode == 2) {
            L.i(TAG(), "qq music playing list changed");
        }
    }

    @Override
    public void onClickItem(int position) {
        if (NetUtils.isOpenNetWork(getContext())) {
            int from = (getContext() instanceof Activity) ? 1 : 2;
            L.d(TAG(), "onClickItem = " + position);
            // The position is stored before the playability check, so moveToPosition later scrolls
            // to it even when playback is refused.
            mAdapter.setPosition(position);
            if (QQMusicApi.getInstance(getContext()).checkCanPlay("BTN_CLICK", from)) {
                // The loading dialog shown here is closed by onAudioPlay on success or onPlayError
                // on failure.
                MirrorLoadingUtils.show(getContext());
                qqMusicListModel.playSong("BTN_CLICK", mList, position, 2);
            }
        } else {
            MToast.show(getContext(), R.string.stander_network_avoid);
        }
    }

    @Override
    public void onAudioPlay(int position) {
        MirrorLoadingUtils.dismiss();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        // Request code 1 links this call to onLayerResult, which only logs when the result code is
        // 2 and data is present.
        LayerManager.get().startForResult(new MusicPlayingLayer(), bundle, 1);
    }

    @Override
    public void onGetError(int code) {
        vLoadingView.setVisibility(View.GONE);
        // Code 4 only stops paging and keeps the current list; 7 shows the not-logged-in content,
        // 201 and 202 the no-network content, 203 the auth-failed content, and any other code just
        // hides the loading view.
        if (code == 4) {
            mNeedMoreData = false;
            return;
        }
        if (code == 7) {
            onNotLogin();
            return;
        }
        if (code == 201 || code == 202) {
            vEmptyView.switchNoNetworkContent();
            recyclerView.setVisibility(View.GONE);
            return;
        }
        if (code == 203) {
            vEmptyView.setContent(R.string.qq_music_auth_failed, 3);
            recyclerView.setVisibility(View.GONE);

        }
    }

    @Override
    public void onPlayError() {
        MirrorLoadingUtils.dismiss();
    }

    @Override
    public void onNotLogin() {
        vLoadingView.setVisibility(View.GONE);
        vEmptyView.setContent(R.string.qq_music_not_login, 3);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Performs a refresh deferred by a favourite event; otherwise the rows are only redrawn.
        if (mNeedRefresh && NetUtils.isOpenNetWork(getContext())) {
            mNeedRefresh = false;
            mList.clear();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mPageIndex = 0;
            mNeedMoreData = true;
            qqMusicListModel.requestData(mRequestId, mType, 0, 2);
        } else {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
        // Needs the adapter from onCreate, because moveToPosition reads its position whenever
        // recyclerView is set.
        moveToPosition();
    }

    /**
     * Smooth-scrolls to the position last stored on the adapter by onClickItem.
     */
    private void moveToPosition() {
        if (recyclerView != null) {
            int position = mAdapter.getPosition();
            recyclerView.smoothScrollToPosition(position);
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        vEmptyView.onThemeChanged(theme);
        vLoadingView.onThemeChanged(theme);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSongChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        moveToPosition();
    }

    @Override
    public String TAG() {
        return "QQMusicListLayer";
    }
}
