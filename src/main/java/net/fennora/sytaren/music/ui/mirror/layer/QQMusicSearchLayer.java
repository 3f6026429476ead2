/*
 * Mirror-screen QQ Music search layer that shows saved search history and a song list, and sends
 * the search itself to QQMusicSearchResultLayer. onCreate binds the views, makes taps on the input
 * box open the result layer, creates the search model and registers for EventBus events; onResume
 * then reloads history from the model. Voice results arrive as MusicSpeechModel events on the main
 * thread, are saved to history and forwarded in a Bundle. Songs passed to onGetItems are added to
 * the shared mList, which the adapter and onClickItem both read. onDestroy releases the model, the
 * voice processor hooks and the EventBus subscription.
 */
package net.fennora.sytaren.music.ui.mirror.layer;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.qqmusic.third.api.contract.Data;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.model.QQMusicSearchModel;
import net.fennora.sytaren.music.speech.MusicSpeechModel;
import net.fennora.sytaren.music.speech.SlaverMusicSearch;
import net.fennora.sytaren.music.ui.mirror.MusicChildLayer;
import net.fennora.sytaren.music.view.IQQMusicSearchView;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OutlineProvider;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.sytaren.view.MirrorCommonEmptyView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * QQ音乐搜索
 */

public class QQMusicSearchLayer extends MusicChildLayer implements IQQMusicSearchView, IVoiceController {
    private ImageView imgBack;
    private View mInputBg;
    private EditText mInput;
    private ViewGroup vHistoryRoot;
    private MirrorCommonEmptyView vEmptyView;
    private RecyclerView vList, vHistory;
    private ImageView vSearchIcon;
    private QQMusicSearchModel.QQSearchAdapter mAdapter;
    /**
     * The same list object is handed to the adapter in onCreate and to playSong in onClickItem;
     * onGetItems appends to it and then notifies the adapter.
     */
    private final List<Data.Song> mList = new ArrayList<>();
    /**
     * Set false when onGetItems receives an empty list and true when it receives songs; a null
     * list leaves it unchanged.
     */
    private boolean mNeedMoreData = true;
    private QQMusicSearchModel qqMusicSearchModel;
    /**
     * Latest history snapshot from the model; onClickHistoryItem looks up a tapped position in it,
     * so it has to match what the history adapter shows.
     */
    private List<String> mHistoryList;

    /**
     * A null or empty result shows the no-history text in the empty view and hides the history
     * container. Otherwise the empty view is hidden and a new QQHistoryAdapter is attached, with
     * this layer passed in.
     */
    private void loadHistoryData() {
        List<String> data = qqMusicSearchModel.loadHistoryData();
        mHistoryList = data;
        if (mHistoryList == null || mHistoryList.size() == 0) {
            vEmptyView.setContent(R.string.search_no_history, 3);
            vHistoryRoot.setVisibility(View.GONE);
        } else {
            vEmptyView.setVisibility(View.GONE);
            vHistoryRoot.setVisibility(View.VISIBLE);
            vHistory.setAdapter(new QQMusicSearchModel.QQHistoryAdapter(getContext(), mHistoryList, this));
            vHistory.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"qqmusic_search"};
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_qq_music_search_mirror;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onAudioPlay(int position) {
        // Opens the playing layer on the app-wide LayerManager, passing the tapped index under the
        // key position.
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        LayerManager.get().add(new MusicPlayingLayer(), bundle);
    }

    @Override
    public void onClearHistory() {
        // The factory may return null, and then no dialog is shown and history is kept.
        MirrorStandardDialog standardDialog = DialogFactory.createDialog(getContext(), MirrorStandardDialog.class);
        if (standardDialog != null) {
            standardDialog.setContent(R.string.are_you_sure_clear_history);
            standardDialog.setActionListener(new MirrorStandardDialog.OnActionListener() {
                // Runs only on confirm: it hides the history list, clears stored history through
                // the model and shows the no-history text; the next loadHistoryData on resume
                // reads the cleared store.
                @Override
                public void onEnterClick() {
                    vHistory.setVisibility(View.GONE);
                    qqMusicSearchModel.clearHistoryData();
                    vEmptyView.setContent(R.string.search_no_history, 3);
                }
            });
            standardDialog.show();
        }
    }

    @Override
    public void onClickHistoryItem(int position) {
        // Without a network connection a toast is shown, and nothing is opened or saved.
        if (!NetUtils.isOpenNetWork(getContext())) {
            MToast.show(getContext(), R.string.stander_network_avoid);
            return;
        }
        // keyword stays null if history has not been loaded yet. The entry goes to a new result
        // layer under key_words on this fragment's layer manager, and it is then written back
        // through saveHistoryData.
        String keyword = null;
        if (mHistoryList != null) {
            keyword = mHistoryList.get(position);
        }
        Bundle bundle = new Bundle();
        bundle.putString("key_words", keyword);
        LayerManagerImpl manager = getFragmentLayerManager();
        if (manager != null) {
            manager.add(new QQMusicSearchResultLayer(), bundle);
        }
        QQMusicSearchModel.saveHistoryData(getContext(), keyword);
    }

    @Override
    public void onClickItem(int position) {
        // An empty list has nothing to play, so the tap is ignored before the network check is
        // made.
        if (mList.isEmpty()) {
            return;
        }
        if (!NetUtils.isOpenNetWork(getContext())) {
            MToast.show(getContext(), R.string.stander_network_avoid);
            return;
        }
        qqMusicSearchModel.playSong("BTN_CLICK", mList, position, true, 2);
        //更新播放列表
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        imgBack = (ImageView) view.findViewById(R.id.iv_back);
        mInputBg = view.findViewById(R.id.bg_input);
        mInput = (EditText) view.findViewById(R.id.et_input);
        vHistoryRoot = (ViewGroup) view.findViewById(R.id.ll_history);
        vEmptyView = (MirrorCommonEmptyView) view.findViewById(R.id.empty_view);
        vList = (RecyclerView) view.findViewById(R.id.rv_qq_list);
        vHistory = (RecyclerView) view.findViewById(R.id.rv_qq_history);
        vSearchIcon = (ImageView) view.findViewById(R.id.iv_search);
        mInput.setHint(R.string.search_text);
        OutlineProvider.clipRoundRect(mInputBg, R.dimen.r_3);
        imgBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                LayerManager.get().pressMirrorBack();
            }
        });
        // Shared by the input box and its background, so tapping either one opens the result layer
        // through startForResult with 1. While the screen is off or locked, the tap is refused
        // with a toast unless the car connection reports supportCarInput.
        OnSingleClickListener searchLayerListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (ScreenBrightnessUtils.isScreenOffOrLocked() && !PXCService.getInstance(getContext()).getPXCForCar().supportCarInput()) {
                    MToast.show(getContext(), R.string.not_support_operation_unlock_screen);
                } else {
                    LayerManagerImpl manager = getFragmentLayerManager();
                    if (manager != null) {
                        manager.startForResult(new QQMusicSearchResultLayer(), 1);
                    }
                }
            }
        };
        mInput.setOnClickListener(searchLayerListener);
        mInputBg.setOnClickListener(searchLayerListener);
        vList.setLayoutManager(new LinearLayoutManager(getContext()));
        vHistory.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new QQMusicSearchModel.QQSearchAdapter(getContext(), mList, this);
        vList.setAdapter(mAdapter);
        // The model is built with this layer as its view and is released in onDestroy.
        qqMusicSearchModel = new QQMusicSearchModel(getContext(), this);
        // The check prevents a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        setPayBallPosition();

        // Adds 20 pixels of top padding to the history list when Config.isLHU is true.
        if (Config.isLHU()) {
            vHistory.setPadding(0, 20, 0, 0);
        }
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (qqMusicSearchModel != null) {
            qqMusicSearchModel.onDestroy();
        }
        // Voice cleanup runs only when a search processor exists and the engine is iFlytek. The
        // presenter itself is destroyed only if VoiceStateProxy is not waiting for a layer.
        if (slaverMusicSearch != null && EngineManager.isIFlytek()) {
            VoicePresenter.getPresenter().removeProcessor(slaverMusicSearch);
            VoicePresenter.getPresenter().removeOnInitComplete(onInitCompleteEvent);
            if (!VoiceStateProxy.get().isWaitToLayer()) {
                VoicePresenter.getPresenter().destroy(false);
            }
        }
        // Counterpart to the guarded registration in onCreate.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MusicSpeechModel speechModel) {
        if (speechModel == null) return;
        List<Data.Song> songList = speechModel.getSongList();
        Bundle bundle = new Bundle();
        bundle.putString("key_words", speechModel.getKeyWord());
        QQMusicSearchModel.saveHistoryData(getContext(), speechModel.getKeyWord());
        bundle.putBoolean("fromVoice", true);
        if (songList != null && !songList.isEmpty()) {
            bundle.putString("list", GsonUtils.toJson(songList));
        } else {
            L.i(TAG(), "song list is null");
        }
        LayerManagerImpl manager = getFragmentLayerManager();
        if (manager != null) {
            manager.startForResult(new QQMusicSearchResultLayer(), bundle, 1);
        }
    }

    @Override
    public void onGetItems(List<Data.Song> songs) {
        vList.setVisibility(View.VISIBLE);
        vHistoryRoot.setVisibility(View.GONE);
        if (songs == null) return;
        mNeedMoreData = !songs.isEmpty();
        if (songs.isEmpty()) return;
        mList.addAll(songs);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNetworkError() {

    }

    @Override
    public void onPlayError() {

    }

    @Override
    public void onSongChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // History is re-read on every resume, so keywords saved before opening the result layer
        // show up on return.
        loadHistoryData();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // On this configuration flag the root view also gets the themed search background; the
        // other views are themed on every call.
        if (Config.isFord()) {
            getView().setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_layer_img_search_default));
        }
        imgBack.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        mInputBg.setBackground(theme.drawable(getContext(), R.drawable.theme_search_input_bg));
        mInput.setHintTextColor(theme.color(net.fennora.sytaren.common.R.color.c_t2));
        mInput.setTextColor(theme.color(R.color.c_t1));
        vSearchIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_searchbar_ic_search));
        vEmptyView.onThemeChanged(theme);
        // History rows are re-bound so they pick up the new theme; before history has loaded there
        // is no adapter to refresh.
        if (vHistory.getAdapter() != null) {
            vHistory.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public String TAG() {
        return "QQMusicSearchLayer";
    }

    private SlaverMusicSearch slaverMusicSearch;
    private void setPayBallPosition() {
    }

    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor interceptor) {
        return false;
    }

    /**
     * Adds slaverMusicSearch to the presenter when initialisation completes for the SEARCH_MUSIC
     * source and removes it for any other source; onDestroy unregisters this listener.
     */
    private VoicePresenter.IOnInitCompleteEvent onInitCompleteEvent = new VoicePresenter.IOnInitCompleteEvent() {
        @Override
        public void onInitComplete(VoicePresenter presenter, SpeechSource source) {
            if (source == SpeechSource.SEARCH_MUSIC) {
                presenter.addProcessor(slaverMusicSearch);
            } else {
                presenter.removeProcessor(slaverMusicSearch);
            }
        }
    };
}
