/*
 * Builds a customizable home screen: a ConstraintLayout subclass finds its widget containers by
 * reflection, fills them with widgets created by CustomHomeSdk, and keeps the container-to-widget
 * choice in SharedPreferences as JSON. The constructor fixes the order: inflate the layout, load
 * the saved config, let the subclass set up views, then scan fields and place widgets. Three
 * structures are shared and must stay in step: containerTriples (which containers exist),
 * widgetMap (which widget each holds) and widgetConfig (what is persisted). Subclasses drive
 * editing through the protected add, remove and swap helpers and the open click hooks, while host
 * lifecycle calls fan out to every widget in widgetMap.
 */
package net.fennora.custom.home.base

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.LayoutRes
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils

import net.fennora.custom.home.CustomHomeSdk
import net.fennora.custom.home.LogUtil
import net.fennora.custom.home.R
import net.fennora.custom.home.annotation.HomeContainer
import net.fennora.custom.home.annotation.HomeContainerList
import net.fennora.custom.home.annotation.HomeLayout
import net.fennora.custom.home.annotation.WidgetView
import net.fennora.custom.home.enums.WidgetSizeType
import net.fennora.custom.home.model.ContainerProp
import net.fennora.custom.home.model.WidgetData
import net.fennora.custom.home.utils.CustomHomeViewFactory

abstract class BaseHomeLayout : ConstraintLayout {
    /**
     * 布局相关配置
     */
    private val annotation: HomeLayout? = javaClass.getAnnotation(HomeLayout::class.java)

    /**
     * Read only when elementWidth is first computed, so it must be set before that first access to
     * affect the width.
     */
    protected var isLand = true

    /**
     * Lazy, so it is computed once from the screen width and isLand at first use and never
     * recomputed afterwards.
     */
    val elementWidth: Int by lazy {
        getSDkElementWidth()
    }

    /**
     * 编辑模式标志，true表示进入编辑模式
     */
    protected var editMode = false
        set(value) {
            // Pushes the new mode to every placed widget first; the listener then receives the new
            // value while the backing field still holds the old one, because the assignment comes
            // last.
            widgetMap.forEach {
                it.value.editMode = value
            }
            editModeChangeListener?.invoke(value)
            field = value
        }

    var editModeChangeListener: ((Boolean) -> Unit)? = null
    /**
     * 容器SPKey
     */
    protected var KEY_HOME_LAYOUT = ""

    /**
     * 存放 ContainerKey、 container、 ContainerProp
     */
    protected var containerTriples = mutableListOf<Triple<String, ViewGroup, ContainerProp>>()

    /**
     * Container key to the widget currently placed in it; the lifecycle calls and key lookups only
     * see widgets registered here.
     */
    private val widgetMap = hashMapOf<String, BaseWidgetView>()
    /**
     * Container key to widget key, mirrored to SharedPreferences as JSON by the config helpers
     * below; replaced as a whole by loadWidgetConfig.
     */
    protected var widgetConfig = hashMapOf<String, String>()

    /**
     * Lateinit: a delete click on a container built with needClose true fails with
     * UninitializedPropertyAccessException unless this is assigned first.
     */
    lateinit var onClickDelete: (ViewGroup) -> Unit

    /**
     * Computed once on first use by widgetMarginFor and applied on all four sides of every widget
     * placed below.
     */
    private val widgetMargin: Int by lazy { widgetMarginFor(context) }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs) {
        // Order matters: containers must exist (inflate, initView) and the saved config must be
        // loaded before getContainers decides what to place.
        LogUtil.i("BaseHomeLayout", "base init")
        // A result of 0 from getLayoutRes means the subclass builds its views itself, so nothing
        // is inflated.
        getLayoutRes().takeIf { it != 0 }?.let {
            inflate(it)
        }
        loadWidgetConfig()
        initView()
        getContainers()
    }

    /**
     * 通过WidgetKey获取ContainerKey
     */
    protected fun getContainerKeyByWidgetKey(widgetKey: String): String {
        // Linear scan of widgetMap; if several containers hold the same widget key, the last one
        // visited wins, and "" is returned when none match.
        var result = ""
        widgetMap.forEach { (containerViewName, widget) ->
            if (widget.mWidgetKey == widgetKey) {
                result = widget.mContainerKey
            }
        }
        return result
    }

    /**
     * 通过ContainerKey获取WidgetKey
     */
    protected fun getWidgetKeyByContainerKey(containerKey: String): String {
        // Same result as widgetMap[containerKey]?.mWidgetKey, falling back to "" when the
        // container holds no registered widget.
        var result = ""
        widgetMap.forEach { (containerViewName, widget) ->
            if (containerViewName == containerKey) {
                result = widget.mWidgetKey
            }
        }
        return result
    }

    /**
     * 通过ContainerKey获取容器尺寸类型
     */
    protected fun getWidgetTypeByContainerKey(containerKey: String): WidgetSizeType {
        // first throws NoSuchElementException when the key was never registered in
        // containerTriples.
        return containerTriples.first {
            it.first == containerKey
        }.third.sizeType
    }

    /**
     * 获取此布局的layout资源ID
     */
    @LayoutRes
    open fun getLayoutRes(): Int {
        return 0
    }

    /**
     * 填充view
     */
    private fun inflate(@LayoutRes layoutId: Int): View =
            LayoutInflater.from(context).inflate(layoutId, this, true)

    /**
     * 初始化控件
     */
    open fun initView() {
    }

    private fun recoverContainers() {
        LogUtil.i("BaseHomeLayout zminfdfdf ", "recoverContainers: $widgetConfig")
    }

    /**
     * 获取并初始化容器
     */
    private fun getContainers() {
        // 获取自身及父类所有字段
        var clazz: Class<*> = javaClass
        // Starts with the concrete class's own fields and appends each superclass's fields until
        // BaseHomeLayout is reached, so fields declared in BaseHomeLayout itself are never
        // scanned.
        var fields = javaClass.declaredFields
        LogUtil.i("BaseHomeLayout", javaClass.superclass.name)

        while (clazz.superclass != null && clazz.superclass.name != "net.fennora.custom.home.base.BaseHomeLayout") {
            clazz = clazz.superclass!!
            fields += clazz.declaredFields
        }
        // 遍历所有字段，找到带有 HomeContainer 或 HomeContainerList 注解的字段
        fields.forEach { field ->
            if (field.isAnnotationPresent(HomeContainer::class.java)) {
                // Container key is the field name, so renaming an annotated field orphans any
                // config saved under the old name.
                val annotation = field.getAnnotation(HomeContainer::class.java) ?: return@forEach
                val containerKey = field.name
                val sizeType = annotation.sizeType
                LogUtil.i("BaseHomeLayout", "key:$containerKey type:${sizeType.name}")
                if (field.get(this) is ViewGroup) {
                    LogUtil.i("BaseHomeLayout", "is ViewGroup")
                    // 将查找到的 container 存放到集合中
                    val container = field.get(this) as ViewGroup
                    addToContainerTriples(containerKey, container, ContainerProp(annotation))
                    // Three cases: no saved entry and a default widget place and persist the
                    // default; a missing or empty entry leaves the container empty but clickable
                    // when editable; otherwise the saved widget is placed. A saved "" therefore
                    // suppresses the default.
                    val widgetKey = widgetConfig[containerKey]
                    LogUtil.i("BaseHomeLayout zminfdfdf ", "widgetKey:  $widgetKey")
                    if (widgetKey == null && annotation.defaultWidget.isNotEmpty()) {
                        addWidget(containerKey, annotation.defaultWidget)
                        // 添加进配置中
                        addWidgetConfig(containerKey, annotation.defaultWidget)
                    } else {
                        if (widgetKey.isNullOrEmpty()) {
                            // 如果没有控件，且容器可编辑，则点击时展示列表
                            if (annotation.canEdit) {
                                container.setOnClickListener { onClickShowListContainer(containerKey, widgetKey ?: "") }
                            }
                        } else {
                            // 如果有控件直接添加
                            this@BaseHomeLayout.addWidget(containerKey, widgetKey)
                        }
                    }
                } else {
                    // Any HomeContainer field whose value is not a ViewGroup aborts construction.
                    throw RuntimeException("容器类型有误，需为ViewGroup的子类型")
                }
            } else if (field.isAnnotationPresent(HomeContainerList::class.java)) {
                field.isAccessible = true
                val annotation = field.getAnnotation(HomeContainerList::class.java) ?: return@forEach
                val containerKey = field.name
                val sizeType = annotation.sizeType
                LogUtil.i("BaseHomeLayout", "key:$containerKey type:${sizeType.name}")
                if (field.get(this) is ContainerList<*>) {
                    val containerList = field.get(this) as ContainerList<*>
                    // When the list changes size, each ViewGroup is registered as the field name
                    // plus its index, e.g. "list0", "list1"; keys already present are kept because
                    // addToContainerTriples skips duplicates.
                    containerList.setOnSizeChangeListener {
                        it.forEachIndexed { index, any ->
                            if (any is ViewGroup) {
                                addToContainerTriples("$containerKey$index", any, ContainerProp(sizeType))
                            }
                        }
                    }
                    containerList.forEachIndexed { index, any ->
                        if (any is InterceptFrameLayout) {
                            // The container's tag must be a non-null String holding a widget key,
                            // otherwise the cast throws.
                            val widgetKey = any.tag as String
                            // Collects every container key whose saved widget equals this tag;
                            // insertion order follows widgetConfig's HashMap iteration, so "first"
                            // means first in that order.
                            val tempWidgetConfig = LinkedHashMap<String, String>()
                            // 遍历查找使用该控件的 key，然后使用找到的第一个 key
                            widgetConfig.forEach { (ckey, wkey) ->
                                if (wkey == widgetKey) {
                                    tempWidgetConfig[ckey] = wkey
                                }
                            }
                            // next throws NoSuchElementException when no saved entry names this
                            // widget.
                            val latestKey = tempWidgetConfig.entries.iterator().next().key
                            addToContainerTriples(latestKey, any, ContainerProp(sizeType, true, widgetKey))
                            addWidget(latestKey, widgetKey)
                        }
                    }
                    LogUtil.i("BaseHomeLayout", "containerList:  ${containerList.size}  .....  $containerList   ")
                } else {
                    // Any HomeContainerList field whose value is not a ContainerList aborts
                    // construction.
                    throw RuntimeException("容器列表类型有误，需为ContainerList类型")
                }
            }
        }
    }

    private fun addToContainerTriples(key: String, container: ViewGroup, containerProp: ContainerProp) {
        // First registration of a key wins; later calls with the same key are ignored rather than
        // replacing the container.
        if (containerTriples.none { it.first == key }) {
            containerTriples.add(Triple(key, container, containerProp))
        }
    }

    /**
     * 使用此方法替换控件
     */
    protected fun changeWidgetConfig(containerKey0: String, containerKey1: String) {
        // Swaps the two entries and persists the map; a missing side becomes "", e.g. {a: w1}
        // swapped with b gives {a: "", b: w1}.
        val widgetKey0 = widgetConfig[containerKey0]
        val widgetKey1 = widgetConfig[containerKey1]
        widgetConfig[containerKey0] = widgetKey1 ?: ""
        widgetConfig[containerKey1] = widgetKey0 ?: ""
        SPUtils.getInstance("CustomHomeSdk").put(KEY_HOME_LAYOUT, GsonUtils.toJson(widgetConfig))
    }

    /**
     * 使用此方法添加控件，不应手动设置[widgetConfig]
     */
    protected fun addWidgetConfig(containerKey: String, widgetKey: String) {
        // Writes the whole map as JSON under KEY_HOME_LAYOUT in the "CustomHomeSdk" preferences
        // file on every change.
        widgetConfig[containerKey] = widgetKey
        SPUtils.getInstance("CustomHomeSdk").put(KEY_HOME_LAYOUT, GsonUtils.toJson(widgetConfig))
    }

    protected fun removeWidgetConfig(containerKey: String) {
        // Unlike removeWidget, this also drops the saved entry, so the container will not be
        // restored on the next construction.
        val index = containerTriples.indexOfFirst {
            it.first == containerKey
        }
        if (index != -1) {
            containerTriples.removeAt(index)
        }
        widgetMap.remove(containerKey)
        widgetConfig.remove(containerKey)
        SPUtils.getInstance("CustomHomeSdk").put(KEY_HOME_LAYOUT, GsonUtils.toJson(widgetConfig))
    }

    private fun loadWidgetConfig() {
        SPUtils.getInstance("CustomHomeSdk").getString(KEY_HOME_LAYOUT).let {
            LogUtil.i("zmindfd", "loadWidgetConfig....." + it)
            // SPUtils returns "" when nothing is stored, in which case the existing map is kept;
            // otherwise Gson replaces it wholesale.
            if (it.isNotEmpty()) widgetConfig = GsonUtils.fromJson(it, HashMap::class.java) as HashMap<String, String>
        }
    }

    fun <T : BaseWidgetView> getWidget(container: ViewGroup): T? {
        // Throws NoSuchElementException for an unregistered container; returns null when no widget
        // is registered for its key or the cast fails.
        return containerTriples.first {
            it.second == container
        }.let {
            widgetMap[it.first] as? T
        }
    }

    /**
     * 将控件添加进容器
     */
    private fun addWidgetToAdd(container: ViewGroup, widgetKey: String, sizeType: WidgetSizeType) {
        // A fresh key from the current time in milliseconds; two calls within the same millisecond
        // produce the same key.
        val containerKey = System.currentTimeMillis().toString()
        LogUtil.i("BaseHomeLayout zmin ", "待添加的控件 addWidgetToAdd   widgetKey: $widgetKey   ")
        // The container must be an InterceptFrameLayout, otherwise this cast throws
        // ClassCastException.
        container as InterceptFrameLayout
        container.containerKey = containerKey
        // 使用特殊的容器长按监听
        container.isAddList = true
        // No-op long-click handler, so long-pressing a candidate in the add list does not open the
        // edit list.
        container.setOnLongClickListener { }
        container.setOnClickListener { onClickAddListContainer(container, it.containerKey, widgetKey) }
        container.setOnClickAddListListener { onClickAddListContainer(it, it.containerKey, widgetKey) }
        // Widgets placed here are not entered into widgetMap or containerTriples, so lifecycle
        // fan-out and key lookups skip them.
        val widget = CustomHomeSdk.createWidget(context, widgetKey)
        widget?.run {
            mWidgetKey = widgetKey
            if (javaClass.getAnnotation(WidgetView::class.java)?.sizeTypes?.contains(sizeType) == true) {
                val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                params.setMargins(widgetMargin, widgetMargin, widgetMargin, widgetMargin)
                // With a snapshot resource only a static image is shown; the live widget view is
                // created but never attached or resumed.
                if (widget.snapshotRes == 0) {
                    container.addView(widget, params)
                    widget.onResume()
                } else {
                    val image = ImageView(this@BaseHomeLayout.context)
                    image.setImageResource(widget.snapshotRes)
                    container.addView(image, params)
                }
            } else {
                ToastUtils.showShort("容器尺寸不对")
            }
        }
    }

    /**
     * 向指定容器中添加控件
     */
    protected fun addWidget(containerKey: String, widgetKey: String): BaseWidgetView? {
        // Throws NoSuchElementException unless the container key was registered beforehand.
        val triple = containerTriples.first {
            it.first == containerKey
        }
        val container = triple.second
        val sizeType = triple.third.sizeType
        container as InterceptFrameLayout
        container.isAddList = false
        container.containerKey = containerKey
        container.setOnLongClickListener {
            Log.i(" zmin ", "basehomelayout 长按事件触发")
            onLongClickShowListContainer(it.containerKey)
        }
        // These listeners read the container key and widget key at click time, so they stay
        // correct after changeWidgetPosition swaps widgets between containers.
        container.setOnClickListener {
            onClickShowListContainer(it.containerKey, getWidgetKeyByContainerKey(it.containerKey))
        }
        container.setOnClickAddListListener {
            onClickAddListContainer(it, it.containerKey, getWidgetKeyByContainerKey(it.containerKey))
        }
        // Cleared before creation, so a failed createWidget returns null and leaves the container
        // empty with its listeners still set.
        container.removeAllViews()
        val widget = CustomHomeSdk.createWidget(context, widgetKey) ?: return null
        widget.mWidgetKey = widgetKey
        widget.mContainerKey = containerKey
        // Registered even when the size type is rejected below, in which case only a toast is
        // shown and the widget is not attached.
        widgetMap[containerKey] = widget
        if (widget.javaClass.getAnnotation(WidgetView::class.java)?.sizeTypes?.contains(sizeType) == true) {
            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            params.setMargins(widgetMargin, widgetMargin, widgetMargin, widgetMargin)
            container.addView(widget, params)
            widget.onResume()
        } else {
            ToastUtils.showShort("容器尺寸不对")
        }
        return widget
    }

    /**
     * 移除容器及容器中的控件
     */
    protected fun removeWidget(container: ViewGroup) {
        // Removes the container from containerTriples and widgetMap but leaves widgetConfig
        // untouched, so the saved placement persists.
        container.removeAllViews()
        containerTriples.first {
            it.second == container
        }.let {
            val containerKey = it.first
            widgetMap.remove(containerKey)
            val index = containerTriples.indexOfFirst { triple ->
                triple.second == container
            }
            containerTriples.removeAt(index)
        }
    }

    /**
     * 交换控件的位置
     */
    protected fun changeWidgetPosition(containerKey0: String, containerKey1: String) {
        LogUtil.i("BaseHomeLayout zmin ", "changeWidgetPosition  $widgetMap")
        // widget0 ends up in container1 and widget1 in container0; each widget's mContainerKey is
        // rewritten first so later lookups follow the move.
        val widget0 = widgetMap[containerKey0]?.apply {
            mContainerKey = containerKey1
        }
        val widget1 = widgetMap[containerKey1]?.apply {
            mContainerKey = containerKey0
        }
        // 移除容器中的视图
        containerTriples.forEach {
            if (it.first == containerKey0) {
                LogUtil.i("BaseHomeLayout zmin ", "交换位置  移除0 ${it.first}")
                it.second.removeAllViews()
            }
            if (it.first == containerKey1) {
                LogUtil.i("BaseHomeLayout zmin ", "交换位置  移除1 ${it.first}")
                it.second.removeAllViews()
            }
        }
        containerTriples.forEach {
            if (it.first == containerKey0) {
                LogUtil.i("BaseHomeLayout zmin ", "交换位置  添加0 ${widget1?.mContainerKey}")
                it.second.addView(widget1)
                // The tag is kept equal to the held widget key, which showCloseView compares
                // against its ignore argument.
                it.second.tag = widget1?.mWidgetKey
            }
            if (it.first == containerKey1) {
                LogUtil.i("BaseHomeLayout zmin ", "交换位置  添加1 ${widget0?.mContainerKey}")
                it.second.addView(widget0)
                it.second.tag = widget0?.mWidgetKey
            }
        }

        // 保存对应的widget
        widget1?.let {
            widgetMap[containerKey0] = it
        }
        widget0?.let {
            widgetMap[containerKey1] = it
        }
        widgetMap.forEach { (key, widge) ->
            LogUtil.i("BaseHomeLayout zmin ", "交换位置结束  key" + key + "  控件mWidgetKey " + widge.mWidgetKey + "...控件mContainerKey.." + widge.mContainerKey)
        }
    }

    /**
     * 选中容器
     */
    var selectView: View? = null

    fun containerSelected(containerKey: String) {
        // Only one highlight exists at a time: the previous overlay is detached from its parent
        // before a new one is made.
        selectView?.run {
            (parent as ViewGroup).removeView(selectView)
            selectView = null
        }
        containerTriples.first {
            it.first == containerKey
        }.second.let { container ->
            val stroke = DisplayUtil.dpTopx(context, 2)
            val cornerRadius = DisplayUtil.dpTopx(context, 12)
            val gradient = GradientDrawable()

            // 设置形状
            gradient.shape = GradientDrawable.RECTANGLE
            // 设置边框宽度和颜色
            gradient.setStroke(stroke, Color.parseColor("#7dffffff"))
            // 设置圆角半径
            gradient.cornerRadius = cornerRadius.toFloat()
            selectView = View(context).apply {
                background = gradient
            }
            if (container.parent is ConstraintLayout) {
                // Sized 16 px larger than the container and constrained to all four of its edges,
                // so it sits centered over it; width and height are 0 if the container has not
                // been laid out yet.
                val params = LayoutParams(container.width + 16, container.height + 16).apply {
                    topToTop = container.id
                    endToEnd = container.id
                    startToStart = container.id
                    bottomToBottom = container.id
                }
                selectView!!.layoutParams = params
                (container.parent as ConstraintLayout).addView(selectView)
            } else if (container.parent is LinearLayoutCompat) {
                val layoutParams = FrameLayout.LayoutParams(container.width + 5, container.height + 5)
                // In a linear list the outline goes inside the container's widget view, 5 px
                // larger than the container; nothing is added when no widget is registered for the
                // key.
                widgetMap[containerKey]?.addView(selectView, layoutParams)
            } else {
                LogUtil.i("BaseHomeLayout", "不支持的父布局类型")
            }
        }
    }

    /**
     * 退出编辑模式
     */
    fun exitEditMode() {
        // Goes through the editMode setter, so all widgets and editModeChangeListener are told
        // before the highlight is removed.
        editMode = false
        selectView?.run {
            (parent as ViewGroup).removeView(selectView)
            selectView = null
        }
    }

    /**
     * 恢复执行
     */
    open fun onResume() {
        // Each of these lifecycle calls reaches only widgets in widgetMap, not those shown by
        // addWidgetToAdd.
        widgetMap.forEach {
            it.value.onResume()
        }
    }

    open fun onPause() {
        widgetMap.forEach {
            it.value.onPause()
        }
    }

    open fun onDestroy() {
        widgetMap.forEach {
            it.value.onDestroy()
        }
    }

    open fun onDisplay() {
        widgetMap.forEach {
            it.value.onDisplay()
        }
    }

    open fun onHidden() {
        widgetMap.forEach {
            it.value.onHidden()
        }
    }

    open fun showEditMode(key: String) {}

    /**
     * 处理触摸事件事件
     */
    protected fun interceptTouchEvent(isEditMode: Boolean) {
        // Only containers that are InterceptFrameLayout are switched; other registered ViewGroups
        // are left as they are.
        containerTriples.forEach {
            if (it.second is InterceptFrameLayout) {
                (it.second as InterceptFrameLayout).isEditMode = isEditMode
            }
        }
    }

    /**
     * 处理点击事件
     */
    open fun onClickShowListContainer(containerKey: String, widgetKey: String) {
    }

    /**
     * 处理点击事件
     */
    open fun onClickAddListContainer(container: ViewGroup, containerKey: String, widgetKey: String) {
    }

    /**
     * 处理长按事件
     */
    open fun onLongClickShowListContainer(containerViewName: String) {
    }

    open fun onClickChildViewListener(view: View) {
    }

    protected fun addPlusViewToAdd(container: ViewGroup) {
        val image = ImageView(context)
        // A 20 dp plus icon in the container's top-right corner, since FrameLayout places children
        // at the top by default.
        image.setImageResource(R.drawable.theme_ivi_third_ic_install)
        val size = DisplayUtil.dpTopx(context, 20)
        val params = FrameLayout.LayoutParams(size, size)
        params.gravity = Gravity.RIGHT
        container.addView(image, params)
    }

    protected fun showCloseView(key: String, ignore: String = "") {
        containerTriples.first {
            key == it.first
        }.let {
            // The container's tag must be a non-null String; a container whose tag equals ignore
            // gets no close icon.
            if (it.second.tag as String == ignore) {
                return
            }
            val image = ImageView(context)
            image.setImageResource(R.drawable.theme_ivi_third_ic_delete)
            // The "<key>_close" tag is what the Boolean overload uses to find and remove this
            // icon.
            image.tag = "${it.first}_close"
            val size = DisplayUtil.dpTopx(context, 20)
            val params = FrameLayout.LayoutParams(size, size)
            params.gravity = Gravity.RIGHT
            it.second.addView(image, params)
        }
    }

    protected fun showCloseView(show: Boolean, ignore: String = "") {
        if (show) {
            // Each call with true adds another icon to every container, so repeated calls stack
            // icons.
            containerTriples.forEach {
                val image = ImageView(context)
                image.setImageResource(R.drawable.theme_ivi_third_ic_delete)
                image.tag = "${it.first}_close"
                val size = DisplayUtil.dpTopx(context, 20)
                val params = FrameLayout.LayoutParams(size, size)
                params.gravity = Gravity.RIGHT
                it.second.addView(image, params)
            }
        } else {
            containerTriples.forEach {
                // findViewWithTag searches this whole layout's subtree, not just the one
                // container.
                val view = findViewWithTag<View>("${it.first}_close")
                it.second.removeView(view)
            }
        }
    }

    protected fun showSelectedView(key: String, show: Boolean) {
        if (show) {
            containerTriples.forEach {
                if (it.first == key) {
                    val stroke = DisplayUtil.dpTopx(context, 2)
                    val cornerRadius = DisplayUtil.dpTopx(context, 12)
                    val padding = DisplayUtil.dpTopx(context, 2)
                    val gradient = GradientDrawable()

                    gradient.shape = GradientDrawable.RECTANGLE
                    gradient.setStroke(stroke, context.resources.getColor(R.color.white_50))
                    gradient.cornerRadius = cornerRadius.toFloat()

                    val selectView = View(context)
                    val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    lp.setMargins(padding, padding, padding, padding)
                    selectView.tag = "${key}bg"
                    selectView.background = gradient
                    // With two or more children the outline goes at index 1, above the first child
                    // but under later overlays such as the close icon; otherwise it is appended
                    // last.
                    val index = if (it.second.childCount >= 2) 1 else -1
                    it.second.addView(selectView, index, lp)
                }
            }
        } else {
            containerTriples.forEach {
                // An empty key removes the outline from every container; otherwise only the
                // matching container's outline is removed.
                if (key.isEmpty()) {
                    val view = findViewWithTag<View>("${it.first}bg")
                    view?.run { it.second.removeView(view) }
                } else if (it.first == key) {
                    val view = findViewWithTag<View>("${it.first}bg")
                    view?.run { it.second.removeView(view) }
                }
            }
        }
    }

    /**
     * Widgets of the given size type offered by CustomHomeViewFactory that no container in
     * widgetMap already holds, with "widget_map_info" always excluded.
     */
    protected fun getRemainWidget(sizeType: WidgetSizeType): List<WidgetData> {
        val remainWidgetList = mutableListOf<WidgetData>()
        val containerWidgetNames = mutableListOf<String>()
        widgetMap.forEach { (_, widge) ->
            containerWidgetNames.add(widge.mWidgetKey)
        }
        CustomHomeViewFactory.getWidget(sizeType).forEach {
            // 控件没被添加
            if (!containerWidgetNames.contains(it.key)) {
                if (it.key != "widget_map_info") {
                    remainWidgetList.add(it)
                }
            }
        }
        LogUtil.i("BaseHomeLayout zmin ", "getRemainWidget remainWidgetList: ${remainWidgetList.size}   $remainWidgetList")
        return remainWidgetList
    }

    protected fun addWidgetToShowLinearLayout(
        linearLayoutCompat: androidx.appcompat.widget.LinearLayoutCompat,
        sizeType: WidgetSizeType,
        widgetKey: String,
        position: Int,
        containerKey: String
    ): String {
        // Inserts a new container at position, registers it directly without the duplicate check
        // of addToContainerTriples, places the widget and adds its close icon.
        val container = createInterceptFrameLayout(widgetKey, true)
        linearLayoutCompat.addView(container, position)
        LogUtil.i(" zmindfd ", "创建新的containerKey: $containerKey  $widgetKey")
        containerTriples.add(Triple(containerKey, container, ContainerProp(sizeType, true, widgetKey)))
        addWidget(containerKey, widgetKey)
        showCloseView(containerKey)
        return containerKey
    }
    protected fun addWidgetToShowLinearLayoutNoClose(
        linearLayoutCompat: androidx.appcompat.widget.LinearLayoutCompat,
        sizeType: WidgetSizeType,
        widgetKey: String,
        position: Int,
        containerKey: String
    ): String {
        // Same as above but the container is elementWidth wide, has no close icon, and its delete
        // click never calls onClickDelete.
        val container = createInterceptFrameLayoutForSdk(widgetKey, true,false)
        linearLayoutCompat.addView(container, position)
        LogUtil.i(" zmindfd ", "创建新的containerKey: $containerKey  $widgetKey")
        containerTriples.add(Triple(containerKey, container, ContainerProp(sizeType, true, widgetKey)))
        addWidget(containerKey, widgetKey)
        return containerKey
    }

    protected fun addWidgetToAddLinearLayout(
        linearLayoutCompat: androidx.appcompat.widget.LinearLayoutCompat,
        sizeType: WidgetSizeType,
        needAdd: Boolean,
        position: Int,
        vararg widgetKey: String
    ) {
        // Every key is inserted at the same position, so later keys land in front: keys a and b at
        // position 0 end up as b, a.
        widgetKey.forEach { widgetKey ->
            val container = createInterceptFrameLayout(widgetKey, true, false, sizeType)

            linearLayoutCompat.addView(container, position)
            addWidgetToAdd(container, widgetKey, sizeType)
            if (needAdd) addPlusViewToAdd(container)
        }
    }

    protected fun createInterceptFrameLayout(widgetKey: String, vIntercept: Boolean,
                                             needClose:Boolean=true, sizeType: WidgetSizeType = WidgetSizeType.S3_1): InterceptFrameLayout {
        // Sizes in dp: 252 by 108 by default, 256 by 112 whenever KEY_HOME_LAYOUT is
        // "home_layout_small" regardless of size type, otherwise 216 high for S3_2 and 162 high
        // for S3_6.
        var width = 252
        var height = 108
        val container = InterceptFrameLayout(context)
        if(KEY_HOME_LAYOUT == "home_layout_small"){
            width=256
            height=112
        }else{
            when (sizeType) {
                WidgetSizeType.S3_2 -> {
                    height = 216
                }
                WidgetSizeType.S3_6 -> {
                    height = 162
                }
                else -> {}
            }
        }

        LogUtil.i("BaseHomeLayout zmin createInterceptFrameLayout ", "width: $width    height:$height    sizeType:$sizeType")
        container.layoutParams = LinearLayoutCompat.LayoutParams(DisplayUtil.dpTopx(container.context, width), DisplayUtil.dpTopx(container.context, height))
        container.isEditMode = vIntercept
        // The tag carries the widget key read back by getContainers and showCloseView.
        container.tag = widgetKey
        container.setOnDeleteClick { if (needClose) onClickDelete(it) }

        return container
    }

    protected fun createInterceptFrameLayoutForSdk(widgetKey: String, vIntercept: Boolean,
                                             needClose:Boolean=true): InterceptFrameLayout {
        var height = 108
        val container = InterceptFrameLayout(context)
        val width = elementWidth
        LogUtil.i("BaseHomeLayout zmin createInterceptFrameLayout ", "width: $width    height:$height ")
        // Width is already in pixels from elementWidth; only the 108 dp height goes through
        // dpTopx.
        container.layoutParams = LinearLayoutCompat.LayoutParams(width, DisplayUtil.dpTopx(container.context, height))
        container.isEditMode = vIntercept
        container.tag = widgetKey
        container.setOnDeleteClick { if (needClose) onClickDelete(it) }

        return container
    }

    private fun getSDkElementWidth(): Int {
        val screenWidth = getScreenWidth()
        // Half of the screen width after subtracting a span (100 dp landscape, 24 dp otherwise),
        // capped at 268 dp. Example: if dpTopx(268) is 402 and the span converts to 150 on a 1920
        // px screen, (1920 - 150) / 2 = 885 is not below 402, so 402 is returned.
        val span = if (isLand) 100 else 24
        val elementWidth0 = (screenWidth - DisplayUtil.dpTopx(context, span)) / 2
        val elementWidth1 = DisplayUtil.dpTopx(context, 268)
        LogUtil.i("BaseHomeLayout", "屏幕宽度 $screenWidth 像素   转换比: ${DisplayUtil.dpTopx(context, 1)}   span $span")
        // A non-positive half width also falls back to the 268 dp value.
        return if (elementWidth0 < elementWidth1 && elementWidth0 > 0) {
            LogUtil.i("BaseHomeLayout", "elementWidth1 $elementWidth0    elementWidth2 $elementWidth1    选择1")
            elementWidth0
        } else {
            LogUtil.i("BaseHomeLayout", "elementWidth1 $elementWidth0    elementWidth2 $elementWidth1   选择2")
            elementWidth1
        }
    }

    fun getScreenWidth(): Int {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        // Width in pixels of the default display as reported by WindowManager, not the width of
        // this view.
        wm.defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels
    }

    companion object {
        private const val TAG = "BaseHomeLayout"
        const val unitWidth = 72
        const val unitHeight = 96
        const val bigUnitSpan = 12
        const val smallUnitInsideSpan = 12
        const val smallUnitOutsideSpan = 16

    }

}
