/*
 * Wraps one SplitMapSmallLand child under the widget_map_small key and themes it through
 * BaseWidgetThemeView. The child is bound in onCreate. Each lifecycle and theme callback runs the
 * base-class version first and then forwards to the child. There is no onPause override, so the
 * child gets no pause call from here.
 */
package net.fennora.sytaren.mirror.custom

import android.content.Context
import android.util.AttributeSet
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.theme.Theme
import net.fennora.custom.home.annotation.WidgetView
import net.fennora.custom.home.enums.WidgetSizeType

@WidgetView(key = "widget_map_small", title = "小地图", sizeTypes = [WidgetSizeType.S3_1])
class WidgetMapSmall @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) :
    BaseWidgetThemeView(context, attrs, defStyleAttr) {

    private lateinit var vBlock: SplitMapSmallLand

    override fun getLayoutRes(): Int {
        return R.layout.widget_map_small_layout
    }

    /**
     * Every other callback dereferences vBlock, so this must run before any of them.
     */
    override fun onCreate() {
        vBlock = findViewById(R.id.v_block)
    }

    override fun onDestroy() {
        super.onDestroy()
        vBlock.onDestroy()
    }

    override fun onDisplay() {
        super.onDisplay()
        vBlock.onDisplay()
    }

    override fun onHidden() {
        super.onHidden()
        vBlock.onHidden()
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
