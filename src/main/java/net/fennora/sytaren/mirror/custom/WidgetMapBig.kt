/*
 * Big-map home widget that hosts a SplitMapView from its layout and forwards lifecycle, theme and
 * connection events to it, letting the base class handle each event first.
 */
package net.fennora.sytaren.mirror.custom

import android.content.Context
import android.util.AttributeSet

import net.fennora.sytaren.ec.R
import net.fennora.sytaren.theme.Theme
import net.fennora.custom.home.annotation.WidgetView
import net.fennora.custom.home.enums.WidgetSizeType

// 地图
@WidgetView(key = "map_big", title = "大地图", sizeTypes = [WidgetSizeType.S3_6])
open class WidgetMapBig @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    BaseWidgetThemeView(context, attrs, defStyleAttr) {
    /**
     * Bound in onCreate, so any forwarding call made before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var vMapView: SplitMapView
    override fun getLayoutRes(): Int {
        return R.layout.widget_map_default
    }

    override fun onCreate() {
        vMapView = findViewById(R.id.widget_map_default)
    }

    override fun onDestroy() {
        super.onDestroy()
        vMapView.onDestroy()
    }

    override fun onDisplay() {
        super.onDisplay()
        vMapView.onDisplay()
    }

    override fun onHidden() {
        super.onHidden()
        vMapView.onHidden()
    }

    /**
     * Unlike the other methods here, this has no base-class part and only forwards the connection
     * state to the map.
     */
    fun onPXCConnectStateChange(connected: Boolean) {
        vMapView.onPXCConnectStateChange(connected)
    }

    override fun onPause() {
        super.onPause()
        vMapView.onPause()
    }

    override fun onResume() {
        super.onResume()
        vMapView.onResume()
    }

    override fun onThemeChanged(theme: Theme) {
        super.onThemeChanged(theme)
        vMapView.onThemeChanged(theme)
    }
}
