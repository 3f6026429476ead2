/*
 * Searches QQ Music songs from three sources: a typed query, a saved history entry, or a voice
 * result. Results fill mList, which is shown in vList, and vHistory shows saved queries whenever
 * the box is empty or back is pressed. QQMusicSearchModel runs searches and paging, stores history
 * and plays songs, and reports back through the IQQMusicSearchView callbacks. EventBus is
 * registered in onCreate and unregistered in onDestroy. It delivers the play-song-changed string
 * and MusicSpeechModel voice results on the main thread. The voice path builds a SlaverMusicSearch
 * and attaches it to VoicePresenter only when initialisation comes from the music search source.
 */
package net.fennora.sytaren.music.ui.normal;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.qqmusic.third.api.contract.Data;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.model.QQMusicSearchModel;
import net.fennora.sytaren.music.qq.QQConstant;
import net.fennora.sytaren.music.speech.MusicSpeechModel;
import net.fennora.sytaren.music.speech.SlaverMusicSearch;
import net.fennora.sytaren.music.utils.RecyclerViewUtils;
import net.fennora.sytaren.music.view.IQQMusicSearchView;
import net.fennora.sytaren.music.widget.PlayBall;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.KeyboardStatus;
import net.fennora.sytaren.utils.NetUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QQMusicSearchFragment extends QQMusicBaseFragment implements IQQMusicSearchView {
    private ViewGroup vRoot;
    private ImageView vBack;
    private RecyclerView vList, vHistory;
    private EditText vSearch;
    private ImageView vClear, vTalk;
    private TextView tvNoData;
    private QQMusicSearchModel qqMusicSearchModel;
    private View vNoNetwork;
    private PlayBall vPlayBall;

    private QQMusicSearchModel.QQSearchAdapter mAdapter;
    private final List<Data.Song> mList = new ArrayList<>();
    private List<String> mHistoryList;
    /**
     * Set by each non-null onGetItems result: false after an empty page, true after a non-empty
     * one. The scroll loader only asks for more songs while it is true.
     */
    private boolean mNeedMoreData = true;

    /**
     * Created on each talk tap. onDestroy removes the voice hooks only when one exists.
     */
    private SlaverMusicSearch slaverMusicSearch;

    @Override
    public void _onResume() {
        super._onResume();
        vPlayBall.checkVisibility();
    }

    @Override
    public String getSelfTag() {
        return "QQMusicSearchFragment";
    }

    @Override
    public void onAudioPlay(int position) {
        Bundle args = new Bundle();
        args.putInt("position", position);
        ActivityBridge.getImpl().addFragment(new MusicPlayingFragment(), args);

    }

    @Override
    public boolean onBackPressed() {
        // Back while results are showing returns to the history view and consumes the event.
        // Otherwise the host handles it.
        if (vList.getVisibility() == View.VISIBLE) {
            loadHistoryData();
            return true;
        }
        return false;
    }

    @Override
    public void onClearHistory() {
        KeyboardStatus.hideKeyboard(mActivity);
        StandardDialog dialog = VirtualDialogFactory.create(StandardDialog.class);
        // If the factory returns no dialog, the history is left untouched.
        if (dialog != null) {
            dialog.setTitle(R.string.notice);
            dialog.setContent(R.string.are_you_sure_clear_history);
            dialog.setActionListener(new StandardDialog.OnActionListener() {
                @Override
                public void onEnterClick() {
                    // On confirm, the history list is hidden, the stored history is cleared, and
                    // the "no history" message is shown.
                    vHistory.setVisibility(View.GONE);
                    qqMusicSearchModel.clearHistoryData();
                    tvNoData.setText(R.string.search_no_history);
                    tvNoData.setVisibility(View.VISIBLE);
                    vNoNetwork.setVisibility(View.INVISIBLE);
                }
            });
            dialog.show();
        }
    }
    @Override
    public void onClickHistoryItem(int position) {
        if (!NetUtils.isOpenNetWork(mActivity)) {
            CToast.show(R.string.stander_network_avoid);
            return;
        }
        // The lookup of position in mHistoryList sits inside the try, so an out-of-range index is
        // printed rather than thrown.
        try{
            KeyboardStatus.hideKeyboard(mActivity);
            String itemStr = null;
            if(mHistoryList != null) {
                itemStr = mHistoryList.get(position);
            }
            if (itemStr != null && itemStr.length() > 0) {
                vSearch.setText(itemStr);
                vSearch.setSelection(itemStr.length());
                // Old results are cleared and the list is scrolled to the top before a fresh
                // search. Fresh searches pass true, while the scroll loader passes false.
                mList.clear();
                mAdapter.notifyDataSetChanged();
                vList.scrollToPosition(0);
                qqMusicSearchModel.doSearch(itemStr, true, 1);
                QQMusicSearchModel.saveHistoryData(mActivity, itemStr);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClickItem(int position) {
        // Nothing is played when no results are loaded.
        if (mList.isEmpty()) return;
        if (!NetUtils.isOpenNetWork(mActivity)) {
            CToast.show(R.string.stander_network_avoid);
            return;
        }
        qqMusicSearchModel.playSong("BTN_CLICK", mList, position, true, 1);
        // Manual plays turn the voice flag off; the voice result path turns it on before its own
        // auto-play.
        SytarenDialogUtil.setShowVoice(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The isRegistered guard avoids EventBus rejecting a second registration of the same
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qq_music_search, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (qqMusicSearchModel != null) {
            qqMusicSearchModel.onDestroy();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // The voice hooks exist only if the talk button was tapped. The processor and the init
        // listener are removed before the presenter is destroyed.
        if (slaverMusicSearch != null) {
            VoicePresenter.getPresenter().removeProcessor(slaverMusicSearch);
            VoicePresenter.getPresenter().removeOnInitComplete(onInitCompleteEvent);
            VoicePresenter.getPresenter().destroy(false);
        }
        SytarenDialogUtil.setShowVoice(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String event) {
        // Reacts only to the "event_qq_play_song_changed" string, once the adapter exists and the
        // current music type is "qplay". It then scrolls to QQConstant's play position and redraws
        // the rows.
        if (mAdapter != null && TextUtils.equals("event_qq_play_song_changed", event)) {
            MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
            if (playing != null && "qplay".equals(playing.getCurrentMusicType())) {
                vList.smoothScrollToPosition(QQConstant.getCurrentPlayPosition());
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onGetItems(List<Data.Song> songs) {
        vHistory.setVisibility(View.GONE);
        vNoNetwork.setVisibility(View.GONE);
        vList.setVisibility(View.VISIBLE);

        // The views are switched to the result list even when songs is null, but the list itself
        // is left unchanged.
        if (songs == null) return ;
        mNeedMoreData = !songs.isEmpty();
        // An empty page stops further paging. The "no data" message appears only when nothing was
        // loaded before, so an empty later page keeps the existing results.
        if (songs.isEmpty()) {
            mAdapter.notifyDataSetChanged();
            if (mList.isEmpty()) {
                tvNoData.setText(R.string.search_no_data);
                tvNoData.setVisibility(View.VISIBLE);
            }
            return ;
        }
        tvNoData.setVisibility(View.GONE);
        mList.addAll(songs);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNetworkError() {
        // Any open dialog is dismissed and the retry view replaces both lists.
        SytarenDialogUtil.dismiss();
        vList.setVisibility(View.GONE);
        vHistory.setVisibility(View.GONE);
        vNoNetwork.setVisibility(View.VISIBLE);
        tvNoData.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPXCConnectStateChange(boolean connected) {
        super.onPXCConnectStateChange(connected);
        hideSpeechIfNotVirtualMap();
    }

    @Override
    public void onSongChanged() {
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        vRoot.setBackgroundColor(theme.color(R.color.C_Main_BG));
        vSearch.setTextColor(theme.color(R.color.C_Text_Main));
        vSearch.setHintTextColor(theme.color(R.color.C_Text_Fade));
        tvNoData.setTextColor(theme.color(R.color.C_Text_Main));
        vBack.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        vRoot = view.findViewById(R.id.rl_root);
        vBack = view.findViewById(R.id.img_back);
        vBack.setOnClickListener(mClickListener);
        vList = view.findViewById(R.id.rv_qq_list);
        vHistory = view.findViewById(R.id.rv_qq_history);
        vList.setLayoutManager(new LinearLayoutManager(mActivity));
        vHistory.setLayoutManager(new LinearLayoutManager(mActivity));
        mAdapter = new QQMusicSearchModel.QQSearchAdapter(mActivity, mList, this);
        vList.setAdapter(mAdapter);
        vSearch = view.findViewById(R.id.et_search);
        vClear = view.findViewById(R.id.iv_clear);
        vTalk = view.findViewById(R.id.iv_talk);
        vClear.setOnClickListener(mClickListener);
        vTalk.setOnClickListener(mClickListener);
        tvNoData = view.findViewById(R.id.tv_no_data);
        vNoNetwork = view.findViewById(R.id.view_touch);
        vNoNetwork.setOnClickListener(mClickListener);
        vSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The query is trimmed first. Blank input shows a toast and returns true, which
                // consumes the action without searching.
                String input = vSearch.getText().toString().trim();
                if (TextUtils.isEmpty(input)) {
                    CToast.show(R.string.please_input_search_content);
                    return true;
                }
                mList.clear();
                mAdapter.notifyDataSetChanged();
                vHistory.setVisibility(View.GONE);
                vList.setVisibility(View.VISIBLE);
                // The query is saved to history when it is submitted, before any results arrive.
                qqMusicSearchModel.doSearch(input, true, 1);
                QQMusicSearchModel.saveHistoryData(mActivity, input);
                KeyboardStatus.hideKeyboard(mActivity);
                v.clearFocus();
            }
            // Returning false after a search lets the default editor action handling run as well.
            return false;
        });
        vSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                vClear.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
                // Emptying the box, by typing or by the clear button, brings back the history
                // view.
                if (s == null || s.length() <= 0) {
                    loadHistoryData();
                }
                hideSpeechIfNotVirtualMap();
            }
        });
        qqMusicSearchModel = new QQMusicSearchModel(mActivity, this);
        loadHistoryData();
        // The callback comes from RecyclerViewUtils.onScrollState. It loads more only while the
        // box holds a query and the last page was not empty.
        RecyclerViewUtils.onScrollState(vList, () -> {
            String input = vSearch.getText().toString().trim();
            if (TextUtils.isEmpty(input)) return;
            if (mNeedMoreData) {
                qqMusicSearchModel.doSearch(input, false, 1);
            }
        });
        vPlayBall = (PlayBall) view.findViewById(R.id.play_ball);
        hideSpeechIfNotVirtualMap();
        // The views are bound before the base setup, and _onResume is called directly so the play
        // ball is checked right away.
        super.onViewCreated(view, savedInstanceState);
        _onResume();
    }

    @Override
    public void onPlayError() {
        // ignored

    }

    private void loadHistoryData() {
        // Hides the results and the retry view, then reloads the saved queries. A new history
        // adapter is built on each call.
        vNoNetwork.setVisibility(View.INVISIBLE);
        vList.setVisibility(View.GONE);
        mHistoryList = qqMusicSearchModel.loadHistoryData();
        if (mHistoryList != null && !mHistoryList.isEmpty()) {
            tvNoData.setVisibility(View.INVISIBLE);
            vHistory.setVisibility(View.VISIBLE);
            vHistory.setAdapter(new QQMusicSearchModel.QQHistoryAdapter(mActivity, mHistoryList, this));
        } else {
            tvNoData.setText(R.string.search_no_history);
            tvNoData.setVisibility(View.VISIBLE);
            vNoNetwork.setVisibility(View.INVISIBLE);
        }
    }

    View.OnClickListener mClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.img_back) {
                mActivity.onBackPressed();
            } else if (v.getId() == R.id.iv_clear) {
                // Setting empty text triggers afterTextChanged, which hides the clear button and
                // reloads history.
                vSearch.setText("");
            } else if (v.getId() == R.id.iv_talk) {
                // The voice search is set up only when the host is a BaseActivity.
                if (mActivity instanceof BaseActivity) {
                    slaverMusicSearch = new SlaverMusicSearch(getContext());
                    VoicePresenter.getPresenter().addOnInitComplete(onInitCompleteEvent);
                    VoiceBridge.getImpl().showSpeechDialog(-3, 1, null);
                }
            } else if (v.getId() == R.id.view_touch) {
                // A retry needs both a network connection and a non-empty query. It restarts the
                // search from page 1.
                if (!NetUtils.isOpenNetWork(mActivity)) return;
                String input = vSearch.getText().toString().trim();
                if (TextUtils.isEmpty(input)) return;
                vNoNetwork.setVisibility(View.INVISIBLE);
                mList.clear();
                qqMusicSearchModel.doSearch(input, true, 1);
            }
        }
    };

    private void hideSpeechIfNotVirtualMap() {
        // Sets the talk button to GONE on every call, whatever the connection state or text.
        vTalk.setVisibility(View.GONE);
    }

    private VoicePresenter.IOnInitCompleteEvent onInitCompleteEvent = (presenter, source) -> {
        // The processor is attached only when initialisation comes from SpeechSource.SEARCH_MUSIC,
        // and detached for any other source.
        if (source == SpeechSource.SEARCH_MUSIC) {
            presenter.addProcessor(slaverMusicSearch);
        } else {
            presenter.removeProcessor(slaverMusicSearch);
        }

    };


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MusicSpeechModel musicSpeechModel) {
        // A non-empty keyword is saved to history immediately, before the posted view update runs.
        if (musicSpeechModel != null && !TextUtils.isEmpty(musicSpeechModel.getKeyWord())){
            QQMusicSearchModel.saveHistoryData(mActivity, musicSpeechModel.getKeyWord());
        }
        // The view changes are posted to run on a later pass of the main thread's queue, which
        // vTalk's post uses.
        vTalk.post(() -> {
            // A null model or an empty song list shows the "no data" message and plays nothing.
            if (musicSpeechModel == null || musicSpeechModel.getSongList() == null || musicSpeechModel.getSongList().isEmpty()){
                tvNoData.setText(R.string.search_no_data);
                tvNoData.setVisibility(View.VISIBLE);
                vNoNetwork.setVisibility(View.INVISIBLE);
                vHistory.setVisibility(View.GONE);
                return;
            }
            vNoNetwork.setVisibility(View.INVISIBLE);
            vList.setVisibility(View.VISIBLE);
            vHistory.setVisibility(View.GONE);
            mList.clear();
            mList.addAll(musicSpeechModel.getSongList());
            SytarenDialogUtil.setShowVoice(true);
            mAdapter.notifyDataSetChanged();
            // The first voice result starts playing automatically, with false where a manual click
            // passes true.
            qqMusicSearchModel.playSong("BTN_CLICK", mList, 0, false, 1);
        });

    }
}
