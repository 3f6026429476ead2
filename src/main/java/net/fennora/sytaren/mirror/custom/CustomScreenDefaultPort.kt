/*
 * Defines the portrait default home layout under the DEFAULT_PORT key. Its two FrameLayout
 * containers default to the HUD map and music widgets and are bound in initView from
 * custom_screen_default_port.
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
 * 默认自定义首页-竖屏
 */
@HomeLayout(key = CustomScreenConstants.LAYER.DEFAULT_PORT)
class CustomScreenDefaultPort @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbstractCustomHome(context, attrs, defStyleAttr) {

    /**
     * Unlike the landscape layout, the S3_3 block here defaults to MAP_HUD rather than MAP_BIG,
     * and there is no map info block.
     */
    @HomeContainer(defaultWidget = CustomScreenConstants.WIDGET.MAP_HUD, sizeType = WidgetSizeType.S3_3)
    lateinit var vBlockMap: FrameLayout

    @HomeContainer(defaultWidget = CustomScreenConstants.WIDGET.MUSIC, sizeType = WidgetSizeType.S3_1)
    lateinit var vBlockMusic: FrameLayout

    override fun getLayoutRes(): Int = R.layout.custom_screen_default_port

    override fun initView() {
        super.initView()
        vBlockMap = findViewById(R.id.map_block)
        vBlockMusic = findViewById(R.id.music_block)
    }

    /**
     * Only a WidgetMapHud in the map block receives the state. Any other widget there is skipped
     * by the safe cast.
     */
    override fun onPXCConnectStateChange(isPXCConnect: Boolean) {
        super.onPXCConnectStateChange(isPXCConnect)
        (getWidget(vBlockMap) as? WidgetMapHud)?.onPXCConnectStateChange(isPXCConnect)
    }
}
