/*
 * Home page of the audio section: a grid of six entry cards and a title bar with a search action
 * and a logout action, all also reachable by voice. Card taps and matched voice phrases both end
 * in onClick. onClick checks the network and lets position 0 open without login; every other
 * position must pass needLogin before the matching child layer is pushed onto the fragment layer
 * manager. onCreate must run before the voice handlers, because they use the title view, recycler
 * and layout manager it sets up. onResume syncs history and refreshes whether the logout action is
 * shown, and a theme change rebinds every card.
 */
package net.fennora.sytaren.music.ui.mirror.xmly.main;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.common.base.mirror.LayerStandardTitleView;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.base.mirror.OnTitleActionClickListener;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.inter.StandardOnActionListener;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.data.source.http.HttpSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.manager.MusicServiceManager;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.ui.mirror.MusicChildLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.bought.XmlyPurLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.collection.XmlyCollectionLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.daily.XmlyDailyListenLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.history.XmlyHistoryLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.recommendations.XmlyRecommendLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.search.XmlySearchLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.subscribe.XmlySubscribeLayer;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;

import org.greenrobot.eventbus.EventBus;

public class XmlyMainLayer extends MusicChildLayer implements IVoiceController {
    /**
     * Used with matches(), so the whole text must be one of the two alternative verbs followed by
     * the fixed word, with nothing around it.
     */
    private static final Pattern EXIT_MUSIC = Pattern.compile("(退出|关闭)音乐");
    /**
     * Search action: stops when needLogin reports a missing login, since needLogin has already
     * shown its own toast or dialog. Otherwise it pushes the search layer.
     */
    private final OnTitleActionClickListener mSearchClickListener = view -> {
        if (needLogin()) {
            return;
        }
        LayerManagerImpl layerManager = getFragmentLayerManager();
        //跳转到喜马拉雅搜索页面
        if (layerManager != null) layerManager.add(new XmlySearchLayer());
    };
    /**
     * Logout action: does nothing in a guest session. Otherwise it asks for confirmation and logs
     * out only when the enter button is pressed.
     */
    private final OnTitleActionClickListener mExitClickListener = view -> {
        // 如果游客状态 直接返回
        if (HttpSource.needLogin(getContext())) {
            return;
        }
        //退出登录二次确认
        MirrorStandardDialog dialog = DialogFactory.createDialog(MirrorStandardDialog.class);
        // createDialog may return null, in which case the tap has no effect.
        if (dialog != null) {
            dialog.setTitle(R.string.xmly_exit_title);
            dialog.setContent(R.string.xmly_exit_tips);
            dialog.setEnterText(R.string.easy_conn_dialog_ok);
            dialog.setCancelText(R.string.easy_conn_dialog_cancel);
            dialog.setActionListener(new StandardOnActionListener() {
                @Override
                public void onEnterClick() {
                    //清除自己的登录态
                    HttpSource.logout(getContext());
                    //更新ui
                    vTitleView.setAction2Visibility(View.GONE);
                    // After logout, playback is paused unless the playing album has the fixed id
                    // compared below or its source is "radio". With nothing playing, or no album,
                    // it still pauses.
                    MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                    if (musicPlaying != null) {
                        AudioAlbum audioAlbum = musicPlaying.getPlayingAudioAlbum();
                        if (audioAlbum != null) {
                            if ("1000000002".equals(audioAlbum.getId())) return;
                            if ("radio".equals(audioAlbum.getSource())) return;
                        }
                    }
                    MusicServiceManager.get().pause("LOGOUT");
                }
            });
            dialog.show();
        }
    };
    private RecyclerView mRecycleView;
    private LayerStandardTitleView vTitleView;
    private MainLayerAdapter mAdapter;
    /**
     * Kept so the page voice commands can scroll. onCreate sets it to a horizontal linear manager
     * in landscape or a three-column grid in portrait.
     */
    private RecyclerView.LayoutManager layoutManager;
    private Pattern prePage = Pattern.compile("上一页");
    private Pattern nextPage = Pattern.compile("下一页");

    /**
     * 检查登录情况
     */
    private boolean needLogin() {
        //需要登录
        if (HttpSource.needLogin(getContext())) {
            // Returns true, meaning the caller must stop, whenever a login is needed. Offline, it
            // only shows a toast. On an Activity context it only logs; on any other context it
            // shows a notice dialog if one can be created. Both online branches then post the
            // login event. Returns false only when no login is needed.
            if (!NetUtils.isOpenNetWork(getContext())) {
                MToast.show(R.string.stander_network_avoid);
                return true;
            }
            if (getContext() instanceof Activity) {
                L.d(TAG(), "phone view not need show confirm dialog");
            } else {
                MirrorStandardDialog standardDialog = DialogFactory.createDialog(MirrorStandardDialog.class);
                if (standardDialog != null) {
                    standardDialog.setTitle(R.string.notice);
                    standardDialog.setContent(R.string.sync_in_phone);
                    standardDialog.setCenterEnterText(R.string.enter_ok);
                    standardDialog.show();
                }
            }
            // Posted on the default EventBus after either online branch, so subscribers learn of
            // the missing login whether or not a dialog was shown.
            EventCenter eventCenter = new EventCenter<>(1400, "xmly_login_none");
            EventBus.getDefault().post(eventCenter);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Positions follow MainLayerAdapter's constructor order. The network check comes first, so
     * even position 0 shows a toast and stops when offline. Positions 1 to 5 each pass needLogin
     * before their layer is pushed; a position above 5 runs the login check and then does nothing.
     * Every push is skipped when no layer manager is available.
     */
    private void onClick(int position) {
        //第一个每日必听不需要登录
        if (!NetUtils.isOpenNetWork(getContext())) {
            MToast.show(R.string.stander_network_avoid);
            return;
        }
        if (position == 0) {
            LayerManagerImpl layerManager = getFragmentLayerManager();
            if (layerManager != null) layerManager.add(new XmlyDailyListenLayer());
        } else {
            if (needLogin()) return;
            LayerManagerImpl layerManager = getFragmentLayerManager();
            if (position == 1) {
                if (layerManager != null) layerManager.add(new XmlyRecommendLayer());
            } else if (position == 2) {
                if (layerManager != null) layerManager.add(new XmlyHistoryLayer());
            } else if (position == 3) {
                if (layerManager != null) layerManager.add(new XmlySubscribeLayer());
            } else if (position == 4) {
                if (layerManager != null) layerManager.add(new XmlyCollectionLayer());
            } else if (position == 5) {
                if (layerManager != null) layerManager.add(new XmlyPurLayer());
            }
        }
    }

    @Override
    public String[] getBizTypes() {
        // XmlyMusicFragmentLayer reports this business type while this layer is its top child.
        return new String[]{"ximalaya_home_page"};
    }

    @Override
    public int getLayoutId() {
        return OrientationManager.get().isLand(getContext()) ? R.layout.layer_xmly_main_x : R.layout.layer_xmly_main_y;
    }

    @Override
    public List<String> getMvwWords() {
        // Fixed voice phrases for this page; each has a branch in mvwSuccess, and the last two are
        // caught by EXIT_MUSIC.
        return Arrays.asList("每日必听", "精选频道", "历史播放记录", "我的订阅", "我的收藏", "我的已购",
                "退出音乐", "关闭音乐");
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    /**
     * Shows the second title action, logout, only when no login is needed.
     */
    public void initAction2() {
        // 如果游客状态 不显示退出登录按钮
        if (HttpSource.needLogin(getContext())) {
            vTitleView.setAction2Visibility(View.GONE);
        } else {
            vTitleView.setAction2Visibility(View.VISIBLE);
        }
    }

    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor interceptor) {
        // Returns true when the text is handled here: the exit phrases, the six entry phrases, the
        // search phrase or a page phrase. Any other text goes to the superclass. UI work is posted
        // to a view's queue, not run inline.
        L.d(TAG(), "text: " + text);
        int position = -1;
        if (EXIT_MUSIC.matcher(text).matches()) {
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            // The inner if/else runs only when something is playing and isOriginalPlaying is true.
            // The "qplay" type pauses through QQMusicApi, and any other type goes through
            // playPause. The back action below runs in every case.
            if (musicPlaying != null && MusicPlayerStatusManager.isOriginalPlaying())
                if ("qplay".equals(musicPlaying.getCurrentMusicType())) {
                    QQMusicApi.getInstance(getContext()).pause("ASR");
                } else {
                    musicPlaying.playPause("ASR");
                }
            vTitleView.post(() -> vTitleView.performBack());
            return true;
        }

        if ("每日必听".equals(text)) {
            position = 0;
        } else if ("精选频道".equals(text)) {
            position = 1;
        } else if ("历史播放记录".equals(text)) {
            position = 2;
        } else if ("我的订阅".equals(text)) {
            position = 3;
        } else if ("我的收藏".equals(text)) {
            position = 4;
        } else if ("我的已购".equals(text) || "我的已够".equals(text) || "我的以后".equals(text) ||
                "我的一个".equals(text)) {
            position = 5;
        } else if ("搜索".equals(text)) {
            vTitleView.post(() -> vTitleView.performAction());
            return true;
        } else if (prePage.matcher(text).matches()) {
            // Scrolls only in landscape. In portrait the phrase is still reported as handled, but
            // nothing scrolls.
            mRecycleView.post(() -> {
                if (OrientationManager.get().isLand(getContext()) && layoutManager != null) {
                    layoutManager.scrollToPosition(0);
                }
            });
            return true;
        } else if (nextPage.matcher(text).matches()) {
            mRecycleView.post(() -> {
                if (OrientationManager.get().isLand(getContext()) && layoutManager != null) {
                    // The target is the number of attached card views minus one; for example, with
                    // four cards attached it scrolls to position 3.
                    layoutManager.scrollToPosition(mRecycleView.getChildCount() - 1);
                }
            });
            return true;
        }

        if (position == -1) {
            return super.mvwSuccess(text, interceptor);
        } else {
            final int finalPosition = position;
            // Posting runs onClick on the recycler's queue after this callback returns;
            // finalPosition is the copy the lambda captures.
            mRecycleView.post(() -> onClick(finalPosition));
            return true;
        }
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        vTitleView = view.findViewById(R.id.title_view);
        mRecycleView = view.findViewById(R.id.layer_xmly_main_recycle_view);
        mRecycleView.setLayoutManager(new LinearLayoutManager(getContext()));
        if (OrientationManager.get().isLand(getContext())) {
            layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
            mRecycleView.setLayoutManager(layoutManager);
        } else {
            layoutManager = new GridLayoutManager(getContext(), 3);
            mRecycleView.setLayoutManager(layoutManager);
        }
        mAdapter = new MainLayerAdapter();
        // Card taps reach the same onClick as the voice phrases.
        mAdapter.setListener(this::onClick);
        mRecycleView.setAdapter(mAdapter);
        vTitleView.setOnTitleActionClickListener(mSearchClickListener);
        vTitleView.setOnTitleAction2ClickListener(mExitClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume. initAction2 follows, so a login change made elsewhere shows or
        // hides the logout action when the page returns.
        MusicSource.get().justSyncHistory(getContext());
        initAction2();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Rebinding makes the adapter reapply theme colours to each card.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public String TAG() {
        return "XmlyMainLayer";
    }
}
