/*
 * Shows the radio stations of one category inside a mirror layer and offers their names as voice
 * wake words. initData reads the category and province from the arguments. getRadios then picks a
 * local, network or saved-history source. Each successful result goes through updateList or
 * getHistory into the shared mRadioAuidos list behind the adapter. Both then call
 * regDomianAndCount, which builds regTxzWordsArray from that list, so a voice hit in mvwSuccess
 * maps back through getIndex to the same adapter position. The layer registers on EventBus in
 * initData and unregisters in onDestroy.
 */
package net.fennora.sytaren.music.ui.mirror.radio;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.trinea.android.common.util.StringUtils;

import com.google.gson.JsonObject;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerStandardTitleView;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.ui.mirror.MusicChildLayer;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.txz.TxzProcessInterceptor;
import net.fennora.sytaren.speech.txz.TxzShowingObject;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.view.MirrorCommonEmptyView;
import net.fennora.sytaren.view.MirrorLoadingView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RadioLayer extends MusicChildLayer {
    /**
     * Paging offset given to the sources; updateList replaces the list while it is zero and
     * appends to it otherwise.
     */
    private int offset = 0;
    /**
     * Handed to the adapter at creation and afterwards only changed in place; its order also sets
     * the positions that regTxzWordsArray and getIndex rely on.
     */
    private List<AudioInfo> mRadioAuidos = new ArrayList<>();
    private AreaRadioLayerAdapter areaRadioAdapter;
    /**
     * Sorts by descending play count: for counts 1200 and 500, o2 minus o1 is positive when o2
     * holds 1200, so the 1200 entry goes first.
     */
    private static Comparator<AudioInfo> mPlayCountSort = (o1, o2) -> (int) (o2.getPlay_count() - o1.getPlay_count());
    /**
     * Category from the LIST_POSITION argument: 0 or 1 load local radios for mProvinceCode, 2
     * loads network radios and 3 loads the saved history; onResume and setNoData test for 4.
     */
    private int mRadioType = 0;
    private LayerStandardTitleView vTitleView;
    /**
     * Used as the province when no arguments are supplied.
     */
    private String mProvinceCode = "1";
    private String mProvinceName = "";
    private RecyclerView recyclerView;
    private MirrorCommonEmptyView vEmptyView;
    private MirrorLoadingView vLoadingView;
    /**
     * Assigned only in landscape, so playByIndex uses a non-null value as its landscape check.
     */
    private LinearLayoutManager linearLayoutManager;
    /**
     * Voice words where entry i names mRadioAuidos item i; null until the first list fill.
     */
    private String[] regTxzWordsArray;

    @Override
    public int getLayoutId() {
        // Orientation is read once per layout inflation, and onCreate repeats the same check when
        // it picks the layout manager.
        if (OrientationManager.get().isLand(getContext())) {
            return R.layout.fragment_radio_country_land;
        }
        return R.layout.fragment_radio_country_port;
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        vTitleView = view.findViewById(R.id.title_view);
        recyclerView = view.findViewById(R.id.fragment_xmly_rec_recycle_view);
        areaRadioAdapter = new AreaRadioLayerAdapter(mRadioAuidos, getContext());

        recyclerView.setAdapter(areaRadioAdapter);
        // Landscape scrolls the stations in one horizontal row; portrait uses a three-column
        // vertical grid.
        if (OrientationManager.get().isLand(getContext())) {
            linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3, LinearLayoutManager.VERTICAL, false));
        }
        vEmptyView = view.findViewById(R.id.empty_view);
        // Kept hidden until a load fails or returns nothing.
        vEmptyView.setVisible(View.GONE);
        vLoadingView = view.findViewById(R.id.loading_view);
        initData();
        initListener();
    }

    private void initListener() {
        vEmptyView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // A retry tap does nothing while offline; otherwise it re-runs the category
                // dispatch with the current offset.
                if (NetUtils.isOpenNetWork(getContext())) {
                    vEmptyView.setVisibility(View.GONE);
                    getRadios(offset);
                }
            }
        });
    }

    private void initData() {
        // Released in onDestroy; events are needed so playback start can refresh the play state
        // shown by the adapter.
        EventBus.getDefault().register(this);
        Bundle args = getArguments();
        // Without arguments the layer keeps type 0 and province "1", so it loads local radios.
        if (args != null) {
            mRadioType = args.getInt("LIST_POSITION");
            mProvinceCode = args.getString("PROVINCE_CODE");
            mProvinceName = args.getString("PROVINCE_NAME");
        }
        if (!TextUtils.isEmpty(mProvinceName)) {
            vTitleView.setTitle(mProvinceName);
        }
        // No request is made offline; the list is hidden and the empty view shows the no-network
        // message.
        if (NetUtils.isOpenNetWork(getContext())) {
            getRadios(offset);
        } else {
            recyclerView.setVisibility(View.GONE);
            vEmptyView.switchNoNetworkContent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Type 4 reloads the saved history on every resume; other types only redraw so item state
        // reflects current playback.
        if (4 == mRadioType) {
            getHistory();
        } else {
            if (null != areaRadioAdapter) {
                areaRadioAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The paging offset is only passed to the network request, while local requests read the
     * offset field directly.
     */
    private void getRadios(int offset) {
        // Types outside 0 to 3 issue no request and leave the loading and empty views as they are.
        if (mRadioType == 0 || 1 == mRadioType) {
            getLocalRadios(mProvinceCode);
        } else if (2 == mRadioType) {
            getNetworkRadios(offset);
        } else if (3 == mRadioType) {
            getHistory();
        }
    }

    private void getHistory() {
        vEmptyView.setVisibility(View.GONE);
        stopLoading();
        // History is a JSON array kept in shared preferences; when the key is absent an empty
        // string is parsed.
        List<AudioInfo> audios = GsonUtils.parseArray(SpMusicUtil.getString(getContext(),
                "SP_RADIO_PLAYING_HISTORY_LIST", ""), AudioInfo.class);
        // A missing or empty history leaves the items already in mRadioAuidos in place; only a
        // non-empty result replaces them.
        if (null != audios && audios.size() > 0) {
            if (mRadioAuidos.size() > 0) {
                mRadioAuidos.clear();
            }
            mRadioAuidos.addAll(audios);
        }
        if (mRadioAuidos.isEmpty()) {
            vEmptyView.setContent(R.string.radio_no_data, 3);
            recyclerView.setVisibility(View.GONE);
        } else {
            vEmptyView.setVisible(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        if (null != areaRadioAdapter) {
            areaRadioAdapter.notifyDataSetChanged();
        }
        regDomianAndCount();
    }


    private void getNetworkRadios(int offset) {
        vLoadingView.setVisibility(View.VISIBLE);
        // The loading view stays up until either callback hides it; success merges through
        // updateList and failure picks a message in setNoData.
        MusicSource.get().getNetWorkRadios(offset).subscribe(new SingleObserver<List<AudioInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {
                // no nothing
            }

            @Override
            public void onSuccess(List<AudioInfo> audios) {
                stopLoading();
                updateList(audios);
            }

            @Override
            public void onError(Throwable e) {
                stopLoading();
                setNoData();
            }
        });
    }

    private void getCountryRadios(int offset) {
        vLoadingView.setVisibility(View.VISIBLE);
        MusicSource.get().getAreaRadios(offset, "").subscribe(new SingleObserver<List<AudioInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {
                // no nothing
            }

            @Override
            public void onSuccess(List<AudioInfo> audios) {
                stopLoading();
                updateList(audios);
            }

            @Override
            public void onError(Throwable e) {
                stopLoading();
                setNoData();
            }
        });
    }

    private void getLocalRadios(String code) {
        vLoadingView.setVisibility(View.VISIBLE);
        // Reads the offset field rather than a parameter and sends the province code as the area
        // filter.
        MusicSource.get().getLocalRadios(offset, code).subscribe(new SingleObserver<List<AudioInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {
                // no nothing
            }

            @Override
            public void onSuccess(List<AudioInfo> audios) {
                stopLoading();
                updateList(audios);
            }

            @Override
            public void onError(Throwable e) {
                stopLoading();
                setNoData();
            }
        });
    }

    private void stopLoading() {
        vLoadingView.setVisibility(View.GONE);
    }

    private void setNoData() {
        // Checks run in a fixed order: no network, location switched off, location permission
        // missing, then type 4 gets the no-data text and every other type the no-play-list text.
        if (NetUtils.isOpenNetWork(getContext())) {
            if (!NetUtils.isLocationEnabled(getContext())) {
                vEmptyView.setContent(R.string.radio_no_location_switch, 3);
            } else if (!PermissionCheck.checkPermissionGrant("android.permission.ACCESS_FINE_LOCATION")) {
                vEmptyView.setContent(R.string.radio_no_location_permission, 3);
            } else if (mRadioType == 4) {
                vEmptyView.setContent(R.string.radio_no_data, 3);
            } else {
                vEmptyView.setContent(R.string.radio_no_play_list, 3);
            }
        } else {
            vEmptyView.switchNoNetworkContent();
        }
        // Each failure path hides the list so only the message is visible.
        recyclerView.setVisibility(View.GONE);
    }

    private void updateList(List<AudioInfo> audios) {
        vEmptyView.setVisible(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // With offset zero the previous stations are dropped, so a reload replaces the list rather
        // than duplicating it.
        if (offset == 0) {
            mRadioAuidos.clear();
        }
        // Sorts the incoming list itself before merging; an earlier page is not re-sorted against
        // it.
        Collections.sort(audios, mPlayCountSort);
        String unknown = getContext().getString(R.string.unknown);
        for (AudioInfo audio : audios) {
            // The artist line shows the description, falling back to the localized unknown text
            // when the description is empty or the literal string "null".
            if (TextUtils.isEmpty(audio.getDescription()) || "null".equals(audio.getDescription())) {
                audio.setArtist(unknown);
            } else {
                audio.setArtist(audio.getDescription());
            }
        }
        mRadioAuidos.addAll(audios);
        // An empty result after merging goes through setNoData, so the user may see a location or
        // permission hint instead of a plain empty message.
        if (mRadioAuidos.isEmpty()) {
            setNoData();
        } else {
            vEmptyView.setVisible(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        if (null != areaRadioAdapter) {
            areaRadioAdapter.notifyDataSetChanged();
        }

        regDomianAndCount();
    }


    /**
     * Returns the first position whose registered word equals content exactly, or -1 before any
     * words are registered or when nothing matches; with duplicate words the earlier station wins.
     */
    private int getIndex(String content) {
        if (regTxzWordsArray == null) {
            return -1;
        }
        int index = -1;
        for (int position = 0; position < regTxzWordsArray.length; position++) {
            if (TextUtils.equals(content, regTxzWordsArray[position])) {
                index = position;
                break;
            }
        }
        return index;
    }

    private void playByIndex(int index) {
        // Negative indexes come from getIndex when nothing matched and are ignored.
        if (index < 0) {
            return;
        }
        // Plays only in landscape; in portrait a matched voice word starts nothing.
        if (OrientationManager.get().isLand(getContext()) && linearLayoutManager != null) {
            areaRadioAdapter.doPlay(index);
        }
    }

    private void regDomianAndCount() {
        L.d(TAG(), "regDomianAndCount()  domain === " + "audio_channel");
        // Rebuilt from the current list each time, so the words stay aligned with adapter
        // positions after every reload.
        regTxzWordsArray = listToArray(mRadioAuidos);
        // Registers the words under the same domain that getBizTypes reports, then refreshes the
        // page domain so the new words apply.
        EngineManager.getSettings().regAudioChannel("audio_channel", regTxzWordsArray);
        MVWPresenter.getInstance().updatePageDomain();
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves back handling to the caller.
        return false;
    }

    @Override
    public String TAG() {
        return "RadioLayer";
    }


    @Override
    public String getStatFriendlyName() {
        return TAG();
    }


    @Override
    public void onThemeChanged(Theme theme) {
        vEmptyView.onThemeChanged(theme);
        vLoadingView.onThemeChanged(theme);
        if (null != areaRadioAdapter) {
            areaRadioAdapter.notifyDataSetChanged();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String event) {
        if (EventConstants.MUSIC_START_PLAYING.VALUE.equals(event)) {
            if (null != areaRadioAdapter) {
                areaRadioAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"audio_channel"};
    }

    @Override
    public List<String> getMvwWords() {
        // Null until the list has been filled once, so no station words are offered before the
        // first load.
        if (regTxzWordsArray == null) {
            return null;
        }
        return Arrays.asList(regTxzWordsArray);
    }

    @Override
    public boolean mvwSuccess(String type, IProcessInterceptor interceptor) {
        L.e(TAG(), "text == " + type);
        // Matching order: back first, then play all, then a station name; the first match ends the
        // method.
        if (IVoiceController.BACK.matcher(type).matches()) {
            LayerManager.get().pressMirrorBack();
            return true;
        } else if (PATTERN_PLAY_ALL.matcher(type).matches()) {
            if (null != areaRadioAdapter) {
                areaRadioAdapter.playAll();
            }
            return true;
        } else {
            // For this interceptor the station name comes from the "name" field of its JSON
            // object, not from the spoken text.
            if (interceptor instanceof TxzProcessInterceptor) {
                TxzShowingObject object = ((TxzProcessInterceptor) interceptor).getObject();
                if (null != object) {
                    try {
                        JsonObject obj = object.getObject();
                        if (obj.has("name")) {
                            String title = obj.get("name").getAsString();
                            // Returns true once a name field exists, even when that name matches
                            // no station.
                            playByIndex(getIndex(title));
                            return true;
                        }
                    } catch (Exception e) {
                        L.e(TAG(), "exception = " + e);
                    }
                }
                return super.mvwSuccess(type, interceptor);
            }
            // Other interceptors match the raw recognized text against the registered words.
            int index = getIndex(type);
            if (index != -1) {
                playByIndex(index);
                return true;
            }
        }
        return false;
    }

    private String[] listToArray(List<AudioInfo> audios) {
        if (null == audios) {
            return new String[0];
        }
        String[] names = new String[audios.size()];
        for (int i = 0; i < audios.size(); i++) {
            String name = StringUtils.screenSign(audios.get(i).getTitle());
            // Titles longer than eight characters are cut to their first five: a ten-character
            // title registers five characters, an eight-character title stays whole.
            if (name.length() > 8) {
                names[i] = name.substring(0, 5);
            } else {
                names[i] = name;
            }
        }
        return names;
    }
}
