/*
 * A one-size widget under key widget_weather that wraps a MirrorWeatherBlockDefault. onCreate
 * binds the block, and onDestroy and onThemeChanged are forwarded to it after the base call.
 * Unlike the twin widget, which forwards display and resume as separate calls, both onDisplay and
 * onResume here call refreshIfNull on the block.
 */
package net.fennora.sytaren.mirror.custom

import android.content.Context
import android.util.AttributeSet

import net.fennora.sytaren.ec.R
import net.fennora.sytaren.mirror.MirrorWeatherBlockDefault
import net.fennora.sytaren.theme.Theme
import net.fennora.custom.home.annotation.WidgetView
import net.fennora.custom.home.enums.WidgetSizeType

@WidgetView(key = "widget_weather",sizeTypes = [WidgetSizeType.S3_1],title = "天气")
class WidgetWeather(context: Context, attrs: AttributeSet?,
                    defStyleAttr: Int) : BaseWidgetThemeView(context, attrs, defStyleAttr) {

    private lateinit var vBlock: MirrorWeatherBlockDefault

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null)

    override fun getLayoutRes(): Int {
        return R.layout.widget_weather_layout
    }

    override fun onCreate() {
        // Must run before the other callbacks, because each of them dereferences the lateinit
        // vBlock.
        vBlock = findViewById(R.id.weather_block)
    }

    override fun onDestroy() {
        super.onDestroy()
        vBlock.onDestroy()
    }

    override fun onDisplay() {
        super.onDisplay()
        // Display and resume share the same refreshIfNull call instead of passing distinct
        // lifecycle events to the block.
        vBlock.refreshIfNull()
    }

    override fun onResume() {
        super.onResume()
        vBlock.refreshIfNull()
    }

    override fun onThemeChanged(theme: Theme) {
        super.onThemeChanged(theme)
        vBlock.onThemeChanged(theme)
    }
}
