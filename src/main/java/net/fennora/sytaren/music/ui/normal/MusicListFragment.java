/*
 * Shows an album's tracks in a pull-to-refresh list and hands track selection and playback to a
 * presenter. initView wires things in a fixed order: views, then presenter, then listeners, then
 * initial data. That order matters because intValue uses both the views and mPresenter. The
 * presenter loads data on a pool thread and reports back through the view callbacks. Each callback
 * returns early if the fragment is no longer added, and otherwise posts its work to the UI thread,
 * where audioInfoList and the adapter are changed. An EventBus subscription, registered in
 * onCreate and removed in onDestroy, redraws rows when playback or downloads change.
 */
package net.fennora.sytaren.music.ui.normal;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler2;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.adapter.MusicListAdapter;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.presenter.MusicListPresenter;
import net.fennora.sytaren.music.utils.MusicUtils;
import net.fennora.sytaren.music.view.AudioInfoListener;
import net.fennora.sytaren.music.view.IListSelect;
import net.fennora.sytaren.music.widget.PlayBall;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class MusicListFragment extends MusicBaseFragment implements IListSelect, AudioInfoListener {
    public static final String TAG = "MusicListFragment";

    private TextView mTitle;
    private ImageView mImg_back;
    private RelativeLayout rl_root;
    private View vLine;
    private PlayBall vPlayBall;

    private ListView mRefreshAudioInfoListView;
    private MusicListAdapter mAudioInfoAdapter;
    private RelativeLayout mError;
    private View footView;
    private PtrFrameLayout mPtrFrame;
    /**
     * Keeps the "last position" toast to once per pull-to-refresh cycle; onRefreshBegin resets it.
     */
    private boolean isNoMoreToastShowed = false;
    private MusicListPresenter mPresenter;
    private List<AudioInfo> audioInfoList;
    private AudioAlbum album;
    /**
     * Controller name from the arguments; the value "local" turns pull-to-refresh off in
     * setListener and is passed on to the presenter.
     */
    private String mController;
    private boolean isListViewTouched = false;
    /**
     * True until the first refreshData runs, so the jump to the saved track happens once and later
     * pages do not move the user's scroll position.
     */
    private boolean isListViewFirstLoad = true;

    /**
     * Inflates the footer only once, so repeated calls reuse the same view and removeFooterView
     * can find it by reference.
     */
    private void addFooterView() {
        if (footView == null) {
            footView = View.inflate(context, R.layout.music_list_view_footer, null);
            mRefreshAudioInfoListView.getFooterViewsCount();
            mRefreshAudioInfoListView.addFooterView(footView);
        }
    }

    private void findView(View v) {
        vLine = v.findViewById(R.id.list_sperator);
        rl_root = (RelativeLayout) v.findViewById(R.id.rl_root);
        mError = (RelativeLayout) v.findViewById(R.id.rl_error);
        mTitle = (TextView) v.findViewById(R.id.tv_list_title);
        mImg_back = (ImageView) v.findViewById(R.id.img_back);
        mRefreshAudioInfoListView = (ListView) v.findViewById(R.id.lv_list_audioinfo);
        mPtrFrame = (PtrFrameLayout) v.findViewById(R.id.lv_ptr_list_audioinfo);
    }

    /**
     * Reads the album and controller from the fragment arguments; with no arguments both stay null
     * and the presenter is initialised with a null album.
     */
    private void initPresenter() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.album = (AudioAlbum) bundle.getParcelable("audioalbum");
            this.mController = bundle.getString("controllerName");
        }
        mPresenter = new MusicListPresenter();
        mPresenter.setController(mController);
        mPresenter.init(context, MusicListFragment.this, album);
    }

    private void intValue() {
        // Local album names look like paths, so only the text after the last "/" is shown, e.g.
        // "music/rock" becomes "rock"; a name without "/" is shown whole because lastIndexOf gives
        // -1.
        if (album != null && "local".equals(album.getSource())) {
            if (album.getName() != null) {
                mTitle.setText(album.getName().substring(album.getName().lastIndexOf("/") + 1));
            }
        } else {
            if (album != null) {
                mTitle.setText(album.getName());
            }
        }
        audioInfoList = new ArrayList<>();
        mAudioInfoAdapter = new MusicListAdapter(getActivity(), audioInfoList, false);
        mAudioInfoAdapter.setAudioInfoListener(this);
        // The footer is attached before setAdapter and detached right after, leaving the ListView
        // with no visible footer until one is added again.
        addFooterView();
        mRefreshAudioInfoListView.setAdapter(mAudioInfoAdapter);
        removeFooterView();
        // The loading dialog is shown only when the network check passes; the background load
        // below starts either way.
        if (context != null && MusicUtils.checkNetwork(context, false)) {
            showLoadingDialog(rl_root);
        }
        // The initial load runs off the UI thread, and its results come back through the view
        // callbacks, which post to the UI thread.
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(new Runnable() {
            @Override public void run() {
                mPresenter.initListData(album);
            }
        });
    }

    /**
     * Scans the list in order and returns the index of the first entry whose id equals the given
     * one, ignoring case; null entries or ids never match. Ids ["a1","B2"] with "b2" give 1, and
     * no match gives -1.
     */
    private int isLastAudioInfoInList(List<AudioInfo> list, AudioInfo lastAudioInfo) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != null && lastAudioInfo != null && lastAudioInfo.getId() != null && list.get(i).getId() != null && lastAudioInfo.getId().equalsIgnoreCase(list.get(i).getId())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Merges a batch into the shown list. When the list already has items, the batch is skipped
     * whole if any existing play URL equals the batch's first play URL, which guards against
     * adding the same page twice. Only the first incoming item is compared.
     */
    private void refreshData(List<AudioInfo> list) {
        if (audioInfoList.size() > 0) {
            if (list.size() > 0) {
                boolean exist = false;
                for (AudioInfo info : audioInfoList) {
                    if (info.getPlay_url() != null && info.getPlay_url().equals(list.get(0).getPlay_url())) {
                        exist = true;
                        break;
                    }
                }

                if (!exist) {
                    audioInfoList.addAll(list);
                }
            }
        } else {
            audioInfoList.addAll(list);
        }

        if (mAudioInfoAdapter != null)
            mAudioInfoAdapter.notifyDataSetChanged();

        AudioInfo lastAudioInfo = null;
        if (album != null) {
            // The last played track of this album is stored as JSON in shared preferences under
            // the album id; an empty string is passed as the default when nothing is saved.
            lastAudioInfo = GsonUtils.fromJson(SpUtil.getString(context, album.getId(), ""), AudioInfo.class);
        }
        if (lastAudioInfo != null) {
            L.p(TAG, "info = " + lastAudioInfo.getTitle());
            // indexOf depends on AudioInfo equality, whereas playAll matches the saved track by id
            // through isLastAudioInfoInList.
            int index = audioInfoList.indexOf(lastAudioInfo);
            L.p(TAG, "index = " + index + ", isListFistLoad = " + isListViewFirstLoad);
            // Index 0 is already at the top, so the list scrolls only for a later position and
            // only on the first load.
            if (index > 0 && isListViewFirstLoad) {
                mRefreshAudioInfoListView.setSelectionFromTop(index, 0);
            }
        }
        isListViewFirstLoad = false;
    }

    /**
     * Removes the footer only when exactly one is attached, the single footer this class adds.
     */
    private void removeFooterView() {
        int count = mRefreshAudioInfoListView.getFooterViewsCount();
        if (count == 1) {
            mRefreshAudioInfoListView.removeFooterView(footView);
        }
    }

    private void setListener() {
        mImg_back.setOnClickListener(mSingleClickListener);
        // Local albums cannot be refreshed from the server, so the pull gesture is disabled for
        // them.
        if ("local".equals(mController)) {
            mPtrFrame.setMode(PtrFrameLayout.Mode.NONE);
        } else {
            mPtrFrame.setMode(PtrFrameLayout.Mode.REFRESH);
        }
        final PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(context);
        header.setLastUpdateTimeRelateObject(this);

        header.setPadding(0, 20, 0, 20);
        mPtrFrame.setDurationToClose(800);
        mPtrFrame.setHeaderView(header);
        mPtrFrame.addPtrUIHandler(header);
        mPtrFrame.setResistance(1.2f);
        mPtrFrame.setPtrHandler(new PtrHandler2() {
            // Allows a refresh only when the content is scrolled to its top.
            @Override public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override public void onLoadMoreBegin(PtrFrameLayout frame) {
            }

            @Override public void onRefreshBegin(final PtrFrameLayout frame) {
                if (!isAdded()) {
                    return;
                }
                // When offline, the header is closed at once instead of waiting for a refresh that
                // never comes back.
                if (context != null && !MusicUtils.checkNetwork(context, false)) {
                    frame.refreshComplete();
                    return;
                }

                CBThreadPoolExecutor.getThreadPoolExecutor().execute(new Runnable() {
                    @Override public void run() {
                        // A null album makes no request, so no callback arrives to call
                        // refreshComplete.
                        if (album != null) {
                            mPresenter.refreshData(album);
                        }
                        isNoMoreToastShowed = false;
                    }
                });
            }

            @Override public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
                // Always false, so pulling up never starts a load-more; more pages reach the list
                // only through loadMoreSuccess.
                return false;
            }
        });
        mRefreshAudioInfoListView.setOnTouchListener((v1, event) -> {
            isListViewTouched = true;
            return false;
        });
    }

    private OnSingleClickListener mSingleClickListener = new OnSingleClickListener(100) {
        @Override
        public void onSingleClick(View v) {
            // Only the back image is handled; this requires the hosting context to be a
            // BaseActivity.
            if (v.getId() == R.id.img_back) {
                if (context != null) {
                    ((BaseActivity) context).onBackPressed();
                }
            }
        }
    };

    @Override
    public void _onResume() {
        super._onResume();
        // vPlayBall must already be assigned; initView sets it before calling this method.
        vPlayBall.checkVisibility();
    }

    @Override public int getRangeView() {
        return R.layout.fragment_music_list;
    }

    @Override
    public void initMusicListSuccess(final List<AudioInfo> list) {
        // Presenter callbacks can arrive after the fragment has been detached, so they stop here
        // before touching the views.
        if (!isAdded()) {
            return;
        }
        if (context != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog(rl_root);
                    mError.setVisibility(View.GONE);
                    mPtrFrame.setVisibility(View.VISIBLE);
                    // With a null list the error view is still hidden, but the rows are left as
                    // they were.
                    if (list != null) {
                        refreshData(list);
                    }
                }
            });
        }
    }

    @Override public void initView(View view) {
        findView(view);
        initPresenter();
        setListener();
        intValue();

        // Assigned before _onResume below, which calls vPlayBall.checkVisibility.
        vPlayBall = view.findViewById(R.id.play_ball);
        _onResume();
    }

    @Override
    public void itemSelect(int position, AudioInfo info) {
        // The presenter receives the whole list and the tapped position; the info argument is not
        // forwarded.
        mPresenter.itemSelect(album, audioInfoList, position);
    }

    @Override
    public void loadMoreSuccess(final List<AudioInfo> infos) {
        // A later page is merged through refreshData, so the same duplicate check on the first
        // play URL applies.
        if (!isAdded()) {
            return;
        }
        if (context != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeFooterView();
                    if (infos != null) {
                        refreshData(infos);
                    }
                }
            });
        }
    }

    @Override
    public void loadNomore() {
        if (!isAdded()) {
            return;
        }
        if (context != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override public void run() {
                    removeFooterView();
                    // Later end-of-list reports in the same refresh cycle only remove the footer
                    // and show no toast.
                    if (!isNoMoreToastShowed) {
                        CToast.show(R.string.the_curr_is_the_last_position);
                        isNoMoreToastShowed = true;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Clears the presenter's pagination while the fragment is being destroyed.
        mPresenter.setPagination(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String state) {
        // Both events change what the rows show, so the adapter redraws and the list scrolls to
        // the playing position held by MusicPlayingManager.
        if (EventConstants.DOWNLOAD_COMPLETE.VALUE.equals(state) || EventConstants.MUSIC_START_PLAYING.VALUE.equals(state)) {
            if (mAudioInfoAdapter != null) {
                mAudioInfoAdapter.notifyDataSetChanged();
            }

            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                mRefreshAudioInfoListView.smoothScrollToPosition(musicPlaying.getCurrentPosition());
            }
        }
    }

    @Override public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        rl_root.setBackgroundColor(theme.color(R.color.C_Main_BG));
        mTitle.setTextColor(theme.color(R.color.C_Text_Main));
        vLine.setBackgroundColor(theme.color(R.color.C_List_Line));
        // The divider drawable is taken from the theme so that list lines follow the theme
        // colours.
        Drawable drawable = theme.drawable(getContext(), R.drawable.shape_list_item_divider_phone);
        mRefreshAudioInfoListView.setDivider(drawable);
    }

    @Override
    public void play(int position) {
        // The position goes to the new playing fragment through its argument bundle, and
        // ActivityBridge adds the fragment.
        Bundle b = new Bundle();
        b.putInt("position", position);
        MusicPlayingFragment fragment = new MusicPlayingFragment();
        ActivityBridge.getImpl().addFragment(fragment, b);
    }

    @Override
    public void serverError() {
        if (!isAdded()) {
            return;
        }
        if (context != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override public void run() {
                    mPtrFrame.refreshComplete();
                    // The error view replaces the list only when nothing has loaded; if tracks are
                    // already shown, a failure just stops the refresh and the loading dialog.
                    if (audioInfoList != null && audioInfoList.size() == 0) {
                        mError.setVisibility(View.VISIBLE);
                        mPtrFrame.setVisibility(View.GONE);
                    }
                    dismissLoadingDialog(rl_root);
                }
            });
        }
    }

    @Override
    public void playAll() {
        // Resumes from the saved track if it is still in the list, otherwise starts at 0. A saved
        // id matching the entry at index 3 starts playback at 3, and an unknown id starts at 0.
        AudioInfo lastAudioInfo = GsonUtils.fromJson(SpUtil.getString(context, album.getId(), ""), AudioInfo.class);
        if (lastAudioInfo != null) {
            int index = isLastAudioInfoInList(audioInfoList, lastAudioInfo);
            if (index != -1) {
                mPresenter.itemSelect(album, audioInfoList, index);
            } else {
                mPresenter.itemSelect(album, audioInfoList, 0);
            }
        } else {
            mPresenter.itemSelect(album, audioInfoList, 0);
        }

    }

    @Override
    public void refreshList(final List<AudioInfo> list, final boolean appendHead) {
        if (!isAdded()) {
            return;
        }
        if (context != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override public void run() {
                    mPtrFrame.refreshComplete();
                    if (!appendHead) {
                        audioInfoList.clear();
                    }
                    audioInfoList.addAll(0, list);
                    if (mAudioInfoAdapter != null)
                        mAudioInfoAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override public void sortFailed() {

    }

    @Override public void sortListSucess(List<AudioInfo> list) {

    }

    /**
     * Returns the same string as TAG.
     */
    @Override public String getSelfTag() {
        return "MusicListFragment";
    }

    @Override public void lazyLoadInfo() {

    }

    @Override public void moreSetting(View v) {
    }

}
