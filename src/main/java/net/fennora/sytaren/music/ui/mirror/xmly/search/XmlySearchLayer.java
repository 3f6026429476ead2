/*
 * Runs the search home layer: an input that opens a result layer, a list of past keywords, and
 * voice search results. onCreate binds views and registers for EventBus events. onResume reloads
 * the history from preferences and builds a fresh adapter. A history tap or a voice event opens
 * the result layer with a keyword and then moves that keyword to the front of the stored history.
 * The static helpers keep the history as a JSON string array under one preference key, newest
 * first and capped at 20 entries.
 */
package net.fennora.sytaren.music.ui.mirror.xmly.search;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.speech.MusicSpeechModel;
import net.fennora.sytaren.music.speech.SlaverXmlySearch;
import net.fennora.sytaren.music.ui.mirror.MusicChildLayer;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OutlineProvider;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.view.MirrorCommonEmptyView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Search home
 */
public class XmlySearchLayer extends MusicChildLayer implements XmlySearchHistoryAdapterCallback {


    /**
     * Its value is a JSON array of keyword strings, with the newest first.
     */
    private static final String SP_XMLY_HISTORY_KEY = "sp_xmly_history_key";

    private ImageView imgBack;
    private View mInputBg;
    private EditText mInput;

    /**
     * The same list is given to the adapter, so history-item positions index directly into it. It
     * is null when nothing is stored.
     */
    private List<String> mHistoryList;

    private ViewGroup vHistoryRoot;
    private MirrorCommonEmptyView vEmptyView;
    private RecyclerView vHistory;
    private ImageView vSearchIcon;
    private SlaverXmlySearch slaverXmlySearch;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_xmly_music_search_mirror;
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    /**
     * Nothing is deleted until the user confirms in the dialog. If the factory returns no dialog,
     * the request is ignored.
     */
    @Override
    public void onClearHistory() {
        MirrorStandardDialog delete = DialogFactory.createDialog(MirrorStandardDialog.class);
        if (null != delete) {
            delete.setContent(R.string.are_you_sure_clear_history);
            delete.setActionListener(new MirrorStandardDialog.OnActionListener() {
                @Override
                public void onEnterClick() {
                    // On confirmation the list is hidden, the stored key is removed and the empty
                    // state is shown, without waiting for the next onResume.
                    vHistory.setVisibility(View.GONE);
                    clearXmlyHistoryData(getContext());
                    vEmptyView.setContent(R.string.search_no_history, 3);
                }
            });
            delete.show();
        }
    }

    @Override
    public void onClickHistoryItem(int position) {
        // Without a network connection a toast is shown and no result layer is opened.
        if (!NetUtils.isOpenNetWork(getContext())) {
            MToast.show(R.string.stander_network_avoid);
            return;
        }
        String keyWords = null;
        if (mHistoryList != null) {
            // The position comes from the adapter, which is built on this same list, so it indexes
            // the tapped keyword.
            keyWords = mHistoryList.get(position);
        }

        Bundle bundle = new Bundle();
        // The keyword is passed under "key_words", and the result layer is pushed with plain add
        // rather than startForResult.
        bundle.putString("key_words", keyWords);
        LayerManagerImpl fragmentLayerManager = getFragmentLayerManager();
        if (fragmentLayerManager != null)
            fragmentLayerManager.add(new XmlySearchResultLayer(), bundle);

        // Saving moves the keyword to the front, so the list shows the new order when onResume
        // next reloads it.
        saveXmlyHistoryData(getContext(), keyWords);
    }

    @Override
    public boolean onBackPressed() {
        // Returning false reports the back press as unhandled by this layer.
        return false;
    }


    @Override
    public void onCreate(View view) {
        super.onCreate(view);

        imgBack = view.findViewById(R.id.iv_back);
        mInputBg = view.findViewById(R.id.bg_input);

        vHistoryRoot = view.findViewById(R.id.ll_history);
        vEmptyView = view.findViewById(R.id.empty_view);
        vHistory = view.findViewById(R.id.rv_qq_history);

        vSearchIcon = view.findViewById(R.id.iv_search);
        mInput = view.findViewById(R.id.et_input);
        mInput = view.findViewById(R.id.et_input);
        mInput.setHint(R.string.search_text);

        // The input background is clipped to a rounded rectangle with the r_3 radius.
        OutlineProvider.clipRoundRect(mInputBg, R.dimen.r_3);

        imgBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                LayerManager.get().pressMirrorBack();
            }
        });


        // The input and its background share this listener. While the screen is off or locked, the
        // result layer opens only if the car side supports input, and a toast is shown otherwise.
        // The layer is started for a result with request code 1 and no keyword.
        OnSingleClickListener clickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
                    if (!PXCService.getInstance(getContext()).getPXCForCar().supportCarInput()) {
                        MToast.show(R.string.not_support_operation_unlock_screen);
                        return;
                    }
                }
                LayerManagerImpl fragmentLayerManager = getFragmentLayerManager();
                if (fragmentLayerManager != null)
                    fragmentLayerManager.startForResult(new XmlySearchResultLayer(), 1);
            }
        };
        mInput.setOnClickListener(clickListener);
        mInputBg.setOnClickListener(clickListener);

        vHistory.setLayoutManager(new LinearLayoutManager(getContext()));

        // The guard stops a second register call, which EventBus rejects with an exception when
        // the subscriber is already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Voice cleanup runs only when a search processor exists. The presenter itself is
        // destroyed only when the voice state is not waiting for a layer.
        if (slaverXmlySearch != null) {
            VoicePresenter.getPresenter().removeProcessor(slaverXmlySearch);
            VoicePresenter.getPresenter().removeOnInitComplete(onInitCompleteEvent);
            if (!VoiceStateProxy.get().isWaitToLayer())
                VoicePresenter.getPresenter().destroy(false);
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * The processor is attached only when initialisation came from the SEARCH_XMLY source and is
     * detached for any other source.
     */
    private VoicePresenter.IOnInitCompleteEvent onInitCompleteEvent = new VoicePresenter.IOnInitCompleteEvent() {
        @Override
        public void onInitComplete(VoicePresenter voicePresenter, SpeechSource source) {
            if (source == SpeechSource.SEARCH_XMLY) {
                voicePresenter.addProcessor(slaverXmlySearch);
            } else {
                voicePresenter.removeProcessor(slaverXmlySearch);
            }
        }
    };

    /**
     * Delivered on the main thread because it touches the layer manager and views. A voice result
     * opens the result layer with the keyword and the fromVoice flag, stores an empty
     * ALBUM_XMLY_LIST_MODE and records the keyword in history.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MusicSpeechModel musicSpeechModel) {
        if (musicSpeechModel == null) return;
        Bundle bundle = new Bundle();
        bundle.putString("key_words", musicSpeechModel.getKeyWord());
        bundle.putBoolean("fromVoice", true);
        LayerManagerImpl fragmentLayerManager = getFragmentLayerManager();
        if (fragmentLayerManager != null)
            fragmentLayerManager.startForResult(new XmlySearchResultLayer(), bundle, 1);
        SpMusicUtil.put(getContext(), "ALBUM_XMLY_LIST_MODE", "");
        saveXmlyHistoryData(getContext(), musicSpeechModel.getKeyWord());
    }

    @Override
    public void onResume() {
        super.onResume();
        // History is reloaded on every resume, so keywords saved while the result layer was on top
        // appear on return.
        loadHistoryData();
    }

    private void loadHistoryData() {
        List<String> strings = loadXmlyHistoryData(getContext());
        mHistoryList = strings;

        // A null or empty history shows the empty view and hides the whole history section.
        if (mHistoryList == null || mHistoryList.isEmpty()) {
            vEmptyView.setContent(R.string.search_no_history, 3);
            vHistoryRoot.setVisibility(View.GONE);
        } else {
            vEmptyView.setVisibility(View.GONE);
            vHistoryRoot.setVisibility(View.VISIBLE);
            // A new adapter is built on each load instead of updating the old one, so it always
            // wraps the list just read.
            XmlyHistoryAdapter xmlyHistoryAdapter = new XmlyHistoryAdapter(getContext(), mHistoryList);
            xmlyHistoryAdapter.setAdapterCallback(XmlySearchLayer.this);
            vHistory.setAdapter(xmlyHistoryAdapter);
            vHistory.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Only under this configuration check does the whole layer background get a themed
        // drawable.
        if (Config.isFord()) {
            this.getView().setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_layer_img_search_default));
        }
        imgBack.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        mInputBg.setBackground(theme.drawable(getContext(), R.drawable.theme_search_input_bg));

        mInput.setHintTextColor(theme.color(net.fennora.sytaren.common.R.color.c_t2));
        mInput.setTextColor(theme.color(R.color.c_t1));
        vSearchIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_searchbar_ic_search));
        vEmptyView.onThemeChanged(theme);
        // Refreshing the adapter makes every row rebind, and each bind reads the new theme.
        if (vHistory.getAdapter() != null) {
            vHistory.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public String TAG() {
        return "XmlySearchLayer";
    }

    @Override
    public String[] getBizTypes() {
        return new String[0];
    }

    @Override
    public boolean mvwSuccess(String s, IProcessInterceptor iProcessInterceptor) {
        return false;
    }

    public static void clearXmlyHistoryData(Context context) {
        SpUtil.remove(context, SP_XMLY_HISTORY_KEY);
    }

    public static List<String> loadXmlyHistoryData(Context context) {
        String s = SpUtil.getString(context, SP_XMLY_HISTORY_KEY, null);
        // A missing or empty value returns null rather than an empty list. Callers treat both the
        // same way.
        if (TextUtils.isEmpty(s))
            return null;
        List<String> strings = GsonUtils.parseArray(s, String.class);
        return strings;
    }

    /**
     * The stored array is read, the first entry equal to the keyword is removed, and the keyword
     * is inserted at index 0. For example, saving "b" over ["a","b","c"] stores ["b","a","c"].
     */
    public static void saveXmlyHistoryData(Context context, String keyWords) {
        String s = SpUtil.getString(context, SP_XMLY_HISTORY_KEY, null);

        List<String> array;
        if (TextUtils.isEmpty(s)) {
            array = new ArrayList<>();
        } else {
            array = GsonUtils.parseArray(s, String.class);
        }
        // If the stored string cannot be parsed into a list, nothing is saved and the old value
        // stays as it was.
        if (array == null) {
            L.e("saveXmlyHistoryData", "list is null");
            return;
        }

        for (Iterator<String> iterator = array.iterator(); iterator.hasNext(); ) {
            String next = iterator.next();
            if (TextUtils.equals(keyWords, next)) {
                iterator.remove();
                break;
            }
        }

        array.add(0, keyWords);
        // Only the first 20 entries are kept. With 20 stored and a new keyword, the list grows to
        // 21 and the oldest entry is dropped.
        SpUtil.put(context, SP_XMLY_HISTORY_KEY, array.size() <= 20 ? GsonUtils.toJson(array) : GsonUtils.toJson(array.subList(0, 20)));
    }

}
