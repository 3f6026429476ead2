/*
 * Base for custom home layouts. It records the orientation at view setup and pairs page-start and
 * page-end analytics calls with the display and resume lifecycle. Two independent flags make
 * repeated onDisplay/onResume or onHidden/onPause calls no-ops for analytics. It also offers
 * helpers that pause and destroy child widgets, a default no-paging rectangle, and the
 * weather-visibility rule.
 */
package net.fennora.sytaren.mirror.custom

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

import net.fennora.sytaren.MobclickAgent
import net.fennora.sytaren.common.CustomMadeManager
import net.fennora.sytaren.config.KeyConfig
import net.fennora.sytaren.utils.Config
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.utils.OrientationManager
import net.fennora.sytaren.utils.SpUtil
import net.fennora.sytaren.view.Rectangle
import net.fennora.custom.home.LogUtil
import net.fennora.custom.home.base.BaseHomeLayout
import net.fennora.custom.home.base.BaseWidgetView

abstract class AbstractCustomHome @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseHomeLayout(context, attrs, defStyleAttr) {

    /**
     * True between an onDisplay and the next onHidden. It guards the display/hidden pair of
     * analytics calls, separately from the resume flag.
     */
    private var pageStarted = false
    override fun initView() {
        super.initView()
        // Orientation is read once, here, and is not refreshed by any method of this class.
        isLand = OrientationManager.get().isLand(context)
    }

    override fun onDestroy() {
        super.onDestroy()
        L.d(TAG, "onDestroy()")
    }

    override fun onDisplay() {
        if (!pageStarted) {
            pageStarted = true
            L.d(TAG, "onDisplay()")
            MobclickAgent.onPageStart(TAG)
        }
        super.onDisplay()
    }

    override fun onHidden() {
        if (pageStarted) {
            pageStarted = false
            L.d(TAG, "onHidden()")
            MobclickAgent.onPageEnd(TAG)
        }
        super.onHidden()
    }

    /**
     * Default only logs; subclasses override it to react to connection changes.
     */
    open fun onPXCConnectStateChange(connected: Boolean) {
        L.d(TAG, "onPXCConnectStateChange() connected:$connected")
    }

    /**
     * Tracks the resume/pause pair on its own, so a page can be started by both onDisplay and
     * onResume.
     */
    private var resumed = false

    override fun onPause() {
        if (resumed) {
            resumed = false
            MobclickAgent.onPageEnd(TAG)
        }
        super.onPause()
        L.d(TAG, "onPause() resume:$resumed")
    }

    override fun onResume() {
        if (!resumed) {
            resumed = true
            MobclickAgent.onPageStart(TAG)
        }
        super.onResume()
        L.d(TAG, "onResume() resume:$resumed")
    }

    /**
     * Calls onPause and then onDestroy on every direct BaseWidgetView child and skips other
     * children. Views are only visited, never detached.
     */
    protected fun removeViewAndPauseDestroy(view: ViewGroup) {
        val childCount = view.childCount
        if (childCount > 0) {
            var i = 0
            // childCount is read once before the loop. For 3 children, indices 0, 1 and 2 are
            // visited, and after index 2 i becomes 3 and the loop breaks. With 0 children the loop
            // is skipped.
            while (true) {
                val index = i++
                val child = view.getChildAt(index)
                if (child is BaseWidgetView) {
                    LogUtil.i(" jdoe ", "生命周期 控件移除")
                    child.onPause()
                    child.onDestroy()
                }
                if (i >= childCount) {
                    break
                }
            }
        }
    }

    /**
     * Default is an empty Rectangle; subclasses supply a real area.
     */
    open fun getHorizontalNoPagingRect(): Rectangle {
        return Rectangle()
    }

    /**
     * 01.是否展示天气
     */
    protected fun supportWeather(): Boolean {
        // A global config that disallows weather forces false. Otherwise the stored
        // "sp_show_weather" flag decides. Its default comes from the SDK config in SDK builds, or
        // otherwise from whether the context is an Activity.
        return if (CustomMadeManager.config().supportWeather()) {
            val defValue =
                if (Config.isSdk()) KeyConfig.sdkConfig().supportWeather() else context is Activity
            SpUtil.getBoolean(context, "sp_show_weather", defValue)
        } else {
            false
        }
    }

    companion object {
        private const val TAG = "AbstractCustomHome"
    }
}
