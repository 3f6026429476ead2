/*
 * Defines the phone portrait home layout under the PHONE_PORT key. It is built like the landscape
 * default, but uses InterceptFrameLayout containers and an S3_6 map block. initView binds the
 * blocks from custom_screen_phone_port, and PXC changes reach both map widgets.
 */
package net.fennora.sytaren.mirror.custom

import android.content.Context
import android.util.AttributeSet
import net.fennora.sytaren.ec.R
import net.fennora.custom.home.annotation.HomeContainer
import net.fennora.custom.home.annotation.HomeLayout
import net.fennora.custom.home.base.InterceptFrameLayout
import net.fennora.custom.home.enums.WidgetSizeType

/**
 * 手机竖屏自定义首页
 */
@HomeLayout(key = CustomScreenConstants.LAYER.PHONE_PORT)
class CustomScreenPhonePort @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbstractCustomHome(context, attrs, defStyleAttr) {

    /**
     * It has the same MAP_BIG default as the landscape layout but is sized S3_6. Because the field
     * is typed InterceptFrameLayout, map_block in this layout must be of that class or the cast
     * fails.
     */
    @HomeContainer(defaultWidget = CustomScreenConstants.WIDGET.MAP_BIG, sizeType = WidgetSizeType.S3_6)
    lateinit var vBlockMap: InterceptFrameLayout

    @HomeContainer(defaultWidget = CustomScreenConstants.WIDGET.MAP_INFO, sizeType = WidgetSizeType.S3_1)
    lateinit var vBlockMapInfo: InterceptFrameLayout
    @HomeContainer(defaultWidget = CustomScreenConstants.WIDGET.MUSIC, sizeType = WidgetSizeType.S3_1)
    lateinit var vBlockMusic: InterceptFrameLayout

    override fun getLayoutRes(): Int = R.layout.custom_screen_phone_port

    override fun initView() {
        super.initView()
        vBlockMap = findViewById(R.id.map_block)
        vBlockMapInfo = findViewById(R.id.map_info_block)
        vBlockMusic = findViewById(R.id.music_block)
    }

    /**
     * The state is forwarded to map info first and then to the big map. Each call is skipped when
     * its container holds another widget type.
     */
    override fun onPXCConnectStateChange(isPXCConnect: Boolean) {
        super.onPXCConnectStateChange(isPXCConnect)
        (getWidget(vBlockMapInfo) as? WidgetMapInfo)?.onPXCConnectStateChange(isPXCConnect)
        (getWidget(vBlockMap) as? WidgetMapBig)?.onPXCConnectStateChange(isPXCConnect)
    }
}
