/*
 * A widget registered under key test3 for one size type that shows a single labelled block with
 * rounded corners and logs a debug line when the block is tapped. initView finds the block, sets
 * its text and click handler, clips it and subscribes to theme and permission callbacks. onDestroy
 * unsubscribes from both before handing over to the base teardown.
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

@WidgetView(key = "test3",sizeTypes = [WidgetSizeType.S3_6],title = "测试3")
class WidgetTest_36(context: Context, attrs: AttributeSet?,
                    defStyleAttr: Int) : BaseWidgetView(context, attrs, defStyleAttr),
    OnThemeChangedListener, DynamicPermissionManager.OnPermissionGrantCallBackListener {

    /**
     * Assigned in initView, so reading it before initView runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var vBlock:TextView

    /**
     * The shorter constructors delegate with null attributes and default style 0, so the view can
     * be built in code or inflated from XML.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs,0)

    constructor(context: Context) : this(context, null)

    override fun getLayoutRes(): Int {
        return R.layout.widget_test_demo
    }

    override fun initView() {
        super.initView()
        vBlock=findViewById(R.id.block)
        vBlock.text="测试3*6"
        vBlock.setOnClickListener { onBlockClicked(it) }
        // The corner radius is the r_2 dimension resource, which getDimension returns already
        // converted to pixels.
        OutlineProvider.clipRoundRect(vBlock,resources.getDimension(R.dimen.r_2))
        // This view registers itself with both managers here; onDestroy removes it from both.
        ThemeManager.get().addThemeChangeListener(this)
        DynamicPermissionManager.getManager().addPermissionCallBackListener(this)
    }

    override fun onThemeChanged(theme: Theme) {

    }
    override fun onDestroy() {
        // Listeners are removed before super.onDestroy runs, in the reverse order of the work done
        // in initView.
        ThemeManager.get().removeThemeChangeListener(this)
        DynamicPermissionManager.getManager().removePermissionCallBackListener(this)
        super.onDestroy()
        L.d("devlogfdf","onDestroy.....")
    }
    /**
     * Click target set in initView; it only writes a debug log and does not use the clicked view.
     */
    private fun onBlockClicked(v: View){
        L.d("devlog","点击了整体.....")
    }

    override fun callbackPermissionGrant(type: Int) {

    }
}
