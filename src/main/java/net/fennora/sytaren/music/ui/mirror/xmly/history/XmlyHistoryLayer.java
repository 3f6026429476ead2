/*
 * Shows the listening history in a list, with an empty view and a loading indicator around it.
 * Each resume first uploads local history, then on either outcome fetches the synced history,
 * which replaces the contents of the list shared with HistoryLayerAdapter. EventBus registration
 * lasts from onCreate to onDestroy. A speech audio-list change event or a theme change rebinds all
 * rows.
 */
package net.fennora.sytaren.music.ui.mirror.xmly.history;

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
import net.fennora.sytaren.music.presenter.XMLYPlayingCallback;
import net.fennora.sytaren.music.ui.mirror.MusicChildLayer;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.view.MirrorCommonEmptyView;
import net.fennora.sytaren.view.MirrorLoadingView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XmlyHistoryLayer extends MusicChildLayer {

    private RecyclerView recyclerView;
    private HistoryLayerAdapter mAdapter;
    /**
     * Created once and given to the adapter; later loads clear and refill it instead of replacing
     * it, so the adapter keeps seeing the current rows.
     */
    private List<AudioInfo> mList = new ArrayList<>();
    private MirrorCommonEmptyView mEmptyView;
    private MirrorLoadingView vLoadingView;

    @Override
    public int getLayoutId() {
        return R.layout.layer_xmly_history;
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        mEmptyView = view.findViewById(R.id.empty_view);
        mEmptyView.initContent(R.string.xmly_no_history, 3,
                ThemeManager.get().getTheme());
        // Tapping the empty view retries the full upload-then-fetch sequence.
        mEmptyView.setClickListener(this::getDatas);
        vLoadingView = view.findViewById(R.id.loading_view);

        recyclerView = view.findViewById(R.id.layer_xmly_history_recycle_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        mAdapter = new HistoryLayerAdapter(mList, getContext());
        recyclerView.setAdapter(mAdapter);
        // EventBus throws if the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String event) {
        // Only this event value is handled; a rebind re-evaluates which row's title is highlighted
        // as playing.
        if (EventConstants.MUSIC_SPEECH_CHANGE_AUDIOLIST.VALUE.equals(event)) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        XMLYPlayingCallback.get().playingResume();
        // Loading is posted through the view with a 100 ms delay, so it runs after onResume
        // returns; it repeats on every resume.
        getView().postDelayed(this::getDatas, 100);
    }

    private void getDatas() {
        // Offline, the no-network content replaces the list and no request is made.
        if (!NetUtils.isOpenNetWork(getContext())) {
            mEmptyView.switchNoNetworkContent();
            recyclerView.setVisibility(View.GONE);
            return;
        }
        mEmptyView.setVisible(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        vLoadingView.setVisibility(View.VISIBLE);
        // The upload result is ignored: success and error both go on to getHistory, so a failed
        // upload still shows history.
        MusicSource.get().uploadHistory().subscribe(new SingleObserver<Boolean>() {
            @Override
            public void onSubscribe(@io.reactivex.rxjava3.annotations.NonNull Disposable d) {

            }

            @Override
            public void onSuccess(@io.reactivex.rxjava3.annotations.NonNull Boolean aBoolean) {
                getHistory();
            }

            @Override
            public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                getHistory();
            }
        });
    }

    private void getHistory() {
        MusicSource.get().getAndSyncHistory().subscribe(new SingleObserver<List<AudioInfo>>() {
            @Override
            public void onSubscribe(@io.reactivex.rxjava3.annotations.NonNull Disposable d) {

            }

            @Override
            public void onSuccess(@io.reactivex.rxjava3.annotations.NonNull List<AudioInfo> list) {
                vLoadingView.setVisibility(View.GONE);
                // A null or empty result shows the empty view; rows from an earlier load stay in
                // mList, but the list is hidden.
                if (list == null || list.isEmpty()) {
                    mEmptyView.setVisible(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    mList.clear();
                    mList.addAll(list);
                    mAdapter.notifyDataSetChanged();
                    mEmptyView.setVisible(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                // Any error, not only a network one, shows the no-network content.
                mEmptyView.switchNoNetworkContent();
                recyclerView.setVisibility(View.GONE);
                vLoadingView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public String TAG() {
        return "XmlyHistoryLayer";
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        mEmptyView.onThemeChanged(theme);
        // Rows read theme colours and drawables during binding, so a full rebind is needed to
        // restyle them.
        mAdapter.notifyDataSetChanged();
        vLoadingView.onThemeChanged(theme);
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"ximalaya_list"};
    }
}
