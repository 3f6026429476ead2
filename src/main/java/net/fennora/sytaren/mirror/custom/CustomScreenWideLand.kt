/*
 * Wide landscape custom home with four FrameLayout blocks from custom_screen_wide_land. Each block
 * is declared as a HomeContainer with a default widget and size type, bound in initView, and later
 * asked for its widget through getWidget. After the base class handles a PXC connection change,
 * the change is passed on to the map info and big map widgets.
 */
package net.fennora.sytaren.mirror.custom

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import net.fennora.sytaren.ec.R
import net.fennora.custom.home.annotation.HomeContainer
import net.fennora.custom.home.annotation.HomeLayout
import net.fennora.custom.home.enums.WidgetSizeType

/**
 * 默认自定义首页-宽横屏: the big map on the left, map info, music and weather stacked on the right.
 */
@HomeLayout(key = CustomScreenConstants.LAYER.WIDE_LAND)
class CustomScreenWideLand @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbstractCustomHome(context, attrs, defStyleAttr) {

    @HomeContainer(defaultWidget = CustomScreenConstants.WIDGET.MAP_BIG, sizeType = WidgetSizeType.S3_6)
    lateinit var vBlockMap: FrameLayout

    @HomeContainer(defaultWidget = CustomScreenConstants.WIDGET.MAP_INFO, sizeType = WidgetSizeType.S3_1)
    lateinit var vBlockMapInfo: FrameLayout

    @HomeContainer(defaultWidget = CustomScreenConstants.WIDGET.MUSIC, sizeType = WidgetSizeType.S3_1)
    lateinit var vBlockMusic: FrameLayout

    @HomeContainer(defaultWidget = CustomScreenConstants.WIDGET.WEATHER, sizeType = WidgetSizeType.S3_1)
    lateinit var vBlockWeather: FrameLayout

    override fun getLayoutRes(): Int = R.layout.custom_screen_wide_land

    /**
     * super runs first, then the blocks are bound. The !! makes a missing id fail here, and every
     * lateinit block must be set before onPXCConnectStateChange reads it.
     */
    override fun initView() {
        super.initView()
        vBlockMap = findViewById<FrameLayout>(R.id.map_block)!!
        vBlockMapInfo = findViewById<FrameLayout>(R.id.map_info_block)!!
        vBlockMusic = findViewById<FrameLayout>(R.id.music_block)!!
        vBlockWeather = findViewById<FrameLayout>(R.id.weather_block)!!
    }

    /**
     * The as? casts skip a block whose widget is not of the expected type, such as when getWidget
     * returns a different widget for vBlockMap.
     */
    override fun onPXCConnectStateChange(connected: Boolean) {
        super.onPXCConnectStateChange(connected)
        (getWidget(vBlockMapInfo) as? WidgetMapInfo)?.onPXCConnectStateChange(connected)
        (getWidget(vBlockMap) as? WidgetMapBig)?.onPXCConnectStateChange(connected)
    }
}
