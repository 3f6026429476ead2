/*
 * Searches an audio catalog for albums or tracks, shows stored search history while the query is
 * empty, and hands a chosen result to the shared player. A typed search, a history tap, a tab
 * switch, a retry tap and a speech keyword event all clear the active tab's list and call
 * doSearchAlbums or doSearchTracks at offset 0. The scroll triggers from setLoadMore call the same
 * methods again with the stored offsets. mChecked picks the tab (0 albums, 1 tracks), the two
 * lists collect pages, and each more-data flag stops paging for its tab once a page comes back
 * empty. A result tap goes through playAlbum or playSong, which fetch a track list, load it into
 * MusicPlaying and then either play it or open MusicPlayingFragment.
 */
package net.fennora.sytaren.music.ui.normal.xmly.search;

import android.annotation.SuppressLint;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.speech.MusicSpeechModel;
import net.fennora.sytaren.music.speech.SlaverXmlySearch;
import net.fennora.sytaren.music.ui.mirror.xmly.search.XmlyAlbumSearchAdapter;
import net.fennora.sytaren.music.ui.mirror.xmly.search.XmlyHistoryAdapter;
import net.fennora.sytaren.music.ui.mirror.xmly.search.XmlySearchHistoryAdapterCallback;
import net.fennora.sytaren.music.ui.mirror.xmly.search.XmlySearchLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.search.XmlyTrackSearchAdapter;
import net.fennora.sytaren.music.ui.normal.MusicPlayingFragment;
import net.fennora.sytaren.music.utils.RecyclerViewUtils;
import net.fennora.sytaren.music.widget.XmlyFloatImageview;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.KeyboardStatus;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the callback for the history, album and track adapters, so taps in any of the three
 * lists arrive in onClearHistory, onClickHistoryItem or onClickItem below.
 */
public class XmlyMusicSearchFragment extends BaseFragment implements XmlySearchHistoryAdapterCallback,
        XmlyAlbumSearchAdapter.AlbumSearchAdapterCallback, XmlyTrackSearchAdapter.AlbumSearchAdapterCallback {

    private XmlyFloatImageview mFloatView;
    private EditText vSearch;
    private RadioGroup vGroup;
    private RadioButton vAlbum;
    private RadioButton vTrack;
    private View vGpLine;

    private RecyclerView vAlbumList;
    private XmlyAlbumSearchAdapter mAlbumAdapter;
    private RecyclerView vTrackList;
    private XmlyTrackSearchAdapter mTrackAdapter;
    /**
     * The result pages collected for each tab. Each is cleared before a fresh search at offset 0
     * and appended to on each successful page, and these same lists are handed to the adapters.
     */
    private final List<AudioInfo> mTrackList = new ArrayList<>();
    private final List<AudioAlbum> mAlbumList = new ArrayList<>();

    /**
     * Assigned only when the iv_talk branch of mClickListener runs and null otherwise, which
     * onDestroy checks before it tears down voice processing.
     */
    private SlaverXmlySearch slaverMusicSearch;


    /**
     * Selected result tab: 0 for albums, 1 for tracks. Because it is static, its value is shared
     * across instances, and onViewCreated resets it to 0.
     */
    public static int mChecked;
    /**
     * Set to false when a search page comes back empty, which stops the scroll trigger in
     * setLoadMore from requesting more pages. Any non-empty page sets it back to true.
     */
    private boolean mAlbumMoreData = true;
    private boolean mTrackMoreData = true;
    /**
     * Next paging offset. Albums use the number of albums held so far; tracks use the request
     * offset plus the offset count reported on the first item of the last page.
     */
    private int mTrackOffset = 0;
    private int mAlbumOffset = 0;
    /**
     * Number of tracks requested when playAlbum fetches an album for playback.
     */
    private final static int PAGE_SIZE = 20;

    private RecyclerView vHistory;
    private TextView tvNoData;
    private View vNoNetwork;
    /**
     * History as last read by loadHistoryData. onClickHistoryItem indexes into it with the adapter
     * position.
     */
    private List<String> mHistoryList;
    private ImageView vClear;
    private ImageView vTalk;
    private ImageView vBack;
    /**
     * Set by a speech keyword event. The next successful album page then plays its first album at
     * once, and playAlbum clears the flag.
     */
    private boolean mFromSpeech;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check avoids registering twice, because EventBus throws when a subscriber that is
        // already registered is registered again.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public String getSelfTag() {
        return "XmlyMusicSearchFragment";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_xmly_music_search, container, false);
        return view;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The order of steps matters: initAdapter needs both RecyclerViews to be found first, and
        // loadHistoryData, setLoadMore and _onResume at the end use view fields that are assigned
        // above them.
        super.onViewCreated(view, savedInstanceState);

        vBack = view.findViewById(R.id.img_back);
        vBack.setOnClickListener(mClickListener);

        vAlbumList = view.findViewById(R.id.rv_collection_list);
        vTrackList = view.findViewById(R.id.rv_voice_list);
        initAdapter();

        mFloatView = view.findViewById(R.id.fragment_xmly_seach_float);
        vGroup = view.findViewById(R.id.rg_album_track);

        vAlbum = view.findViewById(R.id.rb_xmly_search_result_album);
        vTrack = view.findViewById(R.id.rb_xmly_search_result_track);
        vGpLine = view.findViewById(R.id.view_radio_underline);

        // The album tab is checked before the checked-change listener is attached further down, so
        // this initial state does not start a search.
        vAlbum.setChecked(true);
        mChecked = 0;
        vAlbumList.setVisibility(View.VISIBLE);
        vTrackList.setVisibility(View.GONE);

        vHistory = view.findViewById(R.id.rv_qq_history);
        vHistory.setLayoutManager(new LinearLayoutManager(mActivity));

        vSearch = view.findViewById(R.id.et_search);
        vClear = view.findViewById(R.id.iv_clear);

        vTalk = view.findViewById(R.id.iv_talk);
        vTalk.setVisibility(View.GONE);
        vClear.setOnClickListener(mClickListener);
        tvNoData = view.findViewById(R.id.tv_no_data);
        vNoNetwork = view.findViewById(R.id.view_touch);
        vNoNetwork.setOnClickListener(mClickListener);

        vGroup.setOnCheckedChangeListener(checkedListener);

        // On the IME search action, an empty trimmed query shows a toast and consumes the event. A
        // non-empty query clears the active tab's list, searches from offset 0, saves the keyword
        // to history and hides the keyboard. The handler returns false for other actions and after
        // a search, so the editor's default handling still runs.
        vSearch.setOnEditorActionListener((v, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                String searchContent = vSearch.getText().toString().trim();
                if (!TextUtils.isEmpty(searchContent)) {
                    if (mChecked == 0) {
                        // With the list cleared, the success handler treats the result as a first
                        // page: it scrolls to the top and the offset restarts from this page.
                        mAlbumList.clear();
                        mAlbumAdapter.notifyDataSetChanged();
                        doSearchAlbums(searchContent, 0);
                        showAlbumList();
                    } else {
                        mTrackList.clear();
                        mTrackAdapter.notifyDataSetChanged();
                        doSearchTracks(searchContent, 0);
                        showTrackList();
                    }
                    XmlySearchLayer.saveXmlyHistoryData(mActivity, searchContent);
                    KeyboardStatus.hideKeyboard(mActivity);
                    v.clearFocus();
                } else {
                    CToast.show(R.string.please_input_search_content);
                    return true;
                }
            }
            return false;
        });
        vSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear icon shows whenever there is text. When the box becomes empty, by
                // typing or through the clear icon, the view goes back to history instead of the
                // last results.
                vClear.setVisibility(TextUtils.isEmpty(editable) ? View.GONE : View.VISIBLE);
                if (editable == null || editable.length() <= 0) {
                    loadHistoryData();
                }
            }
        });

        loadHistoryData();
        setLoadMore();

        // Tags the floating view with the same source string that the player is set to in
        // playAlbum and playSong.
        mFloatView.setSourceType("xmly");
        // Called here as well, so the floating view shows the current playback status as soon as
        // the view exists.
        _onResume();
    }

    /**
     * Attaches the speech processor when the presenter finishes init for SEARCH_XMLY and detaches
     * it for any other source.
     */
    private VoicePresenter.IOnInitCompleteEvent onInitCompleteEvent = new VoicePresenter.IOnInitCompleteEvent() {

        @Override
        public void onInitComplete(VoicePresenter presenter, SpeechSource source) {
            if (source == SpeechSource.SEARCH_XMLY) {
                presenter.addProcessor(slaverMusicSearch);
            } else {
                presenter.removeProcessor(slaverMusicSearch);
            }
        }
    };

    /**
     * Dispatches on view id: back, clear icon, talk icon and the no-network overlay.
     */
    View.OnClickListener mClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.img_back) {
                mActivity.onBackPressed();
            } else if (v.getId() == R.id.iv_clear) {
                // Setting empty text fires the TextWatcher, which switches to the history view.
                // The lists are emptied here, but the adapters are not notified.
                vSearch.setText("");
                mAlbumList.clear();
                mTrackList.clear();
            } else if (v.getId() == R.id.iv_talk) {
                if (mActivity instanceof BaseActivity) {
                    // A new processor is built on each tap. The init callback registered next
                    // decides whether to attach it once the presenter reports its source.
                    slaverMusicSearch = new SlaverXmlySearch(mActivity);
                    VoicePresenter.getPresenter().addOnInitComplete(onInitCompleteEvent);
                    VoiceBridge.getImpl().showSpeechDialog(-7, 1, null);
                }
            } else if (v.getId() == R.id.view_touch) {
                // A tap on the no-network overlay reruns the current query for the active tab from
                // offset 0. Nothing happens while the network is off or the box is empty.
                if (NetUtils.isOpenNetWork(mActivity)) {
                    String keyword = vSearch.getText().toString().trim();
                    if (!TextUtils.isEmpty(keyword)) {
                        vNoNetwork.setVisibility(View.INVISIBLE);
                        if (mChecked == 0) {
                            mAlbumList.clear();
                            doSearchAlbums(keyword, 0);
                        } else {
                            mTrackList.clear();
                            doSearchTracks(keyword, 0);
                        }
                    }
                }
            }
        }
    };

    /**
     * Switching tabs swaps which list is visible. If there is a query, it is rerun for the new tab
     * from offset 0, so the list shown matches the current text.
     */
    RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            String keyword = vSearch.getText().toString().trim();
            if (checkedId == R.id.rb_xmly_search_result_album) {
                mChecked = 0;
                vAlbumList.setVisibility(View.VISIBLE);
                vTrackList.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(keyword)) {
                    mAlbumList.clear();
                    mAlbumAdapter.notifyDataSetChanged();
                    doSearchAlbums(keyword, 0);
                }
            } else {
                mChecked = 1;
                vAlbumList.setVisibility(View.GONE);
                vTrackList.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(keyword)) {
                    mTrackList.clear();
                    mTrackAdapter.notifyDataSetChanged();
                    doSearchTracks(keyword, 0);
                }
            }
        }
    };


    /**
     * Linear search by id. Entries with a null id never match, and if no entry matches it returns
     * 0, so playback falls back to the first track. Example: ids [a, b, c] with info id b returns
     * 1; id z returns 0.
     */
    private int findPlayingIndex(List<AudioInfo> audioInfoList, AudioInfo info) {
        for (int i = 0; i < audioInfoList.size(); i++) {
            String id = audioInfoList.get(i).getId();
            if (id != null && id.equals(info.getId())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Creates both adapters with this fragment as their callback. The adapters are attached to
     * their RecyclerViews later, on the first successful search page.
     */
    private void initAdapter() {
        vAlbumList.setLayoutManager(new LinearLayoutManager(mActivity));
        mAlbumAdapter = new XmlyAlbumSearchAdapter(mActivity);
        mAlbumAdapter.setAdapterCallback(this);


        vTrackList.setLayoutManager(new LinearLayoutManager(mActivity));
        mTrackAdapter = new XmlyTrackSearchAdapter(mActivity);
        mTrackAdapter.setAdapterCallback(this);
    }

    /**
     * While either result list is visible, back is consumed and the history view is restored;
     * otherwise it returns false so the host handles back.
     */
    @Override
    public boolean onBackPressed() {
        if (vAlbumList.getVisibility() == View.VISIBLE || vTrackList.getVisibility() == View.VISIBLE) {
            loadHistoryData();
            return true;
        }
        return false;
    }


    /**
     * Hides both result lists and the tab bar, then reloads history from storage. Null or empty
     * history shows the no-history text; otherwise a new adapter is built over the loaded list on
     * every call.
     */
    private void loadHistoryData() {
        vAlbumList.setVisibility(View.GONE);
        vTrackList.setVisibility(View.GONE);
        vGroup.setVisibility(View.GONE);
        mHistoryList = XmlySearchLayer.loadXmlyHistoryData(mActivity);
        if (mHistoryList == null || mHistoryList.isEmpty()) {
            tvNoData.setText(R.string.search_no_history);
            tvNoData.setVisibility(View.VISIBLE);
            vNoNetwork.setVisibility(View.INVISIBLE);
        } else {
            tvNoData.setVisibility(View.INVISIBLE);
            vHistory.setVisibility(View.VISIBLE);
            XmlyHistoryAdapter adapter = new XmlyHistoryAdapter(mActivity, mHistoryList);
            adapter.setAdapterCallback(this);
            vHistory.setAdapter(adapter);
        }
    }

    /**
     * Without network it only shows a toast. A paid album that is not authorised shows the
     * purchase toast instead. Otherwise it fetches the album's first PAGE_SIZE tracks in ascending
     * order and loads them into the shared player starting at index 0.
     */
    private void playAlbum(List<AudioAlbum> albumList, int position) {
        if (!NetUtils.isOpenNetWork(mActivity)) {
            CToast.show(R.string.stander_network_avoid);
            return;
        }
        // position must be a valid index into albumList, since get throws for an index out of
        // range. A null entry returns silently.
        AudioAlbum audioAlbum = albumList.get(position);
        if (audioAlbum == null) {
            return;
        }
        if (audioAlbum.isIs_paid()) {
            if (!audioAlbum.isIs_authorized()) {
                CToast.show(R.string.xmly_buy);
                return;
            }
        }
        // The player is changed only inside onSuccess, after the tracks arrive. On an error the
        // player is left as it was.
        MusicSource.get().getTracks(audioAlbum.getId(), 0, PAGE_SIZE, "asc").subscribe(new SingleObserver<List<AudioInfo>>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
            }

            @Override
            public void onSuccess(@NonNull List<AudioInfo> audioInfoList) {
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if (musicPlaying != null) {
                    musicPlaying.checkAndSetMusicType("xmly");
                    // A search started by speech plays at once with the "ASR" tag and stays on
                    // this screen. A tap instead loads the queue and opens MusicPlayingFragment at
                    // position 0 with need_refresh set.
                    if (mFromSpeech) {
                        mFromSpeech = false;
                        musicPlaying.setAudioAlbum(audioAlbum);
                        musicPlaying.setAudioInfoList(audioInfoList, 0);
                        musicPlaying.play(0, "ASR");
                    } else {
                        musicPlaying.checkAndSetMusicType("xmly");
                        musicPlaying.setAudioAlbum(audioAlbum);
                        musicPlaying.setAudioInfoList(audioInfoList, 0);
                        MusicPlayingFragment fragment = new MusicPlayingFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("position", 0);
                        bundle.putBoolean("need_refresh", true);
                        fragment.setArguments(bundle);
                        ActivityBridge.getImpl().addFragment(fragment);
                    }
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
            }
        });
        // Resets the stored ALBUM_XMLY_LIST_MODE to an empty string. This line does not depend on
        // the fetch result.
        SpMusicUtil.put(mActivity, "ALBUM_XMLY_LIST_MODE", "");
    }

    /**
     * Uses the same network and purchase checks as playAlbum, but keyed on is_free instead of
     * is_paid. A track with no album object is not played. Otherwise it fetches the album's tracks
     * around this track id and opens the player at the matching index.
     */
    private void playSong(List<AudioInfo> songList, int position) {
        if (!NetUtils.isOpenNetWork(mActivity)) {
            CToast.show(R.string.stander_network_avoid);
            return;
        }
        AudioInfo audioInfo = songList.get(position);
        if (audioInfo == null) {
            return;
        }
        if (!audioInfo.is_free()) {
            if (!audioInfo.isIs_authorized()) {
                CToast.show(R.string.xmly_buy);
                return;
            }
        }
        if (audioInfo.getAlbum() != null) {
            MusicSource.get().getTracks(audioInfo.getAlbum().getId(), audioInfo.getId(),
                    "asc").subscribe(new SingleObserver<List<AudioInfo>>() {
                @Override
                public void onSubscribe(@NonNull Disposable d) {
                }

                @Override
                public void onSuccess(@NonNull List<AudioInfo> audioInfoList) {
                    MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                    if (musicPlaying != null) {
                        musicPlaying.checkAndSetMusicType("xmly");
                        if (audioInfo.getAlbum() == null) {
                            AudioAlbum audioAlbum = new AudioAlbum();
                            audioAlbum.setId(audioInfo.getAlbumId());
                            audioAlbum.setName("search");
                            audioAlbum.setSource("xmly");
                            audioAlbum.setIs_collection(false);
                            audioAlbum.setIs_daily_listen(false);
                            audioAlbum.setInclude_track_count(audioInfoList.size());
                            musicPlaying.setAudioAlbum(audioAlbum);
                        } else {
                            musicPlaying.setAudioAlbum(audioInfo.getAlbum());
                        }
                        // findPlayingIndex runs once for the queue and once for the bundle. Both
                        // calls get the same list and track, so they return the same index, which
                        // is 0 if the track is missing from the fetched list.
                        musicPlaying.setAudioInfoList(audioInfoList, findPlayingIndex(audioInfoList, audioInfo));

                        MusicPlayingFragment fragment = new MusicPlayingFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("position", findPlayingIndex(audioInfoList, audioInfo));
                        bundle.putBoolean("need_refresh", true);
                        fragment.setArguments(bundle);
                        ActivityBridge.getImpl().addFragment(fragment);
                    }
                }

                @Override
                public void onError(@NonNull Throwable e) {
                }
            });
            SpMusicUtil.put(mActivity, "ALBUM_XMLY_LIST_MODE", "");
        }
    }


    /**
     * Shows the tab bar with the album list and hides the track list and history. showTrackList
     * below does the same for tracks.
     */
    private void showAlbumList() {
        vGroup.setVisibility(View.VISIBLE);
        vAlbumList.setVisibility(View.VISIBLE);
        vTrackList.setVisibility(View.GONE);
        vHistory.setVisibility(View.GONE);
    }

    private void showTrackList() {
        vGroup.setVisibility(View.VISIBLE);
        vAlbumList.setVisibility(View.GONE);
        vTrackList.setVisibility(View.VISIBLE);
        vHistory.setVisibility(View.GONE);

    }

    /**
     * Shows the progress dialog, fetches one page of albums for the query at offset and appends it
     * to mAlbumList. The dialog is dismissed on success and on error. Callers that pass offset 0
     * clear the list first, so appending acts as replacing.
     */
    private void doSearchAlbums(String song, int offset) {
        if (!NetUtils.isOpenNetWork(mActivity)) {
            CToast.show(R.string.stander_network_avoid);
            return;
        }
        SytarenDialogUtil.show();
        MusicSource.get().searchAlbums(song, offset).subscribe(new SingleObserver<List<AudioAlbum>>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
            }

            @Override
            public void onSuccess(@NonNull List<AudioAlbum> audioAlbumList) {
                SytarenDialogUtil.dismiss();
                if (audioAlbumList != null) {
                    tvNoData.setVisibility(View.GONE);
                    vHistory.setVisibility(View.GONE);
                    // An empty page marks the end of the album results and stops further paging.
                    mAlbumMoreData = audioAlbumList.isEmpty() ? false : true;
                    // An empty page while the album tab is selected takes the else branch, which
                    // shows the no-data text only if nothing was loaded before. Earlier pages stay
                    // visible.
                    if (!audioAlbumList.isEmpty() || mChecked != 0) {
                        if (mAlbumList.isEmpty()) {
                            // Scrolls to the top only for the first page of a new search.
                            vAlbumList.scrollToPosition(0);
                        }
                        vAlbumList.setVisibility(View.VISIBLE);
                        vTrackList.setVisibility(View.GONE);
                        vGroup.setVisibility(View.VISIBLE);
                        vGpLine.setVisibility(View.VISIBLE);
                        mAlbumList.addAll(audioAlbumList);
                        // The offset is the total album count so far. Example: two pages of 20
                        // give 40 for the next request.
                        mAlbumOffset = mAlbumList.size();
                        mAlbumAdapter.setAlbumDatas(mAlbumList);
                        // The adapter is attached on the first successful page and only refreshed
                        // on later pages.
                        if (vAlbumList.getAdapter() == null) {
                            vAlbumList.setAdapter(mAlbumAdapter);
                        } else {
                            mAlbumAdapter.notifyDataSetChanged();
                        }
                        // A search started by speech plays the first result. playAlbum resets
                        // mFromSpeech, so later pages do not play again.
                        if (mFromSpeech) {
                            playAlbum(mAlbumList, 0);
                        }
                    } else {
                        if (mAlbumList.isEmpty()) {
                            tvNoData.setVisibility(View.VISIBLE);
                            tvNoData.setText(R.string.search_no_data);
                        }
                    }
                }
            }

            // On failure the album list is hidden and the no-data text is not shown.
            @Override
            public void onError(@NonNull Throwable e) {
                SytarenDialogUtil.dismiss();
                vAlbumList.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Works like doSearchAlbums but for tracks. It differs in how the next offset is worked out,
     * and it does not check mFromSpeech.
     */
    private void doSearchTracks(String song, int offset) {
        L.d(getSelfTag(), "doSearchTracks:" + song + ", offset is:" + offset);
        if (!NetUtils.isOpenNetWork(mActivity)) {
            CToast.show(R.string.stander_network_avoid);
            return;
        }
        SytarenDialogUtil.show();

        MusicSource.get().searchTracks(song, offset).subscribe(new SingleObserver<List<AudioInfo>>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onSuccess(@NonNull List<AudioInfo> audioInfoList) {
                SytarenDialogUtil.dismiss();
                if (audioInfoList != null) {
                    tvNoData.setVisibility(View.GONE);
                    vHistory.setVisibility(View.GONE);
                    // An empty page ends track paging.
                    mTrackMoreData = audioInfoList.isEmpty() ? false : true;
                    if (!audioInfoList.isEmpty() || mChecked != 1) {
                        if (mTrackList.isEmpty()) {
                            vAlbumList.scrollToPosition(0);
                        }
                        vAlbumList.setVisibility(View.GONE);
                        vTrackList.setVisibility(View.VISIBLE);
                        vGroup.setVisibility(View.VISIBLE);
                        vGpLine.setVisibility(View.VISIBLE);
                        mTrackList.addAll(audioInfoList);
                        // This reads item 0, so the offset is updated only for a non-empty page.
                        // Example: offset 0
                        // with an item offset count of 20 gives a next offset of 20.
                        if (!audioInfoList.isEmpty()) {
                            // The next offset comes from the count reported by the server on the
                            // first item, not from the size of mTrackList.
                            mTrackOffset = offset + audioInfoList.get(0).getOffsetCount();
                        }
                        mTrackAdapter.setTrackDatas(mTrackList);
                        if (vTrackList.getAdapter() == null) {
                            vTrackList.setAdapter(mTrackAdapter);
                        } else {
                            mTrackAdapter.notifyDataSetChanged();
                        }
                    } else {
                        if (mTrackList.isEmpty()) {
                            tvNoData.setVisibility(View.VISIBLE);
                            tvNoData.setText(R.string.search_no_data);
                        }
                    }
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                SytarenDialogUtil.dismiss();
                vTrackList.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void _onResume() {
        // Refreshes the floating view's playback status each time the fragment resumes.
        super._onResume();
        mFloatView.updateStatus();
    }

    /**
     * Hides the keyboard and asks for confirmation. History is removed from storage only on the
     * enter action, after which the no-history text replaces the list. If the factory returns
     * null, nothing happens.
     */
    @Override
    public void onClearHistory() {
        KeyboardStatus.hideKeyboard(mActivity);
        StandardDialog standardDialog = VirtualDialogFactory.create(StandardDialog.class);
        if (standardDialog != null) {
            standardDialog.setTitle(R.string.notice);
            standardDialog.setContent(R.string.are_you_sure_clear_history);
            standardDialog.setActionListener(new StandardDialog.OnActionListener() {
                @Override
                public void onEnterClick() {
                        vHistory.setVisibility(View.GONE);
                        XmlySearchLayer.clearXmlyHistoryData(mActivity);
                        tvNoData.setText(R.string.search_no_history);
                        tvNoData.setVisibility(View.VISIBLE);
                        vNoNetwork.setVisibility(View.INVISIBLE);
                }
            });
            standardDialog.show();
        }
    }

    /**
     * Reruns a history keyword: fills the box, moves the cursor to the end, searches the active
     * tab from offset 0 and saves the keyword to history again. Exceptions, such as a position
     * beyond mHistoryList, are caught and printed. Without network it only shows a toast.
     */
    @Override
    public void onClickHistoryItem(int position) {
        if (NetUtils.isOpenNetWork(mActivity)) {
            try {
                KeyboardStatus.hideKeyboard(mActivity);
                String keyword = null;
                if (mHistoryList != null) {
                    keyword = mHistoryList.get(position);
                }
                if (keyword != null && keyword.length() > 0) {
                    vSearch.setText(keyword);
                    vSearch.setSelection(keyword.length());
                    // Called whatever the tab. When the track tab is active, the success handler
                    // of doSearchTracks then switches to the track list.
                    showAlbumList();
                    if (mChecked == 0) {
                        mAlbumList.clear();
                        mAlbumAdapter.notifyDataSetChanged();
                        doSearchAlbums(keyword, 0);
                    } else {
                        mTrackList.clear();
                        mTrackAdapter.notifyDataSetChanged();
                        doSearchTracks(keyword, 0);
                    }
                    XmlySearchLayer.saveXmlyHistoryData(mActivity, keyword);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            CToast.show(R.string.stander_network_avoid);
        }
    }

    /**
     * Routes a result tap by tab: 1 plays from mTrackList, any other value plays from mAlbumList.
     * Taps on an empty list are ignored. The voice flag of the dialog utility is cleared
     * afterwards.
     */
    @Override
    public void onClickItem(int pos) {
        if (!NetUtils.isOpenNetWork(mActivity)) {
            CToast.show(R.string.stander_network_avoid);
            return;
        }
        if (mChecked == 1) {
            if (mTrackList.isEmpty()) return;
            playSong(mTrackList, pos);
        } else {
            if (mAlbumList.isEmpty()) return;
            playAlbum(mAlbumList, pos);
        }
        SytarenDialogUtil.setShowVoice(false);
    }

    @Override
    public void onDestroy() {
        // Unregisters from EventBus when registered. Voice teardown runs only if a speech
        // processor was created; the voice flag is cleared in every case.
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (slaverMusicSearch != null) {
            VoicePresenter.getPresenter().removeProcessor(slaverMusicSearch);
            VoicePresenter.getPresenter().removeOnInitComplete(onInitCompleteEvent);
            VoicePresenter.getPresenter().destroy(false);
        }
        SytarenDialogUtil.setShowVoice(false);
    }

    /**
     * Registers a scroll trigger on each list. Each trigger asks for the next page at the stored
     * offset, but only while the query is not empty and that tab's last page was not empty.
     */
    private void setLoadMore() {
        RecyclerViewUtils.onScrollState(vAlbumList, () -> {
            String keyword = vSearch.getText().toString().trim();
            if (TextUtils.isEmpty(keyword)) {
                return;
            }
            if (!mAlbumMoreData) {
                return;
            }
            doSearchAlbums(keyword, mAlbumOffset);
        });
        RecyclerViewUtils.onScrollState(vTrackList, () -> {
            String keyword = vSearch.getText().toString().trim();
            if (TextUtils.isEmpty(keyword)) {
                return;
            }
            if (!mTrackMoreData) {
                return;
            }
            doSearchTracks(keyword, mTrackOffset);
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final MusicSpeechModel model) {
        if (model != null) {
            if (!TextUtils.isEmpty(model.getKeyWord())) {
                XmlySearchLayer.saveXmlyHistoryData(mActivity, model.getKeyWord());
                mFromSpeech = true;
                mActivity.runOnUiThread(() -> {
                                vSearch.setText(model.getKeyWord());
                            vNoNetwork.setVisibility(View.INVISIBLE);
                            showAlbumList();

                            if (mChecked == 0) {
                                mAlbumList.clear();
                                doSearchAlbums(model.getKeyWord(), 0);
                            } else {
                                mTrackList.clear();
                                doSearchTracks(model.getKeyWord(), 0);
                            }
                        SytarenDialogUtil.setShowVoice(true);
                        // Only the album adapter is refreshed here, whichever tab is active.
                        mAlbumAdapter.notifyDataSetChanged();
                });
            }
        }
    }


    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onThemeChanged(@NonNull Theme theme) {
        super.onThemeChanged(theme);
        vSearch.setTextColor(theme.color(R.color.C_InputBox_Txt));
        vSearch.setHintTextColor(theme.color(R.color.C_InputBox_Tips));
        if (mAlbumAdapter != null) mAlbumAdapter.notifyDataSetChanged();
        if (mTrackAdapter != null) mTrackAdapter.notifyDataSetChanged();
        tvNoData.setTextColor(theme.color(R.color.C_Text_Main));
        vBack.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String event) {
        if (TextUtils.equals(EventConstants.MUSIC_START_PLAYING.VALUE, event)) {
            if (mChecked == 0 && mAlbumAdapter != null) {
                mAlbumAdapter.notifyDataSetChanged();
            }
            if (mChecked == 1 && mTrackAdapter != null) {
                mTrackAdapter.notifyDataSetChanged();
            }
        }

    }

}
