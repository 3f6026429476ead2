/*
 * Card widget that forwards every lifecycle and connection event to a single inner map-info view
 * found at initView. Only initView calls super, so the other lifecycle callbacks run the inner
 * view alone.
 */
package net.fennora.sytaren.mirror.custom

import android.content.Context
import android.util.AttributeSet

import net.fennora.sytaren.ec.R.id as ViewId
import net.fennora.custom.home.base.BaseWidgetView

abstract class AbstractWidgetMapInfo @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseWidgetView(context, attrs, defStyleAttr) {

    /**
     * Must be assigned by initView before any lifecycle call, or accessing this lateinit throws.
     */
    private lateinit var vMapInfoView: SplitMapInfoView
    override fun initView() {
        super.initView()
        vMapInfoView = findViewById(ViewId.widget_mapinfo_default)
    }

    override fun onDestroy() {
        vMapInfoView.onDestroy()
    }

    override fun onDisplay() {
        vMapInfoView.onDisplay()
    }

    override fun onHidden() {
        vMapInfoView.onHidden()
    }

    fun onPXCConnectStateChange(connected: Boolean) {
        vMapInfoView.onPXCConnectStateChange(connected)
    }

    override fun onPause() {
        vMapInfoView.onPause()
    }

    override fun onResume() {
        vMapInfoView.onResume()
    }


}
