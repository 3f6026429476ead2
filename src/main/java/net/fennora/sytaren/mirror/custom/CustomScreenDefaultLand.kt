/*
 * Defines the landscape default home layout under the DEFAULT_LAND key. Its three annotated
 * FrameLayout containers default to the big map, map info and music widgets, and initView binds
 * them from custom_screen_default_land. PXC connection changes are passed on to the two map
 * widgets.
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
 * 默认自定义首页-横屏
 */
@HomeLayout(key = CustomScreenConstants.LAYER.DEFAULT_LAND)
class CustomScreenDefaultLand @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbstractCustomHome(context, attrs, defStyleAttr) {

    /**
     * The annotation sets the starting widget key and size. As a lateinit field, it throws if read
     * before initView assigns it.
     */
    @HomeContainer(defaultWidget = CustomScreenConstants.WIDGET.MAP_BIG, sizeType = WidgetSizeType.S3_3)
    lateinit var vBlockMap: FrameLayout

    @HomeContainer(defaultWidget = CustomScreenConstants.WIDGET.MAP_INFO, sizeType = WidgetSizeType.S3_1)
    lateinit var vBlockMapInfo: FrameLayout
    @HomeContainer(defaultWidget = CustomScreenConstants.WIDGET.MUSIC, sizeType = WidgetSizeType.S3_1)
    lateinit var vBlockMusic: FrameLayout

    override fun getLayoutRes(): Int = R.layout.custom_screen_default_land

    override fun initView() {
        super.initView()
        vBlockMap = findViewById(R.id.map_block)
        vBlockMapInfo = findViewById(R.id.map_info_block)
        vBlockMusic = findViewById(R.id.music_block)
    }

    /**
     * Each map container's widget gets the state only when it is the expected type. Otherwise as?
     * yields null and the call is skipped, so the music block is never told.
     */
    override fun onPXCConnectStateChange(isPXCConnect: Boolean) {
        super.onPXCConnectStateChange(isPXCConnect)
        (getWidget(vBlockMapInfo) as? WidgetMapInfo)?.onPXCConnectStateChange(isPXCConnect)
        (getWidget(vBlockMap) as? WidgetMapBig)?.onPXCConnectStateChange(isPXCConnect)
    }
}
