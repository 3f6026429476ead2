/*
 * Shows a landscape music block where the user picks one of four audio sources (qplay, xmly,
 * radio, local). It shows that source's icon and starts playback through the inherited presenter.
 * initView wires the four source views into a RadioGroupUtil, and its selection callback feeds one
 * shared click listener. That listener pauses the VM source if it is active, updates the icon and
 * selection, and calls the matching per-source play method. Each play method pauses current music,
 * records the new type, and hands off to play(), which resumes through the presenter or opens the
 * source's card.
 */
package net.fennora.sytaren.mirror

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import net.fennora.sytaren.common.base.MainApplication
import net.fennora.sytaren.config.KeyConfig
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.music.data.source.local.QPlayController
import net.fennora.sytaren.music.manager.MusicPlayingManager
import net.fennora.sytaren.music.manager.MusicServiceManager
import net.fennora.sytaren.music.qq.QQMusicApi
import net.fennora.sytaren.utils.AppIconCacheContainer
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.utils.MediaSourceHelper
import net.fennora.sytaren.utils.OutlineProvider
import net.fennora.sytaren.utils.RadioGroupUtil
import net.fennora.sytaren.view.MusicSourceItemView
import net.fennora.sytaren.vm.VmManagerHelper

class MirrorMusicBlockDefaultLand @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
    layoutId: Int = R.layout.mirror_music_block_default_land
) : MirrorMusicBlock(context, attrs, defStyleAttr, layoutId) {
    private val TAG = "MirrorMusicBlockDefault"
    private lateinit var sourceSelection: View
    private lateinit var musicIcon: ImageView

    private lateinit var qqMusic: MusicSourceItemView
    private lateinit var xmly: MusicSourceItemView
    private lateinit var fmRadio: MusicSourceItemView
    private lateinit var localMusic: MusicSourceItemView

    private lateinit var clickListener: View.OnClickListener
    var musicRadioGroup: RadioGroupUtil? = null
    private lateinit var progressBar: ProgressBar
    override fun initView() {
        setCircleCover(false)
        // Runs for every source pick. A VM source is paused first so the chosen local source takes
        // over. A null view or unknown id only hides the selection panel.
        clickListener = View.OnClickListener { v: View? ->
            if (MediaSourceHelper.getInstance().isVMMediaSource()) {
                //手动选择不是车机声音，就暂停车机
                VmManagerHelper.getInstance().mediaDispatch("pause")
            }
            when (v?.id) {
                R.id.qq_music -> {
                    updateMusicIcon("qplay")
                    playQQMusic()
                }
                R.id.xmly -> {
                    updateMusicIcon("xmly")
                    playXmly()
                }
                R.id.fm_radio -> {
                    updateMusicIcon("radio")
                    playFmRadio()
                }
                R.id.local_music -> {
                    updateMusicIcon("local")
                    playLocalMusic()
                }
            }
            sourceSelection.setVisibility(View.INVISIBLE)
        }
        sourceSelection = findViewById(R.id.source_selection)
        OutlineProvider.clipRoundRect(
            sourceSelection,
            resources.getDimension(R.dimen.r_3)
        )
        qqMusic = findViewById(R.id.qq_music)
        qqMusic.setImageRes(R.drawable.theme_ivi_home_ic_qqmusic)
        xmly = findViewById(R.id.xmly)
        xmly.setImageRes(R.drawable.theme_ivi_home_ic_himalaya)
        fmRadio = findViewById(R.id.fm_radio)
        fmRadio.setImageRes(R.drawable.theme_ivi_home_ic_radio)
        localMusic = findViewById(R.id.local_music)
        localMusic.setImageRes(R.drawable.theme_ivi_home_ic_localmusic)
        val viewArray = arrayOf<View>(qqMusic, xmly, fmRadio, localMusic)
        // Selecting any of the four views in the group is routed to clickListener, so a group
        // selection both switches the source and hides the panel.
        musicRadioGroup = RadioGroupUtil(*viewArray)
        musicRadioGroup!!.setOnViewSelected { view ->
            L.d(TAG, "onMusicViewSelected = $view")
            clickListener.onClick(view)
        }
        progressBar = findViewById(R.id.iv_progress)
        musicIcon = findViewById(R.id.music_icon)
        // Only fills the inherited cover slot when the parent has not set one, so cover updates
        // from the parent land on musicIcon.
        if (vCover == null) {
            vCover = musicIcon
        }
        OutlineProvider.clipRoundRect(musicIcon, resources.getDimension(R.dimen.r_3))
        // Picks the initial icon. A VM source shows its app icon with no button selected;
        // otherwise the stored music type decides.
        if (MediaSourceHelper.getInstance().isVMMediaSource()) {
            refreshVmSourceIcon()
        } else {
            val musicPlaying = MusicPlayingManager.get().getMusicPlaying()
            if (musicPlaying != null) {
                var currentMusicType = musicPlaying.currentMusicType
                //判断是否展示本地音乐、收音机、喜马拉雅
                if ("local" == currentMusicType && !KeyConfig.sdkConfig()
                        .supportLocalMusic()
                ) {
                    L.d(TAG, "currentMusicType: 默认的音乐类型不存在， 重新查找")
                    if (KeyConfig.sdkConfig().supportLocalMusic()) {
                        currentMusicType = "local"
                    } else if (KeyConfig.get().supportRadio()) {
                        currentMusicType = "radio"
                    } else if (KeyConfig.get().supportXMLY()) {
                        currentMusicType = "xmly"
                    } else if (QQMusicApi.getInstance(MainApplication.getInstance())
                            .supportQQMusic()
                    ) {
                        currentMusicType = "qplay"
                    } else {
                        currentMusicType = ""
                    }
                }
                L.d(TAG, "currentMusicType: $currentMusicType")
                // An empty type, whether stored or produced by the fallback, is replaced by
                // "qplay" and written back through checkAndSetMusicType, so the icon and selection
                // always show a source.
                if (TextUtils.isEmpty(currentMusicType)) {
                    musicPlaying.checkAndSetMusicType("qplay")
                    currentMusicType = "qplay"
                }
                updateMusicIcon(currentMusicType)
                // Only hides the bar for radio here. Showing it for other types is left to
                // updateProgressVisibility.
                if ("radio" == currentMusicType) {
                    progressBar.setVisibility(View.GONE)
                }
            }
        }
    }

    /**
     * Maps a type string to its drawable and selects the matching source view. Any other string
     * leaves both the icon and the selection unchanged.
     */
    private fun updateMusicIcon(musicPlaying: String) {
        L.d(TAG, "3.1 setMusicIconImageResource: musicPlaying = $musicPlaying")
        when {
            "qplay" == musicPlaying -> {
                musicIcon.setImageResource(R.drawable.theme_ivi_home_ic_qqmusic)
                musicRadioGroup?.selectedView(qqMusic)
            }
            "xmly" == musicPlaying -> {
                musicIcon.setImageResource(R.drawable.theme_ivi_home_ic_himalaya)
                musicRadioGroup?.selectedView(xmly)
            }
            "radio" == musicPlaying -> {
                musicIcon.setImageResource(R.drawable.theme_ivi_home_ic_radio)
                musicRadioGroup?.selectedView(fmRadio)
            }
            "local" == musicPlaying -> {
                musicIcon.setImageResource(R.drawable.theme_ivi_home_ic_localmusic)
                musicRadioGroup?.selectedView(localMusic)
            }
        }
    }

    /**
     * 根据当前音乐类型显示或隐藏进度条
     */
    private fun updateProgressVisibility() {
        // Hides the bar when the type is empty or "radio" and shows it otherwise. This is called
        // on source change, on resume and on each title update.
        val musicPlaying = MusicPlayingManager.get().getMusicPlaying()
        val currentMusicType = musicPlaying.currentMusicType
        progressBar.setVisibility(
            if (TextUtils.isEmpty(currentMusicType) || TextUtils.equals(
                    currentMusicType,
                    "radio"
                )
            ) View.GONE else View.VISIBLE
        )
    }

    private fun refreshVmSourceIcon() {
        // Does nothing unless the VM source is active. The VM app's icon arrives through the
        // callback and is set on musicIcon, and the selection is cleared so none of the four
        // buttons looks active.
        if (!MediaSourceHelper.getInstance().isVMMediaSource()) return;
        val vmSourcePackName = MediaSourceHelper.getInstance().getVMSourcePackName()
        AppIconCacheContainer.getInstance().getLocalAppIconWithBitmap(
            context,
            vmSourcePackName,
            { bitmap -> musicIcon.setImageBitmap(bitmap) }, true, null
        )
        musicRadioGroup?.removeSelected()
    }

    /**
     * Closes the source panel if it is open. Returns true only when it actually closed it.
     */
    override fun isShowMusicTypeList(): Boolean {
        if (sourceSelection.visibility == View.VISIBLE) {
            sourceSelection.visibility = View.INVISIBLE
            return true
        }
        return false
    }

    /**
     * A VM source gets its app icon. Otherwise the panel is closed. Progress visibility is
     * refreshed in both cases.
     */
    override fun onMediaSourceChange() {
        super.onMediaSourceChange()
        if (MediaSourceHelper.getInstance().isVMMediaSource()) {
            refreshVmSourceIcon()
        } else {
            MediaSourceHelper.getInstance().getLocalSource()
            isShowMusicTypeList()
        }
        updateProgressVisibility()
    }

    override fun onResume() {
        super.onResume()
        // Closes a panel left open when the block was paused, then re-syncs the progress bar with
        // the current type.
        isShowMusicTypeList()
        updateProgressVisibility()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Any visibility change also closes the source panel.
        isShowMusicTypeList()
    }


    /**
     * Forces the media source to the given type before anything else. When mPresenter is null,
     * nothing further happens.
     */
    fun play(currentMusicType: String) {
        L.d(TAG, "playXmly: musicPlaying  22  $currentMusicType")
        MediaSourceHelper.getInstance().forceReplace(currentMusicType)
        val mPresenter = this@MirrorMusicBlockDefaultLand.mPresenter
        if (mPresenter != null) {

            super.playingInfo(false)
            mPresenter.getTotalTime()
            mPresenter.getCurrentTime()
            // If QQ music is selected but the app is not installed, its card is opened instead of
            // trying to play.
            if (mPresenter.isQQMusicPlay() && !QPlayController.isQQMusicInstalled(context)) {
                MirrorQQMusicCard.topClick(context)
            } else if (mPresenter.isQQMusicPlay()
                || MusicPlayingManager.get().getMusicPlaying()?.audioInfoList?.size!! != 0
            ) {
                this@MirrorMusicBlockDefaultLand.mPresenter?.playOrResume(
                    "BTN_CLICK"
                )
            } else {
                // With nothing queued, opens the chosen source's card. Types not listed do
                // nothing.
                when (currentMusicType) {
                    "radio" -> MirrorRadioCard.topClick()
                    "xmly" -> {
                        L.d(TAG, "playXmly: musicPlaying  33  ")
                        MirrorXmlyMusicCard.topClick()
                    }
                    "local" -> MirrorNativeMusicCard.topClick()
                    else -> {}
                }
            }
        }
    }

    /**
     * These four play methods share one sequence: an early return, then pause, then record the
     * type, then play().
     */
    fun playFmRadio() {
        val musicPlaying = MusicPlayingManager.get().getMusicPlaying()
        //如果正在播放车机声音就是不拦截
        if (!MediaSourceHelper.getInstance()
                .isVMMediaSource() && TextUtils.equals("radio", musicPlaying.currentMusicType)
        ) {
            return
        }
        // Pauses running music before the type changes, so the old source stops before play()
        // starts the new one.
        if (MusicServiceManager.get().isPlaying()) {
            mPresenter?.pausePlayingMusic("BTN_CLICK")
        }
        // The type is stored before play(), so the presenter and the card branch in play() see the
        // new source.
        musicPlaying.checkAndSetMusicType("radio")
        play("radio")
    }

    /**
     * Same sequence as playFmRadio, for "local": skip if already current and VM is inactive,
     * pause, store the type, play.
     */
    fun playLocalMusic() {
        val musicPlaying = MusicPlayingManager.get().getMusicPlaying()
        //如果正在播放车机声音就是不拦截
        if (!MediaSourceHelper.getInstance().isVMMediaSource() && TextUtils.equals(
                "local",
                musicPlaying.currentMusicType
            )
        ) {
            return
        }
        if (MusicServiceManager.get().isPlaying()) {
            mPresenter?.pausePlayingMusic(
                "BTN_CLICK"
            )
        }
        musicPlaying.checkAndSetMusicType("local")
        play("local")
    }

    /**
     * Same sequence, for "qplay". In play() this type either opens the QQ card when the app is
     * missing or resumes through the presenter.
     */
    fun playQQMusic() {
        val musicPlaying = MusicPlayingManager.get().getMusicPlaying()
        //如果正在播放车机声音就是不拦截
        if (!MediaSourceHelper.getInstance().isVMMediaSource() && TextUtils.equals(
                "qplay",
                musicPlaying.currentMusicType
            )
        ) {
            return
        }
        if (MusicServiceManager.get().isPlaying()) {
            mPresenter?.pausePlayingMusic(
                "BTN_CLICK"
            )
        }
        musicPlaying.checkAndSetMusicType("qplay")
        play("qplay")
    }

    /**
     * Same sequence for "xmly", with extra logging at each step.
     */
    fun playXmly() {
        val musicPlaying = MusicPlayingManager.get().getMusicPlaying()
        L.d(TAG, "playXmly: musicPlaying = $musicPlaying")
        //如果正在播放车机声音就是不拦截
        if (!MediaSourceHelper.getInstance().isVMMediaSource() && TextUtils.equals(
                "xmly",
                musicPlaying.currentMusicType
            )
        ) {
            L.d(TAG, "playXmly: musicPlaying  00  ")
            return
        }
        L.d(TAG, "playXmly: musicPlaying  11  " + MusicServiceManager.get().isPlaying())
        if (MusicServiceManager.get().isPlaying()) {
            mPresenter?.pausePlayingMusic(
                "BTN_CLICK"
            )
        }
        musicPlaying.checkAndSetMusicType("xmly")
        play("xmly")
    }

    /**
     * Writes "title - singer", or the title alone when singer is empty. For example, "Song" and
     * "Ann" give "Song - Ann". It then refreshes the progress bar, because a new title can come
     * with a type change.
     */
    override fun vNameText(view: TextView, title: String?, singer: String?): Boolean {
        L.d(TAG, "title = $title ,singer = $singer")
        view.setText(if (TextUtils.isEmpty(singer)) title else String.format("%s - %s", title, singer))
        updateProgressVisibility()
        return true
    }
}
