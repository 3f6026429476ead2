/*
 * Loads the daily-listen track list once when the layer is created and shows it through
 * DailyListenLayerAdapter. A loading view, an empty view and a no-network state are switched by
 * the result. mList is shared with the adapter and its contents are replaced in place on each
 * successful load. The layer registers on EventBus in onCreate and unregisters in onDestroy, and
 * redraws rows on resume and when a track starts playing so the highlight follows the player.
 */
package net.fennora.sytaren.music.ui.mirror.xmly.daily;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.ui.mirror.MusicChildLayer;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.view.MirrorCommonEmptyView;
import net.fennora.sytaren.view.MirrorLoadingView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XmlyDailyListenLayer extends MusicChildLayer {

    private RecyclerView recyclerView;
    private DailyListenLayerAdapter mAdapter;
    private MirrorLoadingView vLoadingView;
    private MirrorCommonEmptyView mEmptyView;
    /**
     * Same instance as the adapter's list, so it is cleared and refilled, never reassigned.
     */
    private List<AudioInfo> mList = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.layer_xmly_daily_listen;
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        mEmptyView = view.findViewById(R.id.empty_view);
        mEmptyView.setContent(R.string.play_no_data, 3);
        // Tapping the empty view retries the fetch.
        mEmptyView.setClickListener(this::getDatas);
        vLoadingView = view.findViewById(R.id.loading_view);
        recyclerView = view.findViewById(R.id.layer_xmly_daily_listen_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new DailyListenLayerAdapter(mList, getContext());
        recyclerView.setAdapter(mAdapter);
        // Data is fetched only here and from the empty view, never on resume.
        getDatas();
        // There is no isRegistered check here, so each instance must get exactly one onCreate
        // before its onDestroy. EventBus throws on a second register.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume only redraws, so each row checks again which track is playing; nothing is
        // fetched.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String value) {
        // Only the start-playing event is handled. For an "xmly" track the list scrolls to the
        // player's current index.
        if (EventConstants.MUSIC_START_PLAYING.VALUE.equals(value)) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null && "xmly".equals(musicPlaying.getCurrentMusicType())) {
                recyclerView.smoothScrollToPosition(musicPlaying.getCurrentPosition());
            }
        }
    }

    private void getDatas() {
        boolean networkAvailable = NetUtils.isOpenNetWork(getContext());

        // 无网时，UI显示无网
        if (!networkAvailable) {
            // Without a network the list is hidden and the no-network content is shown. The
            // loading view is not touched on this path.
            mEmptyView.switchNoNetworkContent();
            recyclerView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisible(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            vLoadingView.setVisibility(View.VISIBLE);

            MusicSource.get().getDailyListen().subscribe(new SingleObserver<List<AudioInfo>>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onSuccess(List<AudioInfo> list) {
                    // The contents are replaced in place so the adapter keeps reading the same
                    // list.
                    mList.clear();
                    mList.addAll(list);
                    vLoadingView.setVisibility(View.GONE);
                    // An empty result shows the no-data content set in onCreate instead of an
                    // empty list.
                    if (list.isEmpty()) {
                        //如果为空显示空页面
                        recyclerView.setVisibility(View.GONE);
                        mEmptyView.setVisible(View.VISIBLE);
                    } else {
                        mEmptyView.setVisible(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    //请求网络失败显示空页面
                    mEmptyView.switchNoNetworkContent();
                    recyclerView.setVisibility(View.GONE);
                    vLoadingView.setVisibility(View.GONE);
                }
            });
        }

    }

    @Override
    public String TAG() {
        return "XmlyDailyListenLayer";
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"ximalaya_list"};
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        mEmptyView.onThemeChanged(theme);
        // The rows are rebound so each bind reads the new theme's colours.
        mAdapter.notifyDataSetChanged();
        vLoadingView.onThemeChanged(theme);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This unregister pairs with the unconditional register in onCreate.
        EventBus.getDefault().unregister(this);
    }
}
