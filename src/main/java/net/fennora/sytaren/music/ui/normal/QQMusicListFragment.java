/*
 * Lists the songs of one QQ Music folder or rank chosen on the home screen, loading more pages as
 * the user scrolls. initArguments reads id, type and title from the fragment arguments and
 * requests page 0 from QQMusicListModel. Results come back through onGetItems, which appends to
 * mList (the list the adapter shows), or through onGetError. Scrolling requests the next page
 * until mNeedMoreData is cleared; type 103 never pages. The fragment is registered on EventBus
 * from onCreate to onDestroy, and playback events redraw the rows.
 */
package net.fennora.sytaren.music.ui.normal;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.qqmusic.third.api.contract.Data;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.model.QQMusicListModel;
import net.fennora.sytaren.music.utils.RecyclerViewUtils;
import net.fennora.sytaren.music.view.IQQMusicListView;
import net.fennora.sytaren.music.widget.PlayBall;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QQMusicListFragment extends QQMusicBaseFragment implements IQQMusicListView {
    /**
     * Built on mList itself, so appending to mList and calling notifyDataSetChanged is all it
     * takes to show new songs.
     */
    private QQMusicListModel.QQListAdapter mAdapter;
    private ImageView vBack;
    private TextView vTitle;
    private ViewGroup vRoot;
    private RecyclerView recyclerView;
    private QQMusicListModel qqMusicListModel;
    private TextView vNoData;
    private PlayBall vPlayBall;
    private View vNoNetwork;

    /**
     * Final because the adapter holds this exact instance: it is only cleared and appended to,
     * never replaced.
     */
    private final List<Data.Song> mList = new ArrayList<>();

    /**
     * Reset to true in onViewCreated and cleared by an empty page or error code 4; once false,
     * scrolling requests nothing more.
     */
    private boolean mNeedMoreData = true;
    private int mType;
    private String mRequestId;
    /**
     * Incremented before each scroll request and reset to 0 before each first-page request.
     */
    private int mPageIndex = 0;

    View.OnClickListener mClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            if (view.getId() == R.id.img_back) {
                mActivity.onBackPressed();
            } else if (view.getId() == R.id.view_touch) {
                L.i(getSelfTag(), "click no network view");
                if (NetUtils.isOpenNetWork(mActivity)) {
                    vNoNetwork.setVisibility(View.GONE);
                    mPageIndex = 0;
                    mList.clear();
                    initArguments();
                }
            }
        }
    };

    /**
     * With no arguments, the title stays empty and no request is sent. Offline, the list is hidden
     * behind the no-network view instead.
     */
    private void initArguments() {
        Bundle bundle = getArguments();

        if (bundle == null) {
            return;
        }

        mRequestId = bundle.getString("id");
        mType = bundle.getInt("type");
        vTitle.setText(bundle.getString("title"));
        if (NetUtils.isOpenNetWork(mActivity)) {
            mPageIndex = 0;
            qqMusicListModel.requestData(mRequestId, mType, mPageIndex, 1);
        } else {
            vNoNetwork.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void _onResume() {
        super._onResume();
        vPlayBall.checkVisibility();
    }

    /**
     * Plays from the first song by going through onClickItem(0), so the same network check
     * applies.
     */
    @Override
    public void playAll() {
        onClickItem(0);
    }

    @Override
    public void onClickItem(int positionInAdapter) {
        if (NetUtils.isOpenNetWork(mActivity)) {
            // Passes the whole mList plus the tapped position, so the model receives every song
            // that has been loaded, not just the tapped one.
            qqMusicListModel.playSong("BTN_CLICK", mList, positionInAdapter, 1);
        } else {
            CToast.show(R.string.stander_network_avoid);
        }
    }

    @Override
    public void moreSetting(View view) {

    }

    /**
     * Code 4 only stops further paging, 7 shows the not-logged-in text, 201 the no-network view,
     * and 203 the auth-failed text; any other code changes nothing.
     */
    @Override
    public void onGetError(int errorCode) {
        if (errorCode == 4) {
            mNeedMoreData = false;
        } else if (errorCode == 7) {// no login
            onNotLogin();
        } else if (errorCode == 201) {
            vNoNetwork.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else if (errorCode == 203) {
            vNoData.setText(R.string.qq_music_auth_failed);
            vNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onGetItems(List<Data.Song> list) {
        // An empty page still falls through to the visibility check. For example, if page 0
        // brought 20 songs and page 1 is empty, paging stops but the 20 rows stay visible; if page
        // 0 itself is empty, the no-data text shows.
        if (list == null || list.isEmpty()) {
            L.w(getSelfTag(), "items is null");
            mNeedMoreData = false;
        } else {
            mList.addAll(list);
        }
        vNoNetwork.setVisibility(View.GONE);
        if (mList.isEmpty()) {
            vNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            vNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNotLogin() {
        vNoData.setText(R.string.qq_music_not_login);
        vNoData.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSongChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The isRegistered guard matters because EventBus throws if the same subscriber is
        // registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qq_music_list, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The model is created in onViewCreated and released only here, after the view is gone.
        qqMusicListModel.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Receives every String posted to the default EventBus, on the main thread. Only the
     * start-playing value redraws the rows, and nothing happens before the adapter exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String msg) {
        if (mAdapter == null) {
            return;
        }
        if (TextUtils.equals(EventConstants.MUSIC_START_PLAYING.VALUE, msg)) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // Request code 1 matches the one onAudioPlay and the PlayBall use; result code 2 is only
        // logged.
        if (requestCode == 1 && resultCode == 2) {
            L.i(getSelfTag(), "qq music playing list changed");
        }
    }

    @Override
    public void onAudioPlay(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        // Opens the playing screen for a result under request code 1, handing it the chosen
        // position.
        ActivityBridge.getImpl().addFragmentForResult(this, new MusicPlayingFragment(), 1, bundle);
    }

    @Override
    public void onPlayError() {

    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        vRoot.setBackgroundColor(theme.color(R.color.C_Main_BG));
        vTitle.setTextColor(theme.color(R.color.C_Text_Main));
        vNoData.setTextColor(theme.color(R.color.C_Text_Main));
        vBack.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
    }

    /**
     * Every view and the model must be bound before initArguments, which touches vTitle,
     * vNoNetwork, recyclerView and qqMusicListModel.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        vRoot = view.findViewById(R.id.rl_root);
        vBack = view.findViewById(R.id.img_back);
        vBack.setOnClickListener(mClickListener);
        recyclerView = view.findViewById(R.id.rv_qq_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new QQMusicListModel.QQListAdapter(mActivity, mList, this, 2);
        recyclerView.setAdapter(mAdapter);
        RecyclerViewUtils.onScrollState(recyclerView, () -> {
            // Type 103 never loads a second page. Each new page is requested only after the
            // network check, and offline scrolling just shows a toast.
            if (mNeedMoreData && mType != 103) {
                if (NetUtils.isOpenNetWork(mActivity)) {
                    mPageIndex++;
                    qqMusicListModel.requestData(mRequestId, mType, mPageIndex, 1);
                } else {
                    CToast.show(R.string.stander_network_avoid);
                }
            }
        });
        vTitle = view.findViewById(R.id.tv_title);
        vNoData = view.findViewById(R.id.tv_no_data);
        vNoNetwork = view.findViewById(R.id.view_touch);
        vNoNetwork.setOnClickListener(mClickListener);
        qqMusicListModel = new QQMusicListModel(mActivity, this);
        // mList and mNeedMoreData outlive the view, so they are reset here so that a recreated
        // view starts from an empty first page.
        mList.clear();
        mNeedMoreData = true;
        initArguments();
        // Runs after initArguments because mType is set there; rank styling is on only for type
        // 102.
        mAdapter.setRank(mType == 102);
        vPlayBall = view.findViewById(R.id.play_ball);
        // Request code 1 lets results from the play ball arrive in onFragmentResult like those
        // from onAudioPlay.
        vPlayBall.setFragmentCode(this, 1);
        super.onViewCreated(view, savedInstanceState);
        _onResume();
    }

    @Override
    public String getSelfTag() {
        return "QQMusicListFragment";
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
