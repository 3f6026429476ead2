/*
 * A home-screen layout that shows a horizontal row of S3_1 widgets and a second row of widgets
 * that can still be added, and lets the user select, swap, replace, delete and add them in edit
 * mode. initView builds widgetConfig, a map from container key to widget key, out of the SDK's
 * S3_1 keys, keeping only widgets the platform supports, and then fills showWidgetList with one
 * container per entry. Taps in edit mode run a two-step selection held in selectedContainerKey,
 * and each step updates both the view rows and widgetConfig together. A VM switch callback,
 * registered only when "twin" is offered, adds or removes that widget at runtime and is
 * unregistered in onDestroy.
 */
package net.fennora.sytaren.mirror.custom

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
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
import net.fennora.custom.home.annotation.HomeContainerList
import net.fennora.custom.home.annotation.HomeLayout
import net.fennora.custom.home.base.ContainerList
import net.fennora.custom.home.base.InterceptFrameLayout
import net.fennora.custom.home.enums.WidgetSizeType

@HomeLayout(key = "custom_wide_land_small_map")
class CustomScreenSmallMapWideLand @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbstractCustomHome(context, attrs, defStyleAttr) {

    private val logTag = "小地图模式 "

    /**
     * Filled in initView with one container per configured widget, in container-key order; each
     * container is then added to showWidgetList.
     */
    @HomeContainerList(sizeType = WidgetSizeType.S3_1)
    lateinit var mWidgetList: ContainerList<InterceptFrameLayout>

    @HomeContainerList(sizeType = WidgetSizeType.S3_1)
    lateinit var mWidgetListAdd: ContainerList<InterceptFrameLayout>

    /**
     * The row of widgets on the home screen; delete and twin handling read each child's tag as its
     * String widget key.
     */
    lateinit var showWidgetList: LinearLayoutCompat

    /**
     * The row of widgets the user can still add; a container is removed from it once it is tapped,
     * and deleted widgets are put back into it.
     */
    lateinit var addWidgetListAdd: LinearLayoutCompat

    /**
     * The scroll views around the two rows are scrolled to their right end after an append so that
     * the newest item is visible.
     */
    lateinit var svWidgetList: HorizontalScrollView

    lateinit var svWidgetAddList: HorizontalScrollView


    /**
     * Clicked from code to finish editing, both when edit mode is switched off elsewhere and after
     * a swap.
     */
    private val btComplete: Button by lazy {
        findViewById<Button>(
            R.id.bt_complete
        )
    }


    /**
     * An empty value means nothing is selected; it is set by the first edit-mode tap and cleared
     * after a swap, a deselect, a delete or an add.
     */
    private var selectedContainerKey = ""


    /**
     * Switches between widget_tip while something is selected, widget_tip2 when nothing is, and
     * widget_tip_all_add once no widgets remain to add.
     */
    private val tvTips: TextView by lazy {
        findViewById<TextView>(
            R.id.tv_tips
        )
    }
    private val viewCover: View by lazy {
        findViewById<View>(
            R.id.view_cover
        )
    }


    /**
     * Assigned only in initView's "twin" branch, so it may still be uninitialized later.
     */
    private lateinit var mVmSwitchStatusCallback: VMBridge.VmSwitchStatusCallback

    /**
     * Brings the twin widget in line with current VM support, and does nothing when the two
     * already agree; the instance is passed in because the method runs from the VM callback.
     */
    private fun refreshSupportVmSwitch(customScreenSmallMapWideLand: CustomScreenSmallMapWideLand) {

        //查亲不是由有平行世界页面
        val containsValue = customScreenSmallMapWideLand.widgetConfig.containsValue("twin")
        //是否支持平行世界
        val supportVM = VMBridge.getImpl()!!.supportVM()

        L.d(logTag, "refreshSupportVmSwitch: 组件页面回调  $containsValue $supportVM")

        //已有平行世界控件但不再支持平行世界
        if (containsValue && !supportVM) {
            //查看页面并移除平行世界控件
            val childCount = customScreenSmallMapWideLand.showWidgetList.childCount
            // index always mirrors i, and the loop stops at the first "twin" child, so only one
            // such widget is removed.
            var index = 0
            for (i in 0 until childCount) {
                index = i
                val tag = customScreenSmallMapWideLand.showWidgetList.getChildAt(i).tag as String
                L.d(logTag, "  $tag")
                if (tag == "twin") {
                    // The container key is looked up while the config entry still exists, before
                    // the view at the same index is removed.
                    customScreenSmallMapWideLand.removeWidgetConfig(customScreenSmallMapWideLand.getContainerKeyByWidgetKey(tag))
                    customScreenSmallMapWideLand.showWidgetList.removeViewAt(index);
                    L.d(logTag, "refreshSupportVmSwitch: 移除平行世界组件 $index")
                    break
                }
            }

        } else if (!containsValue && supportVM) {
            //添加平行世界控件
            L.d(logTag, "refreshSupportVmSwitch: 增加平行世界组件")
            // Appended at the end (-1) under a fresh millisecond container key, without a close
            // control; the key returned here is then stored in widgetConfig.
            val addWidgetToShowLinearLayout = customScreenSmallMapWideLand.addWidgetToShowLinearLayoutNoClose(
                customScreenSmallMapWideLand.showWidgetList, WidgetSizeType.S3_1, "twin",
                -1, System.currentTimeMillis().toString()
            )



            customScreenSmallMapWideLand.addWidgetConfig(addWidgetToShowLinearLayout, "twin")

        }


    }


    override fun initView() {
        super.initView()
        // Both lists are recreated, so containers from an earlier initView are not reused.
        mWidgetList = ContainerList()
        mWidgetListAdd = ContainerList<InterceptFrameLayout>()
        showWidgetList = findViewById<LinearLayoutCompat>(R.id.ll_widget_list)
        addWidgetListAdd = findViewById<LinearLayoutCompat>(R.id.ll_widget_list_add)
        svWidgetList = findViewById<HorizontalScrollView>(R.id.sv_widget_list)
        svWidgetAddList = findViewById<HorizontalScrollView>(R.id.sv_widget_list_add)

        val allWidgetKey2 = CustomHomeSdk.getWidgetKeyBySizeType(WidgetSizeType.S3_1)

        L.d(logTag, "allWidgetKey2..." + allWidgetKey2)
        // Cleared so that the row is built only from the supported keys collected below.
        widgetConfig.clear()

        //过滤掉当前不支持的控件
        var keyTemp = System.currentTimeMillis()
        // Container keys are consecutive longs starting at the current millis; with start T and
        // supported keys A, B and an unsupported key C, A gets T and B gets T+1, and C uses no key
        // because the increment comes after the continue.
        for (ele in allWidgetKey2) {
            // Decides per key whether the platform supports it; any key not listed here is always
            // shown.
            val showWidget = when (ele) {
                "widget_weather" -> supportWeather()
                "widget_map_small" -> CustomMadeManager.config().supportNavi()
                "mirror" -> PXCService.getInstance(context).pxcForCar.supportScreenMirroring()
                "twin" -> {
                    run {
                        // Registering happens even when VM is not supported yet, so a later switch
                        // can still add the twin widget through refreshSupportVmSwitch.
                        mVmSwitchStatusCallback = VMBridge.VmSwitchStatusCallback {
                            refreshSupportVmSwitch(this)
                        }


                        L.d(logTag, "refreshSupportVmSwitch: 壁纸页面注册  ${VMBridge.getImpl().supportVM()}")

                        VMBridge.getImpl().registerVmSwitchStatusCallback(mVmSwitchStatusCallback)
                        // The branch's value is the current support state, which decides whether
                        // "twin" is shown right now.
                        return@run VMBridge.getImpl().supportVM()
                    }
                }
                "widget_music_31" -> {
                    run {
                        // The music widget is shown if any one of these four sources is supported.
                        val supportLocalMusic = KeyConfig.sdkConfig().supportLocalMusic()
                        val supportRadio = KeyConfig.get().supportRadio()
                        val supportXMLY = KeyConfig.get().supportXMLY()
                        val supportQQMusic = QQMusicApi.getInstance(MainApplication.getInstance()).supportQQMusic()
                        return@run supportLocalMusic || supportRadio || supportXMLY || supportQQMusic
                    }
                }


                else -> {
                    true
                }
            }
            if (!showWidget) continue
            widgetConfig.put(keyTemp.toString(), ele)
            keyTemp += 1L
        }
        val containerSet = widgetConfig.keys
        // Keys are sorted as numbers, not strings, so display order matches insertion order even
        // when lengths differ ("9" would sort after "10" as a string).
        val keyList = containerSet.map { it.toLong() }.sortedBy { it }



        for (key in keyList) {
            val widgetKey = widgetConfig[key.toString()]
            if (!widgetKey.isNullOrEmpty()) {
                L.d(logTag, "保存的数据初始化.....key.." + key + "....Value..." + widgetKey)
                mWidgetList.add(createInterceptFrameLayoutForSdk(widgetKey, false))
            }
        }

        for (layout in mWidgetList) {
            showWidgetList.addView(layout)
        }



        // The lambda receives the tapped container and refuses to delete the last remaining
        // widget, showing widget_tip4 instead.
        onClickDelete = {
            LogUtil.i(logTag, "点击了删除")
            if (showWidgetList.childCount > 1) {
                // 多于一个允许删除 不然容器里就为空了
                showSelectedView("", false)
                selectedContainerKey = ""
                removeViewAndPauseDestroy(it)
                // The widget key is read from the tag and mapped to its container key before
                // removeWidgetConfig, because that lookup depends on the entry still being
                // present.
                val widgetKey = it.tag as String
                val containerKey = getContainerKeyByWidgetKey(widgetKey)


                removeWidget(it)
                removeWidgetConfig(containerKey)
                L.d(logTag, "删除控件..." + containerKey + ".." + widgetConfig)
                showWidgetList.removeView(it)
                // The deleted widget goes back to the end (-1) of the add row.
                addWidgetToAddLinearLayout(
                    addWidgetListAdd,
                    WidgetSizeType.S3_1,
                    true,
                    -1,
                    widgetKey
                )
                tvTips.text = resources.getString(R.string.widget_tip2)

                // Delayed so that the scroll runs after the new child in the add row has been laid
                // out.
                svWidgetAddList.postDelayed(
                    {
                        svWidgetAddList.fullScroll(View.FOCUS_RIGHT)
                    },
                    500
                )
            } else {
                MToast.show(R.string.widget_tip4)
            }
        }
        // Forwards this view's edit-mode changes to the shared CustomScreenEditModeListener.
        editModeChangeListener = {
            L.d(logTag, "小地图 编辑模式发生变化....." + it)
            CustomScreenEditModeListener.setEdit(it)
        }
        // When edit mode is turned off from outside while the complete button is visible, clicking
        // it ends editing here too; onDestroy removes this listener.
        CustomScreenEditModeListener.registerModeChangeListener {
            if (btComplete.visibility == View.VISIBLE && !it) {
                btComplete.performClick()
            }
        }


        val share_data = context.getSharedPreferences("share_data", Context.MODE_PRIVATE)
        // commit() writes synchronously and resets KEY_WALLPAPER_IS_BLUR to false in the
        // "share_data" preferences each time the view is built.
        share_data.edit().putBoolean("KEY_WALLPAPER_IS_BLUR", false).commit()

    }


    /**
     * Besides choosing the landscape or portrait layout, this also sets KEY_HOME_LAYOUT as a side
     * effect.
     */
    override fun getLayoutRes(): Int {
        KEY_HOME_LAYOUT = "home_layout_small"
        return if (OrientationManager.get().isLand(context)) R.layout.custom_screen_wide_land_small_map else R.layout.custom_screen_wide_port_small_map
    }


    override fun onClickAddListContainer(
        containerView: ViewGroup,
        containerKey: String,
        widgetKey: String
    ) {
        // If nothing is selected, or the selected container is no longer shown, the widget is
        // appended. Otherwise the selected widget is replaced in place.
        if (selectedContainerKey.isEmpty() || indexOfContainerKey(selectedContainerKey, showWidgetList) < 0) {
            val addWidgetToShowLinearLayout = addWidgetToShowLinearLayout(
                showWidgetList, WidgetSizeType.S3_1, widgetKey,
                -1, System.currentTimeMillis().toString()
            )
            addWidgetConfig(addWidgetToShowLinearLayout, widgetKey)
            L.d(logTag, "添加控件..." + addWidgetToShowLinearLayout + ".." + widgetConfig)
            // Delayed so that the scroll inside refreshAddWidgetState reaches the just-appended
            // widget.
            svWidgetList.postDelayed(
                {
                    refreshAddWidgetState()
                },
                100
            )
        } else {
            // In the replace branch the new widget takes the same index and reuses
            // selectedContainerKey, so its position and container key stay the same.
            val showPosition = indexOfContainerKey(selectedContainerKey, showWidgetList)
            // Read before the config entry is removed, since the replaced widget must go back into
            // the add row.
            val preWidgetKey = getWidgetKeyByContainerKey(selectedContainerKey)
            removeWidgetConfig(selectedContainerKey)
            showWidgetList.removeViewAt(showPosition)
            Log.d(
                logTag, "点击待添加列表 clickContainerKey: " + selectedContainerKey +
                        "     WidgetKey" + preWidgetKey
            )
            val newContainerKey = addWidgetToShowLinearLayout(
                showWidgetList,
                WidgetSizeType.S3_1,
                widgetKey,
                showPosition,
                selectedContainerKey
            )

            Log.d(
                logTag,
                "点击待添加列表:  newContainerKey:" + newContainerKey + "   showPosition:" + showPosition + "   "
            )
            addWidgetConfig(newContainerKey, widgetKey)

//一共几个
            val childCount = addWidgetListAdd.childCount
            for (i in 0 until childCount) {

                val child = addWidgetListAdd.getChildAt(i)
                child as InterceptFrameLayout
                Log.d(
                    logTag,
                    " containerKey:   " + containerKey + "  点击待添加列表 index " + i + " :   " + child.containerKey
                )


            }
            // The replaced widget is inserted just after the tapped container; if that container
            // is absent, -2 + 1 gives -1, which appends it.
            val addPosition = indexOfContainerKey(containerKey, addWidgetListAdd)
            Log.d(logTag, "点击待添加列表 addPosition: $addPosition")
            addWidgetToAddLinearLayout(
                addWidgetListAdd, WidgetSizeType.S3_1, true, addPosition + 1,
                preWidgetKey
            )
        }
        showSelectedView("", false)
        selectedContainerKey = ""
        tvTips.text = resources.getString(R.string.widget_tip2)
        // The tapped container is removed from the add row only after its key has been used above.
        removeViewAndPauseDestroy(containerView)
        addWidgetListAdd.removeView(containerView)

    }

    /**
     * Outside edit mode a tap is only logged; in edit mode the first tap selects, a tap on another
     * container swaps the two, and a second tap on the same one deselects.
     */
    override fun onClickShowListContainer(containerKey: String, widgetKey: String) {
        L.d(
            logTag, "onContainerClick.....containerKey.." + containerKey +
                    "....widgetKey.." + widgetKey
        )
        if (editMode) {

            if (selectedContainerKey.isEmpty()) {
                selectedContainerKey = containerKey
                showSelectedView(containerKey, true)

                L.d(
                    logTag + ".." + containerKey,
                    "短按事件触发....无选中, 点击选中 clickContainerKey: " + selectedContainerKey
                )

                tvTips.text = resources.getString(R.string.widget_tip)
            } else {
                if (selectedContainerKey != containerKey) {
                    L.d(
                        logTag + ".." + containerKey,
                        "短按事件触发....点击不同, 交换位置 " + selectedContainerKey + "  " +
                                containerKey
                    )
                    // Views are swapped first and then their config entries, which keeps the row
                    // order and widgetConfig in step.
                    changeWidgetPosition(selectedContainerKey, containerKey)
                    changeWidgetConfig(selectedContainerKey, containerKey)
                    tvTips.text = resources.getString(R.string.widget_tip2)
                    L.d(
                        logTag,
                        " 交换控件...0: " + selectedContainerKey + "..1:" + containerKey + "    " + widgetConfig
                    )

                    // Both swapped containers go back to showing their close control and the
                    // selection is cleared.
                    showCloseView(selectedContainerKey)
                    showCloseView(containerKey)
                    selectedContainerKey = ""
                    // Editing is finished automatically only when the button currently shows the
                    // OK text.
                    if (btComplete.text.toString() == resources.getString(R.string.custom_keywords_dialog_ok)) {
                        btComplete.performClick()
                    }
                } else {
                    showSelectedView(selectedContainerKey, false)
                    selectedContainerKey = ""
                    L.d(
                        logTag + ".." + containerKey,
                        "短按事件触发....点击已选中, 取消选中  clickContainerKey: " + selectedContainerKey + " "
                    )
                    tvTips.text = resources.getString(R.string.widget_tip2)
                }
            }
        } else {
            L.d(logTag + "...小地图模式.", "点击桌面控件: " + widgetKey + " ")
        }
    }

    override fun onLongClickShowListContainer(containerViewName: String) {
    }

    override fun onPXCConnectStateChange(connected: Boolean) {
        super.onPXCConnectStateChange(connected)
    }



    override fun onDestroy() {
        // mVmSwitchStatusCallback is assigned only when "twin" is among the widget keys.
        if (::mVmSwitchStatusCallback.isInitialized) {
            VMBridge.getImpl().unregisterVmSwitchStatusCallback(mVmSwitchStatusCallback)
        }
        // This removes every listener registered on CustomScreenEditModeListener, not only the one
        // added in initView.
        CustomScreenEditModeListener.unRegisterAllChangeModeListener()
        super.onDestroy()
    }


    /**
     * 返回最后一个匹配该容器 key 的子控件位置，找不到时返回 -2
     */
    private fun indexOfContainerKey(containerKey: String, layout: LinearLayoutCompat): Int {
        var index = -2
        for (i in 0 until layout.childCount) {
            val child = layout.getChildAt(i)
            // Children that are not InterceptFrameLayout are skipped, and later matches overwrite
            // earlier ones.
            if (child is InterceptFrameLayout && child.containerKey == containerKey) {
                index = i
            }
        }
        return index
    }

    /**
     * Runs after an append, showing the all-added tip when getRemainWidget returns nothing and
     * scrolling the show row to its end.
     */
    private fun refreshAddWidgetState() {
        val remainWidget = getRemainWidget(WidgetSizeType.S3_1)
        if (remainWidget.size == 0) {
            tvTips.text = resources.getText(R.string.widget_tip_all_add)
        }
        svWidgetList.fullScroll(View.FOCUS_RIGHT)
    }

    /**
     * Built from svWidgetList's current left, top, width and height on each call, so it follows
     * that view after layout changes.
     */
    override fun getHorizontalNoPagingRect(): Rectangle {
        val rectangle = Rectangle()
        rectangle.setBounds(svWidgetList.left, svWidgetList.top,
            svWidgetList.width, svWidgetList.height)
        return rectangle
    }

}
