/*
 * Demo widget that shares the test key with WidgetTest and differs in size type, S3_2 instead of
 * S3_1. It shows a clickable TextView with rounded corners and registers with ThemeManager and
 * DynamicPermissionManager. The theme and permission callbacks are both empty. onDestroy reverses
 * the two registrations before the base teardown.
 */
package net.fennora.sytaren.mirror.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.theme.OnThemeChangedListener
import net.fennora.sytaren.theme.Theme
import net.fennora.sytaren.theme.ThemeManager
import net.fennora.sytaren.utils.DynamicPermissionManager
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.utils.OutlineProvider
import net.fennora.custom.home.annotation.WidgetView
import net.fennora.custom.home.base.BaseWidgetView
import net.fennora.custom.home.enums.WidgetSizeType

@WidgetView(key = "test", title = "测试", sizeTypes = [WidgetSizeType.S3_2])
class WidgetTest_32 @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseWidgetView(context, attrs, defStyleAttr), OnThemeChangedListener,
    DynamicPermissionManager.OnPermissionGrantCallBackListener {

    private lateinit var vBlock: TextView

    /**
     * Every grant type is ignored, so this registration has no visible effect.
     */
    override fun callbackPermissionGrant(type: Int) {
    }

    override fun getLayoutRes(): Int {
        return R.layout.widget_test_demo
    }

    /**
     * The round-rect clip uses the r_2 dimension. Listeners are added here and removed in
     * onDestroy.
     */
    override fun initView() {
        super.initView()
        vBlock = findViewById(R.id.block)
        vBlock.setOnClickListener(::onBlockClick)
        OutlineProvider.clipRoundRect(vBlock, resources.getDimension(R.dimen.r_2))

        ThemeManager.get().addThemeChangeListener(this)
        DynamicPermissionManager.getManager().addPermissionCallBackListener(this)
    }

    /**
     * The removals mirror the two add calls in initView. super.onDestroy runs last, after both
     * managers have dropped this widget.
     */
    override fun onDestroy() {
        ThemeManager.get().removeThemeChangeListener(this)
        DynamicPermissionManager.getManager().removePermissionCallBackListener(this)
        super.onDestroy()
    }

    /**
     * This only writes a debug log under the zmin tag. It is bound by method reference in
     * initView.
     */
    private fun onBlockClick(view: View) {
        L.d("zmin", "点击了整体.....")
    }

    /**
     * Empty, so theme changes leave this widget's appearance unchanged.
     */
    override fun onThemeChanged(theme: Theme) {
    }
}
