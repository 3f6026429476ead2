/*
 * Shows the home screen for the QQ music integration, switching between a folder grid, a "not
 * connected" panel, a download panel and an empty/error view depending on whether the app is
 * installed, connected and online. init() picks the starting state, and the model created in
 * onCreate reports back through the IQQMusicHomeView callbacks (onConnected, onDisconnected,
 * onDiscovered, onConnectFailed), each of which sets those panels again. Once connected, the
 * folder list arrives as JSON in mDataListener and fills the RecyclerView; taps and voice phrases
 * both go through onItemClick to push a list or rank layer. A package-change receiver, an EventBus
 * subscription and the model are set up in onCreate and released in onDestroy.
 */
package net.fennora.sytaren.music.ui.mirror.layer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.tencent.qqmusic.third.api.contract.Data;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.common.base.mirror.LayerStandardTitleView;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.OnTitleActionClickListener;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.source.local.QPlayController;
import net.fennora.sytaren.music.model.QQMusicHomeModel;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.ui.mirror.MusicChildLayer;
import net.fennora.sytaren.music.view.IQQMusicHomeView;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.view.MirrorCommonEmptyView;
import net.fennora.sytaren.view.MirrorLoadingView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QQMusicHomeLayer extends MusicChildLayer implements IQQMusicHomeView {
    private TextView btnDownload;
    private TextView btnSync;
    private RecyclerView recyclerView;
    private LayerStandardTitleView vTitleView;
    private MirrorLoadingView vLoadingView;
    private MirrorCommonEmptyView vEmptyView;
    private ViewGroup vNotConnected;
    private ViewGroup vDownload;
    private TextView vDownloadDes1;
    private TextView vDownloadDes2;
    private TextView vMusicDesc1;
    private TextView vMusicDesc2;
    private BroadcastReceiver mQQInstallBroadcastReceiver;

    private QQMusicHomeModel qqMusicHomeModel;
    private List<Data.FolderInfo> mList;

    /**
     * Each pattern is checked with matches(), so the whole recognized result must equal one of the
     * phrases; extra words around a phrase make it miss.
     */
    private final static Pattern LOCAL_MUSIC = Pattern.compile("(本地歌曲|本地音乐)");
    private final static Pattern MY_MUSIC_LIST = Pattern.compile("我的歌单");
    private final static Pattern RANK_LIST = Pattern.compile("排行榜");
    private final static Pattern RECOMMEND_LIST = Pattern.compile("推荐歌单");
    private final static Pattern SEARCH_MUSIC = Pattern.compile("搜索音乐");
    private final static Pattern EXIT_MUSIC = Pattern.compile("(退出|关闭)音乐");

    /**
     * Pushes the search layer on top of this one; does nothing if the layer is not attached to a
     * layer manager.
     */
    private final OnTitleActionClickListener mSearchClickListener = view -> {
        LayerManagerImpl layerManager = getFragmentLayerManager();
        if (layerManager != null) {
            layerManager.add(new QQMusicSearchLayer());
        }
    };

    /**
     * Hides the loading view whatever the outcome; a null or empty parsed list logs a warning and
     * leaves the grid with no adapter, so it stays blank and onItemClick ignores every position.
     */
    private QQMusicApi.DataReceiveListener mDataListener = new QQMusicApi.DataReceiveListener() {
        @Override
        public void onReceive(boolean isOnLine, String data) {
            vLoadingView.setVisibility(View.GONE);
            // mList is kept as a field because onItemClick indexes into the same list the adapter
            // shows.
            mList = GsonUtils.fromJson(data, new TypeToken<List<Data.FolderInfo>>() {
            }.getType());
            if (mList == null || mList.isEmpty()) {
                L.w(TAG(), "data is null");
                return;
            }
            recyclerView.setAdapter(new QQMusicHomeModel.GridAdapter(mList, QQMusicHomeLayer.this, getContext()));
        }

        @Override
        public void onError(boolean isOnLine, int errCode) {
            vLoadingView.setVisibility(View.GONE);
            // Only error code 201 changes the panels, to the network-error empty view; any other
            // code just hides the loading view and leaves the current panels as they are.
            if (errCode == 201) {
                recyclerView.setVisibility(View.GONE);
                vTitleView.setActionVisibility(View.GONE);
                vEmptyView.setContent(R.string.qq_sync_net_error, 1);
                vNotConnected.setVisibility(View.GONE);
                vDownload.setVisibility(View.GONE);
            }
        }
    };

    /**
     * One listener serves both buttons and dispatches on view id; sync asks the model to connect,
     * download shows a hint toast and starts the download.
     */
    private OnSingleClickListener mClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.btn_sync) {
                qqMusicHomeModel.syncData();
            } else if (v.getId() == R.id.btn_download) {
                MToast.show(R.string.music_qq_download_des_2);
                QPlayController.downloadQQMusic(getContext());
            }
        }
    };

    @Override
    public int getLayoutId() {
        // Picks the landscape layout by the current orientation; onCreate checks the same
        // condition to choose the matching layout manager.
        if (OrientationManager.get().isLand(getContext())) {
            return R.layout.fragment_qq_music_home_mirror_land;
        }
        return R.layout.fragment_qq_music_home_mirror;
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"qqmusic_home_page"};
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    @Override
    public String TAG() {
        return "QQMusicHomeLayer";
    }

    @Override
    public void onCreate(View v) {
        super.onCreate(v);
        vTitleView = v.findViewById(R.id.title_view);
        btnSync = v.findViewById(R.id.btn_sync);
        btnSync.setOnClickListener(mClickListener);
        btnDownload = v.findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(mClickListener);
        vMusicDesc1 = v.findViewById(R.id.tv_qq_music_desc);
        vMusicDesc1.setText(Config.get().getAppNameStr(R.string.music_qq_n_sytaren_neutral));
        vMusicDesc2 = v.findViewById(R.id.tv_qq_music_desc_2);
        vDownloadDes1 = v.findViewById(R.id.tv_qq_download_des_1);
        vDownloadDes2 = v.findViewById(R.id.tv_qq_download_des_2);
        vNotConnected = v.findViewById(R.id.rl_not_connected);
        vDownload = v.findViewById(R.id.ll_download);
        recyclerView = v.findViewById(R.id.recycler_view);
        vLoadingView = v.findViewById(R.id.loading_view);
        vEmptyView = v.findViewById(R.id.empty_view);
        // Tapping the empty view reruns init(), so retrying after a network error goes through the
        // same install/connection checks as first display.
        vEmptyView.setClickListener(this::init);
        // Landscape shows the folders as one horizontal row, portrait as a grid of three columns;
        // item positions, and so the voice indexes 0 to 3, are the same in both.
        if (OrientationManager.get().isLand(getContext())) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        }
        CheckBox checkBox = v.findViewById(R.id.cb_auto_connect);
        // The listener is attached before the stored value is restored, so restoring true (a
        // change from the default unchecked state) fires it once, logging an action and writing
        // the same value back.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, OnSingleClickListener.getViewPath(buttonView) + "-" + isChecked);
            SpUtil.put(getContext(), "isAutoConnectQQMusic", isChecked);
        });
        checkBox.setChecked(SpUtil.getBoolean(getContext(), "isAutoConnectQQMusic", false));
        vTitleView.setOnTitleActionClickListener(mSearchClickListener);
        // The model must exist before init() runs, because init() calls isConnected() and
        // syncData() on it.
        qqMusicHomeModel = new QQMusicHomeModel(getContext(), this);
        init();
        // The isRegistered check keeps a repeated onCreate from registering this layer with
        // EventBus twice, which would throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Registered on the application context, so the receiver outlives the layer's view;
        // onDestroy unregisters it and sets the field back to null.
        if (mQQInstallBroadcastReceiver == null) {
            mQQInstallBroadcastReceiver = new QQInstallBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            // From API 26 on this call passes RECEIVER_EXPORTED, since package added/removed
            // broadcasts come from the system rather than this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                MainApplication.getInstance().registerReceiver(mQQInstallBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                MainApplication.getInstance().registerReceiver(mQQInstallBroadcastReceiver, filter);
            }
        }
    }

    private class QQInstallBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.v(TAG(), "QQInstallBroadcastReceiver onReceive : " + intent.getAction());
            // For a "package" scheme intent the scheme-specific part is the package name, so only
            // installs or removals of that one package rerun init().
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                // 判断应用包名
                if (intent.getData() != null && "com.tencent.qqmusic".equals(intent.getData().getSchemeSpecificPart())) {
                    L.d(TAG(), "QQ music has changed!");
                    init();
                }
            }
        }
    }

    @Override
    public List<String> getMvwWords() {
        // The phrases listed here are the ones the patterns above recognize; a new phrase needs
        // both an entry here and a branch in mvwSuccess.
        return Arrays.asList("本地歌曲", "搜索音乐", "本地音乐", "我的歌单", "排行榜", "推荐歌单", "退出音乐", "关闭音乐");
    }


    @Override
    public boolean mvwSuccess(String result, IProcessInterceptor postProcessor) {
        if (EXIT_MUSIC.matcher(result).matches()) {
            QQMusicApi.getInstance(getContext()).pause("ASR");
            // The title view actions are posted so they run on the view's thread after this
            // callback returns rather than inside it.
            vTitleView.post(()-> vTitleView.performBack());
            return true;
        }else if(IVoiceController.BACK.matcher(result).matches()){
            vTitleView.post(()-> vTitleView.performBack());
            return true;
        } else if (LOCAL_MUSIC.matcher(result).matches()) {
            onItemClick(0);
            return true;
        } else if (MY_MUSIC_LIST.matcher(result).matches()) {
            onItemClick(1);
            return true;
        } else if (RANK_LIST.matcher(result).matches()) {
            onItemClick(2);
            return true;
        } else if (RECOMMEND_LIST.matcher(result).matches()) {
            onItemClick(3);
            return true;
        } else if (SEARCH_MUSIC.matcher(result).matches()) {
            if(QQMusicApi.getInstance(getContext()).isConnected()){
                vTitleView.post(()-> vTitleView.performAction());
            }else {
                TTSPresenter.getPresenter(getContext()).directionSpeak("未同步QQ音乐");
            }
            return true;
        }else if(super.mvwSuccess(result, postProcessor)){
            return true;
        }
        return false;
    }


    @Override
    public void onDisconnected() {
        // Installed but offline gives the network-error view; installed and online gives the "not
        // connected" panel with the QPlay hint; not installed gives the download panel.
        if (QPlayController.isQQMusicInstalled(getContext())) {
            if (!NetUtils.isOpenNetWork(getContext())) {
                vEmptyView.setContent(R.string.qq_sync_net_error, 1);
                vNotConnected.setVisibility(View.GONE);
            } else {
                vMusicDesc2.setText(R.string.music_qq_open_qplay_desc_2);
                vNotConnected.setVisibility(View.VISIBLE);
                vEmptyView.setVisible(View.GONE);
            }
            vDownload.setVisibility(View.GONE);
        } else {
            vEmptyView.setVisible(View.GONE);
            vDownload.setVisibility(View.VISIBLE);
            vNotConnected.setVisibility(View.GONE);
        }
        recyclerView.setVisibility(View.GONE);
        vTitleView.setActionVisibility(View.GONE);
        LayerManagerImpl layerManager = getFragmentLayerManager();
        if (layerManager != null) {
            // popTo(this) removes any layers opened above this one, such as a folder list, since
            // their content depended on the lost connection.
            layerManager.popTo(this);
        }
    }

    /**
     * Hides the grid first; only onConnected shows it again, so every other branch leaves exactly
     * one of the empty, "not connected" or download panels visible.
     */
    private void init() {
        recyclerView.setVisibility(View.GONE);
        if (QPlayController.isQQMusicInstalled(getContext())) {
            if (qqMusicHomeModel.isConnected()) {
                onConnected();
            } else {
                if (!NetUtils.isOpenNetWork(getContext())) {
                    vEmptyView.setContent(R.string.qq_sync_net_error, 1);
                    vNotConnected.setVisibility(View.GONE);
                    vDownload.setVisibility(View.GONE);
                } else {
                    vEmptyView.setVisible(View.GONE);
                    vDownload.setVisibility(View.GONE);
                    vNotConnected.setVisibility(View.VISIBLE);
                    // When online but not connected, a sync is started at once; its outcome
                    // arrives later through the view callbacks.
                    qqMusicHomeModel.syncData();
                }
            }
        } else {
            vEmptyView.setVisible(View.GONE);
            vDownload.setVisibility(View.VISIBLE);
            vNotConnected.setVisibility(View.GONE);
            vTitleView.setActionVisibility(View.GONE);
        }
    }

    @Override
    public void onConnectFailed() {
        // A failed connection only changes the empty view's text; the other panels keep whatever
        // state they had.
        vEmptyView.showContentWithoutImg(getContext().getString(R.string.qplay_syn_fail));
    }

    @Override
    public void onConnected() {
        vEmptyView.setVisible(View.GONE);
        vDownload.setVisibility(View.GONE);
        vNotConnected.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        vTitleView.setActionVisibility(View.VISIBLE);
        // Requests the folder list with argument 2; mDataListener later hides the loading view and
        // fills the grid or handles the error.
        qqMusicHomeModel.getList(mDataListener, 2);
        vLoadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDiscovered() {
        L.d(TAG(), "onDiscovered");
        vNotConnected.setVisibility(View.GONE);
        vDownload.setVisibility(View.GONE);
        vTitleView.setActionVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        // After an 800 ms delay on the main thread, the connection is checked again; if still not
        // connected, the text depends on whether the home activity is on top.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (QQMusicApi.getInstance(getContext()).isConnected()) {
                L.d(TAG(), "onDiscovered isConnected");
                return;
            }
            if(CheckFrontAppUtils.isHomeActivityRunningOnTop(getContext())){
                vEmptyView.showContentWithoutImg(getContext().getString(R.string.music_qq_syncing));
            }else {
                vEmptyView.showContentWithoutImg(getContext().getString(R.string.music_qq_need_auth));
            }
        }, 800L);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final EventCenter<String> event) {
        if (event != null) {
            // Event code 1604 triggers a sync by clicking the button, which goes through the same
            // single-click listener as a user tap.
            if (event.getEventCode() == 1604) {
                btnSync.performClick();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Positions come from voice commands (0 to 3) or grid taps; anything beyond the loaded
        // list, or a list not loaded yet, is ignored.
        if (mList == null || position >= mList.size()) {
            return;
        }
        Data.FolderInfo folderInfo = mList.get(position);
        L.i(TAG(), folderInfo.getMainTitle());
        Bundle bundle = new Bundle();
        bundle.putString("id", folderInfo.getId());
        bundle.putInt("type", folderInfo.getType());
        bundle.putString("title", folderInfo.getMainTitle());
        LayerManagerImpl layerManager = getFragmentLayerManager();
        if (layerManager != null) {
            // Song folders open a list layer, other folders a rank layer; both receive the
            // folder's id, type and title in the bundle.
            if (folderInfo.isSongFolder()) {
                layerManager.add(new QQMusicListLayer(), bundle);
            } else {
                layerManager.add(new QQMusicRankLayer(), bundle);
            }
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        vEmptyView.onThemeChanged(theme);
        vLoadingView.onThemeChanged(theme);
        vMusicDesc1.setTextColor(theme.color(R.color.c_t12));
        vMusicDesc2.setTextColor(theme.color(R.color.c_t13));
        vDownloadDes1.setTextColor(theme.color(R.color.c_t5));
        vDownloadDes2.setTextColor(theme.color(R.color.c_t5));
        btnSync.setTextColor(theme.color(R.color.c_t3));
        btnSync.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_sync_mirror));
        btnDownload.setTextColor(theme.color(R.color.c_t3));
        btnDownload.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_sync_mirror));
        // Rebinding all items lets the adapter apply the new theme colors to rows already on
        // screen.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Always returns false, so this layer never consumes the back press itself.
        return false;
    }

    /**
     * Opens a list layer with album_id and album_name keys, unlike onItemClick, which passes id,
     * type and title.
     */
    public void toListView(String albumName, String albumId) {
        Bundle bundle = new Bundle();
        bundle.putString("album_id", albumId);
        bundle.putString("album_name", albumName);
        LayerManagerImpl layerManager = getFragmentLayerManager();
        if (layerManager != null) {
            layerManager.add(new QQMusicListLayer(), bundle);
        }
    }

    @Override
    public void onDestroy() {
        // Releases in this order the model, the EventBus registration and the package receiver;
        // clearing the receiver field lets a later onCreate register a new one.
        super.onDestroy();
        qqMusicHomeModel.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (mQQInstallBroadcastReceiver != null) {
            MainApplication.getInstance().unregisterReceiver(mQQInstallBroadcastReceiver);
            mQQInstallBroadcastReceiver = null;
        }
    }
}
