package net.fennora.sytaren.mirror.custom

import android.content.Context
import android.util.AttributeSet
import net.fennora.sytaren.ec.R
import net.fennora.custom.home.annotation.WidgetView
import net.fennora.custom.home.enums.WidgetSizeType
import net.fennora.sytaren.utils.OrientationManager

/**
 * Map info widget (3x1): navigation info while navigating, otherwise go-home/go-company and map
 * shortcuts. Registered under key "widget_map_info", the default of the layouts' map-info block.
 */
@WidgetView(key = CustomScreenConstants.WIDGET.MAP_INFO, title = CustomScreenConstants.TITLE.MAP_INFO_TITLE, sizeTypes = [WidgetSizeType.S3_1])
class WidgetMapInfo @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AbstractWidgetMapInfo(context, attrs, defStyleAttr) {

    /**
     * The map-info block of the car screen's orientation: the small landscape block, or the
     * portrait one on a portrait car screen.
     */
    override fun getLayoutRes(): Int =
        if (OrientationManager.get().isPort(context)) R.layout.widget_mapinfo_default_port else R.layout.widget_mapinfo_default
}
