/*
 * A one-size widget under key twin that hosts a MirrorTwinBlockDefault and passes its lifecycle on
 * to it. onCreate binds the block, and onDisplay, onResume, onDestroy and onThemeChanged each call
 * the base class first and then the matching method on the block. Because vBlock is lateinit,
 * onCreate must run before any of those callbacks.
 */
package net.fennora.sytaren.mirror.custom

import android.content.Context
import android.util.AttributeSet

import net.fennora.sytaren.ec.R
import net.fennora.sytaren.mirror.vm.MirrorTwinBlockDefault
import net.fennora.sytaren.theme.Theme
import net.fennora.custom.home.annotation.WidgetView
import net.fennora.custom.home.enums.WidgetSizeType

@WidgetView(key = "twin",sizeTypes = [WidgetSizeType.S3_1],title = "平行世界")
class WidgetTwin(context: Context, attrs: AttributeSet?,
                 defStyleAttr: Int) : BaseWidgetThemeView(context, attrs, defStyleAttr) {

    private lateinit var vBlock: MirrorTwinBlockDefault

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null)

    override fun getLayoutRes(): Int {
        return R.layout.widget_twin
    }

    override fun onCreate() {
        // Binds the block from the widget_twin layout; this override does not call the base
        // onCreate.
        vBlock = findViewById(R.id.twin_block)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The block is torn down after the base class, so it still exists while super.onDestroy
        // runs.
        vBlock.onDestroy()
    }

    override fun onDisplay() {
        super.onDisplay()
        vBlock.onDisplay()
    }

    override fun onResume() {
        super.onResume()
        vBlock.onResume()
    }

    override fun onThemeChanged(theme: Theme) {
        super.onThemeChanged(theme)
        vBlock.onThemeChanged(theme)
    }

}
