/*
 * Builds a paged home screen of cards: built-in feature cards in the configured home order plus
 * one card per app, all held in draggableList and shown through HomeAdapter inside MainViewPager
 * at four cards per page. Construction inflates the layout and fills the list synchronously from
 * PageSetting, then app cards are loaded asynchronously and appended on the UI thread. Edit mode
 * is a companion-level flag shared by every instance: entering it drops the blank placeholder and
 * shakes editable cards, and leaving it restores the placeholder. External commands such as page
 * codes, playback events and lifecycle calls are forwarded to the remembered built-in card views.
 */
package net.fennora.sytaren.view.home

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import net.fennora.sytaren.bridge.ActivityBridge
import net.fennora.sytaren.bridge.VoiceBridge
import net.fennora.sytaren.common.NewActionHelper
import net.fennora.sytaren.common.base.BaseActivity
import net.fennora.sytaren.common.base.inter.OnImPlayingListener
import net.fennora.sytaren.common.home.IHomeType
import net.fennora.sytaren.common.home.IHomeView
import net.fennora.sytaren.common.home.IKTHomeCallBackmanager
import net.fennora.sytaren.common.utils.CToast
import net.fennora.sytaren.common.utils.KTUtils.ktClick
import net.fennora.sytaren.common.utils.SpMusicUtil
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.music.data.source.local.QPlayController
import net.fennora.sytaren.music.manager.MusicPlaying
import net.fennora.sytaren.music.manager.MusicPlayingManager
import net.fennora.sytaren.music.ui.normal.MusicPlayingFragment
import net.fennora.sytaren.music.ui.normal.QQMusicHomeFragment
import net.fennora.sytaren.system.fragment.personal.PersonalCenterFragment
import net.fennora.sytaren.thirdapp.entity.AppInfo
import net.fennora.sytaren.thirdapp.inter.AppUserAction
import net.fennora.sytaren.thirdapp.present.AppInfoManager
import net.fennora.sytaren.thirdapp.receiver.InstallAppBroadcastReceiver
import net.fennora.sytaren.utils.HomeManager
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.utils.NetUtils
import net.fennora.sytaren.utils.PageSetting
import net.fennora.sytaren.utils.ScreenUtils
import net.fennora.sytaren.utils.SpUtil

class KTHomeMainView : RelativeLayout, IKTHomeCallBackmanager.IKTHOmeCallBack, AppUserAction.NavigateLisener, OnImPlayingListener {

    /**
     * createHomeView overwrites these fields with the most recently created card of each built-in
     * type, so forwarded commands reach only that instance; each stays null while its type is not
     * configured.
     */
    private var naviView: KTHomeNaviView? = null
    private var musicView: KTHomeMusicView? = null
    private var qqMusicView: KTHomeQQMusicView? = null
    private var xmlyMusicView: KTHomeXmlyMusicView? = null
    private var radioView: KTHomeRadioView? = null
    private var talkieView: KTHomeTalkieView? = null
    private var phoneView: KTHomePhoneView? = null
    private var driveAssistView: KTHomeDriveAssistView? = null
    private var drivingRecordView: KTHomeDrivingRecordView? = null

    /**
     * Created in initCards before any app card is built, because createHomeView reads its
     * showEntry flag for app types.
     */
    private lateinit var main2AppUserAction: Main2AppUserAction
    /**
     * The same ArrayList instance is handed to HomeAdapter and Main2AppUserAction, so every add or
     * remove here is what the pager shows after notifyDataSetChanged.
     */
    private lateinit var draggableList: ArrayList<IHomeView>
    private lateinit var draggableAdapter: HomeAdapter
    /**
     * One shared placeholder instance; the contains(blankAppView) checks in createHomeView and
     * refreshHomeCardEditStatus depend on reusing this exact object.
     */
    var blankAppView = KTHomeAppView(context, AppInfo("blank"))

    private lateinit var userLayout: RelativeLayout
    private lateinit var redPointIcon: ImageView
    private lateinit var topStatusView: View
    private lateinit var indicatorLayout: LinearLayout
    private lateinit var voiceNewIcon: ImageView
    private var connHelpLayout: RelativeLayout? = null

    lateinit var viewPager: MainViewPager
    lateinit var scrollShadowView: View

    companion object {
        val TAG = "KTHomeMainView"
        val SP_CONN_HELP = "sp_conn_help"
        /**
         * Kept in the companion object, so these flags are shared by every KTHomeMainView and
         * readable from other classes; the shake animation runs only while isSupportDragger is
         * true.
         */
        var isSupportDragger: Boolean = false
        var isEditState: Boolean = false

    }

    /**
     * The three constructors run the same setup, so a change to one must be copied to the others.
     */
    constructor(context: Context) : super(context) {
        val ac = LayoutInflater.from(context).inflate(R.layout.view_home_main_kt_land, this)
        userLayout = findViewById<View>(R.id.rl_user) as RelativeLayout
        val userIcon = findViewById<View>(R.id.iv_user_icon) as ImageView
        redPointIcon = findViewById<View>(R.id.iv_red_point) as ImageView
        val divider: View = findViewById(R.id.iv_divider)
        val rl_content: View = findViewById(R.id.rl_content)
        topStatusView = findViewById(R.id.rl_top_status)
        indicatorLayout = findViewById<View>(R.id.ll_indicator) as LinearLayout
        viewPager = findViewById<View>(R.id.dgvp_home) as MainViewPager
        viewPager.setGridGap(resources.getDimension(R.dimen.home_grip_size_land).toInt())
        scrollShadowView = findViewById(R.id.view_scroll_shadow)
        voiceNewIcon = findViewById<View>(R.id.iv_voice_new) as ImageView
        connHelpLayout = findViewById(R.id.rl_conn_help)
        // The connection-help overlay always starts hidden; only its own click handler touches the
        // SP_CONN_HELP preference here.
        hideConnHelp()
        initAvatar()
        // Must run after viewPager and indicatorLayout are bound, because it sets the adapter and
        // posts the first indicator update.
        initDraggableDataView()
        bindClickListeners(ac)
        // The callback manager is a singleton holding a single callback, so the most recently
        // constructed view is the one that receives refreshHomeUserIcon and
        // refreshHomeCardEditStatus.
        IKTHomeCallBackmanager.getInstance().ikthOmeCallBack = this
        redPointIcon.visibility = if (NewActionHelper.getInstance().isHomeShowRedPoint) View.VISIBLE else View.GONE
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        val ac = LayoutInflater.from(context).inflate(R.layout.view_home_main_kt_land, this)
        userLayout = findViewById<View>(R.id.rl_user) as RelativeLayout
        val userIcon = findViewById<View>(R.id.iv_user_icon) as ImageView
        redPointIcon = findViewById<View>(R.id.iv_red_point) as ImageView
        val divider: View = findViewById(R.id.iv_divider)
        val rl_content: View = findViewById(R.id.rl_content)
        topStatusView = findViewById(R.id.rl_top_status)
        indicatorLayout = findViewById<View>(R.id.ll_indicator) as LinearLayout
        viewPager = findViewById<View>(R.id.dgvp_home) as MainViewPager
        viewPager.setGridGap(resources.getDimension(R.dimen.home_grip_size_land).toInt())
        scrollShadowView = findViewById(R.id.view_scroll_shadow)
        voiceNewIcon = findViewById<View>(R.id.iv_voice_new) as ImageView
        connHelpLayout = findViewById(R.id.rl_conn_help)
        hideConnHelp()
        initAvatar()
        initDraggableDataView()
        bindClickListeners(ac)
        IKTHomeCallBackmanager.getInstance().ikthOmeCallBack = this
        redPointIcon.visibility = if (NewActionHelper.getInstance().isHomeShowRedPoint) View.VISIBLE else View.GONE
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        val ac = LayoutInflater.from(context).inflate(R.layout.view_home_main_kt_land, this)
        userLayout = findViewById<View>(R.id.rl_user) as RelativeLayout
        val userIcon = findViewById<View>(R.id.iv_user_icon) as ImageView
        redPointIcon = findViewById<View>(R.id.iv_red_point) as ImageView
        val divider: View = findViewById(R.id.iv_divider)
        val rl_content: View = findViewById(R.id.rl_content)
        topStatusView = findViewById(R.id.rl_top_status)
        indicatorLayout = findViewById<View>(R.id.ll_indicator) as LinearLayout
        viewPager = findViewById<View>(R.id.dgvp_home) as MainViewPager
        viewPager.setGridGap(resources.getDimension(R.dimen.home_grip_size_land).toInt())
        scrollShadowView = findViewById(R.id.view_scroll_shadow)
        voiceNewIcon = findViewById<View>(R.id.iv_voice_new) as ImageView
        connHelpLayout = findViewById(R.id.rl_conn_help)
        hideConnHelp()
        initAvatar()
        initDraggableDataView()
        bindClickListeners(ac)
        IKTHomeCallBackmanager.getInstance().ikthOmeCallBack = this
        redPointIcon.visibility = if (NewActionHelper.getInstance().isHomeShowRedPoint) View.VISIBLE else View.GONE
    }

    //初始化滑动部分页面数据
    private fun initDraggableDataView() {
        // The list must exist before initCards, which passes this reference to the adapter and to
        // Main2AppUserAction.
        draggableList = ArrayList<IHomeView>()
        initCards()
        viewPager.setParams(1, 4, 1)
        viewPager.adapter = draggableAdapter
        viewPager.setOnPageChangeListener(PageChangeListener(this@KTHomeMainView))
        // Draws the indicator for page 0 from the built-in cards only; loadAppInfo later appends
        // app cards asynchronously.
        onPageSelectedNavigator(0)
        loadAppInfo()
    }

    /**
     * Puts the configured built-in cards back in configured order while keeping the slots they
     * occupied. For example, with [APP, NAVI, MUSIC] and configured order [MUSIC, NAVI], slots 1
     * and 2 are freed, and MUSIC goes back to slot 1 and NAVI to slot 2.
     */
    fun onResetFixCard() {
        val removeMap = SparseArray<IHomeType>()
        val removeObjects = HashMap<IHomeType, IHomeView>()
        // Walking backwards means removing an entry never shifts the indices of entries not yet
        // visited, so each recorded index is the card's original slot.
        for (i in draggableList.size - 1 downTo 0) {
            val iHomeView = draggableList[i]
            if (iHomeView.iHomeType !== IHomeType.TO_CUSTOM && PageSetting.getHomeArray().contains(iHomeView.iHomeType)) {
                draggableList.remove(iHomeView)
                // SparseArray keeps its keys sorted, so keyAt(i) below yields the freed slots in
                // ascending order.
                removeMap.put(i, iHomeView.iHomeType)
                removeObjects[iHomeView.iHomeType] = iHomeView
            }
        }
        L.d(TAG, "remove cards = $removeMap")
        val homeTypeArray = PageSetting.getHomeArray()
        val lastArray = SparseArray<IHomeType>()

        //add splice hide card
        var removeHideIndex = homeTypeArray.indexOf(IHomeType.RADIO_MUSIC)
        homeTypeArray.remove(IHomeType.RADIO_MUSIC)
        lastArray.put(removeHideIndex, IHomeType.RADIO_MUSIC)
        removeHideIndex = homeTypeArray.indexOf(IHomeType.WECHAT)
        L.d(TAG, "weChatIndex = $removeHideIndex")
        if (removeHideIndex >= 0) {
            homeTypeArray.remove(IHomeType.WECHAT)
            lastArray.put(removeHideIndex, IHomeType.WECHAT)
        }
        removeHideIndex = homeTypeArray.indexOf(IHomeType.CAR_DESKTOP)
        L.d(TAG, "carDesktopIndex = $removeHideIndex")
        if (removeHideIndex >= 0) {
            homeTypeArray.remove(IHomeType.CAR_DESKTOP)
            lastArray.put(removeHideIndex, IHomeType.CAR_DESKTOP)
        }
        L.d(TAG, "removeHide array = $lastArray")
        // After the hidden types are dropped, only configured types that actually had a card
        // removed remain, still in configured order.
        homeTypeArray.retainAll(removeObjects.keys)
        // Reinserting in ascending slot order rebuilds the earlier slots first, so each later
        // index refers to the list as it was before removal.
        for (i in 0 until minOf(removeMap.size(), homeTypeArray.size)) {
            val index = removeMap.keyAt(i)
            // The trimmed array holds only the types whose cards were removed.
            val type = homeTypeArray.get(i)
            val removeIHomeView = removeObjects[type]
            if (removeIHomeView != null && index < draggableList.size) {
                L.d(TAG, "reset card type = " + type.value)
                draggableList.add(index, removeIHomeView)
            } else if (index == draggableList.size && removeIHomeView != null) {
                draggableList.add(removeIHomeView)
            } else {
                L.d(TAG, "null card reset card type = " + type.value)
            }
        }
        draggableAdapter.notifyDataSetChanged()
    }

    /**
     * Maps a home-type value or package name to a card. Built-in types always get a new view,
     * which is also stored in its field. Other values become an app card only when AppInfoManager
     * knows them and showEntry is set, and the "blank" package returns the shared placeholder only
     * while it is not already listed. Every other case returns null.
     */
    private fun createHomeView(t: String?): IHomeView? {
        if (t == IHomeType.NAVI.value) {
            naviView = KTHomeNaviView(context)
            return naviView
        } else if (t == IHomeType.MUSIC.value) {
            musicView = KTHomeMusicView(context)
            return musicView
        } else if (t == IHomeType.QQ_MUSIC.value) {
            qqMusicView = KTHomeQQMusicView(context)
            return qqMusicView
        } else if (t == IHomeType.RADIO_MUSIC.value) {
            radioView = KTHomeRadioView(context)
            return radioView
        } else if (t == IHomeType.XMLY_MUSIC.value) {
            xmlyMusicView = KTHomeXmlyMusicView(context)
            return xmlyMusicView
        } else if (t == IHomeType.PHONE.value) {
            phoneView = KTHomePhoneView(context)
            return phoneView
        } else if (t == IHomeType.IM.value) {
            talkieView = KTHomeTalkieView(context)
            return talkieView
        } else if (t == IHomeType.DRIVE_ASSIST.value) {
            driveAssistView = KTHomeDriveAssistView(context)
            return driveAssistView
        } else if (t == IHomeType.DRIVING_RECORD.value) {
            drivingRecordView = KTHomeDrivingRecordView(context)
            return drivingRecordView
        } else {
            val appInfo = AppInfoManager.getInstance().getAppInfo(t)
            if (appInfo != null) {
                if (main2AppUserAction.showEntry) {
                    if ("blank" != appInfo.package_name) {
                        val appView = KTHomeAppView(context, appInfo)
                        appView.setAppUserActionListener(main2AppUserAction)
                        return appView
                    } else if (!draggableList.contains(blankAppView)) {
                        // 空白占位卡片只添加一次
                        blankAppView.setAppUserActionListener(main2AppUserAction)
                        return blankAppView
                    }
                }
            }
        }
        return null
    }

    fun removeCard(type: IHomeType) {
        // Iterates backwards so removeAt does not skip the next element, and removes every card of
        // the given type, notifying once per removal.
        for (i in draggableList.size - 1 downTo 0) {
            val iHomeView = draggableList[i]
            if (iHomeView.iHomeType == type) {
                draggableList.removeAt(i)
                draggableAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Only TO_CUSTOM is handled and only when it is not already present. The card is inserted at
     * fistPosition, or appended when that equals the size; a larger position inserts nothing,
     * though the adapter is still notified.
     */
    fun addCard(type: IHomeType) {
        if (type === IHomeType.TO_CUSTOM) {
            if (main2AppUserAction.indexOf(type.value) == -1) {
                val i = main2AppUserAction.fistPosition
                L.d(TAG, "position =" + i + ",size = " + draggableList.size)
                if (i < draggableList.size) {
                    draggableList.add(i, KtHomeToCustomView(context))
                } else if (i == draggableList.size) {
                    draggableList.add(KtHomeToCustomView(context))
                }
                draggableAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Works directly on the caller's list, and each card supplies its own itemView, so convertView
     * is never reused.
     */
    class HomeAdapter(draggableList: List<IHomeView>) : BaseAdapter() {

        private var items: List<IHomeView> = draggableList

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            // Returns the position itself rather than the card; callers needing the card read
            // draggableList.
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val iHomeView = items[position]
            // App cards are reset to their default state whenever they are bound.
            if (iHomeView.iHomeType === IHomeType.APP) {
                iHomeView.resetDefaultStatus()
            }
            return iHomeView.itemView
        }
    }

    private fun initAvatar() {
        setAvatar()
    }

    private fun bindClickListeners(ac: View) {
        // A tap on the root layout, the top bar or the indicator only leaves edit mode and does
        // nothing otherwise.
        ac.ktClick {
            if (isEditState) {
                refreshHomeCardEditStatus(false)
            }
        }
        // Outside edit mode this opens the voice dialog; executeC2PAction case 3 triggers the same
        // path through performClick.
        voiceNewIcon.ktClick {
            if (isEditState) {
                refreshHomeCardEditStatus(false)
            } else {
                VoiceBridge.getImpl().showSpeechDialog(-100, 1, null)
            }
        }
        userLayout.ktClick {
            if (isEditState) {
                refreshHomeCardEditStatus(false)
            } else {
                ActivityBridge.getImpl().addFragment(PersonalCenterFragment())
            }
        }
        topStatusView.ktClick {
            if (isEditState) {
                refreshHomeCardEditStatus(false)
            }
        }
        indicatorLayout.ktClick {
            if (isEditState) {
                refreshHomeCardEditStatus(false)
            }
        }
        // The pager asks this object for the edit flag and whether a position is an app card,
        // indexing draggableList directly, so positions must match the list.
        viewPager.setAction(object : MainViewPager.MainAction{
            override fun refreshEditState(isEdit: Boolean) {
                refreshHomeCardEditStatus(isEdit)
            }

            override fun isEditState(): Boolean {
                return isEditState
            }

            override fun isClickThirdApp(position: Int): Boolean {
                return draggableList[position].iHomeType == IHomeType.APP
            }
        })
        connHelpLayout.ktClick {
            // Stores false under SP_CONN_HELP before hiding the overlay, then opens help only when
            // a network is available and otherwise shows a toast.
            SpUtil.put(context, SP_CONN_HELP, false)
            connHelpLayout!!.visibility = View.GONE
            if (!NetUtils.isOpenNetWork(context)) {
                CToast.show(net.fennora.sytaren.common.R.string.stander_network_avoid)
            } else {
                ActivityBridge.getImpl().toEasyHelpFragment(1, context.getString(R.string.person_connect_help))
            }
        }
    }

    /**
     * Used after a card is removed so both the grid and the indicator dot count reflect the new
     * size.
     */
    private fun refreshCardsAndNavigator() {
        draggableAdapter.notifyDataSetChanged()
        onPageSelectedNavigator(currentIndex)
    }


    /**
     * Dispatches a numeric page command to a card action; a command whose card is not configured
     * does nothing because of the safe calls, and numbers without a branch are ignored.
     */
    fun executeC2PAction(page: Int) {
        when (page) {
            1 -> {
                naviView?.topClick()
            }
            2 -> {
                // Case 2 reopens the last-played source saved in SpMusicUtil: an empty value falls
                // back to the music card's top click, and any other value opens
                // MusicPlayingFragment with position -1.
                val musicType = SpMusicUtil.getString(context, "SP_MUSIC_PLAYED_TYPE", "")
                if (TextUtils.isEmpty(musicType)) {
                    musicView?.topClick()
                } else {
                    val bundle = Bundle()
                    bundle.putInt("position", -1)
                    if (TextUtils.equals("xmly", musicType)
                        || TextUtils.equals("radio", musicType)
                    ) {
                        if (TextUtils.equals("radio", musicType)) {
                            bundle.putString("xmly_card_type", "radio")
                        }
                        ActivityBridge.getImpl().addFragment(MusicPlayingFragment(), bundle)
                    } else if (TextUtils.equals("qplay", musicType)) {
                        // When the saved type is qplay but QQ Music is not installed, the home
                        // fragment opens instead and the player is skipped.
                        if (!QPlayController.isQQMusicInstalled(context)) {
                            ActivityBridge.getImpl().addFragment(QQMusicHomeFragment())
                            return
                        }
                        ActivityBridge.getImpl().addFragment(MusicPlayingFragment(), bundle)
                    } else {
                        ActivityBridge.getImpl().addFragment(MusicPlayingFragment(), bundle)
                    }
                }
            }
            3 -> {
                // Posted so the click runs after the current message; if edit mode is on, that
                // click only leaves edit mode.
                post { clickVoiceNew() }
            }
            4 -> {
                talkieView?.topClick()
            }
            5 -> {
                naviView?.bottomLeftClick()
            }
            6 -> {
                naviView?.bottomRightClick()
            }
            8 -> {
                naviView?.searchNearby(page)
            }
            9 -> {
                naviView?.searchNearby(page)
            }
        }
    }

    private fun clickVoiceNew() {
        voiceNewIcon.performClick()
    }

    /**
     * Like executeC2PAction but with its own set of type codes; each code forwards to one card,
     * and unknown codes do nothing.
     */
    fun executePage(type: Int) {
        when (type) {
            1 -> naviView?.topClick()
            14 -> musicView?.topClick()
            4 -> talkieView?.speechTalkieTopClick()
            103 -> phoneView?.topClick()
            11 -> xmlyMusicView?.topClick()
            12 -> qqMusicView?.topClick()
            104 -> {
                // With nothing playing, the call returns without opening any screen.
                val musicPlaying: MusicPlaying = MusicPlayingManager.get().musicPlaying ?: return
                val musicType = musicPlaying.currentMusicType
                val bundle = Bundle()
                bundle.putInt("position", -1)
                // qplay and local are compared ignoring case and radio exactly; only radio adds
                // the xmly_card_type extra, and every branch opens MusicPlayingFragment with
                // position -1.
                if ("qplay".equals(musicType, true) || "local".equals(musicType, true)) {
                    ActivityBridge.getImpl().addFragment(MusicPlayingFragment(), bundle)
                } else if ("radio" == musicType) {
                    bundle.putString("xmly_card_type", "radio")
                    ActivityBridge.getImpl().addFragment(MusicPlayingFragment(), bundle)
                } else {
                    ActivityBridge.getImpl().addFragment(MusicPlayingFragment(), bundle)
                }
            }
        }
    }

    /**
     * The view must be created with a BaseActivity context, or this cast throws
     * ClassCastException; the hop keeps list and adapter changes on the main thread.
     */
    private fun loadAppInfoOnUiThread(appInfoManager: AppInfoManager) {
        (getContext() as BaseActivity).runOnUiThread { loadAppInfoCards(appInfoManager) }
    }

    /**
     * Appends one card per app entry that is non-null and has a package name, in manager order,
     * skipping instances already in the list, then notifies the adapter once and has
     * Main2AppUserAction recompute with calculateFull.
     */
    private fun loadAppInfoCards(appInfoManager: AppInfoManager) {
        val allAppInfos = appInfoManager.allAppInfos
        allAppInfos
                .indices
                .filter { allAppInfos[it] != null }
                .forEach {
                    val packageName = allAppInfos[it].package_name
                    if (packageName != null) {
                        val iHomeView = createHomeView(packageName)
                        if (iHomeView != null) {
                            if (!draggableList.contains(iHomeView)) {
                                draggableList.add(iHomeView)
                            }
                        }
                    }
                }
        draggableAdapter.notifyDataSetChanged()
        main2AppUserAction.calculateFull()
    }

    private fun loadAppInfo() {
        val appInfoManager = AppInfoManager.getInstance()
        // The callback fires once the manager's data is ready, which can be after the constructor
        // has returned.
        appInfoManager.initAppInfoData { loadAppInfoOnUiThread(appInfoManager) }
    }

    /**
     * The adapter and Main2AppUserAction are created before any card because createHomeView reads
     * main2AppUserAction. Types with an empty value and RADIO_MUSIC are skipped, and types
     * createHomeView cannot build are dropped.
     */
    private fun initCards() {
        val homeTypeArray = PageSetting.getHomeArray()
        draggableAdapter = HomeAdapter(draggableList)
        main2AppUserAction = Main2AppUserAction(this@KTHomeMainView, draggableAdapter, draggableList)
        // Paired with the unregister call in onDestroy, so onDestroy must run to detach this
        // listener.
        InstallAppBroadcastReceiver.registInstallPackageListener(main2AppUserAction)
        homeTypeArray.indices
                .filter { !TextUtils.isEmpty(homeTypeArray[it].value) && homeTypeArray[it] !== IHomeType.RADIO_MUSIC }
                .forEach {
                    val iHomeView = createHomeView(homeTypeArray[it].value)
                    if (iHomeView != null) {
                        draggableList.add(iHomeView)
                    }
                }
        main2AppUserAction.init2CPosition()
    }

    fun moveToEnd() {
        // Posted so the page count is computed after pending list changes.
        post { moveToLastPage() }
    }

    fun onEasyConnectStateChange() {
        if (cardEditStatus) {
            refreshHomeCardEditStatus(false)
        }
        // Posting an empty runnable only queues a message; the edit-mode exit above takes effect
        // at once.
        post { noOp() }
    }

    override fun refreshHomeUserIcon() {
        setAvatar()
    }

    /**
     * Entering edit mode deletes the blank placeholder through onDeleteBlank with the last index
     * and calls enterEditStatus on every card, shaking only editable ones when dragging is
     * supported. Leaving it reinserts the placeholder when showEntry is set, then stops animations
     * and cancels edit status on every card.
     */
    override fun refreshHomeCardEditStatus(isEdit: Boolean) {
        if (isEdit) {
            isEditState = true
            if (draggableList.contains(blankAppView)) {
                main2AppUserAction.onDeleteBlank(draggableList.size - 1)
            }
            for (iHomeView in draggableList) {
                if (isSupportDragger && iHomeView.isSupportEdit) {
                    iHomeView.executeShakeAnimation(iHomeView.itemView)
                }
                iHomeView.enterEditStatus()
            }
        } else {
            isEditState = false
            if (!draggableList.contains(blankAppView)) {
                if (main2AppUserAction.showEntry) {
                    main2AppUserAction.onInsertBlank(AppInfoManager.getInstance().blankAppInfo)
                }
            }
            for (iHomeView in draggableList) {
                iHomeView.itemView.clearAnimation()
                iHomeView.cancelEditStatus()
            }
        }
    }

    override fun onNavigate(page: Int) {
        viewPager.setCurrentItem(page)
    }

    override fun onPlayImStart(userId: String?) {
        talkieView?.onPlayImStart(userId)
    }

    override fun onPlayImEnd() {
        talkieView?.onPlayImEnd()
    }

    override fun onPlayImPause() {
        talkieView?.onPlayImPause()
    }

    /**
     * Reads the pager each time, so it reflects the page currently shown.
     */
    val currentIndex: Int
        get() = viewPager.currentItem

    /**
     * Posted so the page count is computed after the removal has been applied to the list.
     */
    fun moveToEndWhenRemove(moveBefore: Int) {
        post { scrollToPageIfNeeded(moveBefore) }
    }

    private fun scrollToPageIfNeeded(beforePage: Int) {
        // Index of the last page at four cards per page: 8 cards give 8/4-1 = 1, and 9 cards give
        // 9/4 = 2. The pager scrolls back only when the earlier page is at or beyond that index.
        val maxSize = if (draggableList.size % 4 == 0) draggableList.size / 4 - 1 else draggableList.size / 4
        if (beforePage >= maxSize) {
            viewPager.setCurrentItem(maxSize, true)
        }
    }

    private fun moveToLastPage() {
        val maxSize = if (draggableList.size % 4 == 0) draggableList.size / 4 - 1 else draggableList.size / 4
        viewPager.setCurrentItem(maxSize, true)
    }

    fun onPageSelectedNavigator(current: Int) {
        post { updatePageIndicator(current) }
    }

    private fun updatePageIndicator(position: Int) {
        // Counts pages rather than the last index: 8 cards give 2 dots and 9 cards give 3.
        val maxSize = if (draggableList.size % 4 == 0) draggableList.size / 4 else draggableList.size / 4 + 1
        //只有一页时不处理
        if (maxSize == 1) return
        //优化刷新速度 若尺寸大小一致只更换颜色
        if (indicatorLayout.childCount > 0 && indicatorLayout.childCount == maxSize) {
            for (i in 0 until indicatorLayout.childCount) {
                (indicatorLayout.getChildAt(i) as ImageView).setImageResource(if (position == i) R.drawable.home_page_selected else R.drawable.home_page_normal)
            }
            return
        }
        if (indicatorLayout.childCount > 0) {
            indicatorLayout.removeAllViews()
        }
        for (i in 0 until maxSize) {
            val imageView = ImageView(context)
            // Each dot is a fixed 21 dp square with its image centered.
            val layoutParams = LinearLayout.LayoutParams(ScreenUtils.dp2px(context, 21), ScreenUtils.dp2px(context, 21))
            imageView.layoutParams = layoutParams
            imageView.setImageResource(if (i == position) R.drawable.home_page_selected else R.drawable.home_page_normal)
            imageView.scaleType = ImageView.ScaleType.CENTER
            indicatorLayout.addView(imageView)
        }
    }

    fun onPXCConnectStateChange() {
        post { updateConnectState() }
    }

    /**
     * Lets Main2AppUserAction react to whether AppInfoManager now reports app support.
     */
    private fun updateConnectState() {
        main2AppUserAction.onEasyConnectedStateChange(AppInfoManager.getInstance().isSupportApp)
    }

    fun speechTalkie(type: Int) {
        talkieView?.speechTalkie(type)
    }

    private fun noOp() {

    }

    fun onPause() {

    }

    /**
     * Releases the built-in cards that hold resources, detaches the install listener and tears
     * down HomeManager for this context.
     */
    fun onDestroy() {
        naviView?.onDestroy()
        qqMusicView?.onDestroy()
        xmlyMusicView?.onDestroy()
        radioView?.onDestroy()
        musicView?.onDestroy()
        phoneView?.onDestroy()
        talkieView?.onDestroy()
        InstallAppBroadcastReceiver.unRegistInstallPackageListener(main2AppUserAction)
        HomeManager.getInstance().destroy(context)
    }

    /**
     * Returns true when the press is consumed: leaving edit mode, while the help overlay is shown,
     * or stepping back one page. On page 0 the navi card decides, and the !! throws if no navi
     * card was created.
     */
    fun onBackPressed(): Boolean {
        if (cardEditStatus) {
            refreshHomeCardEditStatus(false)
            return true
        }
        if(connHelpLayout!!.visibility == View.VISIBLE) {
            return true
        }
        val position = viewPager.currentItem
        if (position == 0) {
            return naviView!!.onBackPressed()
        } else {
            viewPager.setCurrentItem(position - 1, true)
            return true
        }
    }

    fun onStop() {

    }

    fun onResume() {
        naviView?.onResume()
        qqMusicView?.onResume()
    }

    fun onLogin() {
        talkieView?.onLogin()
    }

    fun onLogout() {
        talkieView?.onLogout()
    }

    /**
     * Reads the shared companion flag, so every instance reports the same value.
     */
    val cardEditStatus: Boolean
        get() = isEditState

    private fun hideConnHelp() {
        connHelpLayout!!.visibility = View.GONE
    }

    fun setAvatar() {

    }

    /**
     * Unlike removeCard, this removes only the first card of the type and posts the refresh, so
     * the adapter and indicator update after the current work.
     */
    fun removeSpeacialCardView(type: IHomeType) {
        var needRefresh = false
        val iterator = draggableList.iterator()
        while (iterator.hasNext()) {
            val iHomeView = iterator.next()
            if (iHomeView.iHomeType == type) {
                iterator.remove()
                needRefresh = true
                L.e(TAG, "removeSpeacialCardView")
                break
            }
        }
        if (needRefresh) {
            post { refreshCardsAndNavigator() }
        }
    }
}
