/*
 * Lays out a home screen with a list of fixed-size S3_1 widgets beside one large S3_6 block, plus
 * a second list of widgets that can still be added. initView builds widgetConfig from the SDK's
 * S3_1 keys, keeping only those whose feature is supported, and fills the shown list in that
 * order. In edit mode, taps move widgets between the lists. A tap on a shown widget selects, swaps
 * or deselects it, and a tap in the add list either appends its widget or replaces the selected
 * one. selectedContainerKey carries the selection across these calls, and widgetConfig is updated
 * alongside each view added or removed.
 */
package net.fennora.sytaren.mirror.custom

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat

import net.fennora.sytaren.CustomScreenEditModeListener
import net.fennora.sytaren.bridge.VMBridge
import net.fennora.sytaren.common.CustomMadeManager
import net.fennora.sytaren.common.base.MainApplication
import net.fennora.sytaren.common.base.mirror.MToast
import net.fennora.sytaren.config.KeyConfig
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.music.qq.QQMusicApi
import net.fennora.sytaren.sdk_communication.PXCService
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.utils.OrientationManager
import net.fennora.sytaren.view.Rectangle
import net.fennora.custom.home.CustomHomeSdk
import net.fennora.custom.home.LogUtil
import net.fennora.custom.home.annotation.HomeContainer
import net.fennora.custom.home.annotation.HomeContainerList
import net.fennora.custom.home.annotation.HomeLayout
import net.fennora.custom.home.base.ContainerList
import net.fennora.custom.home.base.InterceptFrameLayout
import net.fennora.custom.home.enums.WidgetSizeType

@HomeLayout(key = "custom_wide_land_list")
class CustomScreenLandList @JvmOverloads constructor(context: Context,
                                                     attrs: AttributeSet? = null,
                                                     defStyleAttr: Int = 0
) : AbstractCustomHome(context, attrs, defStyleAttr) {
    /**
     * Container key of the widget selected in edit mode; empty means no selection, and each
     * handler resets it to empty once its action is done.
     */
    private var selectedContainerKey = ""
    /**
     * Set only when initView meets the "twin" key, so onDestroy checks isInitialized before
     * unregistering it.
     */
    private lateinit var mVmSwitchStatusCallback: VMBridge.VmSwitchStatusCallback

    /**
     * Filled by initView with views built from widgetConfig, then added to showWidgetList in the
     * same order.
     */
    @HomeContainerList(sizeType = WidgetSizeType.S3_1)
    lateinit var mWidgetList: ContainerList<InterceptFrameLayout?>

    @HomeContainerList(sizeType = WidgetSizeType.S3_1)
    lateinit var mWidgetListAdd: ContainerList<InterceptFrameLayout?>

    @HomeContainer(defaultWidget = "map_big", sizeType = WidgetSizeType.S3_6)
    lateinit var vBlockBig: InterceptFrameLayout

    lateinit var showWidgetList: LinearLayoutCompat
    lateinit var addWidgetListAdd: LinearLayoutCompat

    /**
     * Typed as FrameLayout because the landscape and portrait layouts may inflate a ScrollView or
     * a HorizontalScrollView, both subclasses; the scroll code checks which one at run time.
     */
    lateinit var svWidgetList: FrameLayout
    lateinit var svWidgetAddList: FrameLayout

    /**
     * 开始编辑 完成按钮
     */
    private val btComplete by lazy { findViewById<Button>(R.id.bt_complete) }

    /**
     * 提示
     */
    private val tvTips by lazy { findViewById<TextView>(R.id.tv_tips) }
    private val coverView by lazy { findViewById<View>(R.id.view_cover) }
    private val logTag = "组件模式-固定列表模式 "
    private fun refreshSupportVmSwitch(customScreenAutoListAdapter: CustomScreenLandList) {
        // True when any container currently holds the "twin" widget, so the two branches below run
        // only when the shown state disagrees with supportVM.
        val containsValue = customScreenAutoListAdapter!!.widgetConfig.containsValue("twin")
        val supportVM = VMBridge.getImpl().supportVM()
        L.d(logTag, "refreshSupportVmSwitch: 组件页面回调  $containsValue $supportVM")
        if (containsValue && !supportVM) {
            val count = customScreenAutoListAdapter!!.showWidgetList.childCount
            if (count > 0) {
                var i = 0
                while (i < count) {
                    val autoListContainer: String

                    // 获取当前 item
                    autoListContainer = customScreenAutoListAdapter.showWidgetList.getChildAt(i).tag as String
                    L.d(logTag, "  $autoListContainer")
                    if (autoListContainer == "twin") {
                        customScreenAutoListAdapter.removeWidgetConfig(customScreenAutoListAdapter.getContainerKeyByWidgetKey("twin"))
                        customScreenAutoListAdapter!!.showWidgetList.removeViewAt(i)
                        L.d(logTag, "refreshSupportVmSwitch: 移除平行世界组件 $i")
                        // Only the first "twin" view is removed, together with its widgetConfig
                        // entry, so the widget can be added again when the switch turns back on.
                        break
                    }
                    ++i
                }
            }
        } else if (!containsValue && supportVM) {
            L.d(logTag, "refreshSupportVmSwitch: 增加平行世界组件")
            // Appended at the end under a container key made from the current time, with no close
            // button, then recorded in widgetConfig so a later callback sees it as shown.
            val addWidgetItem = customScreenAutoListAdapter!!.addWidgetToShowLinearLayoutNoClose(customScreenAutoListAdapter.showWidgetList,
                    WidgetSizeType.S3_1, "twin", -1, System.currentTimeMillis().toString())
            customScreenAutoListAdapter!!.addWidgetConfig(
                    addWidgetItem,
                    "twin")
        }
    }

    override fun initView() {
        super.initView()

        mWidgetList = ContainerList()
        mWidgetListAdd = ContainerList()
        // Both layouts returned by getLayoutRes must define these ids, since the same lookups run
        // in either orientation.
        showWidgetList = findViewById<LinearLayoutCompat>(R.id.ll_widget_list)
        addWidgetListAdd = findViewById<LinearLayoutCompat>(R.id.ll_widget_list_add)
        svWidgetList = findViewById<FrameLayout>(R.id.sv_widget_list)
        svWidgetAddList = findViewById<FrameLayout>(R.id.sv_widget_list_add)
        vBlockBig = findViewById<InterceptFrameLayout>(R.id.map_block)

        val allWidgetKey1 = CustomHomeSdk.getWidgetKeyBySizeType(WidgetSizeType.S3_1)

        L.d(logTag, "allWidgetKey1...$allWidgetKey1")

        // Cleared so the config is rebuilt only from the supported widget keys below.
        widgetConfig.clear()
        // Container keys are consecutive numbers: starting at 1000 with three kept keys gives
        // "1000", "1001" and "1002", and a skipped key uses no number, so numeric order equals SDK
        // order.
        var keyLong = System.currentTimeMillis()
        for (widgetKey in allWidgetKey1) {
            var keep = true
            when (widgetKey) {
                "widget_music_31" -> {
                    val musicLocal = KeyConfig.sdkConfig().supportLocalMusic()
                    val musicRtb = KeyConfig.get().supportRadio()
                    val musicXmxyKey = KeyConfig.get().supportXMLY()
                    val musicQQKey = QQMusicApi.getInstance(MainApplication.getInstance()).supportQQMusic()
                    // The music widget is kept when any one of the four sources is supported.
                    keep = musicLocal || musicRtb || musicXmxyKey || musicQQKey
                }
                "widget_weather" -> {
                    keep = if (supportWeather().not()) {
                        false
                    } else {
                        true
                    }
                }
                "widget_map_small" -> keep = CustomMadeManager.config().supportNavi()
                "twin" -> {
                    // 立即获取平行世界开关状态 单独处理
                    mVmSwitchStatusCallback = VMBridge.VmSwitchStatusCallback {
                        refreshSupportVmSwitch(this)
                    }
                    L.d(logTag, "refreshSupportVmSwitch: 组件页面注册  ${VMBridge.getImpl().supportVM()}")
                    // Registered before keep is read, so refreshSupportVmSwitch runs on every
                    // later switch change and adds or removes the widget after startup.
                    VMBridge.getImpl().registerVmSwitchStatusCallback(mVmSwitchStatusCallback)
                    keep = VMBridge.getImpl().supportVM()
                }
                "mirror" -> keep = PXCService.getInstance(context).pxcForCar.supportScreenMirroring()
            }
            if (keep) {
                widgetConfig.put(keyLong.toString(), widgetKey)
                keyLong++
            }
        }

        // Keys are parsed with toLong, so the non-numeric "vBlockBig" key is filtered out first;
        // sorting numerically restores the order in which keys were kept.
        widgetConfig.keys.asSequence().filter { it != "vBlockBig" }.map { it.toLong() }.sortedBy { it }.forEach {
            val childKeyValue = widgetConfig[it.toString()]
            // Missing or empty values are skipped, so no container is built for them.
            if (!childKeyValue.isNullOrEmpty()) {
                L.d(logTag, "保存的数据初始化.....key..${it}....Value..${childKeyValue}")
                mWidgetList.add(createInterceptFrameLayoutForSdk(childKeyValue, false))
            }
        }

        mWidgetList.forEach {
            showWidgetList.addView(it)
        }


        onClickDelete = {
            LogUtil.i(logTag, "点击了删除")
            if (showWidgetList.childCount > 1) {
                // Selection is cleared first so selectedContainerKey cannot point at the removed
                // container.
                showSelectedView("", false)
                selectedContainerKey = ""
                removeViewAndPauseDestroy(it)

                // The tag holds the widget key; it finds the container key for widgetConfig and is
                // also used to put the widget back into the add list.
                val widgetKeyForSdk = it.tag as String
                val containerKeyByWidgetKey = getContainerKeyByWidgetKey(widgetKeyForSdk)
                removeWidget(it)
                removeWidgetConfig(containerKeyByWidgetKey)
                L.d(logTag, "删除控件...$containerKeyByWidgetKey..$widgetConfig")

                showWidgetList.removeView(it)

                //添加到添加列表
                addWidgetToAddLinearLayout(addWidgetListAdd, WidgetSizeType.S3_1, true, -1, widgetKeyForSdk)
                tvTips.text = resources.getString(R.string.widget_tip2)
                // Delayed so the add list has laid out the new child before scrolling to its end;
                // the cast matches whichever scroll view the current layout inflated.
                svWidgetAddList.postDelayed({
                    if (svWidgetAddList is ScrollView) {
                        (svWidgetAddList as ScrollView).fullScroll(FOCUS_RIGHT)
                    }
                    if (svWidgetAddList is HorizontalScrollView) {
                        (svWidgetAddList as HorizontalScrollView).fullScroll(FOCUS_RIGHT)
                    }
                }, 500)
            } else {
                MToast.show(R.string.widget_tip4)
            }
        }

        // Edit mode changes from the base class are forwarded to the shared
        // CustomScreenEditModeListener.
        editModeChangeListener = {
            L.d(logTag, "小地图 编辑模式发生变化.....$it")
            CustomScreenEditModeListener.setEdit(it)
        }

        // When edit mode is turned off elsewhere while the complete button is showing, the button
        // is clicked so this screen leaves edit mode through its own handler.
        CustomScreenEditModeListener.registerModeChangeListener {
            if (btComplete.visibility == View.VISIBLE && !it) {
                btComplete.performClick()
            }
        }

        // commit writes the flag synchronously, so the blur setting is already false when initView
        // returns.
        context.getSharedPreferences("share_data", Context.MODE_PRIVATE).edit().putBoolean("KEY_WALLPAPER_IS_BLUR", false).commit()

    }

    /**
     * 查出小组件  在列表中的索引
     */
    private fun findChildIndexByContainerKey(containerKey: String, layout: LinearLayoutCompat): Int {
        // Stays -2 when the list is empty or no InterceptFrameLayout child has the key; callers
        // only test for a negative result. Every child is checked, so the last match wins.
        var showPosition = -2
        val showLinearListCount = layout.childCount
        if (showLinearListCount > 0) {
            run childLinearListLoop@{
                for (childLinearIndex in 0 until showLinearListCount) {
                    val childLinearListView = layout.getChildAt(childLinearIndex)
                    // Children that are not InterceptFrameLayout have no containerKey and are
                    // skipped.
                    if (childLinearListView is InterceptFrameLayout) {
                        if (childLinearListView.containerKey == containerKey) {
                            showPosition = childLinearIndex
                        }
                    }
                }
            }
        }
        return showPosition
    }


    override fun getHorizontalNoPagingRect(): Rectangle {
        // Landscape gets an empty Rectangle; portrait gets the widget list's area, passed as left,
        // top, width and height.
        return if (OrientationManager.get().isLand(context)) {
            Rectangle()
        } else {
            Rectangle().also { it.setBounds(svWidgetList.left, svWidgetList.top, svWidgetList.width, svWidgetList.height) }
        }
    }

    override fun getLayoutRes(): Int {
        // Sets KEY_HOME_LAYOUT as a side effect each time the layout is chosen.
        KEY_HOME_LAYOUT = "home_layout_small"
        return if (OrientationManager.get().isLand(context)) {
            R.layout.custom_screen_wide_land_list
        } else {
            R.layout.custom_screen_wide_port_list
        }
    }

    override fun onLongClickShowListContainer(containerViewName: String) {
    }

    /**
     * In edit mode, taps form a two-step selection: the first tap selects, a tap on another
     * container swaps the two, and a tap on the same one deselects. Outside edit mode the tap is
     * only logged.
     */
    override fun onClickShowListContainer(containerKey: String, widgetKey: String) {
        L.d(logTag, "onContainerClick.....containerKey..$containerKey....widgetKey..$widgetKey")
        if (editMode) {
            if (selectedContainerKey.isEmpty()) {
                //当前没有容器是选中状态
                selectedContainerKey = containerKey
                showSelectedView(containerKey, true)
                L.d("$logTag..$containerKey", "短按事件触发....无选中, 点击选中 clickContainerKey: $selectedContainerKey")
                tvTips.text = resources.getString(R.string.widget_tip)
            } else {
                //当前有容器是选中状态
                if (selectedContainerKey != containerKey) {
                    //当前点击的容器和之前的不是同一个, 私下交换位置
                    L.d("$logTag..$containerKey", "短按事件触发....点击不同, 交换位置 $selectedContainerKey  $containerKey")
                    // Views and widgetConfig are swapped together so the recorded order matches
                    // the shown order.
                    changeWidgetPosition(selectedContainerKey, containerKey)
                    changeWidgetConfig(selectedContainerKey, containerKey)
                    tvTips.text = resources.getString(R.string.widget_tip2)
                    L.d(logTag, " 交换控件...0: $selectedContainerKey..1:$containerKey    $widgetConfig")

                    // Both containers go back from the selected state to showing their close
                    // buttons.
                    showCloseView(selectedContainerKey)
                    showCloseView(containerKey)
                    selectedContainerKey = ""

                    // If the complete button currently reads the OK string, it is clicked, running
                    // its handler right after the swap.
                    if (btComplete.text.toString() == resources.getString(R.string.custom_keywords_dialog_ok)) {
                        btComplete.performClick()
                    }

                } else {
                    showSelectedView(selectedContainerKey, false)
                    selectedContainerKey = ""
                    L.d("$logTag..$containerKey", "短按事件触发....点击已选中, 取消选中  clickContainerKey: $selectedContainerKey ")
                    tvTips.text = resources.getString(R.string.widget_tip2)
                }
            }
        } else {
            L.d("$logTag...小地图模式.", "点击桌面控件: $widgetKey ")
        }
    }


    override fun onClickAddListContainer(containerView: ViewGroup, containerKey: String, widgetKey: String) {
        // With no selection, the tapped widget is appended to the shown list; with a selection,
        // the tapped widget replaces the selected one. A selection that is no longer in the shown
        // list counts as none.
        if (selectedContainerKey.isEmpty() || findChildIndexByContainerKey(selectedContainerKey, showWidgetList) < 0) {
            //点击添加
            val newContainerKey = addWidgetToShowLinearLayout(showWidgetList, WidgetSizeType.S3_1, widgetKey, -1, System.currentTimeMillis().toString())
            addWidgetConfig(newContainerKey, widgetKey)
            L.d(logTag, "添加控件...$newContainerKey..$widgetConfig")
            svWidgetList.postDelayed({
                // Once no S3_1 widget is left to add, the tip says that all have been added.
                if (getRemainWidget(WidgetSizeType.S3_1).size == 0) {
                    tvTips.text = resources.getText(R.string.widget_tip_all_add)
                }
                if (svWidgetList is ScrollView) {
                    (svWidgetList as ScrollView).fullScroll(FOCUS_RIGHT)
                }
                if (svWidgetList is HorizontalScrollView) {
                    (svWidgetList as HorizontalScrollView).fullScroll(FOCUS_RIGHT)
                }
            }, 100)
        } else {

            // The index is looked up before the view is removed so that the new widget is inserted
            // at the same position. The key is known to be in the shown list here.
            val showPosition = findChildIndexByContainerKey(selectedContainerKey, showWidgetList)

            // The outgoing widget key is read before removeWidgetConfig drops its entry, because
            // it is needed to return that widget to the add list.
            val widgetKeyByContainerKey = getWidgetKeyByContainerKey(selectedContainerKey)
            removeWidgetConfig(selectedContainerKey)
            showWidgetList.removeViewAt(showPosition)

            Log.d(logTag, "点击待添加列表 clickContainerKey: $selectedContainerKey     WidgetKey$widgetKeyByContainerKey")

            //把添加列表的放置到展示列表
            val newContainerKey = addWidgetToShowLinearLayout(showWidgetList, WidgetSizeType.S3_1, widgetKey, showPosition, selectedContainerKey)
            Log.d(logTag, "点击待添加列表:  newContainerKey:$newContainerKey   showPosition:$showPosition   ")

            addWidgetConfig(newContainerKey, widgetKey)

            //把去掉的放到添加列表
            val showLinearListCount = addWidgetListAdd.childCount
            if (showLinearListCount > 0) {

                run {
                    var childLinearIndex = 0
                    while (childLinearIndex < showLinearListCount) {
                        // This loop only logs the add list's container keys, casting each child to
                        // InterceptFrameLayout.
                        val childLinearListView = addWidgetListAdd.getChildAt(childLinearIndex) as InterceptFrameLayout
                        Log.d(logTag, " containerKey:   $containerKey  " + "点击待添加列表 " + "index " + childLinearIndex + " :   " + childLinearListView.containerKey)
                        ++childLinearIndex
                    }
                }
            }
            val addPosition = findChildIndexByContainerKey(containerKey, addWidgetListAdd)
            Log.d(logTag, "点击待添加列表 addPosition: $addPosition")

            // Inserted one past the tapped container, which is removed below, so the returned
            // widget takes its slot: tapped at index 2, inserted at 3, then shifted to 2 by the
            // removal.
            addWidgetToAddLinearLayout(addWidgetListAdd, WidgetSizeType.S3_1, true, addPosition + 1, widgetKeyByContainerKey)
        }
        showSelectedView("", false)
        selectedContainerKey = ""
        tvTips.text = resources.getString(R.string.widget_tip2)
        // Both branches end by clearing the selection and dropping the tapped view from the add
        // list, since its widget now sits in the shown list.
        removeViewAndPauseDestroy(containerView)
        addWidgetListAdd.removeView(containerView)
    }


    override fun onPXCConnectStateChange(connected: Boolean) {
        super.onPXCConnectStateChange(connected)
    }

    override fun onDestroy() {
        if (::mVmSwitchStatusCallback.isInitialized) {
            VMBridge.getImpl().unregisterVmSwitchStatusCallback(mVmSwitchStatusCallback)
        }
        // All mode listeners are unregistered, including the one added in initView, before the
        // base class tears down.
        CustomScreenEditModeListener.unRegisterAllChangeModeListener()
        super.onDestroy()
    }
}
