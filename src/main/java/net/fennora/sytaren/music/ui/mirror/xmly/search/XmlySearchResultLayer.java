/*
 * Shows search results for a query as either an album list or a track list, switched by a radio
 * group, and plays the chosen entry. A query comes from the "key_words" argument, the title bar's
 * search button or the soft-input done action. clickSearch and the tab listener clear the active
 * list and call doSearchAlbums or doSearchTracks at offset zero, while the refresh layout's
 * load-more and the soft-input onLoadMore continue from the stored offset. Each non-empty page is
 * appended to the held list, pushed to its adapter and sent as title/description pairs through
 * BacKMirrorTools. The static mChecked picks the list that searches, paging, clicks and redraws
 * work on: 0 for albums, 1 for tracks. A click goes to playAlbum, which first fetches that album's
 * tracks, or to playSong, which queues the loaded track list, and both end in the player.
 */
package net.fennora.sytaren.music.ui.mirror.xmly.search;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerInputTitleView;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.ui.mirror.MusicChildLayer;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.main.XmlyMusicFragmentLayer;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.BacKMirrorTools;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.KeyboardStatus;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.sytaren.view.BaseListRefreshView;
import net.fennora.sytaren.view.MirrorCommonEmptyView;
import net.fennora.sytaren.view.MirrorLoadingView;
import net.fennora.sytaren.view.NumberKeyboardView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the callback for both the album adapter and the track adapter, so both lists report back
 * to this one layer.
 */
public class XmlySearchResultLayer extends MusicChildLayer implements XmlyAlbumSearchAdapter.AlbumSearchAdapterCallback, XmlyTrackSearchAdapter.AlbumSearchAdapterCallback {

    /**
     * Holds every track page loaded for the current query; it is cleared before each offset-zero
     * track search, and playSong passes it whole to the player as the queue.
     */
    private final List<AudioInfo> mTrackList = new ArrayList<>();
    /**
     * Holds every album page loaded for the current query; its size becomes the offset of the next
     * album request.
     */
    private final List<AudioAlbum> mAlbumList = new ArrayList<>();
    private XmlyTrackSearchAdapter mTrackAdapter;
    private XmlyAlbumSearchAdapter mAlbumAdapter;
    /**
     * Set true only by the refresh layout's load-more path and reset by any offset-zero search;
     * while true, a failed request leaves the loaded items on screen instead of switching to the
     * no-network view.
     */
    private boolean mAlbumLoadMore = false;
    private boolean mTrackLoadMore = false;
    /**
     * Cleared when a page comes back null or empty, which stops the refresh layout's load-more
     * from asking for more albums; any non-empty page sets it again.
     */
    private boolean mAlbumMoreData = true;
    private boolean mTrackMoreData = true;
    /**
     * Taken from the "fromVoice" argument; it selects the track tab at start, makes the first
     * successful track page play its first item, and makes playAlbum start playback at once, and
     * each of those paths clears it.
     */
    private boolean mFromSpeech;
    private String mSearchText = "";
    /**
     * Offset of the next track page, built from the offset count that the returned items report
     * rather than from the number of tracks held.
     */
    private int mTrackOffset = 0;
    private int mAlbumOffset = 0;

    private LayerInputTitleView vTitleView;
    private EditText vSearchText;
    private RecyclerView vAlbumList;
    private RecyclerView vTrackList;
    private MirrorCommonEmptyView vEmptyView;
    private SmartRefreshLayout refreshLayout;
    private BaseListRefreshView headerRefreshView, footerRefreshView;
    private View vSearchContainer;
    private MirrorLoadingView vLoadingView;
    private RadioGroup vGroup;
    private RadioButton vAlbum;
    private RadioButton vTrack;
    private TextView tvInputTips;

    /**
     * Active tab, 0 for albums and 1 for tracks; being static, one value is shared by every
     * instance of this layer.
     */
    public static int mChecked = 0;

    @Override
    public String[] getBizTypes() {
        return new String[0];
    }

    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor processInterceptor) {
        return false;
    }

    @Override
    public int getLayoutId() {
        // Picks the landscape or portrait layout from the current orientation; onThemeChanged
        // makes the same check to place the tab icons.
        if (OrientationManager.get().isLand(getContext())) {
            return R.layout.fragment_xmly_music_search_result;
        } else {
            return R.layout.fragment_xmly_music_search_result_port;
        }
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        tvInputTips = (TextView) view.findViewById(R.id.tv_input_tips);
        vTitleView = view.findViewById(R.id.title_view);
        // The search button stops the safe-drive overlay and then runs the same search as the
        // soft-input done action.
        vTitleView.setOnSearchClickListener(v -> {
            BacKMirrorTools.Companion.stopSafeDriveOverlay();
            clickSearch(vSearchText);
        });
        vSearchText = vTitleView.getEditText();
        vTitleView.getEditText().setHint(getContext().getString(R.string.search_text));
        vTitleView.setOnTitleBackClickListener(() -> {
            // On a phone, meaning the context is a BaseActivity, the keyboard is hidden before the
            // back press goes to the layer manager.
            if (this.isPhoneLayer()) {
                hideInput(vTitleView);
            }
            LayerManager.get().pressMirrorBack();
        });
        vLoadingView = view.findViewById(R.id.loading_view);
        refreshLayout = view.findViewById(R.id.layer_xmly_rec_refresh);
        // Load-more stays off until a search returns a non-empty page, and pull-to-refresh is
        // never turned on in this layer.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableRefresh(false);
        headerRefreshView = view.findViewById(R.id.header_refresh_view);
        footerRefreshView = view.findViewById(R.id.footer_refresh_view);
        vSearchContainer = view.findViewById(R.id.cl_search_container);
        vGroup = view.findViewById(R.id.rg_album_track);
        vAlbum = view.findViewById(R.id.rb_xmly_search_result_album);
        vTrack = view.findViewById(R.id.rb_xmly_search_result_track);
        vEmptyView = view.findViewById(R.id.empty_view);
        // Without a network the layer opens on the no-network view; otherwise the empty view is
        // loaded with the no-data text but kept hidden.
        if (!NetUtils.isOpenNetWork(getContext())) {
            vEmptyView.switchNoNetworkContent();
            vEmptyView.setVisible(View.VISIBLE);
        } else {
            vEmptyView.setContent(R.string.search_no_data, 3);
            vEmptyView.setVisible(View.GONE);
        }
        // A retry from the empty view checks the network again, does nothing without a query, and
        // otherwise reloads the active tab from offset zero.
        vEmptyView.setClickListener(() -> {
            if (!NetUtils.isOpenNetWork(getContext())) {
                vEmptyView.setVisible(View.VISIBLE);
                vEmptyView.switchNoNetworkContent();
                return;
            }
            if (TextUtils.isEmpty(mSearchText)) {
                return;
            }
            if (mChecked == 0) {
                mAlbumList.clear();
                mAlbumAdapter.notifyDataSetChanged();
                doSearchAlbums(mSearchText, 0);
            } else {
                mTrackList.clear();
                mTrackAdapter.notifyDataSetChanged();
                doSearchTracks(mSearchText, 0);
            }
            onResume();
        });
        vSearchText.requestFocus();
        // The activated state is what onResumeAttach checks before it focuses the field again and
        // registers the soft input again.
        vSearchText.setActivated(true);
        vAlbumList = view.findViewById(R.id.rv_album_list);
        vTrackList = view.findViewById(R.id.rv_track_list);
        // The adapters must exist before any search, the tab listener or the retry click runs,
        // since all of them call notifyDataSetChanged on them.
        initAdapter();
        Bundle arguments = getArguments();
        if (arguments != null) {
            // If "key_words" is absent mSearchText becomes null; TextUtils.isEmpty counts null as
            // empty, so the layer then opens the soft input instead of searching.
            mSearchText = arguments.getString("key_words");
            mFromSpeech = arguments.getBoolean("fromVoice");
        }
        // With a preset query the field is filled and the cursor moved to its end; with none, the
        // soft input is registered after the view has been laid out.
        if (!TextUtils.isEmpty(mSearchText)) {
            vSearchText.setText(mSearchText);
            vTitleView.setSearchEnabled(true);
            initSelectPosition(view);
        } else {
            view.post(this::showEcSoftInput);
        }
        setLoadMore();
        // The check avoids a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // When the layer is not a phone layer (see isPhoneLayer), the field's own keyboard is
        // suppressed through NumberKeyboardView.
        if (!(getContext()instanceof BaseActivity)) {
            NumberKeyboardView.hideEditTextKeyboard(vSearchText);
        }
        vSearchText.setOnTouchListener(onTouchListener);
        vGroup.setOnCheckedChangeListener(checkedListener);
        // The listener is attached first, so when checking a button changes the group's checked
        // button, onCheckedChanged runs and, with a non-empty query, starts the first search of
        // that tab.
        if (mFromSpeech) {
            vTrack.setChecked(true);
            mChecked = 1;
        } else {
            vAlbum.setChecked(true);
            mChecked = 0;
        }
        // The result callbacks later set these visibilities again for whichever tab returned data.
        vAlbumList.setVisibility(View.VISIBLE);
        vTrackList.setVisibility(View.GONE);
        vGroup.setVisibility(View.VISIBLE);
        if (isPhoneLayer()) {
            showInput(vSearchText);
        }
    }

    RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            // Every tab change first sends an empty list to the cover.
            BacKMirrorTools.Companion.sendListToCover(new ArrayList<>());
            Theme theme = ThemeManager.get().getTheme();
            // The chosen tab gets the highlight colour and, when a query exists, is reloaded from
            // offset zero, so whatever it held before is discarded.
            if (i == R.id.rb_xmly_search_result_album) {
                vAlbum.setTextColor(theme.color(R.color.c_music));
                vTrack.setTextColor(theme.color(R.color.c_t12));
                mChecked = 0;
                vAlbumList.setVisibility(View.VISIBLE);
                vTrackList.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(mSearchText)) {
                    mAlbumList.clear();
                    mAlbumAdapter.notifyDataSetChanged();
                    doSearchAlbums(mSearchText, 0);
                }
            } else {
                vAlbum.setTextColor(theme.color(R.color.c_t12));
                vTrack.setTextColor(theme.color(R.color.c_music));
                mChecked = 1;
                vAlbumList.setVisibility(View.GONE);
                vTrackList.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(mSearchText)) {
                    mTrackList.clear();
                    mTrackAdapter.notifyDataSetChanged();
                    doSearchTracks(mSearchText, 0);
                }
            }
        }
    };

    private View.OnTouchListener onTouchListener = (View v, MotionEvent event) -> {
        // On release, the soft-input decision is posted to run after the touch is handled; on
        // press, any pop selection is hidden. Returning false lets the EditText still process the
        // touch itself.
        if (MotionEvent.ACTION_UP == event.getAction()) {
            vTitleView.post(this::clickWhetherShowSoftInput);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            BacKMirrorTools.Companion.hidePopSelect(vSearchText);
        }
        return false;
    };

    @Override
    public void finish() {
        super.finish();
        BacKMirrorTools.Companion.stopSafeDriveOverlay();
    }

    private void setKeyboardInputHintVisible(boolean visiable) {
        L.ps(TAG(), "setKeyboardInputHintVisible() visible:" + visiable);
        // Whatever the caller asks, the typing hint stays hidden when the car supports its own
        // input or the layer runs on a phone.
        if ((PXCService.getInstance(getContext()).getPXCForCar().supportCarInput()) || isPhoneLayer()) {
            visiable = false;
        }
        tvInputTips.setVisibility(visiable ? View.VISIBLE : View.GONE);
    }

    private void initAdapter() {
        // Both lists use vertical linear layouts; an adapter is attached to its RecyclerView only
        // when its first page arrives.
        vAlbumList.setLayoutManager(new LinearLayoutManager(getContext()));
        mAlbumAdapter = new XmlyAlbumSearchAdapter(getContext());
        mAlbumAdapter.setAdapterCallback(this);

        vTrackList.setLayoutManager(new LinearLayoutManager(getContext()));
        mTrackAdapter = new XmlyTrackSearchAdapter(getContext());
        mTrackAdapter.setAdapterCallback(this);

        BacKMirrorTools.Companion.addOnCloseInputWhenScrolled(vAlbumList);
        BacKMirrorTools.Companion.addOnCloseInputWhenScrolled(vTrackList);

    }

    private void initSelectPosition(View view) {
        try {
            if (!TextUtils.isEmpty(mSearchText)) {
                // Posting waits until the text is laid out before the cursor is moved to its end.
                view.post(() -> vSearchText.setSelection(mSearchText.length()));
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private void showEcSoftInput() {
        // Registers this field with the BacKMirrorTools soft input; done runs clickSearch, a
        // picked item runs onClickItem, and load-more asks for the active tab's next page from its
        // stored offset.
        BacKMirrorTools.Companion.registSoftInput(vSearchText, new BacKMirrorTools.EditFinishCallBack() {
            @Override
            public void onEditDown() {
                clickSearch(vSearchText);
            }

            @Override
            public void setShadeState(boolean isShow) {
                // When the car supports its own input the hint is always hidden; otherwise it
                // follows the shade state.
                if (PXCService.getInstance(getContext()).getPXCForCar().supportCarInput()) {
                    setKeyboardInputHintVisible(false);
                } else {
                    setKeyboardInputHintVisible(isShow);
                }
            }

            @Override
            public boolean getShadeState() {
                return false;
            }

            @Override
            public Void onItemClick(int pos) {
                onClickItem(pos);
                return null;
            }

            @Override
            public Void onLoadMore() {
                if (mChecked == 0) {
                    doSearchAlbums(mSearchText, mAlbumOffset);
                } else {
                    doSearchTracks(mSearchText, mTrackOffset);
                }
                return null;
            }

            @Override
            public void onTextChanged(String s) {
                // Any text shows the results area; clearing the text hides it and, unless the car
                // supports its own input, shows the typing hint directly.
                if (s != null && s.length() > 0) {
                    vSearchContainer.setVisibility(View.VISIBLE);
                } else {
                    vSearchContainer.setVisibility(View.GONE);
                    if (!PXCService.getInstance(getContext()).getPXCForCar().supportCarInput()) {
                        tvInputTips.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private void setLoadMore() {
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // An empty query or a missing network ends the footer spinner at once, with a
                // notice in the offline case.
                if (TextUtils.isEmpty(mSearchText)) {
                    refreshlayout.finishLoadMore();
                    return;
                }

                if (!NetUtils.isOpenNetWork(getContext())) {
                    refreshlayout.finishLoadMore();
                    MToast.show(R.string.stander_network_avoid);
                    return;
                }
                if (mChecked == 0) {
                    if (mAlbumMoreData) {
                        // Marks the request as a continuation, so a failure keeps the items
                        // already shown.
                        mAlbumLoadMore = true;
                        doSearchAlbums(mSearchText, mAlbumOffset);
                    }
                } else {
                    if (mTrackMoreData) {
                        mTrackLoadMore = true;
                        doSearchTracks(mSearchText, mTrackOffset);
                    }
                }
            }
        });
    }

    private void clickSearch(EditText editText) {
        // The query is trimmed, so "  jazz " is searched as "jazz", and blank input only shows a
        // prompt.
        mSearchText = editText.getText().toString().trim();
        if (mSearchText.length() <= 0) {
            MToast.show(R.string.please_input_search_content);
            return;
        }
        // The active list is cleared and notified before the search, so a new query never appends
        // to the old results.
        if (mChecked == 0) {
            mAlbumList.clear();
            mAlbumAdapter.notifyDataSetChanged();
            doSearchAlbums(mSearchText, 0);
        } else {
            mTrackList.clear();
            mTrackAdapter.notifyDataSetChanged();
            doSearchTracks(mSearchText, 0);
        }
        // Only queries that pass the empty check are saved to the search history.
        XmlySearchLayer.saveXmlyHistoryData(getContext(), mSearchText);
        setKeyboardInputHintVisible(false);
        // onResume in this class only calls the superclass.
        onResume();
        if (isPhoneLayer()) {
            hideInput(vTitleView);
        }
    }

    private void hideInput(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        L.d(TAG(), "imm.isActive()  ==  " + imm.isActive());
        // Hiding is only asked for while the input method is active; HIDE_NOT_ALWAYS leaves open a
        // keyboard that was shown with SHOW_FORCED.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void doSearchAlbums(String name, int offSet) {
        setKeyboardInputHintVisible(false);
        // Offset zero starts a fresh search: it clears the continuation flag and shows the
        // full-page loading view, while later pages rely on the refresh footer.
        if (offSet == 0) {
            mAlbumLoadMore = false;
            vLoadingView.setVisibility(View.VISIBLE);
        }
        MusicSource.get().searchAlbums(name, offSet).subscribe(new SingleObserver<List<AudioAlbum>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(List<AudioAlbum> albums) {
                stopLoading();
                vLoadingView.setVisibility(View.GONE);
                vSearchContainer.setVisibility(View.VISIBLE);
                // A null or empty page ends paging; the no-data view replaces both lists only when
                // nothing had been loaded, so an empty later page leaves earlier results in place.
                if (albums == null || albums.isEmpty()) {
                    if (mAlbumList.isEmpty()) {
                        vEmptyView.setContent(R.string.search_no_data, 3);
                        vEmptyView.setVisible(View.VISIBLE);
                        refreshLayout.setVisibility(View.GONE);
                        vTrackList.setVisibility(View.GONE);
                        vAlbumList.setVisibility(View.GONE);
                        BacKMirrorTools.Companion.sendNoResultToCover();
                    }
                    refreshLayout.setEnableLoadMore(false);
                    mAlbumMoreData = false;
                    return;
                }
                refreshLayout.setEnableLoadMore(true);
                mAlbumMoreData = true;
                // The first page of a search scrolls the list back to the top.
                if (mAlbumList.isEmpty()) {
                    vAlbumList.scrollToPosition(0);
                }
                vEmptyView.setVisibility(View.GONE);
                vTrackList.setVisibility(View.GONE);
                vAlbumList.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.VISIBLE);
                vGroup.setVisibility(View.VISIBLE);
                mAlbumList.addAll(albums);
                // The cover receives name and description pairs for this page only, not the whole
                // list.
                ArrayList<Pair<String, String>> title = new ArrayList<>();
                for (int i = 0; i < albums.size(); i++) {
                    AudioAlbum album = albums.get(i);
                    title.add(new Pair<>(album.getName(), album.getDescription()));
                }
                BacKMirrorTools.Companion.sendListToCover(title);
                // The next offset is the number of albums held; for example two pages of 20 give
                // an offset of 40.
                mAlbumOffset = mAlbumList.size();
                mAlbumAdapter.setAlbumDatas(mAlbumList);
                // The adapter is attached with the first page and only notified for later ones.
                if (vAlbumList.getAdapter() == null) {
                    vAlbumList.setAdapter(mAlbumAdapter);
                } else {
                    mAlbumAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Throwable e) {
                stopLoading();
                vLoadingView.setVisibility(View.GONE);
                vSearchContainer.setVisibility(View.VISIBLE);
                // A failed first page switches to the no-network view; a failed load-more keeps
                // the list and only stops the footer.
                if (!mAlbumLoadMore) {
                    vEmptyView.setVisible(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                    vEmptyView.switchNoNetworkContent();
                }
            }
        });
    }

    /**
     * Follows the same flow as doSearchAlbums with track data, apart from how the next offset is
     * reached and the voice auto-play.
     */
    private void doSearchTracks(String name, int offSet) {
        setKeyboardInputHintVisible(false);
        L.d(TAG(), "doSearchTracks:" + name + ", offset is:" + offSet);
        if (offSet == 0) {
            mTrackLoadMore = false;
            vLoadingView.setVisibility(View.VISIBLE);
        }
        MusicSource.get().searchTracks(name, offSet).subscribe(new SingleObserver<List<AudioInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(List<AudioInfo> audioInfo) {
                stopLoading();
                vLoadingView.setVisibility(View.GONE);
                vSearchContainer.setVisibility(View.VISIBLE);
                if (audioInfo == null || audioInfo.isEmpty()) {
                    if (mTrackList.isEmpty()) {
                        vEmptyView.setContent(R.string.search_no_data, 3);
                        vEmptyView.setVisible(View.VISIBLE);
                        refreshLayout.setVisibility(View.GONE);
                        vTrackList.setVisibility(View.GONE);
                        vAlbumList.setVisibility(View.GONE);
                        BacKMirrorTools.Companion.sendNoResultToCover();
                    }
                    mTrackMoreData = false;
                    refreshLayout.setEnableLoadMore(false);
                    return;
                }
                refreshLayout.setEnableLoadMore(true);
                mTrackMoreData = true;
                if (mTrackList.isEmpty()) {
                    vAlbumList.scrollToPosition(0);
                }
                vEmptyView.setVisibility(View.GONE);
                vAlbumList.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
                vTrackList.setVisibility(View.VISIBLE);
                vGroup.setVisibility(View.VISIBLE);
                mTrackList.addAll(audioInfo);
                ArrayList<Pair<String, String>> title = new ArrayList<>();
                int totalFetchCount = 0;
                for (int i = 0; i < audioInfo.size(); i++) {
                    AudioInfo info = audioInfo.get(i);
                    // The loop overwrites rather than adds, so totalFetchCount ends as the offset
                    // count reported by the last item of the page.
                    totalFetchCount = info.getOffsetCount();
                    title.add(new Pair<>(info.getTitle(),info.getDescription()));
                }
                BacKMirrorTools.Companion.sendListToCover(title);
                // For example, a request at offset 20 whose last item reports 20 sets the next
                // offset to 40; the next offset follows whatever count the items report, not the
                // number of tracks held.
                mTrackOffset = offSet + totalFetchCount;
                mTrackAdapter.setTrackDatas(mTrackList);
                if (vTrackList.getAdapter() == null) {
                    vTrackList.setAdapter(mTrackAdapter);
                } else {
                    mTrackAdapter.notifyDataSetChanged();
                }

                // A search started by voice plays the first result of the first page that arrives,
                // then clears the flag so later pages play nothing.
                if (mFromSpeech) {
                    onClickItem(0);
                    mFromSpeech = false;
                }
            }

            @Override
            public void onError(Throwable e) {
                stopLoading();
                vLoadingView.setVisibility(View.GONE);
                vSearchContainer.setVisibility(View.VISIBLE);
                if (!mTrackLoadMore) {
                    vEmptyView.setVisible(View.VISIBLE);
                    vEmptyView.switchNoNetworkContent();
                    refreshLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    private void stopLoading() {
        // Ends whichever refresh-layout animation is running, so the spinner stops after both
        // success and error.
        if (refreshLayout.getState() == RefreshState.Refreshing) {
            refreshLayout.finishRefresh();
        }
        if (refreshLayout.getState() == RefreshState.Loading) {
            refreshLayout.finishLoadMore();
        }
    }

    @Override
    public void onResumeAttach() {
        super.onResumeAttach();
        // When the layer comes back with the field still activated, the soft input is registered
        // again 250 ms later, but only outside true-mirror mode and only when this layer is the
        // top child of a top XmlyMusicFragmentLayer.
        if (vSearchText != null && vSearchText.isActivated()) {
            vSearchText.requestFocus();
            CBThreadPoolExecutor.runOnMainThread(() -> {
                if (!MediaProjectService.getInstance().isTrueMirror()) {
                    Layer layer = LayerManager.get().getTop();
                    if (layer instanceof XmlyMusicFragmentLayer) {
                        LayerManagerImpl manager = layer.getFragmentLayerManager();
                        if (manager == null) {
                            return;
                        }
                        if (manager.getTop() instanceof XmlySearchResultLayer) {
                            showEcSoftInput();
                        }
                    }
                } else {
                    L.e(TAG(), "skip when true mirror");
                }
            }, 250L);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops the safe-drive overlay and hides the keyboard of the search field.
        BacKMirrorTools.Companion.stopSafeDriveOverlay();
        KeyboardStatus.hideKeyboard(vSearchText);
    }

    @Override
    public void onClickItem(int position) {
        // Checks the network, then plays from the active tab's list; an empty list returns quietly
        // without stopping the overlay.
        if (!NetUtils.isOpenNetWork(getContext())) {
            MToast.show(R.string.stander_network_avoid);
            return;
        }
        if (mChecked == 1) {
            if (mTrackList.isEmpty()) {
                return;
            }
            playSong(mTrackList, position);
        } else {
            if (mAlbumList.isEmpty()) {
                return;
            }
            playAlbum(mAlbumList, position);
        }
        BacKMirrorTools.Companion.stopSafeDriveOverlay();
    }

    private void playAlbum(List<AudioAlbum> mList, int position) {
        if (!NetUtils.isOpenNetWork(getContext())) {
            MToast.show(R.string.stander_network_avoid);
            return;
        }
        // The album's first 20 tracks are fetched in ascending order, with a loading dialog shown
        // until the request succeeds or fails.
        final AudioAlbum audioAlbum = mList.get(position);
        if (audioAlbum == null) {
            return;
        }
        MirrorLoadingUtils.show(getContext());
        MusicSource.get().getTracks(audioAlbum.getId(), 0, 20, "asc").subscribe(new SingleObserver<List<AudioInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(List<AudioInfo> audioInfo) {
                MirrorLoadingUtils.dismiss();
                MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
                // Without a current MusicPlaying instance the fetched tracks are dropped once the
                // dialog is dismissed.
                if (playing == null) {
                    return;
                }
                playing.checkAndSetMusicType("xmly");
                // A voice request starts track 0 at once with the "ASR" source and stays on this
                // layer; a tap loads the list through the four-argument setAudioInfoList and opens
                // the playing layer at position 0 with a refresh flag.
                if (mFromSpeech) {
                    mFromSpeech = false;
                    playing.setAudioAlbum(audioAlbum);
                    playing.setAudioInfoList(audioInfo, 0);
                    playing.play(0, "ASR");
                } else {
                    playing.setAudioAlbum(audioAlbum);
                    playing.setAudioInfoList(audioInfo, 0, false, playing.getCurrentMusicType());
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", 0);
                    bundle.putBoolean("need_refresh", true);
                    LayerManager.get().add(new MusicPlayingLayer(), bundle);
                }
            }

            @Override
            public void onError(Throwable e) {
                MirrorLoadingUtils.dismiss();
            }
        });

        // This runs right after subscribing, so the stored list mode is cleared whatever the
        // request's outcome.
        SpMusicUtil.put(getContext(), "ALBUM_XMLY_LIST_MODE", "");
    }

    private void playSong(List<AudioInfo> mList, int position) {
        if (!NetUtils.isOpenNetWork(getContext())) {
            MToast.show(R.string.stander_network_avoid);
            return;
        }
        final AudioInfo audioInfo = mList.get(position);
        if (audioInfo == null) {
            return;
        }
        if (!audioInfo.is_free() && !audioInfo.isIs_authorized()) {//XMLY该单曲需要购买才可播放
            MToast.show(R.string.xmly_buy);
            return;
        }
        // Without a current MusicPlaying instance nothing is queued and no playing layer opens,
        // though the stored list mode is still cleared.
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        if (playing != null) {
            playing.checkAndSetMusicType("xmly");
            // A track without an album gets a placeholder album named "search", built from the
            // track's album id and sized to the whole result list.
            if (audioInfo.getAlbum() == null) {
                AudioAlbum album = new AudioAlbum();
                album.setId(audioInfo.getAlbumId());
                album.setName("search");
                album.setSource("xmly");
                album.setIs_collection(false);
                album.setIs_daily_listen(false);
                album.setInclude_track_count(mList.size());
                playing.setAudioAlbum(album);
            } else {
                playing.setAudioAlbum(audioInfo.getAlbum());
            }
            // The whole loaded list becomes the queue, starting at the tapped track's index.
            int index = findPlayingIndex(mList, audioInfo);
            playing.setAudioInfoList(mList, index);
            Bundle bundle = new Bundle();
            bundle.putInt("position", index);
            bundle.putBoolean("need_refresh", true);
            LayerManager.get().add(new MusicPlayingLayer(), bundle);
        }

        SpMusicUtil.put(getContext(), "ALBUM_XMLY_LIST_MODE", "");
    }

    private int findPlayingIndex(List<AudioInfo> mList, AudioInfo audioInfo) {
        // Returns the first index whose non-null id equals the tapped track's id, or 0 when none
        // matches; for ids [a, b, c] a tapped b gives 1, and a tapped track with a null id gives
        // 0.
        int index = 0;
        for (int i = 0; i < mList.size(); i++) {
            AudioInfo info = mList.get(i);
            if (info.getId() != null && info.getId().equals(audioInfo.getId())) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the registration in onCreate, so this instance stops
        // receiving events once destroyed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        //销毁注册回调
        BacKMirrorTools.Companion.unRegitSoftInput();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String event) {
        // A MUSIC_START_PLAYING event redraws only the list of the active tab, on the main thread
        // as the annotation asks.
        if (TextUtils.equals(EventConstants.MUSIC_START_PLAYING.VALUE, event)) {
            if (mChecked == 0) {
                if (mAlbumAdapter != null) {
                    mAlbumAdapter.notifyDataSetChanged();
                }
            }
            if (mChecked == 1) {
                if (mTrackAdapter != null) {
                    mTrackAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public String TAG() {
        return "XmlyMusicResultLayer";
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // The background image is set only when Config reports that variant; every other setting
        // below is applied in all cases.
        if (Config.isFord()) {
            getView().setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_layer_img_search_default));
        }
        vEmptyView.onThemeChanged(theme);
        vLoadingView.onThemeChanged(theme);
        headerRefreshView.onThemeChanged(theme);
        footerRefreshView.onThemeChanged(theme);
        // Only the visible tab's adapter is redrawn; the other one picks up the theme when its tab
        // is selected and reloaded.
        if (mAlbumAdapter != null && mChecked == 0) {
            mAlbumAdapter.notifyDataSetChanged();
        }
        if (mTrackAdapter != null && mChecked == 1) {
            mTrackAdapter.notifyDataSetChanged();
        }
        // The tab colours follow isChecked here, matching what the checked listener sets on a
        // change.
        if (vAlbum.isChecked()) {
            vAlbum.setTextColor(theme.color(R.color.c_music));
        } else {
            vAlbum.setTextColor(theme.color(R.color.c_t12));
        }
        if (vTrack.isChecked()) {
            vTrack.setTextColor(theme.color(R.color.c_music));
        } else {
            vTrack.setTextColor(theme.color(R.color.c_t12));
        }
        Drawable albumDrawable = theme.drawable(getContext(), R.drawable.theme_ivi_music_tab_ic_album);
        Drawable voiceDrawable = theme.drawable(getContext(), R.drawable.theme_ivi_music_tab_ic_voice);
        // In landscape the tab icons sit left of the text, in portrait above it.
        if (OrientationManager.get().isLand(getContext())) {
            vAlbum.setCompoundDrawablesWithIntrinsicBounds(albumDrawable, null, null, null);
            vTrack.setCompoundDrawablesWithIntrinsicBounds(voiceDrawable, null, null, null);
        } else {
            vAlbum.setCompoundDrawablesWithIntrinsicBounds(null, albumDrawable, null, null);
            vTrack.setCompoundDrawablesWithIntrinsicBounds(null, voiceDrawable, null, null);
        }
        tvInputTips.setTextColor(theme.color(R.color.c_t12));
    }

    private boolean isPhoneLayer() {
        // A BaseActivity context marks the phone layer; with any other context the layer counts as
        // not on a phone.
        return this.getContext() instanceof BaseActivity;
    }

    private void clickWhetherShowSoftInput() {
        // Each tap on the field registers the soft input again; on an empty field the hint shows
        // unless the car supports its own input, and a locked or dark screen gets a notice.
        showEcSoftInput();
        if (TextUtils.isEmpty(vSearchText.getText().toString())) {
            setKeyboardInputHintVisible(!PXCService.getInstance(getContext()).getPXCForCar().supportCarInput());
        }
        if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
            MToast.show(R.string.not_support_operation_unlock_screen);
        }
    }

    /**
     * 打开键盘
     */
    private void showInput(View view) {//which edit using to show input
        if (view == null) {
            return;
        }
        // Posting lets the view attach to its window before the input method is asked to show the
        // keyboard, with flag 0 asking for no special show mode.
        view.post(() -> {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        });
    }
}
