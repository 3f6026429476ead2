/*
 * Shows a compact playback bar (cover, title, previous, play/pause and next controls, and a
 * progress strip) for one music source, which is read from the view's "source" attribute. For the
 * "local", "xmly" and "radio" sources, the current track, the queue and the progress percent come
 * from JSON and ints stored in shared preferences under source-specific keys. For "qplay", display
 * state comes from listener callbacks (song, state and time) and from static fields on QQConstant.
 * Taps and recognised voice phrases pass through isPlayListNotEmpty and are then forwarded to
 * MirrorPlayBarPresenter with a trigger tag. Attaching registers the theme listener and posts the
 * presenter's init; detaching unregisters it and destroys the presenter.
 */
package net.fennora.sytaren.music.ui.mirror;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.tencent.qqmusic.third.api.contract.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.manager.MusicServiceManager;
import net.fennora.sytaren.music.presenter.MirrorPlayBarPresenter;
import net.fennora.sytaren.music.qplay.QPlayConstants;
import net.fennora.sytaren.music.qq.QQConstant;
import net.fennora.sytaren.music.qq.QQMusicController;
import net.fennora.sytaren.music.speech.MusicTipsForSpeechUtils;
import net.fennora.sytaren.music.utils.CBMusicUtils;
import net.fennora.sytaren.music.view.IPlaying;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;

import org.greenrobot.eventbus.EventBus;

/**
 * Description:车机播放栏
 */

public class MirrorPlayBar extends FrameLayout implements IPlaying, OnThemeChangedListener, IVoiceController {

    public static final String TAG = "MirrorPlayBar";

    /**
     * Clickable containers around the control icons. Voice commands call performClick on them, so
     * spoken and tapped commands share the same listener and its checks.
     */
    private View flPre;
    private View flPlayPause;
    private View flNext;

    /**
     * 所属音乐页面（喜马拉雅，本地音乐，电台，QQ音乐）
     */
    private final String mMusicSource;
    /**
     * 处理逻辑
     */
    private MirrorPlayBarPresenter mPresenter;
    /**
     * 车机专辑封面、上一首、暂停/播放、下一首 View
     */
    private ImageView mPlayToolCoverIv,
            mPlayToolPreIv,
            mPlayToolPausePlayIv,
            mPlayToolNextIv;
    /**
     * playbar 界面歌曲名字，歌手名字
     */
    private TextView mAudioTitleTv,
            mAudioAuthorTv;
    /**
     * 分割线，Bar 根布局
     */
    private View mLine, mRootView;
    /**
     * 播放进度条
     */
    private ImageView vProgress;
    /**
     * 点击事件
     */
    private OnSingleClickListener mClickListener = new OnSingleClickListener() {
        // Every branch first calls isPlayListNotEmpty. That call can show a toast, post an event
        // or start a list fetch, so a tap may have a visible effect even when nothing is forwarded
        // to the presenter.
        @Override
        public void onSingleClick(View v) {
            int id = v.getId();
            if (id == R.id.view_root_mirror_play_bar) { // 根布局点击
                if (isPlayListNotEmpty()) {
                    mPresenter.toPlayHome();
                }
            } else if (id == R.id.fl_playtool_pre) { // 上一首点击
                if (isPlayListNotEmpty()) {
                    L.d(TAG, "MirrorPlayBar click pre: " + MusicPlayerStatusManager.isOriginalPlaying());
                    // "BTN_CLICK" tells the presenter where the command came from. Voice commands
                    // also arrive with this tag, because they go through performClick.
                    mPresenter.prevous("BTN_CLICK");
                }
            } else if (id == R.id.fl_playtool_playpause) { // 播放/暂停点击
                if (isPlayListNotEmpty()) {
                    L.d(TAG, "MirrorPlayBar click play or pause: " + MusicPlayerStatusManager.isOriginalPlaying());
                    mPresenter.pauseOrResume("BTN_CLICK");
                }
            } else if (id == R.id.fl_playtool_next) { // 下一首点击
                if (isPlayListNotEmpty()) {
                    L.d(TAG, "MirrorPlayBar click next: " + MusicPlayerStatusManager.isOriginalPlaying());
                    mPresenter.next("BTN_CLICK");
                }
            }
        }
    };
    /**
     * QQ音乐总时间
     */
    private int mQQTotalTime = 0;

    public MirrorPlayBar(Context context) {
        this(context, null);
    }

    public MirrorPlayBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorPlayBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // If the attribute is absent, mMusicSource is null. Every source comparison then fails, so
        // lookups return null, an empty list or 0, and no SP key is ever used.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MirrorPlayBar);
        mMusicSource = a.getString(R.styleable.MirrorPlayBar_source);
        a.recycle();
        // Runs only after mMusicSource is set, because init passes it to the presenter.
        init();
    }

    /**
     * 从本地SP中获取当前播放的歌曲信息
     */
    private AudioInfo getAudioInfo() {
        try {
            String key;
            // Only these three sources have an info key; "qplay" and any other value return null
            // here, since its data comes from callbacks instead.
            if (TextUtils.equals(mMusicSource, "local")) {
                key = "SP_PLAYING_INFO";
            } else if (TextUtils.equals(mMusicSource, "xmly")) {
                key = "SP_XMLY_PLAYING_INFO";
            } else if (TextUtils.equals(mMusicSource, "radio")) {
                key = "SP_RADIO_PLAYING_INFO";
            } else {
                return null;
            }

            String info = SpMusicUtil.getString(getContext(), key, null);
            AudioInfo audioInfo = GsonUtils.fromJson(info, AudioInfo.class);
            // Local music falls back to the live player when nothing is stored, but only when that
            // player's current type is "local". Otherwise it would show another source's track.
            if (audioInfo == null && TextUtils.equals(mMusicSource, "local")) { // SP中没有本地音乐数据时，从当前播放服务获取
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                // A null music type would throw here; the catch below turns that into a null
                // result.
                if (musicPlaying != null && musicPlaying.getCurrentMusicType().equals("local")) {
                    return musicPlaying.getPlayingAudioInfo();
                }
            }

            return audioInfo;
        } catch (Exception e) {
            L.e(TAG, e);
            return null;
        }
    }

    /**
     * 从本地SP读取播放队列
     */
    private List<AudioInfo> getAudioInfoList() {
        List<AudioInfo> audioInfoList = new ArrayList<>();
        try {
            String key;
            if (TextUtils.equals(mMusicSource, "local")) {
                key = "SP_PLAYING_LIST";
            } else if (TextUtils.equals(mMusicSource, "xmly")) {
                key = "SP_XMLY_PLAYING_LIST";
            } else if (TextUtils.equals(mMusicSource, "radio")) {
                key = "SP_RADIO_PLAYING_LIST";
            } else {
                // An unknown source yields the empty list, which isPlayListNotEmpty treats as "no
                // songs".
                return audioInfoList;
            }
            String string = SpMusicUtil.getString(getContext(), key, null);
            // The parsed result replaces the empty default, so callers check for null as well as
            // for an empty list.
            audioInfoList = GsonUtils.parseArray(string, AudioInfo.class);
            return audioInfoList;
        } catch (Exception e) {
            L.e(TAG, e);
            return audioInfoList;
        }
    }

    /**
     * 获取歌曲进度
     */
    private int getPlayProgress() {
        try {
            String key;
            // "radio" has no percent key and falls to the default, so a radio bar's progress
            // always reads 0.
            if (TextUtils.equals(mMusicSource, "local")) {
                key = "SP_PLAYING_INFO_PERCENT";
            } else if (TextUtils.equals(mMusicSource, "xmly")) {
                key = "SP_XMLY_PLAYING_INFO_PERCENT";
            } else {
                return 0;
            }
            // The stored value is treated as a percent; playingProgress clamps it to 0..100.
            return SpMusicUtil.getInt(getContext(), key, 0);
        } catch (Exception e) {
            L.e(TAG, e);
            return 0;
        }
    }


    private Theme getTheme() {
        return ThemeManager.get().getTheme(getContext());
    }

    @Override
    public String getStatFriendlyName() {
        return TAG;
    }

    /**
     * 初始化View
     */
    private void init() {
        L.d(TAG, "init->mMusicSource is:" + mMusicSource);
        // The layout is inflated into this view, so root and this are the same parent, and
        // findViewById on either finds the same children.
        View root = FrameLayout.inflate(getContext(), R.layout.view_mirror_play_bar, this);
        mRootView = root.findViewById(R.id.view_root_mirror_play_bar);

        mPlayToolCoverIv = root.findViewById(R.id.img_playtool_cover);
        mPlayToolPreIv = root.findViewById(R.id.img_playtool_pre);
        mPlayToolPausePlayIv = root.findViewById(R.id.img_playtool_playpause);
        mPlayToolNextIv = root.findViewById(R.id.img_playtool_next);
        mAudioTitleTv = root.findViewById(R.id.tv_audio_title);
        // The bar starts with the placeholder title until playingInfo or onSongChanged supplies a
        // track.
        mAudioTitleTv.setText(R.string.no_song);
        mAudioAuthorTv = root.findViewById(R.id.tv_audio_author);
        mRootView.setOnClickListener(mClickListener);

        flPre = findViewById(R.id.fl_playtool_pre);
        flPre.setOnClickListener(mClickListener);

        flPlayPause = findViewById(R.id.fl_playtool_playpause);
        flPlayPause.setOnClickListener(mClickListener);

        flNext = findViewById(R.id.fl_playtool_next);
        flNext.setOnClickListener(mClickListener);

        vProgress = root.findViewById(R.id.view_progress);
        // The themed progress drawable is driven by its level, which playingProgress and
        // onThemeChanged set.
        vProgress.setImageDrawable(getTheme().drawable(getContext(), R.drawable.theme_mirror_play_bar_progress));

        // Created after the views are bound, because presenter callbacks update them.
        mPresenter = new MirrorPlayBarPresenter(getContext(), this, mMusicSource);

        // Runs only when the presenter is not on the QQ path and the playing source differs from
        // this view's source. It is posted so it runs after construction, and playingProgress then
        // reads the stored percent instead of the zero passed here.
        if (!mPresenter.isQQMusicPlay() && !mPresenter.isViewAndPlayingSourceSame()) { // 如果播放源和View类型不是同一个，设置为0
            post(() -> playingProgress(0, 0));
        }
    }

    /**
     * 当前View 对应的数据是不是当前播放的音乐数据（没有播放器时视为是）
     */
    private boolean isCurrentSource() {
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        if (playing != null) {
            // For example, with mMusicSource "local" and the active player on "xmly", this returns
            // false.
            return TextUtils.equals(playing.getCurrentMusicType(), mMusicSource);
        }
        // With no active player, this view is counted as the current source, so voice "play" still
        // checks the list and may click play.
        return true;
    }

    /**
     * 播放列表是不是为空
     */
    private boolean isPlayListNotEmpty() {
        if (mPresenter == null) {
            return false;
        }
        if (mPresenter.isQQMusicPlay()) {
            // When the connection is not ready, the command is dropped. Event 1604 is posted only
            // if the app is installed, and false is returned either way.
            if (!mPresenter.isConnected()) {
                if(QQMusicController.isAppInstalled())
                EventBus.getDefault().post(new EventCenter<>(1604, "play_bar"));
                return false;
            }
            // An empty static list triggers a fetch but still returns true, so the command
            // proceeds without waiting for the list.
            if (QQConstant.PLAY_LIST.isEmpty()) {
                mPresenter.getQPlayList();
            }
            return true;
        } else {
            List<AudioInfo> audioList = getAudioInfoList();
            if (audioList == null || audioList.size() <= 0) {
                // The toast appears on every blocked command, including voice commands and taps on
                // the root layout.
                MToast.show(getContext(), R.string.empty_music_list);
                return false;
            }
            return true;
        }
    }

    /**
     * 刷新播放歌曲信息
     */
    private void refreshAudioInfo() {

        AudioInfo info = getAudioInfo();

        L.d(TAG, "playingInfo() info: " + info);
        // A missing track or a blank title resets both the title and the cover. The author text
        // view is not changed on this path.
        if (info == null || TextUtils.isEmpty(info.getTitle())) {
            mAudioTitleTv.setText(R.string.no_song);
            showDefaultCover();
            return;
        }

        // Title and artist are joined with a hyphen, for example "Song-Singer"; without an artist
        // only "Song" is shown.
        mAudioTitleTv.setText(info.getTitle() + (TextUtils.isEmpty(info.getArtist()) ? "" : ("-" + info.getArtist())));
        if ("local".equals(mMusicSource)) {
            // Artwork is decoded off the main thread and the result is handed back to the main
            // thread for display.
            CBThreadPoolExecutor.runOnSubThread(() -> {
                try {
                    // A non-numeric id throws NumberFormatException, which the catch turns into
                    // the default cover. Null ids become 0.
                    int aid = (info.getAlbumId() != null) ? Integer.parseInt(info.getAlbumId()) : 0;
                    int id = (info.getId() != null) ? Integer.parseInt(info.getId()) : 0;
                    // The cache key combines song id and album id, for example id 12 and album 7
                    // give "12/7".
                    final String key = String.format("%s/%s", id, aid);
                    Bitmap bitmap = CBMusicUtils.getArtworkBitmap(getContext(), id, aid);
                    CBThreadPoolExecutor.runOnMainThread(() -> showLocalMusicCover(key, bitmap));
                } catch (Exception e) {
                    CBThreadPoolExecutor.runOnMainThread(this::showDefaultCover);
                }
            });
        } else if ("xmly".equals(mMusicSource) || "radio".equals(mMusicSource)) {
            // "xmly" and "radio" both load cover URLs; any other source leaves the cover as it
            // was.
            showXMLYCover(info);
        }
    }

    /**
     * 显示默认专辑封面
     */
    private void showDefaultCover() {
        L.ps(TAG,"showDefaultCover()->>>>");
        mPlayToolCoverIv.setImageDrawable(getTheme().drawable(getContext(), R.drawable.theme_ivi_music_cdcover_default));
    }

    /**
     * 显示本地音乐封面
     */
    private void showLocalMusicCover(final String key, Bitmap bitmap) {
        // 标记，返回的专辑与之前的相同，不处理
        Object tag = mPlayToolCoverIv.getTag();
        // Skips reloading when the same key is already shown. The tag is set only in setResource
        // below, so error or placeholder images never set it.
        if (tag instanceof String && ((String) tag).equalsIgnoreCase(key)) {
            L.w(TAG, "setLocalMusicCover() return because cover tag same");
            return;
        }
        // Glide is given an in-memory bitmap, not a URL. If loading fails, the themed default
        // cover is used as the error image.
        Glide.with(getContext()).asBitmap().load(bitmap).placeholder(R.drawable.transparent).error(getTheme().drawable(getContext(), R.drawable.theme_ivi_music_cdcover_default)).diskCacheStrategy(DiskCacheStrategy.ALL).into(new ImageViewTarget<Bitmap>(mPlayToolCoverIv) {
            @Override
            protected void setResource(Bitmap resource) {
                mPlayToolCoverIv.setImageBitmap(resource);
                mPlayToolCoverIv.setTag(key);
            }
        });
    }

    /**
     * 显示喜马拉雅音乐封面
     */
    private void showXMLYCover(AudioInfo info) {
        try {
            String cover = info.getCover();
            // The track's own cover wins; the album cover is used only when the track cover is
            // empty.
            String url = TextUtils.isEmpty(cover) ? info.getAlbumCover() : cover;
            // The application context is used, so the load is not tied to this view's context
            // lifecycle.
            Glide.with(getContext().getApplicationContext()).load(url).error(getTheme().drawable(getContext(), R.drawable.theme_ivi_music_cdcover_default)).into(mPlayToolCoverIv);
        } catch (Exception e) {
            showDefaultCover();
        }
    }


    @Override
    public void initSuccess() {
        Theme theme = getTheme();
        // Sets the play/pause icon from the service's state for this source. A later pause, resume
        // or onStateChanged call updates it again.
        boolean isPlaying = MusicServiceManager.get().isPlaying(mMusicSource);
        L.d(TAG, "initSuccess : isPlaying = " + isPlaying + "");
        if (isPlaying) {// 播放中
            mPlayToolPausePlayIv.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_gatherhome_ic_pause));
        } else { // 暂停
            mPlayToolPausePlayIv.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_gatherhome_ic_play));
        }
    }

    // 语音切换

    private final static Pattern OPEN_SCREEN_PLAYER = Pattern.compile("(打开)?(播放器|播放(页面|界面))");
    /**
     * Each pattern is used with matches(), so the whole recognised text must equal one
     * alternative. Extra words around a phrase make it fail.
     */
    private final static Pattern STOP = Pattern.compile("(停止播放)|(暂停音乐)|(我要暂停)|(暂停)");
    private final static Pattern PLAY = Pattern.compile("(播放音乐)|(播放歌曲)|(我要播放)|(播放)|(继续播放)|(开始播放)");
    private final static Pattern NEXT = Pattern.compile("(切歌)|(换首歌)|(下一曲)|(下一个)|(下一首)");
    private final static Pattern PREVIOUS = Pattern.compile("(上一个)|(上一曲)|(上一首)");

    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor mvwProcessInterceptor) {
        L.e(TAG, "text === " + text);
        boolean consumed = false;
        // Going through performClick routes the voice command through the same listener as a tap,
        // including the empty-list check.
        if (OPEN_SCREEN_PLAYER.matcher(text).matches()) {// 进入播放器页面
            mRootView.post(() -> mRootView.performClick());
            consumed = true;
        } else if (PLAY.matcher(text).matches()) {// 开始播放
            // Play is toggled only when nothing is playing or another source is active. Because
            // pauseOrResume toggles, clicking while this source is already playing would pause it.
            if (!MusicPlayerStatusManager.isOriginalPlaying() || !isCurrentSource()) {
                if (isPlayListNotEmpty()) {
                    // isPlayListNotEmpty runs here and again inside the click listener, so any
                    // fetch or event it triggers can happen twice.
                    flPlayPause.post(() -> flPlayPause.performClick());
                }
            }
            // The phrase is counted as handled even when no click was posted.
            consumed = true;
        } else if (NEXT.matcher(text).matches()) {// 下一首
            // A non-empty tip from isSingleSong is shown as a toast in place of skipping the
            // track.
            String singleSongTip = MusicTipsForSpeechUtils.isSingleSong();
            if (!TextUtils.isEmpty(singleSongTip)) {
                MToast.show(singleSongTip);
            } else if (isPlayListNotEmpty()) {
                flNext.post(() -> flNext.performClick());
            }
            consumed = true;
        } else if (PREVIOUS.matcher(text).matches()) {// 上一首
            String singleSongTip = MusicTipsForSpeechUtils.isSingleSong();
            if (!TextUtils.isEmpty(singleSongTip)) {
                MToast.show(singleSongTip);
            } else if (isPlayListNotEmpty()) {
                flPre.post(() -> flPre.performClick());
            }
            consumed = true;
        }
        // Text matching none of the checked patterns returns false and is left for other handlers.
        return consumed;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void playingModel(MusicPlaying.MusicPlayModel model, String playModel) {
    }

    @Override
    public void playingProgress(long currentPosition, int progress) {
        // Except on the QQ path, the passed progress is ignored and replaced with the stored
        // percent for this source.
        if (mPresenter != null && !mPresenter.isQQMusicPlay()) {
            progress = getPlayProgress(); // 非QQ音乐从SP中重新获取进度
        }
        if (progress > 100) {
            progress = 100;
        }
        if (progress < 0) {
            progress = 0;
        }

        L.d(TAG, "source:" + mMusicSource + ", progress:" + progress);
        if (vProgress != null) {
            Drawable drawable = vProgress.getDrawable();
            if (drawable != null) {
                // Drawable levels run from 0 to 10000, so a percent is multiplied by 100; for
                // example, 37 becomes level 3700.
                drawable.setLevel(progress * 100);
            }
        }
    }

    @Override
    public void playingBufferProgress(int percentage) {
    }

    @Override
    public void pause(boolean isExternal) {
        L.d(TAG, "pause method called");
        // The play icon is shown only if the service confirms this source stopped, so a pause
        // event from another source leaves the icon alone.
        if (!MusicServiceManager.get().isPlaying(mMusicSource)) {
            mPlayToolPausePlayIv.setImageDrawable(getTheme().drawable(getContext(), R.drawable.theme_ivi_gatherhome_ic_play));
        }
    }

    @Override
    public void resume() {
        L.d(TAG, "resume method called");
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        // After an HLS error with playback stopped, the play icon is kept. In every other case,
        // resume shows the pause icon.
        if (musicPlaying != null && musicPlaying.isHlsError() && !MusicServiceManager.get().isPlaying(mMusicSource)) {
            mPlayToolPausePlayIv.setImageDrawable(getTheme().drawable(getContext(), R.drawable.theme_ivi_gatherhome_ic_play));
        } else {
            mPlayToolPausePlayIv.setImageDrawable(getTheme().drawable(getContext(), R.drawable.theme_ivi_gatherhome_ic_pause));
        }
    }

    public void onActivityResume() {
        // First redraws the bar from stored or static data, then calls playingInfo on the active
        // player, if there is one.
        playingInfo(false);
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            musicPlaying.playingInfo();
        }
    }

    @Override
    public void playingPosition(int position) {
    }

    @Override
    public void playingTotalLength(long milli) {
    }

    @Override
    public void playingInfo(boolean isPlaying) {
        // For "qplay", the bar is redrawn from the static current song; if there is none, the
        // display is left unchanged.
        if (TextUtils.equals(mMusicSource, "qplay")) {
            if (QQConstant.CURRENT_PLAY_SONG != null) onSongChanged(QQConstant.CURRENT_PLAY_SONG);
            return;
        }
        refreshAudioInfo();
    }

    @Override
    public void loadNoMore(int error) {
    }

    @Override
    public void updateIsFavi(boolean isFavi) {
    }

    @Override
    public void onTimerSchedule() {
    }

    @Override
    public void onPlayListChanged() {
    }

    @Override
    public void refreshList(List<AudioInfo> list) {
    }

    @Override
    public void serverError() {
    }

    @Override
    public void setLoadingMoreList(int status) {
    }

    @Override
    public void updatePlayingListSuccess() {
    }

    @Override
    public void onPlayModeChanged(int playMode) {
    }

    @Override
    public void onlyRefreshList(List<AudioInfo> list) {
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Matched by removeThemeChangeListener in onDetachedFromWindow, so the listener is
        // registered only while the view is attached.
        ThemeManager.get().addThemeChangeListener(getContext(), this);
        if (mPresenter != null) {
            mPresenter.onAttachedToWindow();
            // Posted so that presenter init runs after attachment has finished.
            post(mPresenter::init);
        }
        post(() -> setVisibility(View.VISIBLE));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ThemeManager.get().removeThemeChangeListener(getContext(), this);
        if (mPresenter != null) {
            // The presenter is destroyed on every detach, but it is created only in the
            // constructor, so re-attaching reuses the destroyed presenter.
            mPresenter.onDetachedFromWindow();
            mPresenter.onDestroy();
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {

        mRootView.setBackgroundColor(theme.color(R.color.c_mini_bg));
        // Guarded because mLine may be null.
        if (mLine != null) {
            mLine.setBackgroundColor(theme.color(R.color.c_l2));
        }

        mAudioTitleTv.setTextColor(theme.color(R.color.c_t1));
        mAudioAuthorTv.setTextColor(theme.color(R.color.c_t14));

        mPlayToolPreIv.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_gatherhome_ic_prev));

        if (MusicServiceManager.get().isPlaying(mMusicSource)) {// 播放中
            mPlayToolPausePlayIv.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_gatherhome_ic_pause));
        } else { // 暂停
            mPlayToolPausePlayIv.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_gatherhome_ic_play));
        }

        mPlayToolNextIv.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_gatherhome_ic_next));

        // The current level is kept so that swapping in the new theme's drawable does not reset
        // the visible progress.
        int progressLevel = 0;
        Drawable drawableOld = vProgress.getDrawable();
        if (drawableOld != null) progressLevel = drawableOld.getLevel();
        vProgress.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_mirror_play_bar_progress));
        Drawable drawableNew = vProgress.getDrawable();
        if (drawableNew != null) drawableNew.setLevel(progressLevel);
        // Reloads the title and cover, so default and error covers pick up the new theme's
        // drawable.
        playingInfo(false);
        postInvalidate();
    }

    public void wlModeKeyPlay() {
        L.d(TAG, "wlModeKeyPlay() ->> mMusicSource: " + mMusicSource);
        boolean isPlaying = MusicServiceManager.get().isPlaying(mMusicSource);
        // Does nothing while this source is already playing, so a repeated key press cannot toggle
        // playback off.
        if (isPlaying) return;
        if (mPresenter != null) {
            // With a non-empty list, playback starts or resumes. With an empty list, whatever is
            // playing is paused instead, both tagged "ECP_EVENT".
            if (isPlayListNotEmpty()) {
                mPresenter.playOrResume("ECP_EVENT");
            } else {
                mPresenter.pausePlayingMusic("ECP_EVENT");
            }
        }
    }
    
    // QPlay

    @Override
    public String[] getBizTypes() {
        // The fixed set of page types this controller reports.
        return new String[]{
                "qqmusic_home_page", "ximalaya_home_page", "audio_home_page", "localmusic_home"
        };
    }

    @Override
    public void onTotalTimeGet(int time) {
        // Stored for computing percentages in onCurrentTimeGet; onPlayNewSong resets it to 0.
        this.mQQTotalTime = time;
        L.d(TAG, "onTotalTimeGet: " + time);
    }

    @Override
    public void onCurrentTimeGet(int time) {
        L.d(TAG, "onCurrentTimeGet: " + time + ", total: " + mQQTotalTime);
        // Rounds to the nearest percent: time 2 of total 3 gives 66.67 + 0.5, which truncates to
        // 67; time 45000 of 180000 gives 25.
        if (time != 0 && mQQTotalTime != 0) {
            playingProgress(0, (int) ((time * 100f / mQQTotalTime) + 0.5f));
        } else {
            playingProgress(0, 0);
            // While the total is unknown, the bar is shown at 0 and the total is requested again
            // on each tick until a non-zero value arrives.
            if (mQQTotalTime == 0 && mPresenter != null) mPresenter.getTotalTime();
        }
    }

    @Override
    public void clearAllStatus() {
    }

    @Override
    public List<String> getMvwWords() {
        return null;
    }

    @Override
    public void onHlsException() {
    }

    @Override
    public void onError(String info) {
    }

    @Override
    public void onExecuteError(String msg, int code) {
    }

    @Override
    public void onStateChanged(int state) {
        L.i(TAG, "onStateChanged->" + state);
        // Only a "qplay" bar reacts; bars for other sources ignore these callbacks.
        if (!TextUtils.equals(mMusicSource, "qplay")) return;

        Theme theme = getTheme();
        // Only state 4 shows the pause icon; every other state shows play.
        if (state == 4) {// 播放中
            mPlayToolPausePlayIv.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_gatherhome_ic_pause));
            if (QQConstant.CURRENT_PLAY_SONG != null) {
                // The song is re-rendered when the shown text differs from its title. When the
                // current song is still unknown, the presenter is asked for it.
                if (!TextUtils.equals(mAudioTitleTv.getText(), QQConstant.CURRENT_PLAY_SONG.getTitle())) {
                    onSongChanged(QQConstant.CURRENT_PLAY_SONG);
                }
            } else {
                if (mPresenter != null) mPresenter.getCurrentSong();
            }

        } else {
            mPlayToolPausePlayIv.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_gatherhome_ic_play));
        }
    }

    @Override
    public void onSongChanged(Data.Song song) {
        if (!TextUtils.equals(mMusicSource, "qplay")) return;
        if (song == null) {
            mAudioTitleTv.setText(R.string.no_song);
            showDefaultCover();
            return;
        }
        L.d(TAG, "playingInfo(QQ) : " + song.getTitle());
        // The singer is appended after a hyphen when present, for example "Song-Singer".
        mAudioTitleTv.setText(song.getTitle() + (song.getSinger() == null ? "" : ("-" + song.getSinger().getTitle())));
        if (song.getAlbum() == null) {
            showDefaultCover();
        } else {
            // The cover is loaded from the album URI with the shared disk-cache strategy and the
            // themed default as the error image.
            Glide.with(getContext().getApplicationContext()).load(song.getAlbum().getCoverUri()).error(getTheme().drawable(getContext(), R.drawable.theme_ivi_music_cdcover_default)).diskCacheStrategy(QPlayConstants.CARD_GLIDE_STRATEGY).into(mPlayToolCoverIv);
        }
    }

    @Override
    public void onDisconnect() {
        // Losing the connection leaves the "qplay" bar showing the play icon.
        if (TextUtils.equals(mMusicSource, "qplay"))
            mPlayToolPausePlayIv.setImageDrawable(getTheme().drawable(getContext(), R.drawable.theme_ivi_gatherhome_ic_play));
    }

    @Override
    public void onPlayNewSong() {
        // Clearing the total makes the next onCurrentTimeGet fetch the new song's length, and the
        // bar is reset to 0 until then.
        mQQTotalTime = 0;
        playingProgress(0,0);
    }
}
