/*
 * Shows a searchable song list for the QQ Music source and plays a chosen song. It acts as the
 * view side of QQMusicSearchModel: a search typed, passed in the arguments or supplied by voice
 * goes to doSearch or playSong, and the model answers through onGetItems, onNetworkError,
 * onAudioPlay and onPlayError. mList is shared by the adapter, item clicks and the song list sent
 * to the cover screen. Paging depends on mSearchText and mNeedMoreData, which a new search resets.
 * Soft input handling differs between phone/LHU contexts and other screens, and EventBus is
 * registered in onCreate and unregistered in onDestroy.
 */
package net.fennora.sytaren.music.ui.mirror.layer;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.tencent.qqmusic.third.api.contract.Data;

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
import net.fennora.sytaren.common.base.mirror.OnTitleBackClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.model.QQMusicSearchModel;
import net.fennora.sytaren.music.ui.mirror.MusicChildLayer;
import net.fennora.sytaren.music.utils.RecyclerViewUtils;
import net.fennora.sytaren.music.view.IQQMusicSearchView;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.BacKMirrorTools;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.KeyboardStatus;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.sytaren.view.MirrorCommonEmptyView;
import net.fennora.sytaren.view.MirrorLoadingView;
import net.fennora.sytaren.view.NumberKeyboardView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QQMusicSearchResultLayer extends MusicChildLayer implements IQQMusicSearchView {

    private EditText vSearchText;
    private LayerInputTitleView vTitleView;
    private RecyclerView vList;
    private MirrorLoadingView vLoadingView;
    private MirrorCommonEmptyView vEmptyView;
    private View vSearchContainer;
    /**
     * Rows shown by the adapter, which is built over this list in onCreate; every change here is
     * followed by notifyDataSetChanged so the rows stay in step.
     */
    private final List<Data.Song> mList = new ArrayList<>();
    private QQMusicSearchModel.QQSearchAdapter mAdapter;
    /**
     * Stays true until a page comes back empty; both the scroll listener and onLoadMore check it
     * before asking for the next page.
     */
    private boolean mNeedMoreData = true;
    private QQMusicSearchModel qqMusicSearchModel;
    /**
     * Last trimmed query. Paging and the empty-view retry reuse it and do nothing while it is
     * empty.
     */
    private String mSearchText = "";
    private TextView tvInputTips;

    @Override
    public String TAG() {
        return "QQMusicResultLayer";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_qq_music_search_result;
    }

    @Override
    public void onClickItem(int position) {
        // The position comes from the adapter's rows, so there is nothing to play when the list is
        // empty. The network check runs before the overlay is stopped, so a failed click leaves
        // the overlay as it was.
        if (mList.isEmpty()) {
            return;
        }
        if (!NetUtils.isOpenNetWork(getContext())) {
            MToast.show(getContext(), R.string.stander_network_avoid);
            return;
        }
        BacKMirrorTools.Companion.stopSafeDriveOverlay();
        // Passes the whole list with the index so the model can play from that song. The loading
        // shown next stays up until onAudioPlay or onPlayError dismisses it.
        qqMusicSearchModel.playSong("BTN_CLICK", mList, position, true, 2);
        MirrorLoadingUtils.show(getContext());
    }

    @Override
    public void onClickHistoryItem(int pos) {

    }

    @Override
    public void onClearHistory() {

    }

    @Override
    public void onGetItems(List<Data.Song> songs) {
        // Switches from the loading or tip state to the list before checking the result. A null
        // result therefore still leaves the list visible, sends the no-result notice to the cover
        // and keeps both mList and mNeedMoreData unchanged.
        tvInputTips.setVisibility(View.GONE);
        vLoadingView.setVisibility(View.GONE);
        vSearchContainer.setVisibility(View.VISIBLE);
        vEmptyView.setVisibility(View.GONE);
        vList.setVisibility(View.VISIBLE);
        //供mcu小屏数据
        if (songs == null) {
            BacKMirrorTools.Companion.sendNoResultToCover();
            return;
        }
        // The cover list holds the rows already loaded plus the new page. For example, 20 loaded
        // songs and a page of 20 give 40 title/singer pairs.
        ArrayList<Pair<String, String>> sendList = new ArrayList<>();
        BacKMirrorTools.Companion.sendListToCover(sendList);
        for (int i = 0; i < mList.size(); i++) {
            Data.Song song = mList.get(i);
            sendList.add(new Pair(song.getTitle(), song.getSinger().getTitle()));
        }
        for (int i = 0; i < songs.size(); i++) {
            Data.Song song = songs.get(i);
            sendList.add(new Pair(song.getTitle(), song.getSinger().getTitle()));
        }
        BacKMirrorTools.Companion.sendListToCover(sendList);

        // An empty page stops further paging. It shows the no-data view only when nothing was
        // loaded before, so earlier pages stay on screen.
        mNeedMoreData = !songs.isEmpty();
        if (songs.isEmpty()) {
            mAdapter.notifyDataSetChanged();
            if (mList.isEmpty()) {
                vEmptyView.setContent(R.string.search_no_data, 3);
            }
            return;
        }
        // An empty mList here means a new search cleared it, so the list starts from the top
        // instead of keeping the old scroll offset.
        if (mList.isEmpty()) {
            vList.scrollToPosition(0);
        }
        mList.addAll(songs);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPlayError() {
        MirrorLoadingUtils.dismiss();
    }

    @Override
    public void onNetworkError() {
        vLoadingView.setVisibility(View.GONE);
        tvInputTips.setVisibility(View.GONE);
        vSearchContainer.setVisibility(View.VISIBLE);
        vList.setVisibility(View.GONE);
        vEmptyView.switchNoNetworkContent();
    }

    @Override
    public void onAudioPlay(int position) {
        // The model reports a successful start: the loading is dismissed and the playing layer is
        // pushed with the same position.
        MirrorLoadingUtils.dismiss();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        LayerManager.get().add(new MusicPlayingLayer(), bundle);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String type) {
        // Runs on the main thread. A start-playing event refreshes the rows, and the list scrolls
        // to the playing position only when the current type is "qplay".
        if (mAdapter != null && TextUtils.equals(EventConstants.MUSIC_START_PLAYING.VALUE, type)) {
            mAdapter.notifyDataSetChanged();
            MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
            if (playing != null &&
                    "qplay".equals(playing.getCurrentMusicType())) {
                vList.smoothScrollToPosition(playing.getCurrentPosition());
            }
        }
    }

    @Override
    public void onCreate(View rootView) {
        // Views, adapter and model are set up before the arguments are read, because the voice
        // path calls playSong and the keyword path calls doSearch right away. Three modes follow:
        // voice results, a preset keyword, or an empty screen that opens soft input.
        super.onCreate(rootView);
        tvInputTips = rootView.findViewById(R.id.tv_input_tips);
        vTitleView = rootView.findViewById(R.id.title_view);
        vTitleView.setOnTitleBackClickListener(new OnTitleBackClickListener() {
            @Override
            public void onBackClick() {
                hideInput(vTitleView);
                LayerManager.get().pressMirrorBack();
            }
        });
        vTitleView.setOnSearchClickListener(v -> {
            BacKMirrorTools.Companion.stopSafeDriveOverlay();
            clickSearch(vSearchText);
        });
        vTitleView.getEditText().setHint(getContext().getString(R.string.search_text));
        vSearchText = vTitleView.getEditText();
        vSearchContainer = rootView.findViewById(R.id.cl_search_container);
        vLoadingView = rootView.findViewById(R.id.loading_view);
        vEmptyView = rootView.findViewById(R.id.empty_view);
        // Retries the last query from the first page. It does nothing while offline or when no
        // query was ever made, so the empty view stays as it is.
        vEmptyView.setClickListener(() -> {
            if (!NetUtils.isOpenNetWork(getContext())) return;
            if (TextUtils.isEmpty(mSearchText)) return;
            vEmptyView.setVisibility(View.GONE);
            mList.clear();
            qqMusicSearchModel.doSearch(mSearchText, true, 2);
            vLoadingView.setVisibility(View.VISIBLE);
            tvInputTips.setVisibility(View.GONE);
            onResume();
        });

        vList = rootView.findViewById(R.id.rv_qq_list);
        vList.setLayoutManager(new LinearLayoutManager(getContext()));
        BacKMirrorTools.Companion.addOnCloseInputWhenScrolled(vList);
        mAdapter = new QQMusicSearchModel.QQSearchAdapter(getContext(), mList, this);
        vList.setAdapter(mAdapter);
        qqMusicSearchModel = new QQMusicSearchModel(getContext(), this);

        boolean fromVoice = false;
        Bundle args = getArguments();
        if (args != null) {
            mSearchText = args.getString("key_words");
            //语音搜索走这里
            fromVoice = args.getBoolean("fromVoice");
            String list = args.getString("list");
            // Voice results arrive as a JSON song list. If parsing throws, the error is logged and
            // mList stays empty, so the no-data view is shown below.
            if (fromVoice && !TextUtils.isEmpty(list)) {
                try {
                    List<Data.Song> songs = (List<Data.Song>) GsonUtils.fromJson(list, new TypeToken<List<Data.Song>>() {
                    }.getType());
                    if (songs != null) {
                        mList.clear();
                        mList.addAll(songs);
                        // Voice search plays the first result straight away, with false in the
                        // fourth argument where taps pass true.
                        qqMusicSearchModel.playSong("ASR", songs, 0, false, 2);
                    }
                } catch (Exception e) {
                    L.e(TAG(), e);
                }
            }

        }
        if (fromVoice) {
            if (mList.isEmpty()) {
                vSearchText.setText(mSearchText);
                vEmptyView.setContent(R.string.search_no_data, 3);
            } else {
                vSearchText.setText(mSearchText);
                vList.setVisibility(View.VISIBLE);
            }
        } else {
            if (!TextUtils.isEmpty(mSearchText)) {//搜索文本框代理做搜索
                vSearchText.setText(mSearchText);
                vTitleView.setSearchEnabled(true);
                initSelectPosition(rootView);
                qqMusicSearchModel.doSearch(mSearchText, true, 2);
                vLoadingView.setVisibility(View.VISIBLE);
                tvInputTips.setVisibility(View.GONE);
            } else {
                // Posted so the soft input is registered after onCreate has finished with the
                // view.
                rootView.post(() -> showEcSoftInput());
            }
        }
        // When the list is scrolled to its end, the next page is requested without clearing mList,
        // so onGetItems appends it.
        RecyclerViewUtils.onScrollState(vList, () -> {
            if (TextUtils.isEmpty(mSearchText)) return;
            if (mNeedMoreData) {
                qqMusicSearchModel.doSearch(mSearchText, false, 2);
            }
        });
        // The check prevents a second registration if onCreate runs again; onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Outside a BaseActivity context the standard keyboard is suppressed for this field, and
        // showEcSoftInput handles input there instead.
        if (!isPhoneLayer()) {
            NumberKeyboardView.hideEditTextKeyboard(vSearchText);
        }
        vSearchText.setOnTouchListener(onTouchListener);
        vSearchText.requestFocus();
        vSearchText.setActivated(true);
        lhuShowSystemSoftInput();
    }

    private boolean isPhoneLayer() {
        // A phone layer is one whose context is a BaseActivity; mirrored layers have another
        // context type.
        return getContext() instanceof BaseActivity;
    }

    //小屏联网软键盘虚拟回车键
    private void lhuShowSystemSoftInput() {
        // The system keyboard setup applies only on LHU or in a phone layer; any other context
        // returns before changing IME options.
        if (!Config.isLHU() && !isPhoneLayer()) {
            return;
        }
        // Shows a search key on the keyboard, and the no-extract flag keeps it from taking over
        // the screen with a full-screen editor.
        vSearchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        vSearchText.setOnEditorActionListener((v, actionId, event) -> {
            switch (actionId) {
                case EditorInfo.IME_ACTION_SEARCH:
                    clickSearch(vSearchText);
                    // The keyboard is hidden only when there was text to search, so after the
                    // empty-input toast it stays open.
                    if (!TextUtils.isEmpty(vSearchText.getText())) {
                        hideInput(vSearchText);
                    }

                    return true;
            }
            return false;
        });
        if (TextUtils.isEmpty(vSearchText.getText())) {
            showInput(vSearchText);
        }
    }

    private void clickSearch(EditText etText) {

        // Input is trimmed, so "  " counts as empty and the toast is shown. mSearchText is already
        // empty by then, which stops paging and retry while the previous rows stay visible.
        mSearchText = etText.getText().toString().trim();
        if (mSearchText.length() <= 0) {
            MToast.show(getContext(), R.string.please_input_search_content);
            return;
        }

        // Old rows are cleared and redrawn before the request, so they do not show under the
        // loading view or mix with the new first page.
        mList.clear();
        mAdapter.notifyDataSetChanged();
        vLoadingView.setVisibility(View.VISIBLE);
        qqMusicSearchModel.doSearch(mSearchText, true, 2);
        tvInputTips.setVisibility(View.GONE);
        QQMusicSearchModel.saveHistoryData(getContext(), mSearchText);
        //如果切换搜索内容隐藏提示语。
        setKeyboardInputHintVisible(false);
        //用户点击搜索后隐藏输入法。
        if (Config.isLHU() || isPhoneLayer()) {
            hideInput(vTitleView);
        }
        onResume();
    }

    /**
     * Returns false so the EditText still handles the touch itself. The 10 ms delay on ACTION_UP
     * lets the EditText finish handling the touch before soft input is shown.
     */
    private final View.OnTouchListener onTouchListener = (v, event) -> {
        if (MotionEvent.ACTION_UP == event.getAction()) {
            vTitleView.postDelayed(this::clickWhetherShowSoftInput, 10);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            BacKMirrorTools.Companion.hidePopSelect(vSearchText);
        }
        return false;
    };


    private void clickWhetherShowSoftInput() {
        showEcSoftInput();
        // The input tip matters only while the field is empty; with text present, showing soft
        // input is enough.
        if (!TextUtils.isEmpty(vSearchText.getText().toString())) {
            return;
        }
        setKeyboardInputHintVisible(PXCService.getInstance(getContext()).getPXCForCar().supportCarInput() ? false : true);
    }

    @Override
    public void onResumeAttach() {
        super.onResumeAttach();
        // Only a field activated in onCreate regains focus. After 250 ms soft input is reopened,
        // but only outside true mirror and only when this layer is the top of a
        // QQMusicFragmentLayer's inner manager.
        if (vSearchText != null && vSearchText.isActivated()) {
            vSearchText.requestFocus();
            CBThreadPoolExecutor.runOnMainThread(() -> {
                if (!MediaProjectService.getInstance().isTrueMirror()) {
                    Layer qqmusicFragmentLayer = LayerManager.get().getTop();
                    if (qqmusicFragmentLayer instanceof QQMusicFragmentLayer) {
                        LayerManagerImpl tmpLayerMgr = qqmusicFragmentLayer.getFragmentLayerManager();
                        if (tmpLayerMgr != null && tmpLayerMgr.getTop() instanceof QQMusicSearchResultLayer) {
                            showEcSoftInput();
                        }
                    }

                } else {
                    L.e(TAG(), "skip when true mirror");
                }
            }, 250);
        }
    }


    private void setKeyboardInputHintVisible(boolean visible) {
        // The tip is never shown on LHU or phone layers, and it is forced hidden when the car
        // supports its own input, whatever visible was passed.
        if (Config.isLHU() || isPhoneLayer()) {
            return;
        }
        L.d(TAG(), "setKeyboardInputHintVisible() visible:" + visible);
        //支持车机输入时不显示输入提示
        visible = PXCService.getInstance(getContext()).getPXCForCar().supportCarInput() ? false : visible;
        tvInputTips.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor interceptor) {
        return false;
    }

    @Override
    public void finish() {
        // super.finish runs first; the safe-drive overlay is stopped afterwards for this layer as
        // well.
        super.finish();
        BacKMirrorTools.Companion.stopSafeDriveOverlay();
    }

    @Override
    public String[] getBizTypes() {
        return new String[0];
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    @Override
    public void onSongChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // The background image is swapped only on Ford, while the child views, rows and tip colour
        // follow the theme on every configuration.
        if (Config.isFord()) {
            getView().setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_layer_img_search_default));
        }
        vEmptyView.onThemeChanged(theme);
        vLoadingView.onThemeChanged(theme);
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
        tvInputTips.setTextColor(theme.color(R.color.c_t12));
    }

    private void initSelectPosition(View rootView) {
        try {
            // Posted so the caret moves to the end after the preset text set just before is in
            // place.
            rootView.post(() -> vSearchText.setSelection(mSearchText.length()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showEcSoftInput() {
        // On a locked or dark screen without car input the user is warned, but registration still
        // goes ahead.
        if (ScreenBrightnessUtils.isScreenOffOrLocked() && !PXCService.getInstance(getContext()).getPXCForCar().supportCarInput()) {
            MToast.show(getContext(), R.string.not_support_operation_unlock_screen);
        }
        // Routes the mirrored soft input back into this layer: item picks go to onClickItem, the
        // done key to clickSearch and load-more to paging.
        BacKMirrorTools.Companion.registSoftInput(vSearchText, new BacKMirrorTools.EditFinishCallBack() {
            @Override
            public Void onItemClick(int position) {
                onClickItem(position);
                return null;
            }

            @Override
            public void onTextChanged(String s) {
                // Clearing the text hides the whole result area and brings back the tip unless the
                // car supports its own input.
                if (s == null || s.length() <= 0) {
                    vSearchContainer.setVisibility(View.GONE);
                    if (!PXCService.getInstance(getContext()).getPXCForCar().supportCarInput()) {
                        setKeyboardInputHintVisible(true);
                    }
                }
            }

            @Override
            public void onEditDown() {
                clickSearch(vSearchText);
            }

            @Override
            public void setShadeState(boolean shade) {
                // With car input support the tip stays hidden; otherwise it follows the shade
                // state.
                if (PXCService.getInstance(getContext()).getPXCForCar().supportCarInput()) {
                    setKeyboardInputHintVisible(false);
                } else {
                    setKeyboardInputHintVisible(shade);
                }
            }

            @Override
            public boolean getShadeState() {
                return false;
            }

            @Override
            public Void onLoadMore() {
                // Same paging rule as the scroll listener, but it also shows the loading view
                // until onGetItems hides it.
                if (mNeedMoreData) {
                    qqMusicSearchModel.doSearch(mSearchText, false, 2);
                    vLoadingView.setVisibility(View.VISIBLE);
                    tvInputTips.setVisibility(View.GONE);
                }
                return null;
            }
        });
    }

    private void hideInput(View v) {
        if (v == null) return;
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        L.d(TAG(), "imm.isActive()  ==  " + imm.isActive());
        // The hide request is sent only while the input method is active, and HIDE_NOT_ALWAYS
        // keeps the keyboard open if the user opened it explicitly.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void showInput(View v) {
        if (v == null) return;
        // Posted so the request runs after the current work on the view has finished.
        v.post(() -> {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, 0);
        });

    }

    @Override
    public void onDestroy() {
        // Releases the model, stops event delivery and removes the soft input registration made by
        // showEcSoftInput, so no callback reaches this layer after it is destroyed.
        super.onDestroy();
        if (qqMusicSearchModel != null) {
            qqMusicSearchModel.onDestroy();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        BacKMirrorTools.Companion.unRegitSoftInput();
    }
}
