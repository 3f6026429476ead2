/*
 * Abstract ConstraintLayout music card that shows the current track, a cover, an optional progress
 * bar and prev/play-pause/next buttons. It takes its state from two sources: the app's own player,
 * through MirrorPlayBarPresenter calling the IPlaying methods, and a VM media source, through
 * VmMusicInfoStatusCallbackHelper and VMBridge. Most handlers and clicks check
 * MediaSourceHelper.isVMMediaSource to decide which source drives the UI and where commands go.
 * The constructor inflates the subclass layout, binds clicks, calls initView, then creates and
 * attaches the presenter. onResume registers the media-source and VM-info listeners and onDestroy
 * removes them and tears the presenter down, so the two are meant to be called in pairs.
 */
package net.fennora.sytaren.mirror

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.tencent.qqmusic.third.api.contract.Data

import net.fennora.sytaren.MobclickAgent
import net.fennora.sytaren.bridge.VMBridge
import net.fennora.sytaren.common.base.mirror.MToast
import net.fennora.sytaren.common.field.NewMotion
import net.fennora.sytaren.common.view.OnSingleClickListener
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.mirror.presenter.VmMusicInfoStatusCallbackHelper
import net.fennora.sytaren.music.MusicPlayerStatusManager
import net.fennora.sytaren.music.data.model.AudioInfo
import net.fennora.sytaren.music.manager.MusicPlaying
import net.fennora.sytaren.music.manager.MusicPlayingManager
import net.fennora.sytaren.music.manager.MusicServiceManager
import net.fennora.sytaren.music.presenter.MirrorPlayBarPresenter
import net.fennora.sytaren.music.qplay.QPlayConstants
import net.fennora.sytaren.music.qq.QQConstant
import net.fennora.sytaren.music.utils.CBMusicUtils
import net.fennora.sytaren.music.view.IPlaying
import net.fennora.sytaren.theme.OnThemeChangedListener
import net.fennora.sytaren.theme.Theme
import net.fennora.sytaren.theme.ThemeManager
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.utils.MediaSourceHelper
import net.fennora.sytaren.vm.VmManagerHelper
import net.fennora.custom.home.CustomHomeSdk
import net.fennora.custom.home.palace_grid.PalaceGrid

/**
 * Mirror 音乐基类
 */
abstract class MirrorMusicBlock : ConstraintLayout, IPlaying,
    OnThemeChangedListener, VmMusicInfoStatusCallbackHelper.VmMusicCallback,
    MediaSourceHelper.MediaSourceChangeListener {

    /****************************************************************
     *                                                              *
     *                      Method - override                       *
     *                                                              *
     ****************************************************************/
    override fun onMediaSourceChange() {
        // When the source switches, the presenter reloads play info and the play/pause icon is
        // recomputed from whichever source is now active.
        val sLocalMusicType = MediaSourceHelper.getInstance().localSource
        L.d(
            TAG,
            "onMediaSourceChange ${hashCode()} isVMMediaSource:${MediaSourceHelper.getInstance().isVMMediaSource} ,localSource:$sLocalMusicType"
        )
        mPresenter?.refreshPlayInfo()
        refreshPlayOrPause()
        val isVMMediaSource = MediaSourceHelper.getInstance().isVMMediaSource
        // The progress bar is only fed by the presenter callbacks, so it is hidden for the VM
        // source. INVISIBLE rather than GONE keeps its layout space, so neighbouring views do not
        // shift on a switch.
        vProgressBar?.visibility = if (isVMMediaSource) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }
    }

    override fun onVmMusicInfo(musicInfo: VMBridge.VmMusicInfo, isPlay: Boolean) {
        L.d(TAG, "$this onVmMusicInfo = $musicInfo isPlay = $isPlay")
        // VM updates are ignored unless the VM source is active, so a late VM callback after a
        // switch to the local player cannot overwrite the local track info.
        if (MediaSourceHelper.getInstance().isVMMediaSource) {
            vProgressBar?.visibility = View.INVISIBLE
            val theme = ThemeManager.get().theme
            // The icon shows the next action: pause while playing, play while stopped.
            val resId =
                if (isPlay) R.drawable.theme_ivi_gatherhome_ic_pause_normal else R.drawable.theme_ivi_gatherhome_ic_play_normal
            vPlayPause.setImageDrawable(theme.drawable(context, resId))
            // Subclasses may format the name view themselves in vNameText and return true; the
            // base version returns false, so the raw title is used.
            if (!vNameText(vName, musicInfo.title, musicInfo.singer)) {
                vName.text = musicInfo.title
            }
            // The singer view is optional in the layout. Its visibility follows showVSinger, and
            // an empty or null singer becomes an empty string.
            vSinger?.let { tv ->
                tv.visibility = if (showVSinger) View.VISIBLE else View.GONE
                tv.text = if (TextUtils.isEmpty(musicInfo.singer)) "" else musicInfo.singer
            }
        }
    }

    /**
     * Reapplies every themed colour and drawable. onResume calls it with the current theme, so a
     * theme change made while the card was paused still takes effect. Here the icon follows
     * MusicServiceManager.isPlaying alone, without the lock or VM-source checks that
     * refreshPlayOrPause applies.
     */
    override fun onThemeChanged(theme: Theme) {
        vName.setTextColor(theme.color(R.color.c_t1))
        vSinger?.setTextColor(theme.color(R.color.c_t5))
        vProgressBar?.progressDrawable = theme.drawable(
            context,
            R.drawable.theme_ivi_gatherhome_ic_progress_bg
        )
        vPre.setImageDrawable(theme.drawable(context, R.drawable.theme_ivi_gatherhome_ic_prev_normal))
        val manager = MusicServiceManager.get()
        val resId = if (manager.isPlaying) {
            L.d(TAG, "onThemeChanged false")
            R.drawable.theme_ivi_gatherhome_ic_pause_normal
        } else {
            L.d(TAG, "onThemeChanged")
            R.drawable.theme_ivi_gatherhome_ic_play_normal
        }
        vPlayPause.setImageDrawable(theme.drawable(context, resId))
        vNext.setImageDrawable(theme.drawable(context, R.drawable.theme_ivi_gatherhome_ic_next_normal))
        // The cover background only changes when the theme's default player drawable is a
        // BitmapDrawable; any other drawable type leaves the old background in place.
        vCoverBg?.let { coverBg ->
            val drawable = theme.drawable(context, R.drawable.theme_ivi_music_player_default)
            if (drawable is BitmapDrawable) {
                val width = drawable.bitmap.width
                val height = drawable.bitmap.height
                // The bitmap is scaled to half size, truncating toward zero. A 401×300 bitmap
                // becomes 200×150. Passing false to createScaledBitmap turns off filtering.
                val scaledWidth = (width / 2.0f).toInt()
                val scaledHeight = (height / 2.0f).toInt()
                val mutableBitmap =
                    Bitmap.createScaledBitmap(drawable.bitmap, scaledWidth, scaledHeight, false)
                coverBg.background = BitmapDrawable(resources, mutableBitmap)
            }
        }
    }

    /**
     * Presenter init callback. The track counts as playing only if the service is playing and
     * MusicPlayerStatusManager is not locked. It uses the non-"_normal" icon variants, unlike the
     * other handlers.
     */
    override fun initSuccess() {
        val theme = ThemeManager.get().theme
        val manager = MusicServiceManager.get()
        val isPlay = manager.isPlaying && !MusicPlayerStatusManager.isLocked()

        L.d(TAG, "initSuccess ： $isPlay")

        val resId =
            if (isPlay) R.drawable.theme_ivi_gatherhome_ic_pause else R.drawable.theme_ivi_gatherhome_ic_play
        vPlayPause.setImageDrawable(theme.drawable(context, resId))
    }

    override fun onTimerSchedule() {
        // do nothing now
    }

    override fun loadNoMore(code: Int) {
        // do nothing now
    }

    override fun updatePlayingListSuccess() {
        // do nothing now
    }

    /**
     * On disconnect the card always falls back to the play icon.
     */
    override fun onDisconnect() {
        L.d(TAG, "onDisconnect")
        vPlayPause.setImageDrawable(
            ThemeManager.get().theme
                .drawable(context, R.drawable.theme_ivi_gatherhome_ic_play_normal)
        )
    }

    override fun onHlsException() {
        // do nothing now
    }

    override fun onError(error: String?) {
        // do nothing now
    }

    override fun onExecuteError(url: String?, code: Int) {
        // do nothing now
    }

    override fun serverError() {
        // do nothing now
    }

    /**
     * These time callbacks do nothing when the layout has no progress bar. The presenter is told
     * about that case at construction.
     */
    override fun onTotalTimeGet(length: Int) {
        vProgressBar?.let { progressBar ->
            L.d(TAG, "onTotalTimeGet: time = $length")
            progressBar.max = length
        }
    }

    override fun onCurrentTimeGet(time: Int) {
        vProgressBar?.let { progressBar ->
            L.d(TAG, "onCurrentTimeGet: time = $time")
            progressBar.progress = time
        }
    }

    override fun playingTotalLength(length: Long) {
        vProgressBar?.let { progressBar ->
            L.d(TAG, "playingTotalLength: length = $length")
            // toInt keeps only the low 32 bits, so a length above Int.MAX_VALUE wraps.
            progressBar.max = length.toInt()
        }
    }

    override fun playingProgress(length: Long, max: Int) {
        vProgressBar?.let { progressBar ->
            L.d(TAG, "playingProgress: length = $length, progress = $max")
            // This return is a non-local return from playingProgress, since let is inline. QQ
            // playback progress comes through onCurrentTimeGet instead.
            if (mPresenter?.isQQMusicPlay == true) return
            if (TextUtils.equals(
                    MusicPlayingManager.get().musicPlaying.currentMusicType,
                    "radio"
                )
            ) {
                // Radio has no fixed position, so its bar is held at zero.
                progressBar.progress = 0
                return
            }
            // The first argument becomes the progress value.
            progressBar.progress = length.toInt()
        }
    }

    override fun playingPosition(length: Int) {
        vProgressBar?.let { progressBar ->
            L.d(TAG, "playingPosition: position = $length")
            progressBar.progress = length
        }
    }

    override fun playingBufferProgress(progress: Int) {
        // do nothing now
    }

    override fun playingModel(model: MusicPlaying.MusicPlayModel?, modelDesc: String?) {
        // do nothing now
    }

    /**
     * Reads the track from MusicPlayingManager instead of taking it from the arguments. A null
     * musicPlaying leaves the card unchanged, while a track with an empty title resets it to the
     * no-song state.
     */
    override fun playingInfo(updateAll: Boolean) {
        L.d(TAG, "playingInfo: fromCallback = $updateAll")
        val musicManager = MusicPlayingManager.get()
        val musicPlaying = musicManager.musicPlaying ?: return
        val audio = musicPlaying.getPlayingAudioInfo()
        L.d(TAG, "playingInfo ： $audio")
        if (audio != null && !TextUtils.isEmpty(audio.title)) {
            val isVName = vNameText(vName, audio.title, audio.artist)
            if (!isVName) {
                vName.text = audio.title
            }
            vSinger?.let {
                it.visibility = if (showVSinger) View.VISIBLE else View.GONE
                it.text = if (TextUtils.isEmpty(audio.artist)) "" else audio.artist
            }

            // The cover source depends on the music type. Local tracks use CBMusicUtils, and
            // xmly/radio load a URL with Glide. Any other type, such as qplay, leaves the cover
            // untouched here, because QQ covers arrive through onSongChanged.
            when (musicPlaying.currentMusicType) {
                "local" -> vCover?.apply {
                    CBMusicUtils.setLocalMusicCover(
                        context,
                        this,
                        audio,
                        circleCover
                    )
                }

                "xmly", "radio" -> {
                    // The view tag is cleared before Glide targets the view, because Glide stores
                    // its request in the view tag and rejects a view carrying a foreign tag.
                    vCover?.tag = null
                    vCover?.apply {
                        try {
                            val cover = audio.cover
                            if (circleCover) {
                                // The application context ties the load to the app lifetime rather
                                // than to an Activity. The cover falls back to albumCover when
                                // cover is empty.
                                Glide.with(context.applicationContext).asBitmap()
                                    .optionalCircleCrop()
                                    .load(if (TextUtils.isEmpty(cover)) audio.albumCover else cover)
                                    .into(
                                        this
                                    )
                            } else {
                                Glide.with(context.applicationContext).asBitmap()
                                    .load(if (TextUtils.isEmpty(cover)) audio.albumCover else cover)
                                    .into(
                                        this
                                    )
                            }
                        } catch (ignore: Exception) {
                        }
                    }
                }

            }

        } else {
            // With no title, the card shows the no-song text, hides the singer and resets both the
            // bar maximum and its progress to zero.
            vName.setText(R.string.no_song)
            vSinger?.visibility = View.GONE
            vProgressBar?.let {
                it.max = 0
                it.progress = 0
            }
        }
    }

    override fun updateIsFavi(isCollect: Boolean) {
        // do nothing now
    }

    override fun setLoadingMoreList(temp: Int) {
        // do nothing now
    }

    override fun resume() {
        val mMusicPlaying = MusicPlayingManager.get().musicPlaying
        val theme = ThemeManager.get().theme
        // After resume the pause icon is shown unless the current track reports an HLS error.
        if (mMusicPlaying != null && mMusicPlaying.isHlsError()) {
            L.d(TAG, "resume  pause state")
            vPlayPause.setImageDrawable(
                theme
                    .drawable(context, R.drawable.theme_ivi_gatherhome_ic_play_normal)
            )
        } else {
            L.d(TAG, "resume  play state")
            vPlayPause.setImageDrawable(
                theme
                    .drawable(context, R.drawable.theme_ivi_gatherhome_ic_pause_normal)
            )
        }
    }

    /**
     * The play icon is shown whatever isError says.
     */
    override fun pause(isError: Boolean) {
        vPlayPause.setImageDrawable(
            ThemeManager.get().theme
                .drawable(context, R.drawable.theme_ivi_gatherhome_ic_play_normal)
        )
    }

    override fun isActive(): Boolean {
        return false
    }

    override fun clearAllStatus() {
        // do nothing now
    }

    override fun onPlayNewSong() {
        // do nothing now
    }

    override fun onPlayModeChanged(mode: Int) {
        // do nothing now
    }

    override fun refreshList(audios: List<AudioInfo?>?) {
        // do nothing now
    }

    override fun onlyRefreshList(audios: List<AudioInfo?>?) {
        // do nothing now
    }

    override fun onPlayListChanged() {
        // do nothing now
    }

    /**
     * The callback also fires when an ancestor's visibility changes. Re-deriving the icon on
     * becoming visible covers state changes missed while hidden.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        L.d(TAG, "${hashCode()} onVisibilityChanged visibility = $visibility")
        if (visibility == View.VISIBLE) {
            refreshPlayOrPause()
        }
    }

    /****************************************************************
     *                                                              *
     *                      Method - public                         *
     *                                                              *
     ****************************************************************/
    open fun onDestroy() {
        // Undoes onResume's registrations and the presenter's attach/init done in the constructor.
        // The presenter is detached before it is destroyed.
        MediaSourceHelper.getInstance().removeListener(mediaSourceListener)
        VmManagerHelper.getInstance().removeMusicInfoStatusCallback(musicInfoCallback)
        mPresenter?.let {
            it.onDetachedFromWindow()
            it.onDestroy()
        }
    }

    /**
     * Only later cover loads read this flag; changing it does not reload the current cover.
     */
    fun isCircleCover(): Boolean {
        return circleCover
    }

    fun setCircleCover(isCircle: Boolean) {
        this.circleCover = isCircle
    }

    /**
     * Subclass hook: a subclass writes its own text into the view and returns true, or returns
     * false to let the caller set the plain title.
     */
    open fun vNameText(view: TextView, title: String?, singer: String?): Boolean {
        return false
    }

    open fun onResume() {
        // The theme is applied first, then listeners are added. Each onResume should be matched by
        // an onDestroy.
        onThemeChanged(ThemeManager.get().theme)
        MediaSourceHelper.getInstance().addListener(mediaSourceListener)
        VmManagerHelper.getInstance().addMusicInfoStatusCallback(musicInfoCallback)

        // For the VM source, a refresh is requested so onVmMusicInfo can repopulate the card.
        if (MediaSourceHelper.getInstance().isVMMediaSource) {
            VMBridge.getImpl().refreshMusicInfo()
        }
    }

    protected open fun initView() {

    }

    /**
     * Subclasses must pass a real layoutId. tv_name, iv_pre, iv_play_or_pause and iv_next are held
     * in non-null fields, so the layout needs them; tv_singer, bg_cover, iv_cover and iv_progress
     * may be absent.
     */
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        layoutId: Int = 0
    )
            : super(context, attrs, defStyleAttr) {
        // The layout is inflated with this view as root, so the returned view is this block
        // itself.
        val parent = View.inflate(context, layoutId, this)
        // The property initializers at the bottom of the class run before this constructor body,
        // so defaults such as circleCover = true are already set here.
        musicInfoCallback = VmMusicInfoStatusCallbackHelper(this)
        vName = parent.findViewById(R.id.tv_name)
        vSinger = parent.findViewById(R.id.tv_singer)
        vPre = parent.findViewById<ImageView>(R.id.iv_pre)
        vPlayPause = parent.findViewById<ImageView>(R.id.iv_play_or_pause)
        vNext = parent.findViewById<ImageView>(R.id.iv_next)
        vCoverBg = parent.findViewById(R.id.bg_cover)
        vCover = parent.findViewById(R.id.iv_cover)
        vProgressBar = parent.findViewById<ProgressBar>(R.id.iv_progress)
        vName.setText(R.string.no_song)
        vSinger?.visibility = View.GONE
        vPre.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // While a subclass reports the type list as shown, clicks do nothing, not even the
                // analytics event.
                if (isShowMusicTypeList()) return
                MobclickAgent.onAction(
                    NewMotion.HOME_CARD_CLICK,
                    "gather_card_click",
                    "音乐-上一曲"
                )
                // 舱灵模式下
                if (MediaSourceHelper.getInstance().isVMMediaSource) {
                    // VM commands are plain strings sent to VmManagerHelper. Local commands go
                    // through the presenter with the "BTN_CLICK" tag, and only if
                    // isPlayListNotEmpty passes, which otherwise shows a toast.
                    VmManagerHelper.getInstance().mediaDispatch(
                        "previous"
                    )
                } else if (isPlayListNotEmpty()) {
                    mPresenter?.prevous("BTN_CLICK")
                }
            }
        })
        vPlayPause.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                if (isShowMusicTypeList()) return
                MobclickAgent.onAction(
                    NewMotion.HOME_CARD_CLICK,
                    "gather_card_click",
                    "音乐-播放暂停"
                )
                if (MediaSourceHelper.getInstance().isVMMediaSource) {
                    // The VM play/pause command is chosen from the VM's own playing flag, not from
                    // the icon currently shown.
                    val isMusicPlaying = VMBridge.getImpl().isVmMusicPlaying
                    VmManagerHelper.getInstance().mediaDispatch(
                        if (isMusicPlaying) "pause" else "play"
                    )
                } else if (isPlayListNotEmpty()) {
                    mPresenter?.pauseOrResume("BTN_CLICK")
                }
            }
        })
        vNext.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                if (isShowMusicTypeList()) return
                MobclickAgent.onAction(
                    NewMotion.HOME_CARD_CLICK,
                    "gather_card_click",
                    "音乐-下一曲"
                )
                if (MediaSourceHelper.getInstance().isVMMediaSource) {
                    VmManagerHelper.getInstance().mediaDispatch("next")
                } else if (isPlayListNotEmpty()) {
                    mPresenter?.next("BTN_CLICK")
                }
            }
        })
        // A click on the card opens the player. For the VM source it does so through a registered
        // palace grid; otherwise it goes through the presenter.
        setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                if (isShowMusicTypeList()) return
                MobclickAgent.onAction(
                    NewMotion.HOME_CARD_CLICK,
                    "gather_card_click",
                    "聚合-音乐"
                )
                // 舱灵模式下点击跳转
                if (MediaSourceHelper.getInstance().isVMMediaSource) {
                    L.d(
                        TAG,
                        "card_click  musicPackName = ${MediaSourceHelper.getInstance().vmSourcePackName}"
                    )
                    // 获取CarHome注册的宫格
                    val grids = CustomHomeSdk.registerCarPalaceGrids()
                    // 包名 + "-twin" 作为宫格的 key
                    val key = String.format(
                        "%s%s",
                        MediaSourceHelper.getInstance().vmSourcePackName,
                        "-twin"
                    )
                    val vmVmMusicPalaceGrid = grids[key]
                    // If no grid is registered under that key, the click does nothing. The grid's
                    // itemClass must have a public (Context, PalaceGrid) constructor; without one,
                    // getConstructor throws NoSuchMethodException and it is not caught.
                    if (null != vmVmMusicPalaceGrid) {
                        vmVmMusicPalaceGrid.itemClass
                            .getConstructor(
                                Context::class.java,
                                PalaceGrid::class.java
                            )
                            .newInstance(
                                context,
                                vmVmMusicPalaceGrid
                            ).performClick()
                    }
                } else if (isPlayListNotEmpty()) {
                    mPresenter?.toPlayHome()
                }
            }
        })
        // initView runs before mPresenter is created, so subclass overrides must not rely on the
        // presenter.
        initView()
        // The presenter learns whether a progress bar exists. It is attached and initialised at
        // once, and onDestroy reverses this.
        mPresenter = MirrorPlayBarPresenter(context, this, vProgressBar != null)
        mPresenter?.let {
            it.onAttachedToWindow()
            it.init()
        }
        // Created last; it is registered only in onResume.
        mediaSourceListener = MediaSourceHelper.DefMediaSourceChangeListener(this)
    }

    /**
     * Subclass hook that blocks every click on the card while it returns true.
     */
    open fun isShowMusicTypeList(): Boolean {
        return false
    }

    /**
     * The one place that picks the play state from the active source: for VM, VMBridge's flag;
     * otherwise the service must be playing and not locked.
     */
    private fun refreshPlayOrPause() {
        val theme = ThemeManager.get().theme
        val isPlayVMMediaSource = MediaSourceHelper.getInstance().isVMMediaSource
        val manager = MusicServiceManager.get()
        val isPlay =
            if (isPlayVMMediaSource) VMBridge.getImpl().isVmMusicPlaying else manager.isPlaying && !MusicPlayerStatusManager.isLocked()
        L.d(
            TAG,
            "${hashCode()} isPlayVMMediaSource :${MediaSourceHelper.getInstance().isVMMediaSource} ,refreshPlayOrPause  isPlaying ： $isPlay"
        )
        val resId =
            if (isPlay) R.drawable.theme_ivi_gatherhome_ic_pause_normal else R.drawable.theme_ivi_gatherhome_ic_play_normal
        vPlayPause.setImageDrawable(theme.drawable(context, resId))
    }

    override fun onStateChanged(oldState: Int) {
        L.d(
            TAG,
            "isQQMusicPlayed = ${MusicPlayingManager.get().musicPlaying?.currentMusicType == "qplay"}, state = $oldState"
        )
        // Only reacts while the current type is qplay. State 4 shows the pause icon and syncs song
        // info and times; every other value shows the play icon.
        if ("qplay" == MusicPlayingManager.get().musicPlaying?.currentMusicType) {
            val theme = ThemeManager.get().theme
            when (oldState) {
                4 -> {
                    vPlayPause.setImageDrawable(
                        theme.drawable(
                            context,
                            R.drawable.theme_ivi_gatherhome_ic_pause_normal
                        )
                    )
                    val currentSong: Data.Song? = QQConstant.CURRENT_PLAY_SONG
                    if (currentSong != null) {
                        val name = vName.text
                        // The song is re-rendered only when the displayed name differs from the
                        // cached title. If vNameText formats the name differently from the title,
                        // the comparison never matches and the song is re-rendered on every
                        // state-4 event.
                        if (!TextUtils.equals(name, currentSong.title)) {
                            onSongChanged(currentSong)
                        }
                    } else {
                        // With no cached song, the presenter is asked to fetch the current song.
                        // The answer arrives later through onSongChanged.
                        mPresenter?.getCurrentSong()
                    }
                    if (vProgressBar != null) {
                        // Total-time and current-time requests are sent as well; the answers
                        // feed the progress callbacks.
                        mPresenter?.getTotalTime()
                        mPresenter?.getCurrentTime()
                    }
                }

                else -> vPlayPause.setImageDrawable(
                    theme.drawable(context, R.drawable.theme_ivi_gatherhome_ic_play_normal)
                )
            }
        }
    }

    /**
     * Renders a QQ song. Unlike playingInfo, it leaves the progress bar alone; progress comes from
     * the time requests in onStateChanged.
     */
    override fun onSongChanged(song: Data.Song?) {
        vCover?.tag = null
        if (song == null) {
            vName.setText(R.string.no_song)
            vSinger?.visibility = View.GONE
        } else {
            L.d(TAG, "playingInfo(QQ) : " + song.title)
            val find = vNameText(vName, song.title, song.getSinger()?.title)
            if (!find) {
                vName.text = song.title
            }
            vSinger?.let {
                // With no singer object, the singer view is hidden whatever showVSinger says.
                if (song.getSinger() == null) {
                    it.visibility = View.GONE
                } else {
                    it.visibility = if (showVSinger) View.VISIBLE else View.GONE
                    it.text = song.getSinger().title
                }
            }
            // With no album, the previous cover is kept.
            if (song.album != null) {
                val coverUri = song.album.coverUri
                vCover?.run {
                    // Circle mode uses a different error drawable than square mode; in both modes
                    // disk caching follows QPlayConstants.CARD_GLIDE_STRATEGY.
                    val builder = if (circleCover) Glide.with(context.applicationContext)
                        .asBitmap()
                        .load(coverUri)
                        .error(R.drawable.theme_ivi_cardhome_ic_qqmusic)
                        .optionalCircleCrop()
                    else Glide.with(context.applicationContext)
                        .asBitmap()
                        .load(coverUri)
                        .error(R.drawable.theme_ivi_home_ic_qqmusic)
                    builder.diskCacheStrategy(QPlayConstants.CARD_GLIDE_STRATEGY).into(this)
                }

            }
        }
    }

    // Shows a toast and returns false when there is nothing to play.
    private fun isPlayListNotEmpty(): Boolean {
        // QQ playback always counts as non-empty. Otherwise at least one entry in audioInfoList is
        // required. A null presenter, a null list or an empty list all end in the toast.
        mPresenter?.let {
            if (it.isQQMusicPlay) return true
            val musicPlaying = MusicPlayingManager.get().musicPlaying
            val audios = musicPlaying?.audioInfoList
            if ((audios?.size ?: 0) > 0) return true
        }
        MToast.show(R.string.empty_music_list)
        return false
    }

    companion object {
        private const val TAG = "MirrorMusicBlock"
    }

    /**
     * Defaults to hidden. A new value only shows on the next track info update.
     */
    var showVSinger: Boolean = false

    /**
     * Round covers are the default.
     */
    private var circleCover: Boolean = true

    private val musicInfoCallback: VMBridge.VmMusicInfoStatusCallback
    private val vName: TextView
    private var vSinger: TextView? = null
    private val vPre: ImageView
    private val vPlayPause: ImageView
    private val vNext: ImageView
    private var vCoverBg: View? = null
    var vCover: ImageView? = null
    private var vProgressBar: ProgressBar? = null

    /**
     * Null until the end of the constructor, and protected so subclasses can reach it.
     */
    protected var mPresenter: MirrorPlayBarPresenter? = null

    /**
     * Listener wrapper around this block. It is the object that is added and removed, so both
     * calls must use this same field.
     */
    private val mediaSourceListener: MediaSourceHelper.DefMediaSourceChangeListener
}
