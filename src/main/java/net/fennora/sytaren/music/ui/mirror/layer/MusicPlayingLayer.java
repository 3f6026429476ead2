/*
 * Drives a music now-playing screen that shows the title, artist, cover, progress, play mode and
 * favourite state for one playback source ("local", "xmly", "radio" or "qplay"). Button taps,
 * remote-key presses and recognised voice phrases are all turned into calls on a PlayingPresenter,
 * and the presenter reports back through the IPlaying callbacks that repaint the views. onCreate
 * must run first: it resolves the source, builds the shared Glide options, binds views, creates
 * the presenter, runs init, and registers for EventBus and QQMusicApi connection events, which
 * onDestroy undoes. "qplay" is painted through onSongChanged and onStateChanged, while other
 * sources use playingInfo and playingProgress. Rewind and forward taps are collapsed into one
 * delayed seek by RealSeekRunnable on the main handler.
 */
package net.fennora.sytaren.music.ui.mirror.layer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tencent.qqmusic.third.api.contract.Data;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.RunnableWithParameter;
import net.fennora.sytaren.ble.listener.OnWrcKeyListener;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerStandardTitleView;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MusicBaseLayer;
import net.fennora.sytaren.common.field.Motion;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.inter.ISettingChangeListener;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.model.HistoryPlayRecord;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.manager.MusicServiceManager;
import net.fennora.sytaren.music.presenter.PlayingPresenter;
import net.fennora.sytaren.music.presenter.XMLYPlayingCallback;
import net.fennora.sytaren.music.qq.QQConstant;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.speech.MusicTipsForSpeechUtils;
import net.fennora.sytaren.music.utils.CBMusicUtils;
import net.fennora.sytaren.music.utils.MusicUtils;
import net.fennora.sytaren.music.view.ClickPlayStatusListener;
import net.fennora.sytaren.music.view.IPlaying;
import net.fennora.sytaren.music.view.PlayingListWindow;
import net.fennora.sytaren.music.view.QQPlayingListWindow;
import net.fennora.sytaren.music.widget.CircleProgressView;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 播放详情页面
 */
public class MusicPlayingLayer extends MusicBaseLayer
        implements IPlaying, OnWrcKeyListener, ISettingChangeListener, IVoiceController {

    /**
     * Main-looper handler for toasts, cover reloads and the delayed seek, so all of them touch
     * views on the UI thread whichever thread posts them; onDestroy drops every pending callback,
     * including an unfinished seek.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Created in initPresenter during onCreate. Most callbacks and click handlers dereference it
     * without a null check, so they rely on onCreate having run first.
     */
    private PlayingPresenter presenter;

    /**
     * Start index read from the "position" argument (0 when absent). A voice list-change event
     * later replaces it with MusicPlaying's current position before re-initialising the presenter.
     */
    private int position = 0;

    private ImageView img_model;
    private ImageView rl_play_list;
    private ImageView img_music_prev;
    private ImageView img_music_next;
    private ImageView img_music_playpause;
    private TextView tv_name;
    private TextView tv_src_name;
    private ImageView img_music_cover;
    /**
     * Track length in milliseconds used as the progress ring maximum and as the right half of the
     * progress text. It is filled by init, playingTotalLength and onTotalTimeGet.
     */
    private int totalProgress = 0;
    private CircleProgressView vCircleProgress;
    private TextView tv_progress;
    private TextView tv_empty_page;

    public static final String KEY_ENABLE_ANIM = "KEY_ENABLE_ANIM";

    private ImageView mIvCollection;
    private ImageView mIvRewind;
    private ImageView mIvForward;

    private PlayingListWindow mWindow;
    private QQPlayingListWindow mQQWindow;

    private ImageView vBg;
    private ViewGroup vCoverContainer;

    private LayerStandardTitleView vTitleView;

    private ViewGroup vRoot;

    /**
     * Voice phrase patterns. mvwSuccess tests each one with matches(), so the whole recognised
     * text must fit. For example "暂停" (pause) matches STOP, but "暂停一下" does not.
     */
    private static final Pattern STOP =
            Pattern.compile("(停止播放)|(暂停音乐)|(我要暂停)|(暂停)");
    private static final Pattern EXIT_MUSIC =
            Pattern.compile("(退出|关闭)音乐");
    private static final Pattern PLAY =
            Pattern.compile("(播放音乐)|(播放歌曲)|(我要播放)|(播放)|(继续播放)");
    /**
     * The character class covers "下一曲", "下一个", "下一首" and "下一台" (next track, item, song, station),
     * plus the bare phrases "切歌", "换首歌" and "换个节目".
     */
    private static final Pattern NEXT =
            Pattern.compile("(切歌)|(换首歌)|(下一[曲个首台])|换个节目");
    private static final Pattern PREVIOUS =
            Pattern.compile("上一[个曲首台]");
    private static final Pattern FAVOR =
            Pattern.compile("(收藏)|(收藏这首)|(收藏(这个|音乐|歌曲))|(我要收藏)|(加入收藏)");
    private static final Pattern UNFAVOR =
            Pattern.compile("(取消收藏)");
    private static final Pattern PLAY_MODE_SINGLE_LOOP =
            Pattern.compile("(单曲循环)|(循环这首歌)");
    private static final Pattern PLAY_MODE_ORDER =
            Pattern.compile("(顺序播放)|(列表循环)");
    private static final Pattern PLAY_HISTORY_LIST =
            Pattern.compile("(最近播放)|(播放历史)|(历史歌曲)|(历史音乐)");
    private static final Pattern MY_FAVOR =
            Pattern.compile("(我的收藏)");
    /**
     * Matches "随机播放", "随机播歌", "乱序播放" and "乱序播歌" (random or shuffled playback); a bare "随机" does
     * not match.
     */
    private static final Pattern PLAY_MODE_RANDOM =
            Pattern.compile("((随机)|(乱序))播[放歌]");

    private static final Pattern OPEN_PLAY_LIST =
            Pattern.compile("打开播放列表");

    /**
     * Includes bare "关闭" (close) and "返回" (back), so these hide the playing-list windows unless an
     * earlier check in mvwSuccess claims the text first.
     */
    private static final Pattern CLOSE_PLAY_LIST =
            Pattern.compile("(关闭)|(返回)|(收起列表)|关闭列表|(关闭|收起)播放列表");

    /**
     * Accepts either verb for going back, fifteen written as characters or digits, and either
     * unit, for example "快退15秒" or "后退十五s". FAST_FORWARD_15S mirrors this with the forward verbs.
     */
    private static final Pattern REWIND_15S =
            Pattern.compile("((后退)|(快退))((十五)|(15))((秒)|(s))");

    private static final Pattern FAST_FORWARD_15S =
            Pattern.compile("((前进)|(快进))((十五)|(15))((秒)|(s))");

    /**
     * Glide options shared by every cover load: bitmap output, circle crop, transparent
     * placeholder and error image, and caching of all data. They are built in onCreate before init
     * so that any cover load can apply them.
     */
    private RequestBuilder<Bitmap> mRequestBuilder;

    /**
     * Local favourite flag that picks the collected or uncollected icon and decides whether a
     * voice favourite or unfavourite phrase clicks the button. It is set by updateIsFavi and
     * changed by the favourite events.
     */
    private boolean mCollected;

    /**
     * Source this screen shows: the "source" argument, else the saved "SP_MUSIC_PLAYED_TYPE"
     * value. It can differ from the type MusicPlaying is currently playing, which is why
     * isSameType and isSamePlaySourceWithMusicPlaying exist.
     */
    private String mPlaySource;

    /**
     * Last known position in milliseconds. The seek helpers compute their 15000 ms steps from it
     * and write the target back straight away, so several quick taps accumulate.
     */
    private long currentLength;

    /**
     * Track duration taken from AudioInfo in playingInfo. Only seekForward reads it, to detect a
     * step past the end. It is separate from totalProgress, which the progress callbacks maintain.
     */
    private long totalLength;
    private ViewGroup vListSwitch;
    private ViewGroup vCtrl;
    private ImageView img_list_switcher;


    /**
     * Registered in onCreate and removed in onDestroy. Only a disconnect has an effect: it closes
     * this screen while it shows "qplay". The other connection states are ignored.
     */
    private final QQMusicApi.OnConnectListener mConnectListener = new QQMusicApi.OnConnectListener() {
        @Override
        public void onConnectFailed() {

        }

        @Override
        public void onConnect() {

        }

        @Override
        public void onDisconnect() {
            if (TextUtils.equals(mPlaySource, "qplay")) {
                finish();
            }
        }

        @Override
        public void onConnecting() {

        }
    };

    /**
     * Binds every view and attaches the shared click listener. vListSwitch, img_list_switcher and
     * vCtrl are null-checked wherever they are used, so layouts chosen by getLayoutId may leave
     * them out.
     */
    private void findView(View view) {
        vBg = view.findViewById(R.id.iv_bg);
        vRoot = view.findViewById(R.id.cl_root);
        vTitleView = view.findViewById(R.id.title_view);
        vCoverContainer = view.findViewById(R.id.fl_cover_panel);
        tv_name = view.findViewById(R.id.tv_name);
        tv_src_name = view.findViewById(R.id.tv_src_name);
        img_model = view.findViewById(R.id.iv_model);
        rl_play_list = view.findViewById(R.id.rl_play_list);
        tv_progress = view.findViewById(R.id.tv_progress);
        tv_empty_page = view.findViewById(R.id.tv_empty_page);

        img_music_prev = view.findViewById(R.id.img_music_prev);
        img_music_next = view.findViewById(R.id.img_music_next);
        img_music_playpause = view.findViewById(R.id.img_music_playpause);
        vCircleProgress = view.findViewById(R.id.circle_progress_view);
        img_music_cover = view.findViewById(R.id.img_music_cover);

        // isWrcGuideShow always returns false, so the condition is always true and the previous
        // button is always shown.
        if (!(isWrcGuideShow()
                && OrientationManager.get().isPort(getContext()))) {
            img_music_prev.setVisibility(View.VISIBLE);
        } else {
            img_music_prev.setVisibility(View.GONE);
        }

        rl_play_list.setOnClickListener(mSingleClickListener);
        img_music_prev.setOnClickListener(mSingleClickListener);
        img_music_next.setOnClickListener(mSingleClickListener);
        img_music_playpause.setOnClickListener(mSingleClickListener);

        mIvCollection = view.findViewById(R.id.layer_xmly_play_iv_col);
        mIvRewind = view.findViewById(R.id.layer_xmly_play_iv_rewind);
        mIvForward = view.findViewById(R.id.layer_xmly_play_iv_forward);
        mWindow = view.findViewById(R.id.layer_xmly_play_iv_foreground);
        mQQWindow = view.findViewById(R.id.qq_list_window);

        vListSwitch = view.findViewById(R.id.fl_list_switcher);
        img_list_switcher = view.findViewById(R.id.img_list_switcher);
        vCtrl = view.findViewById(R.id.fl_ctrl);
        if (vListSwitch != null) {
            vListSwitch.setOnClickListener(mSingleClickListener);
        }

        // A marquee only scrolls while the TextView is selected. The -1 repeat limit keeps it
        // scrolling forever, so long titles and lyric lines keep moving.
        tv_name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tv_name.setMarqueeRepeatLimit(-1);
        tv_name.setSelected(true);
    }

    /**
     * Fixed to false, so every super-wide branch takes the narrow path. The list windows stay
     * hidden after init, and onPause and the back key hide them.
     */
    public static boolean isSuperWide() {
        return false;
    }

    private boolean isWrcGuideShow() {
        return false;
    }

    /**
     * Falls back to MusicPlaying's current type only when mPlaySource is empty. Example:
     * mPlaySource "" and a current type of "xmly" gives "xmly"; with no MusicPlaying the empty
     * value is returned as it is.
     */
    private String getPlaySource() {
        if (TextUtils.isEmpty(mPlaySource)) {
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                return musicPlaying.getCurrentMusicType();
            }
        }
        return mPlaySource;
    }


    /**
     * Lays out the screen for the resolved source and restores mode, progress and placeholder
     * text. It runs from onCreate, after a playing-list update, and on the voice list-change
     * event. It needs presenter to be set, and it returns after refreshing the list window when no
     * MusicPlaying exists yet.
     */
    private void init() {
        L.d(TAG(), "init");
        if (presenter.isQQMusicPlay()) {
            mQQWindow.onPlayListChanged();
        } else {
            mWindow.initData(getPlaySource());
        }
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();

        if (null == musicPlaying) {
            return;
        }
        if (null != presenter) {
            presenter.updatePlaySource(getPlaySource());
        }
        // xmly特殊UI处理
        mIvRewind.setVisibility("xmly".equals(getPlaySource()) ? View.VISIBLE : View.GONE);
        mIvForward.setVisibility("xmly".equals(getPlaySource()) ? View.VISIBLE : View.GONE);
        vCircleProgress.setVisibility("radio".equals(getPlaySource()) ? View.GONE : View.VISIBLE);
        tv_progress.setVisibility("radio".equals(getPlaySource()) ? View.GONE : View.VISIBLE);
        if (vCtrl != null) {
            vCtrl.setVisibility("radio".equals(getPlaySource()) ? View.GONE : View.VISIBLE);
        }
        rl_play_list.setVisibility(OrientationManager.get().isLand(getContext()) ? View.GONE : View.VISIBLE);

        mIvCollection.setOnClickListener(mSingleClickListener);
        mIvRewind.setOnClickListener(mQuickClickListener);
        mIvForward.setOnClickListener(mQuickClickListener);

        // The "qplay" branch sets no mode icon, progress or placeholder here; onSongChanged and
        // onStateChanged fill those in later.
        if ("qplay".equals(getPlaySource())) {
            img_model.setOnClickListener(mSingleClickListener);
            img_model.setVisibility(View.VISIBLE);
            mQQWindow.setVisibility(isSuperWide() ? View.VISIBLE : View.GONE);
            mWindow.setVisibility(View.GONE);
            mIvCollection.setVisibility(View.VISIBLE);

            tv_empty_page.setVisibility(View.GONE);
        } else {
            if (isSuperWide()) {
                mWindow.refreshDataAndSmoothScrollTo(getPlaySource());
                mWindow.setVisibility(View.VISIBLE);
            } else {
                mWindow.setVisibility(View.GONE);
            }
            mQQWindow.setVisibility(View.GONE);
            if ("radio".equals(getPlaySource())) {
                img_model.setImageResource(R.drawable.selector_play_order_mirror);
                img_model.setVisibility(View.GONE);
                mIvCollection.setVisibility(View.GONE);
            } else {
                img_model.setVisibility(View.VISIBLE);
                if ("xmly".equals(getPlaySource())) {
                    // For "xmly" the collection button is shown only when a stored
                    // "xmly_access_token" is non-empty. Every other non-"qplay" source hides it.
                    if (TextUtils.isEmpty(SpMusicUtil.getString(getContext(), "xmly_access_token", "")))
                        mIvCollection.setVisibility(View.GONE);
                    else
                        mIvCollection.setVisibility(View.VISIBLE);
                } else {
                    mIvCollection.setVisibility(View.GONE);
                }
            }
            img_model.setOnClickListener(mSingleClickListener);
            // Repaints the mode icon from the source's stored mode. playingModel itself ignores
            // "radio", so radio keeps the resource set just above.
            playingModel(musicPlaying.getPlayModel(getPlaySource()), null);
            // With an empty playing list the title shows a per-type placeholder string, the empty
            // page appears and the mode icon falls back to sequence. Otherwise progress, text and
            // ring maximum are restored from the presenter.
            if (presenter.getPlayingList().isEmpty()) {
                if ("local".equals(musicPlaying.getCurrentMusicType())) {
                    tv_name.setText(getContext().getString(R.string.native_player));
                } else if ("xmly".equals(musicPlaying.getCurrentMusicType())) {
                    tv_name.setText(getContext().getString(R.string.network_xmly));
                } else if ("radio".equals(musicPlaying.getCurrentMusicType())) {
                    tv_name.setText(getContext().getString(R.string.network_radio));
                } else {
                    tv_name.setText(getContext().getString(R.string.music_qq_music));
                }
                tv_empty_page.setVisibility(View.VISIBLE);
                img_model.setImageDrawable(getTheme().drawable(getContext(), R.drawable.theme_ivi_music_player_ic_sequence));
            } else {
                tv_empty_page.setVisibility(View.GONE);
                currentLength = presenter.getCurrentTms();
                totalProgress = presenter.getTotalTms();
                setProgressTxt((int) currentLength, totalProgress);
                setCircleProgress((int) currentLength);
                vCircleProgress.setMax(totalProgress);
            }
        }
        // Stores the volume as a fraction of 100; for example a volume of 80 gives a rate of 0.8f.
        musicPlaying.setVolumeChangeRate(musicPlaying.getVolume() / 100.0f);
    }

    /**
     * Must run after mPlaySource is resolved, because the presenter is built for getPlaySource(),
     * and before init, which reads the presenter.
     */
    private void initPresenter() {
        Bundle arguments = getArguments();
        if (null != arguments) {
            // 指定位置播放
            position = arguments.getInt("position");
        }
        presenter = new PlayingPresenter(getContext(), getPlaySource());
        presenter.init(getContext(), this, position);
    }

    private boolean isQQMusicPlay() {
        return TextUtils.equals("qplay", getPlaySource());
    }

    /**
     * True only when mPlaySource was set explicitly and equals MusicPlaying's current type,
     * ignoring case. It gates presenter re-initialisation on the voice list-change event.
     */
    private boolean isSamePlaySourceWithMusicPlaying() {
        if (TextUtils.isEmpty(mPlaySource)) {
            return false;
        }
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null)
            return mPlaySource.equalsIgnoreCase(musicPlaying.getCurrentMusicType());
        return false;
    }

    /**
     * Unlike the method above, it uses the fallback source and answers true when no MusicPlaying
     * exists. loadCover uses it to choose between the live track and the stored per-type track.
     */
    private boolean isSameType() {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            String playSource = getPlaySource();
            return playSource != null && playSource.equalsIgnoreCase(musicPlaying.getCurrentMusicType());
        }
        return true;
    }

    public String getmPlaySource() {
        return mPlaySource;
    }

    /**
     * Reapplies every themed drawable and colour. The collection, play/pause and mode icons follow
     * current state (mCollected, presenter playing state, and current model 0 sequence, 1 single,
     * anything else random), so a theme switch does not reset them.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        vCoverContainer.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_music_player_default));
        tv_name.setTextColor(theme.color(R.color.c_t12));
        tv_src_name.setTextColor(theme.color(R.color.c_t13));
        tv_progress.setTextColor(theme.color(R.color.c_t13));
        mIvRewind.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_reduce));
        mIvForward.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_add));
        mIvCollection.setImageDrawable(
                mCollected
                        ? theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_collected)
                        : theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_collect)
        );
        vCircleProgress.onThemeChanged(theme);
        rl_play_list.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_list));
        img_music_prev.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_gatherhome_ic_prev));
        img_music_prev.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_button_music_block));
        img_music_next.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_gatherhome_ic_next));
        img_music_next.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_button_music_block));
        if (null != presenter && presenter.isMusicPlaying()) {
            img_music_playpause.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_gatherhome_ic_pause));
        } else {
            img_music_playpause.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_gatherhome_ic_play));
        }
        img_music_playpause.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_button_music_block));
        if (null != presenter) {
            int currentModel = presenter.getCurrentModel();
            if (currentModel == 0) {
                img_model.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_sequence));
            } else if (currentModel == 1) {
                img_model.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_single));
            } else {
                img_model.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_random));
            }
        }

        if (img_list_switcher != null) {
            img_list_switcher.setImageDrawable(
                    theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_list_unfold)
            );
        }

        mQQWindow.onThemeChanged(theme);
        mWindow.onThemeChanged(theme);
    }


    /**
     * Only a failed "addToFavourite" with code 7 produces feedback, the toast_qq_not_login
     * message. Every other method or code is ignored.
     */
    @Override
    public void onExecuteError(String method, int code) {
        if (TextUtils.equals(method, "addToFavourite")) {
            if (code == 7) {
                MToast.show(getContext(), R.string.toast_qq_not_login);
            }
        }
    }

    private Theme getTheme() {
        return ThemeManager.get().getTheme(getContext());
    }

    /**
     * The order matters: the source is resolved, then the Glide options are built, then views are
     * bound, then the presenter is created, then init runs. Registration happens last, after
     * everything the callbacks touch exists.
     */
    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        if (null != getArguments()) {
            // Example: with no "source" argument mPlaySource stays null, so the saved
            // "SP_MUSIC_PLAYED_TYPE" value is used. If that is also empty, getPlaySource falls
            // back to MusicPlaying.
            mPlaySource = getArguments().getString("source");
        }
        if (TextUtils.isEmpty(mPlaySource)) {
            mPlaySource = SpMusicUtil.getString(getContext(), "SP_MUSIC_PLAYED_TYPE", "");
        }
        mRequestBuilder = Glide.with(view).asBitmap()
                .error(android.R.color.transparent)
                .placeholder(android.R.color.transparent)
                .circleCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        findView(view);
        initPresenter();
        init();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        QQMusicApi.getInstance(getContext()).addConnectListener(mConnectListener);
    }

    /**
     * Layout choice: landscape uses type 1 for wide, type 2 for square and anything else for the
     * plain landscape layout. Portrait uses type 4 for square and anything else for the default,
     * so portrait with type 1 gets the default layout.
     */
    @Override
    public int getLayoutId() {
        int type = OrientationManager.get().getMirrorScreenType(getContext());
        if (OrientationManager.get().isLand(getContext())) {
            if (type == 1) {
                return R.layout.fragment_music_playing_mirror_land_wide;
            } else if (type == 2) {
                return R.layout.fragment_music_playing_mirror_land_square;
            } else {
                return R.layout.fragment_music_playing_mirror_land;
            }
        }
        if (type == 4) {
            return R.layout.fragment_music_playing_mirror_square;
        } else {
            return R.layout.fragment_music_playing_mirror;
        }
    }

    @Override
    public String TAG() {
        return "MusicPlayingLayer";
    }

    /**
     * Ignores the passed position and asks the presenter for the playing index, then highlights it
     * in the generic list window. Nothing happens before the presenter exists.
     */
    @Override
    public void playingPosition(int position) {
        if (null == presenter) {
            return;
        }
        int playingPosition = presenter.getPlayingPosition();
        mWindow.setPlayingPosition(playingPosition);
    }

    /**
     * Hides the empty page first, then leaves "qplay" to onSongChanged. A track without a title
     * changes nothing else. "xmly" and "radio" show the artist or an empty string, "xmly" also
     * syncs the favourite icon, and "local" shows the artist before loading the cover.
     */
    @Override
    public void playingInfo(boolean defaultCover) {
        tv_empty_page.setVisibility(View.GONE);
        if (isQQMusicPlay()) {
            return;
        }
        AudioInfo audioInfo = presenter.getAudioInfo();
        if (null != audioInfo && !TextUtils.isEmpty(audioInfo.getTitle())) {
            tv_name.setText(audioInfo.getTitle());
            totalLength = audioInfo.getDuration();
            if ("xmly".equals(getPlaySource()) || "radio".equals(getPlaySource())) {
                tv_src_name.setText(TextUtils.isEmpty(audioInfo.getArtist()) ? "" : audioInfo.getArtist());
                L.d(TAG(), "is_favourite = " + audioInfo.is_favourite());

                if ("xmly".equals(getPlaySource())) {
                    updateIsFavi(audioInfo.is_favourite());
                }

                loadCover();
            } else if ("local".equals(getPlaySource())) {
                tv_src_name.setText(audioInfo.getArtist());
                loadCover();
            } else if ("qplay".equals(getPlaySource())) {
                tv_src_name.setText(audioInfo.getArtist());
                if (defaultCover) {
                    showDefaultCover();
                } else {
                    loadCover();
                }
            }
        }
    }

    @Override
    public void refreshList(List<AudioInfo> audioInfos) {
        if (null == audioInfos) {
            return;
        }
        mWindow.refreshAdapterList(audioInfos);
    }

    /**
     * Progress updates for a non-"qplay" source. While a delayed seek is pending they are dropped,
     * so the ring and text keep the seek target instead of jumping back to the old position. Radio
     * always keeps the ring at 0.
     */
    @Override
    public void playingProgress(long progress, int maxProgress) {
        if (isQQMusicPlay()) {
            return;
        }

        L.v(TAG(), "playingProgress: " + progress);

        if (mRealSeekRunnable.isRunning()) {
            L.d(TAG(), "mRealSeekRunnable is running");
            return;
        }

        if (presenter.isRadioPlay()) {
            setCircleProgress(0);
        } else {
            setCircleProgress((int) progress);
        }

        currentLength = progress;
        setProgressTxt((int) currentLength, totalProgress);
    }

    /**
     * Stores the new length as the text total. Radio gets a ring maximum of 0, so the ring shows
     * no progress for live streams.
     */
    @Override
    public void playingTotalLength(long length) {
        if (isQQMusicPlay()) {
            return;
        }
        L.v(TAG(), "playingTotalLength->length=" + length);
        totalProgress = (int) length;
        if (presenter.isRadioPlay()) {
            vCircleProgress.setMax(0);
        } else {
            vCircleProgress.setMax(totalProgress);
        }
    }

    @Override
    public void playingBufferProgress(int maxProgress) {

    }

    @Override
    public void setLoadingMoreList(int state) {

    }

    /**
     * Posted through the main handler so the toast runs on the UI thread. Only code -1 shows the
     * stander_network_avoid message; other codes are ignored.
     */
    @Override
    public void loadNoMore(int code) {
        mHandler.post(() -> {
            if (code == -1) {
                Toast.makeText(getContext(), R.string.stander_network_avoid, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the mode icon for sources other than "qplay" and "radio". A model other than Order,
     * Single or Random leaves the icon unchanged.
     */
    @Override
    public void playingModel(MusicPlaying.MusicPlayModel model, String playingListName) {
        if (!"qplay".equals(getPlaySource()) && !"radio".equals(getPlaySource())) {
            Theme theme = getTheme();
            if (model == MusicPlaying.MusicPlayModel.Order) {
                img_model.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_sequence));
            } else if (model == MusicPlaying.MusicPlayModel.Single) {
                img_model.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_single));
            } else if (model == MusicPlaying.MusicPlayModel.Random) {
                img_model.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_random));
            }
        }
    }

    /**
     * A completed list update rebuilds the screen state through init.
     */
    @Override
    public void updatePlayingListSuccess() {
        init();
    }

    /**
     * Once the presenter is ready, the play/pause icon is corrected if the service is already
     * playing.
     */
    @Override
    public void initSuccess() {
        if (MusicServiceManager.get().isPlaying()) {
            resume();
        }
    }

    @Override
    public void serverError() {

    }

    /**
     * "qplay" always shows the collection button here, while other sources keep the visibility
     * init chose. The flag is stored before repainting so that onThemeChanged and the voice
     * favourite checks see it.
     */
    @Override
    public void updateIsFavi(boolean isFavi) {
        if (isQQMusicPlay()) {
            mIvCollection.setVisibility(View.VISIBLE);
        }
        mCollected = isFavi;
        Theme theme = getTheme();
        mIvCollection.setImageDrawable(
                mCollected
                        ? theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_collected)
                        : theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_collect)
        );
    }

    @Override
    public String getStatFriendlyName() {
        return "音乐播放界面";
    }

    @Override
    public void onSettingChangeListener(String key, int value) {

    }

    @Override
    public boolean isActive() {
        return true;
    }

    /**
     * Re-sends the source to the presenter each time the screen returns. "qplay" asks the
     * presenter to replay QQConstant.CURRENT_PLAY_SONG into the UI, and other sources repaint via
     * playingInfo. The icon and the voice page domain are then refreshed.
     */
    @Override
    public void onResume() {
        super.onResume();
        L.d(TAG(), "MusicPlayingLayer-->onResume");
        presenter.updatePlaySource(getPlaySource());
        if (isQQMusicPlay()) {
            presenter.onSongChanged(QQConstant.CURRENT_PLAY_SONG, true);
        } else {
            playingInfo(false);
        }
        if (MusicServiceManager.get().isPlaying()) {
            resume();
        }
        // mvw
        MVWPresenter.getInstance().updatePageDomain();
    }

    /**
     * Hides whichever list window belongs to the source when it is open and the screen is not
     * super-wide, which with isSuperWide fixed to false means whenever it is open.
     */
    @Override
    public void onPause() {
        super.onPause();
        // 投屏和非超宽屏处理
        if (isQQMusicPlay()) {
            if (mQQWindow.getVisibility() == View.VISIBLE && !MusicPlayingLayer.isSuperWide()) {
                mQQWindow.setVisibility(View.GONE);
            }
        } else {
            if (mWindow.getVisibility() == View.VISIBLE && !MusicPlayingLayer.isSuperWide()) {
                mWindow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tears down in the reverse of onCreate. It also clears the presenter reference held by
     * MusicPlaying and removes all handler callbacks, so a pending seek or posted cover load never
     * runs against a destroyed screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != presenter) {
            presenter.destroy();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (null != musicPlaying) {
            musicPlaying.setPlayingPresenter(null);
        }
        mHandler.removeCallbacksAndMessages(null);
        // mvw
        MVWPresenter.getInstance().updatePageDomain();

        QQMusicApi.getInstance(getContext()).removeConnectListener(mConnectListener);
    }

    /**
     * Keeps the pause icon when the presenter still reports playing, or when the last status
     * change came from "MUSIC_SEEK", the label the seek helpers pass to playPause. This way the
     * short pause around a seek does not flash the play icon.
     */
    @Override
    public void pause(boolean isSuspend) {
        L.d(TAG(), "isSuspend == " + isSuspend);
        L.d(TAG(), "MusicPlayerStatusManager.getLastChangeStatFrom() == " + MusicPlayerStatusManager.getLastChangeStatFrom());
        if (presenter.isMusicPlaying() || TextUtils.equals(MusicPlayerStatusManager.getLastChangeStatFrom(), "MUSIC_SEEK")) {
            return;
        }
        Theme theme = getTheme();
        img_music_playpause.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_gatherhome_ic_play));
    }

    /**
     * Picks the icon from the presenter's actual state rather than assuming playback resumed.
     */
    @Override
    public void resume() {
        Theme theme = getTheme();
        if (presenter.isMusicPlaying()) {
            img_music_playpause.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_gatherhome_ic_pause));
        } else {
            img_music_playpause.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_gatherhome_ic_play));
        }
    }

    /**
     * Repaints title, artist and cover for "local", and the cover only for "xmly" and "radio";
     * other album sources leave the views alone. Example: the screen shows "xmly" while
     * MusicPlaying plays "local", so isSameType is false and the stored "xmly" album and track are
     * used instead of the live ones.
     */
    public void loadCover() {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying == null) {
            return;
        }
        boolean sameType = isSameType();
        AudioAlbum playingAudioAlbum;
        if (sameType) {
            playingAudioAlbum = musicPlaying.getPlayingAudioAlbum();
        } else {
            playingAudioAlbum = musicPlaying.getPlayingAudioAlbumByType(getPlaySource());
        }
        AudioInfo audio;
        if (sameType) {
            audio = musicPlaying.getPlayingAudioInfo();
        } else {
            audio = musicPlaying.getAudioInfoByType(getPlaySource());
        }
        if (playingAudioAlbum == null || audio == null) {
            L.e(TAG(), "playing audio is null");
            return;
        }

        L.i(TAG(), "playing audio is:" + audio.getTitle());
        if ("local".equals(playingAudioAlbum.getSource())) {
            tv_name.setText(audio.getTitle());
            tv_src_name.setText(audio.getArtist());
            CBMusicUtils.setLocalMusicCover(getContext(), img_music_cover, audio, true);
            return;
        }
        if ("xmly".equals(playingAudioAlbum.getSource()) || "radio".equals(playingAudioAlbum.getSource())) {
            showXMLYCover(audio);
        }
    }

    /**
     * EventBus string events, delivered on the main thread. Each branch compares the string
     * against one EventConstants value, and unknown strings are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String event) {
        if (EventConstants.DOWNLOAD_COMPLETE.VALUE.equals(event)) {
            presenter.refreshDownloadList();
        } else if (EventConstants.MUSIC_SPEECH_CHANGE_AUDIOLIST.VALUE.equals(event)) {
            // A voice-driven list change re-runs init. The presenter is re-initialised at
            // MusicPlaying's current position only when this screen's explicit source matches what
            // MusicPlaying is playing; otherwise only an error is logged.
            init();
            if (null != presenter && isSamePlaySourceWithMusicPlaying()) {
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if (null != musicPlaying) {
                    position = musicPlaying.getCurrentPosition();
                }
                presenter.init(getContext(), this, position);
            } else {
                if (null != presenter) {
                    L.e(TAG(), "is not same playSource with MusicPlaying");
                }
            }
        } else if (EventConstants.ON_GET_PIC_COMPLETE.VALUE.equals(event)) {
            // Posted instead of called directly, so the cover reload runs after the current event
            // dispatch completes.
            mHandler.post(this::loadCover);
        } else if (EventConstants.QQ_FAVOURITE_STATE_CHANGE.VALUE.equals(event)) {
            Theme theme = getTheme();
            // Flips the flag without reading any state, so each event is taken as exactly one
            // toggle; a missed or doubled event leaves the icon inverted.
            mCollected = !mCollected;
            mIvCollection.setImageDrawable(
                    mCollected
                            ? theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_collected)
                            : theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_collect)
            );
        } else if (EventConstants.QQ_ADD_FAVOURITE.VALUE.equals(event)) {
            // 之前未收藏，收藏动作成功
            if (mCollected) {
                return;
            }
            if (!"qplay".equals(getPlaySource())) {
                L.e(TAG(), "QQ_ADD_FAVOURITE wrong play type");
                return;
            }
            presenter.updateFavouriteState(true);
            Theme theme = getTheme();
            mCollected = true;
            mIvCollection.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_collected));
        } else if (EventConstants.QQ_REMOVE_FAVOURITE.VALUE.equals(event)) {
            // 之前已收藏，取消收藏成功
            if (!mCollected) {
                return;
            }
            if (!"qplay".equals(getPlaySource())) {
                L.e(TAG(), "QQ_ADD_FAVOURITE wrong play type");
                return;
            }
            presenter.updateFavouriteState(false);
            Theme theme = getTheme();
            mCollected = false;
            mIvCollection.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_collect));
        }
    }

    /**
     * Presenter errors are shown to the user as a toast carrying the given text.
     */
    @Override
    public void onError(String error) {
        MToast.show(getContext(), error);
    }

    /**
     * Only an empty list triggers work: init is re-run on the main thread through
     * updatePlayingListSuccess. A non-empty list changes nothing here.
     */
    @Override
    public void onlyRefreshList(final List<AudioInfo> audioInfos) {
        if (null == audioInfos) {
            return;
        }

        mHandler.post(() -> {
            if (audioInfos.size() == 0) {
                updatePlayingListSuccess();
            }
        });
    }

    /**
     * Integer form of the mode: 0 sequence, 1 single, and any other value random, matching the
     * mapping in onThemeChanged.
     */
    @Override
    public void onPlayModeChanged(int state) {
        Theme theme = getTheme();
        if (state == 0) {
            img_model.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_sequence));
        } else if (state == 1) {
            img_model.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_single));
        } else {
            img_model.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_random));
        }
    }

    /**
     * Remote-key mapping: left-down only records a statistic, left-up plays previous, right-down
     * toggles play/pause and right-up plays next. The four consume the key by returning true, and
     * each statistic is sent only from the success callback of the presenter action.
     */
    @Override
    public boolean onLeftDownKey(int keyCode) {
        MobclickAgent.onAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MUSIC_PALYER_MORE_F.toString());
        return true;
    }

    @Override
    public boolean onLeftUpKey(int keyCode) {
        presenter.setClickStatusListener(new ClickPlayStatusListener() {
            @Override
            public void clickPlaySuccess(AudioAlbum audioAlbum, AudioInfo audioInfo) {
                MobclickAgent.onAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MUSIC_PALYER_PRE_F.toString());
            }

            @Override
            public void clickPlayFail() {

            }
        });
        presenter.prevous("WRC_CLICK");
        return true;
    }

    @Override
    public boolean onRightDownKey(int keyCode) {
        presenter.setClickStatusListener(new ClickPlayStatusListener() {
            @Override
            public void clickPlaySuccess(AudioAlbum audioAlbum, AudioInfo audioInfo) {
                MobclickAgent.onAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MUSIC_PALYER_PLAYPAUSE_F.toString());
            }

            @Override
            public void clickPlayFail() {

            }
        });
        presenter.pauseOrResume("WRC_CLICK", 2);
        return true;
    }

    @Override
    public boolean onRightUpKey(int keyCode) {
        presenter.setClickStatusListener(new ClickPlayStatusListener() {
            @Override
            public void clickPlaySuccess(AudioAlbum audioAlbum, AudioInfo audioInfo) {
                MobclickAgent.onAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MUSIC_PALYER_NEXT_F.toString());
            }

            @Override
            public void clickPlayFail() {

            }
        });
        presenter.next("WRC_CLICK");
        return true;
    }

    /**
     * Mini and centre keys are not handled here: false and -1 are returned without doing anything.
     */
    @Override
    public boolean onMiniLeftKey(int keyCode) {
        return false;
    }

    @Override
    public boolean onMiniRightKey(int keyCode) {
        return false;
    }

    @Override
    public int onCenterKey(int keyCode) {
        return -1;
    }

    @Override
    public int onMiniCenterKey(int keyCode) {
        return -1;
    }

    @Override
    public void onDisconnect() {

    }


    /**
     * Only the QQ list window reacts to playing-list changes here; the generic window is refreshed
     * through refreshList and init.
     */
    @Override
    public void onPlayListChanged() {
        if (mQQWindow != null) {
            mQQWindow.onPlayListChanged();
        }
    }

    /**
     * Resets ring and text to 0 for a new non-"qplay" track until fresh progress arrives.
     */
    @Override
    public void onPlayNewSong() {
        if (isQQMusicPlay()) {
            return;
        }
        setCircleProgress(0);
        setProgressTxt(0, 0);
    }

    /**
     * @param song 播放的歌曲体
     */
    @Override
    public void onSongChanged(Data.Song song) {
        // Only "qplay" uses this path. A null song is logged and ignored, a missing singer blanks
        // the artist, a missing album shows the default cover, and the QQ list window is told to
        // follow the new song.
        if (!isQQMusicPlay()) {
            return;
        }
        if (song == null) {
            L.e(TAG(), "song is null");
            return;
        }
        L.d(TAG(), "playingInfo(QQ) : " + song.getTitle());
        tv_name.setText(song.getTitle());
        if (song.getSinger() == null) {
            tv_src_name.setText("");
        } else {
            tv_src_name.setText(song.getSinger().getTitle());
        }
        if (song.getAlbum() == null) {
            showDefaultCover();
        } else {
            showQQMusicCover(song.getAlbum().getCoverUri());
        }
        mQQWindow.onSongChanged();
    }

    /**
     * For "qplay" only: state 4 shows the pause icon and, for radio playback, zeroes the ring;
     * every other state shows the play icon.
     */
    @Override
    public void onStateChanged(int state) {
        if (!isQQMusicPlay()) {
            return;
        }
        L.i(TAG(), "onStateChanged->" + state);
        Theme theme = getTheme();
        switch (state) {
            case 4:
                img_music_playpause.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_gatherhome_ic_pause));

                if (null != vCircleProgress && presenter.isRadioPlay()) {
                    setCircleProgress(0);
                }
                break;
            default:
                img_music_playpause.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_gatherhome_ic_play));
                break;
        }
    }

    /**
     * Updates the position, then the ring (0 for radio), then the lyric line, which replaces the
     * title, and finally the progress text, all from the same millisecond value.
     */
    @Override
    public void onCurrentTimeGet(int currentMs) {
        this.currentLength = currentMs;
        L.i(TAG(), "onCurrentTimeGet : time = " + currentLength);
        if (presenter.isRadioPlay()) {
            setCircleProgress(0);
        } else {
            setCircleProgress((int) currentLength);
        }
        setCurrentLyric((int) currentLength);
        setProgressTxt((int) currentLength, totalProgress);
    }

    /**
     * The ring maximum is reset on every call, but the text and ring are redrawn only when the
     * total changed. Example: a previous total of 0 and a new 200000 redraws the text with 200000
     * as the right-hand value.
     */
    @Override
    public void onTotalTimeGet(int totalMs) {
        L.i(TAG(), "onTotalTimeGet : time = " + totalMs);
        if (presenter.isRadioPlay()) {
            vCircleProgress.setMax(0);
        } else {
            vCircleProgress.setMax(totalMs);
        }
        if (totalProgress != totalMs) {
            this.totalProgress = totalMs;
            setProgressTxt((int) currentLength, totalProgress);
            setCircleProgress((int) currentLength);
        }
    }

    /**
     * Each timer tick asks the presenter for the current playback time.
     */
    @Override
    public void onTimerSchedule() {
        presenter.getCurrentTime();
    }

    /**
     * Debounced seek: setParameter stores the target and marks the seek pending, and run seeks,
     * resumes with "BTN_CLICK" and clears the mark. While pending, playingProgress ignores
     * updates. seekForward also clears the mark when it skips to the next track instead.
     */
    private class RealSeekRunnable implements RunnableWithParameter<Long> {

        private long mLength;
        private boolean mIsRunning;

        public boolean isRunning() {
            return mIsRunning;
        }

        @Override
        public void run() {
            // Without a presenter or MusicPlaying the seek is skipped, but the pending mark is
            // still cleared, so progress updates are not blocked forever.
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (null != presenter && musicPlaying != null) {
                presenter.seekTo(mLength);
                musicPlaying.playResume("BTN_CLICK");
            }

            mIsRunning = false;
        }

        @Override
        public Long getParameter() {
            return mLength;
        }

        @Override
        public void setParameter(Long parameter) {
            mLength = parameter;
            mIsRunning = true;
        }
    }

    private final RealSeekRunnable mRealSeekRunnable = new RealSeekRunnable();

    /**
     * Handles only the rewind and forward buttons and is built with 0 where mSingleClickListener
     * uses 500. Both buttons require the screen's source to equal the presenter's current source,
     * and an open network, before seeking.
     */
    private final View.OnClickListener mQuickClickListener = new OnSingleClickListener(0) {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.layer_xmly_play_iv_rewind) {
                if (!TextUtils.equals(getPlaySource(), presenter.getCurrentPlaySource())) {
                    MToast.show(getContext(), R.string.music_source_not_xmly);
                    return;
                }

                if (!NetUtils.isOpenNetWork(getContext())) {
                    MToast.show(getContext(), R.string.stander_network_avoid);
                } else {
                    seekRewind();
                }
            } else if (v.getId() == R.id.layer_xmly_play_iv_forward) {
                if (!TextUtils.equals(getPlaySource(), presenter.getCurrentPlaySource())) {
                    MToast.show(getContext(), R.string.music_source_not_xmly);
                    return;
                }

                if (!NetUtils.isOpenNetWork(getContext())) {
                    MToast.show(getContext(), R.string.stander_network_avoid);
                } else {
                    seekForward();
                }
            }
        }

    };

    /**
     * Restores the forward button that seekForward disabled before skipping to the next track; it
     * is scheduled 500 ms later.
     */
    private void enableForwardClick() {
        mIvForward.setClickable(true);
    }

    /**
     * Skipping past the end of an "xmly" track first saves a skip history record (start and end
     * both now, 1 second played) and schedules an upload at 120. The next track is requested at
     * 60, so it is queued before the upload. The album and track ids go through Integer.parseInt,
     * so both must be numeric strings.
     */
    private void forwardNext() {
        L.d(TAG(), "forwardNext");

        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (null != musicPlaying) {
            AudioInfo audioInfo = musicPlaying.getPlayingAudioInfo();
            if ("xmly".equalsIgnoreCase(getPlaySource())
                    && "xmly".equalsIgnoreCase(audioInfo.getType())) {
                HistoryPlayRecord record = new HistoryPlayRecord();
                record.setAlbum_id(Integer.parseInt(audioInfo.getAlbumId()));
                record.setTrack_id(Integer.parseInt(audioInfo.getId()));
                record.setStarted_at(System.currentTimeMillis());
                record.setEnded_at(System.currentTimeMillis());
                record.setPlayed_secs(1);
                record.setContent_type(1);
                XMLYPlayingCallback.get().saveSkipPlayRecord(record);
                CBThreadPoolExecutor.runOnMainThread(() -> MusicSource.get()
                        .uploadHistory()
                        .subscribe(new SingleObserver<Boolean>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                            }

                            @Override
                            public void onSuccess(Boolean aBoolean) {

                            }

                            @Override
                            public void onError(Throwable e) {

                            }
                        }), 120);
            }
        }
        CBThreadPoolExecutor.runOnMainThread(() -> presenter.next("BTN_CLICK"), 60);
    }

    /**
     * Steps 15000 ms forward from currentLength. Example: at 100000 of 180000 the target is
     * 115000, which becomes the seek. At 170000 the target 185000 is past the end, so a non-Single
     * mode skips to the next track and Single mode seeks to 1.
     */
    private void seekForward() {
        long targetLength = currentLength + 15000;
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        // An "xmly" track with an empty play URL that is neither free nor authorised is not
        // seeked; it is handed to startPlayAudioInfo instead. seekRewind repeats the same check.
        if ("xmly".equals(musicPlaying.getCurrentMusicType())
                && musicPlaying.getMPlayingAudioInfo().getPlay_url().isEmpty()
                && !musicPlaying.getMPlayingAudioInfo().is_free()
                && !musicPlaying.getMPlayingAudioInfo().isIs_authorized()) {
            musicPlaying.startPlayAudioInfo("seekForward");
            return;
        }
        if (targetLength >= totalLength) {
            if (musicPlaying.getPlayModel() != MusicPlaying.MusicPlayModel.Single) {
                mIvForward.setClickable(false);


                // Cancels any pending seek and clears its mark before skipping, so a stale seek
                // cannot run against the next track.
                mHandler.removeCallbacks(mRealSeekRunnable);
                mRealSeekRunnable.mIsRunning = false;

                forwardNext();
                CBThreadPoolExecutor.runOnMainThread(this::enableForwardClick, 500);
                return;
            }
            targetLength = 1;
        }

        L.d(TAG(), "seekForward currentLength = " + currentLength);

        // The target is written to currentLength and shown immediately, while the real seek waits
        // 500 ms. Each new tap cancels the previous post, so three quick taps from 60000 end in
        // one seek to 105000.
        currentLength = targetLength;
        if (null != presenter) {
            mRealSeekRunnable.setParameter(targetLength);
            mHandler.removeCallbacks(mRealSeekRunnable);
            // Playback is paused with the "MUSIC_SEEK" label before the delayed seek;
            // RealSeekRunnable.run resumes it after seeking.
            musicPlaying.playPause("MUSIC_SEEK");
            mHandler.postDelayed(mRealSeekRunnable, 500);
            setProgressTxt((int) currentLength, totalProgress);

            setCircleProgress((int) currentLength);
        }
    }

    /**
     * Steps 15000 ms back and clamps at the start. Example: at 10000 the target -5000 becomes 0.
     * It then follows the same pause, delayed seek and immediate display as seekForward.
     */
    private void seekRewind() {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if ("xmly".equals(musicPlaying.getCurrentMusicType())
                // 同seek forward
                && musicPlaying.getMPlayingAudioInfo().getPlay_url().isEmpty()
                && !musicPlaying.getMPlayingAudioInfo().is_free()
                && !musicPlaying.getMPlayingAudioInfo().isIs_authorized()) {
            musicPlaying.startPlayAudioInfo("seekForward");
            return;
        }
        long targetLength = currentLength - 15000;
        if (targetLength < 0) {
            targetLength = 0;
        }
        currentLength = targetLength;
        if (null != presenter) {
            mRealSeekRunnable.setParameter(targetLength);
            mHandler.removeCallbacks(mRealSeekRunnable);
            musicPlaying.playPause("MUSIC_SEEK");
            mHandler.postDelayed(mRealSeekRunnable, 500);
            setProgressTxt((int) currentLength, totalProgress);

            setCircleProgress((int) currentLength);
        }
    }

    private void setCircleProgress(int progress) {
        vCircleProgress.setProgress(progress);
    }

    /**
     * Looks up the lyric by whole seconds. For example 65400 ms asks for second 65. An empty lyric
     * leaves the title as it is, and an identical line is not set again, so the marquee does not
     * restart.
     */
    private void setCurrentLyric(int progress) {
        String lyric = presenter.getLyricFromTime(progress / 1000);
        if (!TextUtils.isEmpty(lyric)) {
            if (tv_name.getText() != null) {
                if (lyric.equals(tv_name.getText().toString())) {
                    return;
                }
            }
            L.i(TAG(), "current lyric  = " + lyric);
            tv_name.setText(lyric);
        }
    }

    /**
     * Mode changes are allowed only while the mode button is visible; otherwise the toast "不支持该操作"
     * (operation not supported) is shown.
     */
    private void setPlayMode(MusicPlaying.MusicPlayModel model) {
        if (img_model.getVisibility() == View.VISIBLE) {
            presenter.switchModel(model);
        } else {
            MToast.show(getContext(), "不支持该操作");
        }
    }

    /**
     * Text shown as "current/total", each half formatted by MusicUtils.convertMusicDur2Time.
     */
    private void setProgressTxt(int musicProgress, int totalProgress) {
        L.v(TAG(), "setProgressTxt() progress: " + musicProgress + " totalProgress: " + totalProgress);
        tv_progress.setText(String.format("%s/%s", MusicUtils.convertMusicDur2Time(musicProgress), MusicUtils.convertMusicDur2Time(totalProgress)));
    }

    private void showQQMusicCover(String coverUri) {
        Glide.with(getContext())
                .load(coverUri)
                .apply(mRequestBuilder)
                .into(img_music_cover);
    }

    /**
     * Loads the transparent colour resource through the shared options, which replaces any
     * previous cover with an empty one.
     */
    private void showDefaultCover() {
        Glide.with(getContext())
                .load(android.R.color.transparent)
                .apply(mRequestBuilder)
                .into(img_music_cover);
    }

    /**
     * Prefers the track cover and falls back to the album cover when it is empty. Any exception
     * while starting the load shows the default cover instead.
     */
    private void showXMLYCover(AudioInfo audioInfo) {
        try {
            String albumPict = audioInfo.getCover();
            Glide.with(getContext())
                    .load(TextUtils.isEmpty(albumPict) ? audioInfo.getAlbumCover() : albumPict)
                    .apply(mRequestBuilder)
                    .into(img_music_cover);
        } catch (Exception e) {
            showDefaultCover();
        }
    }

    /**
     * Resets progress and the generic list window for sources other than "qplay"; the "qplay"
     * views are left as they are.
     */
    @Override
    public void clearAllStatus() {
        if (!isQQMusicPlay()) {
            setCircleProgress(0);
            setProgressTxt(0, 0);
            mWindow.clearAllStatus();
        }
    }

    /**
     * Main click dispatcher, built with 500. For a non-"qplay" source with an empty list, the
     * mode, previous, next and play/pause buttons only toast empty_music_list and reset the mode
     * icon. Nothing happens without a MusicPlaying.
     */
    private final OnSingleClickListener mSingleClickListener = new OnSingleClickListener(500) {
        @Override
        public void onSingleClick(View v) {
            if ((v.getId() == R.id.iv_model || v.getId() == R.id.img_music_prev || v.getId() == R.id.img_music_next || v.getId() == R.id.img_music_playpause)
                    && !isQQMusicPlay() && presenter.getPlayingList().isEmpty()) {
                Theme theme = getTheme();
                img_model.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_sequence));
                MToast.show(getContext(), R.string.empty_music_list);
                return;
            } else if (MusicPlayingManager.get().getMusicPlaying() == null) {
                return;
            }
            AudioAlbum album;
            // Reads the stored playing album for the source, using the qplay, xmly or radio key,
            // or the generic key for anything else. A parse exception aborts the click, and a null
            // album aborts it for every source except "qplay".
            try {
                if (TextUtils.equals(getPlaySource(), "qplay")) {
                    album = GsonUtils.fromJson(SpMusicUtil.getString(getContext(), "SP_QQ_PLAYING_ALBUM", ""), AudioAlbum.class);
                } else if (TextUtils.equals(getPlaySource(), "xmly")) {
                    album = GsonUtils.fromJson(SpMusicUtil.getString(getContext(), "SP_XMLY_PLAYING_ALBUM", ""), AudioAlbum.class);
                } else if (TextUtils.equals(getPlaySource(), "radio")) {
                    album = GsonUtils.fromJson(SpMusicUtil.getString(getContext(), "SP_RADIO_PLAYING_ALBUM", ""), AudioAlbum.class);
                } else {
                    album = GsonUtils.fromJson(SpMusicUtil.getString(getContext(), "SP_PLAYING_ALBUM", ""), AudioAlbum.class);
                }
            } catch (Exception e) {
                return;
            }
            if (null == album && !isQQMusicPlay()) {
                return;
            }
            if (v.getId() == R.id.img_music_next) {
                presenter.next("BTN_CLICK");
            } else if (v.getId() == R.id.img_music_prev) {
                presenter.prevous("BTN_CLICK");
            } else if (v.getId() == R.id.iv_model) {
                // The mode button cycles to the next model in the presenter, which reports back
                // through the playing-model callbacks to repaint the icon.
                presenter.switchNextModel();
                resetClickTime();
            } else if (v.getId() == R.id.img_music_playpause) {
                presenter.pauseOrResume("BTN_CLICK", 2);
            } else if (v.getId() == R.id.layer_xmly_play_iv_col) {
                presenter.addOrCancelCollection();
            } else if (v.getId() == R.id.layer_xmly_play_iv_rewind) {
                if (!TextUtils.equals(getPlaySource(), presenter.getCurrentPlaySource())) {
                    MToast.show(R.string.music_source_not_xmly);
                    return;
                }

                if (!NetUtils.isOpenNetWork(getContext())) {
                    MToast.show(getContext(), R.string.stander_network_avoid);
                } else {
                    seekRewind();
                }
            } else if (v.getId() == R.id.layer_xmly_play_iv_forward) {
                if (!TextUtils.equals(getPlaySource(), presenter.getCurrentPlaySource())) {
                    MToast.show(getContext(), R.string.music_source_not_xmly);
                    return;
                }

                if (!NetUtils.isOpenNetWork(getContext())) {
                    MToast.show(getContext(), R.string.stander_network_avoid);
                } else {
                    seekForward();
                }
            } else if (v.getId() == R.id.rl_play_list || v.getId() == R.id.fl_list_switcher) {
                // The list button or list switcher opens the QQ window for "qplay"; otherwise it
                // refreshes the generic window for the source, scrolls it, and shows it.
                if (isQQMusicPlay()) {
                    mQQWindow.setVisibility(View.VISIBLE);
                } else {
                    mWindow.refreshDataAndSmoothScrollTo(getPlaySource());
                    mWindow.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Only reacts during radio playback: the ring switches to buffering and the play icon is set
     * from the resource directly rather than through the theme.
     */
    @Override
    public void onHlsException() {
        if (vCircleProgress != null) {
            if (presenter.isRadioPlay()) {
                L.d(TAG(), " onHlsException, buffering");
                vCircleProgress.buffering();
                img_music_playpause.setImageResource(R.drawable.theme_ivi_gatherhome_ic_play);
            }
        }
    }

    /**
     * An open list window of the current source is closed first and the key is consumed. Only when
     * none is open does the back key reach the base layer.
     */
    @Override
    public boolean onBackPressed() {
        // 展示状态下优先判断是否要收起列表弹框
        if (isQQMusicPlay()) {
            if (mQQWindow.getVisibility() == View.VISIBLE) {
                if (!MusicPlayingLayer.isSuperWide()) {
                    mQQWindow.setVisibility(View.GONE);
                    return true;
                }
            }
        } else {
            if (mWindow.getVisibility() == View.VISIBLE) {
                if (!MusicPlayingLayer.isSuperWide()) {
                    mWindow.setVisibility(View.GONE);
                    return true;
                }
            }
        }
        return super.onBackPressed();
    }

    /**
     * Fixed phrases registered for voice recognition on this page. Some, such as the ordering
     * phrases, match no pattern in mvwSuccess and reach it only through the fall-through to a
     * visible list window.
     */
    @Override
    public List<String> getMvwWords() {
        return Arrays.asList(
                "顺序播放",
                "列表循环",
                "随机播放",
                "乱序播放",
                "单曲循环",

                "收藏歌曲",
                "收藏音乐",
                "加入收藏",

                "取消收藏",

                "后退十五秒",
                "快进十五秒",

                "上一台",
                "下一台",

                "正序排列",
                "倒序排列",

                // 切换节目
                "换个节目",

                "退出音乐",
                "关闭音乐"
        );
    }

    /**
     * Business types this page declares to the voice layer.
     */
    @Override
    public String[] getBizTypes() {
        return new String[]{"qqmusic_player", "ximalaya_player", "audio_player", "ximalaya_list", "localmusic_player"};
    }

    /**
     * Patterns are tested in a fixed order and the first full match wins. Most matches return true
     * even when no action is taken, such as STOP while already paused. Text matching nothing here
     * goes to a visible list window, the generic one first, and otherwise false is returned.
     */
    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor processor) {
        L.e(TAG(), "text ==  " + text);
        // 退出或者关闭音乐类
        if (EXIT_MUSIC.matcher(text).matches()) {
            // Exit pauses only while playing, then pops every layer.
            if (MusicPlayerStatusManager.isOriginalPlaying()) {
                presenter.pauseOrResume("BTN_CLICK", 2);
            }
            LayerManager.get().popAll();
            return true;
        }
        // 返回上一级
        if (BACK.matcher(text).matches()) {
            // BACK is checked before CLOSE_PLAY_LIST, so text matching both clicks the title view
            // instead of closing a list. The click is posted to run on the view's UI thread.
            vTitleView.post(vTitleView::performClick);
            return true;
        }
        // 暂停音乐类
        if (STOP.matcher(text).matches()) {
            // Clicking play/pause only while playing keeps the stop phrase from resuming playback;
            // PLAY below does the reverse. Both go through mSingleClickListener and its empty-list
            // guard.
            if (MusicPlayerStatusManager.isOriginalPlaying()) {
                img_music_playpause.post(img_music_playpause::performClick);
            }
            return true;
        }
        // 播放音乐类
        if (PLAY.matcher(text).matches()) {
            if (!MusicPlayerStatusManager.isOriginalPlaying()) {
                img_music_playpause.post(img_music_playpause::performClick);
            }
            return true;
        }
        // 切歌
        if (NEXT.matcher(text).matches()) {
            // A non-empty message from MusicTipsForSpeechUtils.isSingleSong blocks the skip and is
            // shown as a toast instead; PREVIOUS follows the same rule.
            String errMsg = MusicTipsForSpeechUtils.isSingleSong();
            if (TextUtils.isEmpty(errMsg)) {
                img_music_next.post(img_music_next::performClick);
            } else {
                MToast.show(getContext(), errMsg);
            }
            return true;
        }
        if (PREVIOUS.matcher(text).matches()) {
            String errMsg = MusicTipsForSpeechUtils.isSingleSong();
            if (TextUtils.isEmpty(errMsg)) {
                img_music_prev.post(img_music_prev::performClick);
            } else {
                MToast.show(getContext(), errMsg);
            }
            return true;
        }
        // 收藏歌曲
        if (FAVOR.matcher(text).matches()) {
            // Clicks the collection button only when the flag says uncollected, so repeating the
            // phrase does not toggle the favourite off; UNFAVOR is the mirror. A hidden button
            // gives the "operation not supported" toast.
            if (mIvCollection.getVisibility() == View.VISIBLE) {
                if (!mCollected) {
                    mIvCollection.post(mIvCollection::performClick);
                }
            } else {
                MToast.show(getContext(), "不支持该操作");
            }
            return true;
        }
        if (UNFAVOR.matcher(text).matches()) {
            if (mIvCollection.getVisibility() == View.VISIBLE) {
                if (mCollected) {
                    mIvCollection.post(mIvCollection::performClick);
                }
            } else {
                MToast.show(getContext(), "不支持该操作");
            }
            return true;
        }
        // Each loop-mode phrase first asks MusicTipsForSpeechUtils.getLoopString, with its own
        // code and the text. A non-empty answer is shown as a toast, and an empty one switches the
        // mode through setPlayMode.
        if (PLAY_MODE_SINGLE_LOOP.matcher(text).matches()) {
            String errMsg = MusicTipsForSpeechUtils.getLoopString(22, text);
            if (TextUtils.isEmpty(errMsg)) {
                setPlayMode(MusicPlaying.MusicPlayModel.Single);
            } else {
                MToast.show(getContext(), errMsg);
            }
            return true;
        }
        if (PLAY_MODE_ORDER.matcher(text).matches()) {
            String errMsg = MusicTipsForSpeechUtils.getLoopString(23, text);
            if (TextUtils.isEmpty(errMsg)) {
                setPlayMode(MusicPlaying.MusicPlayModel.Order);
            } else {
                MToast.show(getContext(), errMsg);
            }
            return true;
        }
        if (PLAY_MODE_RANDOM.matcher(text).matches()) {
            String errMsg = MusicTipsForSpeechUtils.getLoopString(25, text);
            if (TextUtils.isEmpty(errMsg)) {
                setPlayMode(MusicPlaying.MusicPlayModel.Random);
            } else {
                MToast.show(getContext(), errMsg);
            }
            return true;
        }
        // Opening the list succeeds only through a visible list switcher; otherwise the text falls
        // through to the list-window checks at the end.
        if (OPEN_PLAY_LIST.matcher(text).matches()) {
            if (null != vListSwitch && vListSwitch.getVisibility() == View.VISIBLE) {
                vListSwitch.post(vListSwitch::performClick);
                return true;
            }
        } else if (CLOSE_PLAY_LIST.matcher(text).matches()) {
            if (mQQWindow.getVisibility() == View.VISIBLE) {
                mQQWindow.setVisibility(View.GONE);
            }
            if (mWindow.getVisibility() == View.VISIBLE) {
                mWindow.setVisibility(View.GONE);
            }
            return true;
        } else if (REWIND_15S.matcher(text).matches()) {
            // The rewind and forward phrases click the buttons, which run mQuickClickListener's
            // source and network checks. Without a visible button the phrase is only logged, but
            // it is still consumed.
            if (mIvRewind.getVisibility() == View.VISIBLE) {
                mIvRewind.post(mIvRewind::performClick);
            } else {
                L.d(TAG(), "only visible for rewind");
            }
            return true;
        } else if (FAST_FORWARD_15S.matcher(text).matches()) {
            if (mIvForward.getVisibility() == View.VISIBLE) {
                mIvForward.post(mIvForward::performClick);
            } else {
                L.d(TAG(), "only visible for forward");
            }
            return true;
        }
        // Unmatched text is offered to a visible list window, the generic one before the QQ one,
        // which decides the result.
        if (null != mWindow && mWindow.getVisibility() == View.VISIBLE) {
            return mWindow.mvwSuccess(text, processor);
        }
        if (null != mQQWindow && mQQWindow.getVisibility() == View.VISIBLE) {
            return mQQWindow.mvwSuccess(text, processor);
        }
        return false;
    }

}
