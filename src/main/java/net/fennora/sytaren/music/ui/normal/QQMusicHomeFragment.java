/*
 * Shows the QQ Music home screen in one of three states: a three-column grid of folders, a "not
 * connected" panel with a sync or download button, or a no-network message. onViewCreated binds
 * the views, creates the QQMusicHomeModel and picks the starting state. The IQQMusicHomeView
 * callbacks onConnected, onDisconnected and onDiscovered then switch between the states.
 * onConnected asks the model for the folder list, which arrives in mDataListener. A tap on a
 * folder pushes a list or rank fragment that is given the folder's id, type and title.
 */
package net.fennora.sytaren.music.ui.normal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.tencent.qqmusic.third.api.contract.Data;

import java.util.List;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.source.local.QPlayController;
import net.fennora.sytaren.music.model.QQMusicHomeModel;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.view.IQQMusicHomeView;
import net.fennora.sytaren.music.widget.PlayBall;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

public class QQMusicHomeFragment extends QQMusicBaseFragment implements IQQMusicHomeView {

    private TextView btnSync;
    private ImageView vBack;
    private TextView vTitle;
    private TextView vMusicDesc;
    private ViewGroup vRoot;
    private TextView vNoNetwork;
    private ViewGroup vNotConnected;
    private ViewGroup vSearch;
    private ViewGroup vTitleSearch;
    private RecyclerView recyclerView;
    private QQMusicHomeModel qqMusicHomeModel;
    private PlayBall vPlayBall;
    /**
     * Null until the first non-empty folder list arrives, and onItemClick does nothing until then;
     * it is replaced together with the grid adapter, so the grid's positions always index it.
     */
    private List<Data.FolderInfo> mList;


    /**
     * While the model reports no connection the play ball is forced to GONE; when connected,
     * PlayBall.checkVisibility decides for itself.
     */
    private void setPlayViewState() {
        if (qqMusicHomeModel.isConnected()) {
            vPlayBall.checkVisibility();
        } else {
            vPlayBall.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every resume and once more at the end of onViewCreated, so the play ball follows the
     * connection state each time the screen is shown.
     */
    @Override
    public void _onResume() {
        super._onResume();
        setPlayViewState();
    }

    /**
     * A failed connection changes nothing, so the panel keeps whatever state was last set.
     */
    @Override
    public void onConnectFailed() {

    }

    /**
     * Also called from the sync button when the model is already connected, so tapping it there
     * hides the error views again and re-requests the folder list.
     */
    @Override
    public void onConnected() {
        vNoNetwork.setVisibility(View.GONE);
        vNotConnected.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        setPlayViewState();
        qqMusicHomeModel.getList(mDataListener, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qq_music_home, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The model is created in onViewCreated, so it is released with the view and a fresh one
        // is built if the view is recreated.
        qqMusicHomeModel.onDestroy();
    }

    @Override
    public void onDisconnected() {
        vMusicDesc.setText(R.string.music_qq_open_qplay_desc_2);
        // The button label matches what the click handler will do: download QQ Music when it is
        // missing, otherwise start a sync.
        if (!QPlayController.isQQMusicInstalled(mActivity)) {
            btnSync.setText(R.string.download_qq_music);
        } else {
            btnSync.setText(R.string.qq_music_sync);
        }
        btnSync.setEnabled(true);
        btnSync.setVisibility(View.VISIBLE);
        vNotConnected.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        vSearch.setVisibility(View.GONE);
        setPlayViewState();
        // popFragmentTo(this) runs only while CheckFrontAppUtils reports the app on top; in the
        // background, disconnecting just updates this screen.
        if (CheckFrontAppUtils.isAppRunningOnTop()) {
            ActivityBridge.getImpl().popFragmentTo(this);
        }
    }

    /**
     * Unlike onDisconnected, this hides the sync button and leaves the search row and play ball as
     * they were.
     */
    @Override
    public void onDiscovered() {
        btnSync.setVisibility(View.GONE);
        vMusicDesc.setText(R.string.music_qq_need_auth);
        vNotConnected.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(int position) {
        if (mList == null) {
            return;
        }
        // position comes from the grid adapter, which was built from this same mList instance, so
        // it lies within the list.
        Data.FolderInfo folderInfo = mList.get(position);
        L.i(getSelfTag(), folderInfo.getMainTitle());

        Bundle bundle = new Bundle();
        bundle.putString("id", folderInfo.getId());
        bundle.putInt("type", folderInfo.getType());
        bundle.putString("title", folderInfo.getMainTitle());
        // Both targets receive the same three keys; QQMusicListFragment reads "id", "type" and
        // "title" back in its initArguments.
        if (folderInfo.isSongFolder()) {
            ActivityBridge.getImpl().addFragment(new QQMusicListFragment(), bundle);
        } else {
            ActivityBridge.getImpl().addFragment(new QQMusicRankFragment(), bundle);
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        vBack.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
        vRoot.setBackgroundColor(theme.color(R.color.C_Main_BG));
        vTitle.setTextColor(theme.color(R.color.C_Text_Main));
        vSearch.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_list_item));
        btnSync.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_radius_button));
        btnSync.setTextColor(theme.color(R.color.C_Text_Main));
    }

    private final QQMusicApi.DataReceiveListener mDataListener = new QQMusicApi.DataReceiveListener() {
        @Override
        public void onError(boolean local, int errorCode) {
            // Only code 201 is handled, and it swaps every other view for the no-network message;
            // any other code leaves the screen as it is.
            if (errorCode == 201) {
                vNotConnected.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                vSearch.setVisibility(View.GONE);
                vNoNetwork.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceive(boolean local, String folderInfoList) {
            // An empty or unparsable payload leaves both the old grid adapter and mList in place,
            // so clicks still index the list the grid shows.
            List<Data.FolderInfo> list = GsonUtils.fromJson(folderInfoList, new TypeToken<List<Data.FolderInfo>>() {
            }.getType());
            if (list == null || list.isEmpty()) {
                L.w(getSelfTag(), "data is null");
            } else {
                mList = list;
                recyclerView.setAdapter(new QQMusicHomeModel.GridAdapter(mList, QQMusicHomeFragment.this, mActivity));
                // The search row appears only once a non-empty folder list has arrived.
                vSearch.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * One single-click listener serves the sync button, the back arrow and both search views, told
     * apart by view id.
     */
    View.OnClickListener mClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.btn_sync) {
                if (!QPlayController.isQQMusicInstalled(mActivity)) {
                    QPlayController.downloadQQMusic(mActivity);
                } else {
                    // When the model is already connected, this reloads the list through
                    // onConnected; otherwise syncData is started and the model's later callbacks
                    // set the state.
                    if (qqMusicHomeModel.isConnected()) {
                        onConnected();
                    } else {
                        qqMusicHomeModel.syncData();
                    }
                }
            } else if (v.getId() == R.id.img_back) {
                mActivity.onBackPressed();
            } else if (v.getId() == R.id.ll_search) {
                ActivityBridge.getImpl().addFragment(new QQMusicSearchFragment());
            } else if (v.getId() == R.id.rl_search) {
                ActivityBridge.getImpl().addFragment(new QQMusicSearchFragment());
            }
        }
    };

    /**
     * All views that onThemeChanged touches are bound before super.onViewCreated runs. The model
     * is created only after that, and before the start-state check, because onConnected and
     * syncData both need it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        vRoot = view.findViewById(R.id.rl_root);
        vTitle = view.findViewById(R.id.tv_album_name);
        btnSync = view.findViewById(R.id.btn_sync);
        btnSync.setOnClickListener(mClickListener);
        vBack = view.findViewById(R.id.img_back);
        vBack.setOnClickListener(mClickListener);
        TextView tvQQMusicDesc = view.findViewById(R.id.tv_qq_music_desc);
        tvQQMusicDesc.setText(Config.get().getAppNameStr(R.string.music_qq_n_sytaren_neutral));
        vSearch = view.findViewById(R.id.ll_search);
        vSearch.setOnClickListener(mClickListener);
        vTitleSearch = view.findViewById(R.id.rl_search);
        vTitleSearch.setOnClickListener(mClickListener);
        vMusicDesc = view.findViewById(R.id.tv_qq_music_desc_2);
        vNotConnected = view.findViewById(R.id.rl_not_connected);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        vPlayBall = view.findViewById(R.id.play_ball);
        vNoNetwork = view.findViewById(R.id.tv_no_network);
        super.onViewCreated(view, savedInstanceState);
        CheckBox cbAutoConnect = view.findViewById(R.id.cb_auto_connect);
        // The listener is attached before setChecked. If the stored value differs from the box's
        // inflated state, restoring it fires the listener, which logs the change and writes the
        // same value back under "isAutoConnectQQMusic".
        cbAutoConnect.setOnCheckedChangeListener((buttonView, isChecked) -> {
            MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, OnSingleClickListener.getViewPath(buttonView) + "-" + isChecked);
            SpUtil.put(mActivity, "isAutoConnectQQMusic", isChecked);
        });
        cbAutoConnect.setChecked(SpUtil.getBoolean(mActivity, "isAutoConnectQQMusic", false));
        qqMusicHomeModel = new QQMusicHomeModel(mActivity, this);
        // Start state: QQ Music not installed shows the download label; already connected loads
        // the grid at once; offline shows the no-network text; otherwise a sync is started.
        if (!QPlayController.isQQMusicInstalled(mActivity)) {
            btnSync.setText(R.string.download_qq_music);
        } else {
            if (qqMusicHomeModel.isConnected()) {
                onConnected();
            } else {
                if (!NetUtils.isOpenNetWork(mActivity)) {
                    vNotConnected.setVisibility(View.GONE);
                    vNoNetwork.setVisibility(View.VISIBLE);
                } else {
                    qqMusicHomeModel.syncData();
                }
            }
        }
        // Calls _onResume directly so the play ball gets its first state once the model exists.
        _onResume();
    }

    @Override
    public String getSelfTag() {
        return "QQMusicHomeFragment";
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
