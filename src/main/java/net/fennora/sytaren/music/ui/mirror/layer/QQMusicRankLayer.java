/*
 * Shows the folders for one id and type and opens a song list for the folder picked by tap or by
 * voice. QQMusicRankModel delivers folders one at a time through onGetFolderInfo, then calls
 * onLoadFinish. At that point the titles are shortened into regTxzWordsArray and registered with
 * the speech engine under a domain picked by mType, so a spoken name maps to an index in mList. A
 * voice match selects a folder only in landscape and only if it is visible on screen. Picking a
 * folder pushes a QQMusicListLayer that carries its title, id and type.
 */
package net.fennora.sytaren.music.ui.mirror.layer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.trinea.android.common.util.StringUtils;

import com.google.gson.JsonObject;
import com.tencent.qqmusic.third.api.contract.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.common.base.mirror.LayerStandardTitleView;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.model.QQMusicRankModel;
import net.fennora.sytaren.music.ui.mirror.MusicChildLayer;
import net.fennora.sytaren.music.view.IQQMusicRankView;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.txz.TxzProcessInterceptor;
import net.fennora.sytaren.speech.txz.TxzShowingObject;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.view.MirrorCommonEmptyView;
import net.fennora.sytaren.view.MirrorLoadingView;

public class QQMusicRankLayer extends MusicChildLayer implements IQQMusicRankView {

    private RecyclerView recyclerView;
    private QQMusicRankModel.QQRankAdapter mAdapter;
    private final List<Data.FolderInfo> mList = new ArrayList<>();
    private int mType;
    private String mId;
    private MirrorCommonEmptyView vEmptyView;
    private MirrorLoadingView vLoadingView;
    private QQMusicRankModel qqMusicRankModel;
    private LayerStandardTitleView vTitleView;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Index-aligned with mList; null until the first onLoadFinish, so until then getMvwWords
     * returns null and getIndex returns -1.
     */
    private String[] regTxzWordsArray;

    @Override
    public int getLayoutId() {
        // Landscape gets its own layout, matching the horizontal row that onCreate builds.
        if (OrientationManager.get().isLand(getContext())) {
            return R.layout.fragment_qq_music_rank_mirror_land;
        } else {
            return R.layout.fragment_qq_music_rank_mirror;
        }
    }

    @Override
    public String[] getBizTypes() {
        // The same three names that regDomianAndName uses as registration domains.
        return new String[]{"qqmusic_my_playlist", "qqmusic_ranking",
                "qqmusic_recommend"};
    }

    @Override
    public List<String> getMvwWords() {
        if (regTxzWordsArray == null) {
            return null;
        }
        return Arrays.asList(regTxzWordsArray);
    }

    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor interceptor) {
        L.e(TAG(), "text == " + text);
        // Posting to the title view runs the back action later on the UI thread rather than inside
        // the recognition callback.
        if (IVoiceController.BACK.matcher(text).matches()) {
            vTitleView.post(() -> vTitleView.performBack());
            return true;
        }
        // For this interceptor the folder name comes from the JSON "name" field, not from the
        // text; once that field exists true is returned even when the name matches nothing,
        // because playByIndex ignores -1. A missing object, a missing field or an exception falls
        // through to the parent's handling.
        if (interceptor instanceof TxzProcessInterceptor) {
            TxzShowingObject object = ((TxzProcessInterceptor) interceptor).getObject();
            try {
                if (object.getObject() != null) {
                    JsonObject jsonObject = object.getObject();
                    if (jsonObject.has("name")) {
                        int index = getIndex(jsonObject.get("name").getAsString());
                        playByIndex(index);
                        return true;
                    }
                }
            } catch (Exception e) {
                L.e(TAG(), "exception = " + e);
            }
            return super.mvwSuccess(text, interceptor);
        }
        // Other interceptors need the raw text to equal one registered word exactly.
        int index = getIndex(text);
        if (index != -1) {
            playByIndex(index);
            return true;
        }
        return false;
    }

    /**
     * Linear search that returns the first exact match, so two titles shortened to the same word
     * both resolve to the lower index.
     */
    private int getIndex(String text) {
        if (regTxzWordsArray == null) {
            return -1;
        }
        int index = -1;
        for (int i = 0; i < regTxzWordsArray.length; i++) {
            if (TextUtils.equals(text, regTxzWordsArray[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Acts only in landscape, where linearLayoutManager exists, and only for an index between the
     * first and last visible items; e.g. with items 2 to 5 visible, index 6 does nothing, and in
     * portrait nothing happens.
     */
    private void playByIndex(int index) {
        if (index < 0)
            return;
        if (OrientationManager.get().isLand(getContext())) {
            if (linearLayoutManager != null) {
                int startPosition = linearLayoutManager.findFirstVisibleItemPosition();
                int endPosition = linearLayoutManager.findLastVisibleItemPosition();
                if (index >= startPosition && index <= endPosition) {
                    Data.FolderInfo folderInfo = mList.get(index);
                    onClickItem(folderInfo);
                }
            }

        }
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }


    @Override
    public void onCreate(final View view) {
        super.onCreate(view);
        vTitleView = view.findViewById(R.id.title_view);
        recyclerView = view.findViewById(R.id.rv_qq_list);
        // Landscape keeps its horizontal manager in a field for the visibility check in
        // playByIndex; portrait uses a three-column grid that is not kept.
        if (OrientationManager.get().isLand(getContext())) {
            linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);
        } else {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
            recyclerView.setLayoutManager(gridLayoutManager);
        }
        mAdapter = new QQMusicRankModel.QQRankAdapter(getContext(), mList, this);
        recyclerView.setAdapter(mAdapter);
        vLoadingView = view.findViewById(R.id.loading_view);
        vEmptyView = view.findViewById(R.id.empty_view);
        // Retry clears and re-requests; the registered words from the previous load stay in place
        // until the next onLoadFinish replaces them.
        vEmptyView.setClickListener(() -> {
            if (NetUtils.isOpenNetWork(getContext())) {
                vEmptyView.setVisible(View.GONE);
                mList.clear();
                qqMusicRankModel.requestData(mId, mType, 2);
                vLoadingView.setVisibility(View.VISIBLE);
            } else {
                vEmptyView.switchNoNetworkContent();
            }
        });
        // Read before the first request; without arguments a null id and type 0 are sent.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mId = arguments.getString("id");
            mType = arguments.getInt("type");
            vTitleView.setTitle(arguments.getString("title"));
        }
        qqMusicRankModel = new QQMusicRankModel(getContext(), this);
        if (NetUtils.isOpenNetWork(getContext())) {
            mList.clear();
            qqMusicRankModel.requestData(mId, mType, 2);
            vLoadingView.setVisibility(View.VISIBLE);
        } else {
            vEmptyView.switchNoNetworkContent();
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEmpty() {
        L.w(TAG(), "data is null");
        vEmptyView.setContent(R.string.play_no_data, 3);
        recyclerView.setVisibility(View.GONE);
        vLoadingView.setVisibility(View.GONE);
    }

    @Override
    public void onGetFolderInfo(Data.FolderInfo folderInfo) {
        vLoadingView.setVisibility(View.GONE);
        // Each arriving folder reveals the list, so rows appear while loading continues.
        vEmptyView.setVisible(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        mList.add(folderInfo);
        if (mAdapter != null) {
            mAdapter.notifyItemInserted(mAdapter.getItemCount());
        }
    }

    @Override
    public void onLoadFinish() {
        // Registration happens here, after every folder has been added, so the words cover the
        // whole list; MVWPresenter is then asked to update the page domain.
        regDomianAndName();
        MVWPresenter.getInstance().updatePageDomain();
    }

    private void regDomianAndName() {
        String domain = "";
        // Types 1, 2 and 3 each pick a domain; any other type registers under the empty string.
        if (mType == 1) {
            domain = "qqmusic_my_playlist";
        }
        if (mType == 2) {
            domain = "qqmusic_ranking";
        }
        if (mType == 3) {
            domain = "qqmusic_recommend";
        }

        L.e(TAG(), "domain === " + domain);

        //同步原始查询表名称
        regTxzWordsArray = listToArray(mList);
        EngineManager.getSettings().regListName(domain, regTxzWordsArray);
    }

    /**
     * Each title passes through StringUtils.screenSign, and a result longer than eight characters
     * is cut to its first five; e.g. a 10-character result becomes 5 characters while an
     * 8-character one is kept whole. Slot i always matches mList index i, and a null list gives an
     * empty array.
     */
    private String[] listToArray(List<Data.FolderInfo> folderInfoList) {
        if (folderInfoList == null) return new String[0];
        String[] array = new String[folderInfoList.size()];
        for (int i = 0; i < folderInfoList.size(); i++) {
            Data.FolderInfo folderInfo = folderInfoList.get(i);
            String name = StringUtils.screenSign(folderInfo.getMainTitle());
            if (name.length() > 8) {
                array[i] = name.substring(0, 5);
            } else {
                array[i] = name;
            }
        }
        return array;
    }

    @Override
    public void onApiError(int code) {
        vLoadingView.setVisibility(View.GONE);
        // Code 7 shows not-logged-in content, 201 and 202 no-network content, 203 auth-failed
        // content; other codes only hide the loading view.
        if (code == 7) {
            vEmptyView.setContent(R.string.qq_music_not_login, 3);
            recyclerView.setVisibility(View.GONE);
            return;
        }
        if (code == 201 || code == 202) {
            vEmptyView.switchNoNetworkContent();
            recyclerView.setVisibility(View.GONE);
            return;
        }
        if (code == 203) {
            vEmptyView.setContent(R.string.qq_music_auth_failed, 3);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClickItem(Data.FolderInfo folderInfo) {
        Bundle bundle = new Bundle();
        bundle.putString("title", folderInfo.getMainTitle());
        bundle.putString("id", folderInfo.getId());
        bundle.putInt("type", folderInfo.getType());
        LayerManagerImpl layerManager = getFragmentLayerManager();
        if (layerManager != null) {
            layerManager.add(new QQMusicListLayer(), bundle);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        vEmptyView.onThemeChanged(theme);
        vLoadingView.onThemeChanged(theme);
        // The recycler's current adapter is redrawn so theme colours are applied to visible rows.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public String TAG() {
        return "QQMusicRankLayer";
    }
}
