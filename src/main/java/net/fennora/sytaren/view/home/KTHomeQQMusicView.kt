/*
 * A home-screen card that shows the current QQ Music song with play/pause and next buttons, or a
 * greyed-out "not installed" layout when the app is absent. Each constructor sets the controller
 * and then builds the view; initial song and play state come from QQConstant and the controller,
 * and later updates arrive through the SongChangeListener callbacks. An install listener refreshes
 * the layout when the QQ Music package changes, and onDestroy releases the presenter and
 * unregisters that listener. When the controller is not connected, a button click stores a
 * connected action on the controller and opens QQMusicHomeFragment instead of acting directly.
 */
package net.fennora.sytaren.view.home

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.tencent.qqmusic.third.api.contract.Data

import net.fennora.sytaren.bridge.ActivityBridge
import net.fennora.sytaren.common.base.mirror.DialogFactory
import net.fennora.sytaren.common.base.mirror.LayerManager
import net.fennora.sytaren.common.base.mirror.MToast
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog
import net.fennora.sytaren.common.home.IHomeType
import net.fennora.sytaren.common.utils.KTUtils
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.music.data.source.local.QPlayController
import net.fennora.sytaren.music.manager.MusicServiceManager
import net.fennora.sytaren.music.presenter.QQHomePresenter
import net.fennora.sytaren.music.qq.IConnectedAction
import net.fennora.sytaren.music.qq.QQConstant
import net.fennora.sytaren.music.qq.QQMusicController
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicFragmentLayer
import net.fennora.sytaren.music.ui.normal.QQMusicHomeFragment
import net.fennora.sytaren.thirdapp.entity.AppInfo
import net.fennora.sytaren.thirdapp.inter.InstallPackageAction
import net.fennora.sytaren.thirdapp.receiver.InstallAppBroadcastReceiver
import net.fennora.sytaren.utils.NetUtils

class KTHomeQQMusicView : AbstractKTHomeCardView, QQHomePresenter.SongChangeListener {

    private var titleView: TextView? = null
    private var iconView: ImageView? = null
    private var audioNameView: TextView? = null

    private var playPauseView: ImageView? = null
    private var topLayout: RelativeLayout? = null
    private var leftLayout: RelativeLayout? = null
    private var rightLayout: RelativeLayout? = null
    private var nextView: ImageView? = null
    private var divideView: View? = null
    private var notInstallView: View? = null
    private var installListener: InstallPackageAction? = null
    /**
     * Property initializers run after the super constructor call and before each constructor body,
     * so context is already available here and the presenter exists by the time initView uses it.
     */
    private val presenter = QQHomePresenter(context, this)
    /**
     * Assigned in every constructor before initView, because initView reads controller.isPlaying
     * and the click handlers use the controller.
     */
    private val controller: QQMusicController
    constructor(context: Context) : super(context) {
        controller = QQMusicController.getInstance(context)
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        controller = QQMusicController.getInstance(context)
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
            context,
            attrs,
            defStyleAttr
    ) {
        controller = QQMusicController.getInstance(context)
        initView()
    }

    /**
     * If the app is installed, this opens the music fragment; otherwise it shows a hint dialog,
     * but only if the factory returns one, and starts the download either way.
     */
    private fun checkInstallSync(context: Context) {
        if (QPlayController.isQQMusicInstalled(context)) {
            skipFragment(1)
        } else {
            val dialog = DialogFactory.createDialog(MirrorStandardDialog::class.java)
            dialog?.let {
                it.setContent(R.string.not_install_qqmusic_hint)
                it.setCenterEnterText(R.string.enter_ok)
                it.show()
            }
            QPlayController.downloadQQMusic(context)
        }
    }

    private fun initView() {
        // Clears any earlier content so that calling this again does not stack a second inflated
        // layout.
        removeAllViews()
        View.inflate(context, R.layout.view_home_music_kt_land, this)
        topLayout = findViewById(R.id.rl_top_music)
        titleView = findViewById(R.id.tv_music)
        iconView = findViewById(R.id.iv_music)
        notInstallView = findViewById(R.id.tv_not_install)
        audioNameView = findViewById(R.id.tv_audio_name)
        leftLayout = findViewById(R.id.rl_bottom_left_music)
        playPauseView = findViewById(R.id.iv_music_play_pause)
        rightLayout = findViewById(R.id.rl_bottom_right_music)
        nextView = findViewById(R.id.iv_music_next)
        divideView = findViewById(R.id.view_divide)
        iconView?.setImageResource(R.drawable.home_card_icon_qq_music)
        titleView?.setText(R.string.music_qq_music)
        // The song title is shown only when the app is installed and a current song is known;
        // otherwise the name view keeps the visibility set in the layout.
        if (QQMusicController.isAppInstalled() && QQConstant.CURRENT_PLAY_SONG != null) {
            audioNameView?.visibility = View.VISIBLE
            audioNameView?.text = QQConstant.CURRENT_PLAY_SONG!!.title
        }
        // This is only an initial icon; onStateChanged and onDisconnect overwrite it later.
        if (controller.isPlaying){
            playPauseView?.setImageResource(R.drawable.home_music_pause)
        }else{
            playPauseView?.setImageResource(R.drawable.home_music_play)
        }
        presenter.getPlayState()
        refreshInstallState()
        installListener = object : InstallPackageAction {
            override fun onPackageAdd(appInfo: AppInfo) {
                onQQMusicInstallChanged(appInfo)
            }

            override fun onPackageRemove(appInfo: AppInfo) {
                onQQMusicInstallChanged(appInfo)
            }

            override fun getInstallActionOrder(): Int {
                return 3
            }
        }
        // Paired with the unregister call in onDestroy; if onDestroy is never called, the receiver
        // keeps a reference to this view.
        InstallAppBroadcastReceiver.registInstallPackageListener(installListener)

        KTUtils.ktClick(notInstallView) {
            LayerManager.get().replaceAll(QQMusicFragmentLayer())
        }
        KTUtils.ktClick(topLayout) {
            checkInstallSync(context)
        }
        KTUtils.ktClick(leftLayout) {
            // The offline check blocks the click only when nothing is playing, so pausing still
            // works without a network.
            if (!MusicServiceManager.get().isPlaying && !NetUtils.isOpenNetWork(context)) {
                MToast.show(R.string.stander_network_avoid)
                return@ktClick
            }
            if (!QQMusicController.isAppInstalled()) {
                LayerManager.get().replaceAll(QQMusicFragmentLayer())
                return@ktClick
            }
            // A connected controller acts at once with argument 2. Otherwise the action, with
            // argument 0, is stored on the controller and the fragment is opened.
            if (controller.isConnected) {
                presenter?.playOrPause("BTN_CLICK", 2)
            } else {
                controller.setConnectedAction(IConnectedAction {
                    presenter?.playOrPause("BTN_CLICK", 0)
                })
                skipFragment(1)
            }
        }
        KTUtils.ktClick(rightLayout) {
            // Uses the same offline, not-installed and not-connected checks as the play/pause
            // button, but sends next in both the immediate and the deferred case.
            if (!MusicServiceManager.get().isPlaying && !NetUtils.isOpenNetWork(context)) {
                MToast.show(R.string.stander_network_avoid)
                return@ktClick
            }
            if (!QQMusicController.isAppInstalled()) {
                LayerManager.get().replaceAll(QQMusicFragmentLayer())
                return@ktClick
            }
            if (controller.isConnected) {
                presenter?.next("BTN_CLICK");
            } else {
                controller.setConnectedAction(IConnectedAction {
                    presenter?.next("BTN_CLICK");
                })
                skipFragment(1)
            }
        }
    }

    /**
     * A null appInfo and any package other than QQ Music are ignored, and the name is compared
     * case-insensitively.
     */
    private fun onQQMusicInstallChanged(appInfo: AppInfo?) {
        appInfo?.let {
            if ("com.tencent.qqmusic".equals(it.package_name, ignoreCase = true)) {
                refreshInstallState()
            }
        }
    }

    /**
     * Both branches toggle the same set of views, so a control added to the card must be handled
     * in both branches or it will stay visible, or hidden, in the wrong state.
     */
    private fun refreshInstallState() {
        if (QQMusicController.isAppInstalled()) {
            topLayout?.setBackgroundResource(R.drawable.selector_home_card_top)
            titleView?.setTextColor(ResourcesCompat.getColor(resources, R.color.white, null))
            iconView?.setImageResource(R.drawable.home_card_icon_qq_music)
            leftLayout?.visibility = View.VISIBLE
            playPauseView?.visibility = View.VISIBLE
            rightLayout?.visibility = View.VISIBLE
            nextView?.visibility = View.VISIBLE
            divideView?.visibility = View.VISIBLE
            notInstallView?.visibility = View.GONE
        } else {
            topLayout?.setBackgroundResource(R.drawable.home_card_top_disable)
            titleView?.setTextColor(Color.parseColor("#666666"))
            iconView?.setImageResource(R.drawable.home_card_icon_qq_music_disable)
            leftLayout?.visibility = View.GONE
            playPauseView?.visibility = View.GONE
            rightLayout?.visibility = View.GONE
            nextView?.visibility = View.GONE
            divideView?.visibility = View.GONE
            notInstallView?.visibility = View.VISIBLE
        }
    }

    /**
     * Editing has no visual effect on this card.
     */
    override fun enterEditStatus() {
    }

    override fun cancelEditStatus() {
    }

    override fun getIHomeType(): IHomeType {
        return IHomeType.QQ_MUSIC
    }

    override fun getItemView(): View {
        return this
    }

    /**
     * Runs the top layout's click handler, which is checkInstallSync.
     */
    override fun topClick() {
        topLayout?.performClick()
    }

    override fun getTopView(): View? {
        return topLayout
    }

    /**
     * A disconnect resets the icon to play but leaves the song title unchanged.
     */
    override fun onDisconnect() {
        playPauseView?.setImageResource(R.drawable.home_music_play)
    }

    /**
     * A null song is ignored, so the previous title stays on screen.
     */
    override fun onSongChanged(song: Data.Song?) {
        if (song != null) {
            audioNameView?.visibility = View.VISIBLE
            audioNameView?.text = song.title
        }
    }

    override fun onStateChanged(state: Int) {
        // state 4: playing
        if (state == 4) {
            playPauseView?.setImageResource(R.drawable.home_music_pause)
            // The pause icon has already been set at this point, so the early return below skips
            // only the title update.
            QQConstant.CURRENT_PLAY_SONG?.let {
                // If the title already matches, the method returns to avoid rewriting the view; an
                // empty name view always receives the title.
                if (!TextUtils.isEmpty(audioNameView?.text) && TextUtils.equals(audioNameView?.text, it.title)) {
                    return
                }
                audioNameView?.text = it.title
                audioNameView?.visibility = View.VISIBLE
            }
        } else {
            playPauseView?.setImageResource(R.drawable.home_music_play)
        }
    }

    /**
     * Only request code 1 does anything; any other code is ignored.
     */
    fun skipFragment(requestCode: Int) {
        if (requestCode == 1) {
            // The card's position in its window is passed to the fragment under
            // "LocationInWindow", together with a position of -1.
            val location = IntArray(2)
            getLocationInWindow(location)
            val bundle = Bundle()
            bundle.putIntArray("LocationInWindow", location)
            bundle.putInt("position", -1)
            ActivityBridge.getImpl().replaceFragment(QQMusicHomeFragment(), bundle)
        }
    }
    /**
     * The host must call this; it re-reads the install state so that the layout is correct when
     * the screen resumes.
     */
    fun onResume() {
        refreshInstallState()
    }
    /**
     * The host must call this to stop presenter work and to remove the install listener registered
     * in initView.
     */
    fun onDestroy() {
        presenter?.onDestroy()
        installListener?.let {
            InstallAppBroadcastReceiver.unRegistInstallPackageListener(it)
        }
    }
    companion object {
        val TAG = "KTHomeQQMusicView"

    }
}
