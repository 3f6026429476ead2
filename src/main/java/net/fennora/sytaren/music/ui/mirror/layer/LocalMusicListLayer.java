/*
 * Shows the tracks of the album passed in the layer arguments as a list and lets the user or a
 * voice command start playback through a MusicListPresenter. onCreate registers with EventBus and
 * then binds the views, builds the presenter and starts the load, in that order. The load runs on
 * a pool thread, and the presenter answers through initMusicListSuccess or serverError, which both
 * switch to the main thread before touching views. Play-all resumes from the last played track
 * stored in SpUtil under the album id when that track is still in the list, and otherwise starts
 * at index 0.
 */
package net.fennora.sytaren.music.ui.mirror.layer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;
import java.util.Objects;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.mirror.LayerStandardTitleView;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.adapter.MirrorLocalAudioAdapter;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.presenter.MusicListPresenter;
import net.fennora.sytaren.music.ui.mirror.MusicChildLayer;
import net.fennora.sytaren.music.view.AudioInfoListener;
import net.fennora.sytaren.music.view.IListSelect;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.view.MirrorCommonEmptyView;
import net.fennora.sytaren.view.MirrorLoadingView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalMusicListLayer extends MusicChildLayer implements IListSelect, AudioInfoListener {
    private LayerStandardTitleView vTitleView;
    private MirrorCommonEmptyView mEmptyView;
    private ListView mRefreshAudioInfoListView;
    private MirrorLoadingView vLoadingView;

    private MusicListPresenter mPresenter;

    private MirrorLocalAudioAdapter mAudioInfoAdapter;

    /**
     * Controller name from the "controllerName" argument, handed to the presenter; stays null when
     * the layer has no arguments.
     */
    private String mController;

    /**
     * Album from the "audioalbum" argument; intValue tolerates null here.
     */
    private AudioAlbum album;
    private ImageView vBg;
    private View footView;

    @Override
    public String[] getBizTypes() {
        return new String[]{"localmusic_home"};
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_music_list_mirror_landscape;
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    /**
     * Reads album and controller name first so both are set before init receives this layer as its
     * callback target.
     */
    private void initPresenter() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            album = arguments.getParcelable("audioalbum");
            mController = arguments.getString("controllerName");
        }
        mPresenter = new MusicListPresenter();
        mPresenter.setController(mController);
        mPresenter.init(getContext(), this, album);
    }

    /**
     * Linear search by Objects.equals, so it relies on AudioInfo.equals; e.g. list [a, b, c] with
     * a value equal to b returns 1, while a null or empty list or no match returns -1.
     */
    private int isLastAudioInfoInList(List<AudioInfo> list, AudioInfo audioInfo) {
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                if (Objects.equals(audioInfo, list.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * An event can arrive after registration in onCreate but before intValue creates the adapter,
     * hence the null check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String event) {
        if (EventConstants.DOWNLOAD_COMPLETE.VALUE.equals(event) || EventConstants.MUSIC_START_PLAYING.VALUE.equals(event)) {
            if (mAudioInfoAdapter != null) {
                mAudioInfoAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void initMusicListSuccess(List<AudioInfo> list) {
        // The presenter calls this from the pool thread started in intValue, so view updates are
        // posted to the main thread; a null list leaves the current adapter data in place.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            vLoadingView.setVisibility(View.GONE);
            mEmptyView.setVisible(View.GONE);
            if (list != null) refreshData(list);
        });
    }

    @Override
    public void loadMoreSuccess(List<AudioInfo> list) {

    }

    @Override
    public void loadNomore() {

    }

    @Override
    public void sortListSucess(List<AudioInfo> list) {

    }

    @Override
    public void sortFailed() {

    }

    @Override
    public void refreshList(List<AudioInfo> list, boolean success) {

    }

    @Override
    public void play(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        // Pushes the player layer, passing the chosen index under "position".
        getLayerManager().add(new MusicPlayingLayer(), bundle);
    }

    @Override
    public void playAll() {
        // The stored value is JSON keyed by album id with "" as default; if it parses to null or
        // the track is no longer in the adapter data, playback falls back to index 0.
        AudioInfo lastPlayingAudioInfo = GsonUtils.fromJson(SpUtil.getString(getContext(), album.getId(), ""), AudioInfo.class);
        if (lastPlayingAudioInfo != null) {
            int position = isLastAudioInfoInList(mAudioInfoAdapter.getData(), lastPlayingAudioInfo);
            if (position != -1) {
                mPresenter.itemSelect(this.album, mAudioInfoAdapter.getData(), position);
                return;
            }
        }
        mPresenter.itemSelect(this.album, mAudioInfoAdapter.getData(), 0);

    }

    @Override
    public void serverError() {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            // The empty message only replaces an empty list, so an error after data has loaded
            // keeps the existing rows; the loading view is hidden either way.
            if (mAudioInfoAdapter.getData() == null || mAudioInfoAdapter.getData().isEmpty()) {
                mEmptyView.setContent(R.string.local_no_data, 3);
            }
            vLoadingView.setVisibility(View.GONE);
        });
    }

    @Override
    public void moreSetting(View view) {

    }

    private void addFooterView() {
        if (footView == null)
            footView = View.inflate(getContext(), R.layout.music_list_view_footer, null);
        // Adds the footer only when none is attached, so repeated calls never stack footers.
        if (mRefreshAudioInfoListView.getFooterViewsCount() == 0) {
            mRefreshAudioInfoListView.addFooterView(footView);
        }
    }

    private void removeFooterView() {
        // Removes only when exactly one footer is attached.
        if (mRefreshAudioInfoListView.getFooterViewsCount() == 1) {
            mRefreshAudioInfoListView.removeFooterView(footView);
        }
    }

    private void refreshData(List<AudioInfo> list) {
        mAudioInfoAdapter.setData(list);
    }

    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor interceptor) {
        // Empty text returns false without reaching the base class handler.
        if (TextUtils.isEmpty(text)) return false;
        if (PATTERN_PLAY_ALL.matcher(text).matches()) {
            playAll();
            return true;
        }
        return super.mvwSuccess(text, interceptor);
    }

    @Override
    public String TAG() {
        return "LocalMusicListLayer";
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        // The check avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initView(view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        mPresenter.setPagination(null);
    }

    /**
     * Views must be bound before intValue uses them, and the presenter must exist before intValue
     * schedules initListData.
     */
    private void initView(View view) {
        findView(view);
        initPresenter();
        intValue();
    }

    private void findView(View view) {
        vTitleView = view.findViewById(R.id.title_view);
        mEmptyView = view.findViewById(R.id.empty_view);
        mRefreshAudioInfoListView = view.findViewById(R.id.lv_list_audioinfo);
        vLoadingView = view.findViewById(R.id.loading_view);
        vBg = view.findViewById(R.id.iv_bg);
    }


    private void intValue() {
        // Local album names are paths, so only the part after the last "/" is shown:
        // "/sdcard/Music/Jazz" becomes "Jazz", and a name without "/" gives lastIndexOf -1 and is
        // kept whole.
        if (album != null && "local".equals(album.getSource())) {
            if (album.getName() != null)
                vTitleView.setTitle(album.getName().substring(album.getName().lastIndexOf("/") + 1));
        } else {
            if (album != null)
                vTitleView.setTitle(album.getName());
        }
        mAudioInfoAdapter = new MirrorLocalAudioAdapter(getContext());
        mAudioInfoAdapter.setAudioInfoListener(this);
        // On older Android versions a ListView accepts footers only if one was present when
        // setAdapter ran, so a footer is attached around setAdapter and then taken off again.
        addFooterView();
        mRefreshAudioInfoListView.setAdapter(mAudioInfoAdapter);
        removeFooterView();
        vLoadingView.setVisibility(View.VISIBLE);
        // Loading happens off the main thread; results return through initMusicListSuccess or
        // serverError.
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
            mPresenter.initListData(album);
        });
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        mRefreshAudioInfoListView.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        if (mAudioInfoAdapter != null) {
            mAudioInfoAdapter.notifyDataSetChanged();
        }
        vLoadingView.onThemeChanged(theme);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows on resume, for example when the parent layer hides its keyboard hint and
        // calls onResume.
        if (mAudioInfoAdapter != null) {
            mAudioInfoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void itemSelect(int position, AudioInfo audioInfo) {
        // Passes the full adapter data plus the tapped index, so the presenter builds the play
        // queue from the whole list.
        mPresenter.itemSelect(this.album, mAudioInfoAdapter.getData(), position);
    }
}
