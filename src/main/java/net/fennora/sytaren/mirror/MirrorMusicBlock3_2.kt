/*
 * A mirror-screen music block in a 3x2 layout that lets the user switch between four music sources
 * (QQ Music as "qplay", xmly, radio and local) and start playback. initView binds the views and
 * gives the four entries one shared click listener. It also shows the icon for the current source.
 * Tapping that icon opens the selection list. Picking an entry highlights it, runs the matching
 * play method and hides the list again. Each play method skips a source that is already current,
 * pauses any running playback, records the new music type and hands over to play. play forces the
 * media source and either opens a source card or asks the presenter to play. When a VM media
 * source is active, the icon comes from that app's package and no entry is highlighted.
 */
package net.fennora.sytaren.mirror

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.music.data.source.local.QPlayController
import net.fennora.sytaren.music.manager.MusicPlayingManager
import net.fennora.sytaren.music.manager.MusicServiceManager
import net.fennora.sytaren.utils.AppIconCacheContainer
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.utils.MediaSourceHelper
import net.fennora.sytaren.utils.OutlineProvider
import net.fennora.custom.home.palace_grid.PalaceGrid

/**
 * Uses the default 3_2 layout unless another layoutId is passed; mPresenter and the initView hook
 * come from MirrorMusicBlock.
 */
class MirrorMusicBlock3_2 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    layoutId: Int = R.layout.mirror_music_block_default_3_2
) : MirrorMusicBlock(context, attrs, defStyleAttr, layoutId) {

    /**
     * Built at the start of initView, before the four entries are bound, so they can all share it.
     */
    private lateinit var clickListener: View.OnClickListener
    private val logTag = "MirrorMusicBlockDefault"
    private lateinit var qqMusic: LinearLayout
    private lateinit var xmly: LinearLayout
    private lateinit var fmRadio: LinearLayout
    private lateinit var localMusic: LinearLayout
    private lateinit var musicIcon: ImageView
    /**
     * The four children are indexed by position in selectMusicSource, so their order must stay
     * qplay, xmly, radio, local.
     */
    private lateinit var sourceSelection: LinearLayout

    // Sets the icon for the given music type and highlights its entry in the source list.
    private fun selectMusicSource(musicPlaying: String?) {
        L.d(logTag, "3.2 setMusicIconImageResource: musicPlaying = $musicPlaying")
        // Maps the type to a child index and sets the icon; for example "radio" gives index 2 and
        // the radio icon. A null or unknown type gives null, which leaves both the icon and the
        // highlight unchanged.
        val musicSelectPosition = when (musicPlaying) {
            "qplay" -> {
                musicIcon.setImageResource(R.drawable.theme_ivi_home_ic_qqmusic)
                0
            }
            "xmly" -> {
                musicIcon.setImageResource(R.drawable.theme_ivi_home_ic_himalaya)
                1
            }
            "radio" -> {
                musicIcon.setImageResource(R.drawable.theme_ivi_home_ic_radio)
                2
            }
            "local" -> {
                musicIcon.setImageResource(R.drawable.theme_ivi_home_ic_localmusic)
                3
            }
            else -> null
        }
        musicSelectPosition?.let {
            sourceSelection.run {
                // Clears every child's background first, so only the chosen entry stays
                // highlighted.
                for (i in 0 until childCount) {
                    getChildAt(i).setBackgroundResource(0)
                }
                getChildAt(it).setBackgroundResource(R.drawable.selection_bg)
            }

        }
    }

    /**
     * Does nothing unless a VM source is active. Otherwise it loads that package's icon through
     * the cache callback and clears all highlights, because none of the four entries stands for a
     * VM source.
     */
    private fun refreshVmSourceIcon() {
        if (!MediaSourceHelper.getInstance().isVMMediaSource) {
            return
        }
        val pkgName = MediaSourceHelper.getInstance().getVMSourcePackName()
        AppIconCacheContainer.getInstance().getLocalAppIconWithBitmap(context, pkgName, { bitmap ->
            musicIcon.setImageBitmap(bitmap)
        }, false, null)
        sourceSelection.run {
            for (i in 0 until childCount) {
                getChildAt(i).setBackgroundResource(0)
            }
        }
    }

    override fun initView() {
        // Dispatches on the view id. Whatever the id is, the list is hidden afterwards.
        clickListener = View.OnClickListener { v ->
            if (MediaSourceHelper.getInstance().isVMMediaSource) {
            }
            when (v?.id) {
                R.id.qq_music -> {
                    selectMusicSource("qplay")
                    playQQMusic()
                }
                R.id.xmly -> {
                    selectMusicSource("xmly")
                    playXmly()
                }
                R.id.fm_radio -> {
                    selectMusicSource("radio")
                    playFmRadio()
                }
                R.id.local_music -> {
                    selectMusicSource("local")
                    playLocalMusic()
                }
            }
                // Runs after every click, including one whose id matches no entry.
                sourceSelection.visibility = INVISIBLE
        }

        sourceSelection = findViewById(R.id.source_selection)
        OutlineProvider.clipRoundRect(sourceSelection, resources.getDimension(R.dimen.r_3))
        qqMusic = findViewById(R.id.qq_music)
        OutlineProvider.clipRoundRect((findViewById<View>(R.id.qq_music_image)), resources.getDimension(R.dimen.r_3))
        qqMusic.setOnClickListener(clickListener)
        xmly = findViewById(R.id.xmly)
        OutlineProvider.clipRoundRect(findViewById(R.id.xmly_image), resources.getDimension(R.dimen.r_3))
        xmly.setOnClickListener(clickListener)
        fmRadio = findViewById(R.id.fm_radio)
        OutlineProvider.clipRoundRect((findViewById<View>(R.id.fm_radio_image)), resources.getDimension(R.dimen.r_3))
        fmRadio.setOnClickListener(clickListener)
        localMusic = findViewById(R.id.local_music)
        OutlineProvider.clipRoundRect(findViewById(R.id.local_music_image), resources.getDimension(R.dimen.r_3))
        localMusic.setOnClickListener(clickListener)
        musicIcon = findViewById(R.id.music_icon)
        OutlineProvider.clipRoundRect(musicIcon, resources.getDimension(R.dimen.r_3))
        // Only reveals the list; hiding it is left to the entries' click listener.
        musicIcon.setOnClickListener { sourceSelection.visibility = VISIBLE }
        // Sets the starting icon and highlight from whichever source is active now.
        if (MediaSourceHelper.getInstance().isVMMediaSource) {
            refreshVmSourceIcon()
        } else {
            // Skipped entirely when no musicPlaying object exists, so the icon stays as the layout
            // defines it.
            MusicPlayingManager.get().musicPlaying?.run {
                var musicPlaying = currentMusicType
                L.d(logTag, "currentMusicType: $musicPlaying")
                // When no type has been recorded yet, qplay is stored and shown, so the block
                // starts on the QQ Music entry.
                if (TextUtils.isEmpty(musicPlaying)) {
                    checkAndSetMusicType("qplay")
                    musicPlaying = "qplay"
                }
                selectMusicSource(musicPlaying)
            }
        }

    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
    }

    fun play(currentMusicType: String) {
        // Makes currentMusicType the media source before any presenter calls run.
        MediaSourceHelper.getInstance().forceReplace(currentMusicType)
        mPresenter?.let {
            super.playingInfo(false)
            // Asks for the total and current time; the answers come back through the
            // progress callbacks.
            it.getTotalTime()
            it.getCurrentTime()
            // If QQ Music is chosen but the app is not installed, its card is opened instead of
            // starting playback.
            if (it.isQQMusicPlay && !QPlayController.isQQMusicInstalled(context)) {
                MirrorQQMusicCard.topClick(context)
            } else {
                if (!it.isQQMusicPlay) {
                    val audioInfoCount = MusicPlayingManager.get().musicPlaying?.audioInfoList?.size
                    // For a non-QQ source with an empty audio list, the source's card is opened so
                    // content can be chosen, and playOrResume is not reached.
                    if (audioInfoCount!! == 0) {
                        when (currentMusicType) {
                            "xmly" -> MirrorXmlyMusicCard.topClick()
                            "radio" -> MirrorRadioCard.topClick()
                            "local" -> MirrorNativeMusicCard.topClick()
                        }
                        return
                    }
                }
                // Reached for QQ Music when it is installed, and for other sources that have audio
                // entries.
                mPresenter?.playOrResume("BTN_CLICK")
            }
            return
        }

    }



    fun playFmRadio() {
        val musicPlaying = MusicPlayingManager.get().musicPlaying
        // Goes on when a VM source is active or the current type is not "radio". Picking the
        // source that is already current outside VM mode does nothing.
        if (!(MediaSourceHelper.getInstance().isVMMediaSource ||
                        !TextUtils.equals("radio", musicPlaying.currentMusicType))) {
            return
        }
        // Pauses the old source before switching, so two sources do not play at once.
        if (MusicServiceManager.get().isPlaying) {
            mPresenter?.pausePlayingMusic("BTN_CLICK")
        }
        PalaceGrid("radio", "", R.drawable.theme_ivi_home_ic_radio, PalaceGridItemLocal::class.java)
        // Records the new type before play runs, so play works with the updated source.
        musicPlaying.checkAndSetMusicType("radio")
        play("radio")
    }

    fun playLocalMusic() {
        val musicPlaying = MusicPlayingManager.get().musicPlaying
        if (!(MediaSourceHelper.getInstance().isVMMediaSource ||
                        !TextUtils.equals("local", musicPlaying.currentMusicType))) {
            return
        }
        if (MusicServiceManager.get().isPlaying) {
            mPresenter?.pausePlayingMusic("BTN_CLICK")
        }
        // Same order as playFmRadio: guard, pause, record type, play.
        PalaceGrid("localMusic", "", R.drawable.theme_ivi_home_ic_localmusic, PalaceGridItemLocal::class.java)
        musicPlaying.checkAndSetMusicType("local")
        play("local")
    }

    fun playQQMusic() {
        val musicPlaying = MusicPlayingManager.get().musicPlaying
        // The same guard as the other play methods, written the other way round: it returns only
        // when not in VM mode and qplay is already current.
        if (!MediaSourceHelper.getInstance().isVMMediaSource &&
            TextUtils.equals("qplay", musicPlaying.currentMusicType)
        ) {
            return
        }
        if (MusicServiceManager.get().isPlaying) {
            mPresenter?.pausePlayingMusic("BTN_CLICK")
        }
        PalaceGrid("qqMusic", "", R.drawable.theme_ivi_home_ic_qqmusic, PalaceGridItemLocal::class.java)
        musicPlaying.checkAndSetMusicType("qplay")
        play("qplay")
    }

    fun playXmly() {
        val musicPlaying = MusicPlayingManager.get().musicPlaying
        if (!(MediaSourceHelper.getInstance().isVMMediaSource ||
                        !TextUtils.equals("xmly", musicPlaying.currentMusicType))) {
            return
        }
        if (MusicServiceManager.get().isPlaying) {
            mPresenter?.pausePlayingMusic("BTN_CLICK")
        }
        // The grid item carries the xmly icon, which matches the one selectMusicSource shows for
        // this type.
        PalaceGrid("xmly", "", R.drawable.theme_ivi_home_ic_himalaya, PalaceGridItemLocal::class.java)
        musicPlaying.checkAndSetMusicType("xmly")
        play("xmly")
    }
}
