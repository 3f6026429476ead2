/*
 * Hosts a map view and a map-info view in one widget registered under the widget_map_hud key, and
 * forwards each lifecycle callback and each connection change to both children, map view first.
 * Both children are looked up in initView, so no forwarding call may come before it or the
 * lateinit fields throw. Apart from initView, none of these overrides call super, so the
 * base-class versions of those methods do not run.
 */
package net.fennora.sytaren.mirror.custom

import android.content.Context
import android.util.AttributeSet
import net.fennora.sytaren.ec.R
import net.fennora.custom.home.annotation.WidgetView
import net.fennora.custom.home.base.BaseWidgetView
import net.fennora.custom.home.enums.WidgetSizeType

@WidgetView(key = "widget_map_hud", title = "地图HUD", sizeTypes = [WidgetSizeType.S3_3])
class WidgetMapHud @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseWidgetView(context, attrs, defStyleAttr) {

    private lateinit var vMapView: SplitMapView
    private lateinit var vMapInfoView: SplitMapInfoDefaultPort

    override fun getLayoutRes(): Int {
        return R.layout.widget_map_hud
    }

    override fun initView() {
        super.initView()

        vMapView = findViewById(R.id.widget_map_default)
        vMapInfoView = findViewById(R.id.widget_mapinfo_default)
    }

    override fun onDestroy() {
        vMapView.onDestroy()
        vMapInfoView.onDestroy()
    }

    override fun onDisplay() {
        vMapView.onDisplay()
        vMapInfoView.onDisplay()
    }

    override fun onHidden() {
        vMapView.onHidden()
        vMapInfoView.onHidden()
    }

    /**
     * This is not an override, so the children learn of connection changes only when the widget's
     * owner calls this directly.
     */
    fun onPXCConnectStateChange(connected: Boolean) {
        vMapView.onPXCConnectStateChange(connected)
        vMapInfoView.onPXCConnectStateChange(connected)
    }

    override fun onPause() {
        vMapView.onPause()
        vMapInfoView.onPause()
    }

    override fun onResume() {
        vMapView.onResume()
        vMapInfoView.onResume()
    }
}
