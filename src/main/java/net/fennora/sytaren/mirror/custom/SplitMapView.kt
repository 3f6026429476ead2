/*
 * Shows the split-screen navigation card: a MainMap, a navigation info panel with a HUD shown only
 * in portrait, a lane guidance strip, a speed panel and the current road name. A
 * SplitScreenMainPresenter built in init is handed this view as its ISplitScreenMain, and the
 * overridden callbacks turn navigation start, updates, lane info and finish into visibility
 * changes and calls on these child views. The host's lifecycle and theme calls (onDisplay,
 * onHidden, onResume, onPause, onThemeChanged, onDestroy) are passed on to MainMap, and a resumed
 * flag makes repeated onResume calls resume the map once.
 */
package net.fennora.sytaren.mirror.custom

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.amap.api.navi.model.AMapLaneInfo
import com.amap.api.navi.model.AMapNaviCameraInfo
import com.amap.api.navi.view.MirrorDriverWayView

import net.fennora.sytaren.MobclickAgent
import net.fennora.sytaren.common.base.mirror.LayerManager
import net.fennora.sytaren.common.field.NewMotion
import net.fennora.sytaren.common.view.OnSingleClickListener
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.mirror.ISplitScreenMain
import net.fennora.sytaren.mirror.MirrorNaviCard
import net.fennora.sytaren.mirror.presenter.SplitScreenMainPresenter
import net.fennora.sytaren.navi.layer.view.MirrorNaviHudView
import net.fennora.sytaren.navi.layer.view.MirrorSpeedView
import net.fennora.sytaren.navi.main.MainMap
import net.fennora.sytaren.navi.presenter.NavigationInfo
import net.fennora.sytaren.theme.Theme
import net.fennora.sytaren.utils.DimenUtil
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.utils.OrientationManager
import net.fennora.sytaren.utils.ScreenUtils

class SplitMapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr), ISplitScreenMain {
    companion object {
        private const val TAG: String = "SplitMapView"
    }

    private var presenter: SplitScreenMainPresenter
    private val mainMap: MainMap
    private val naviMapInfo: View
    private val naviHudView: MirrorNaviHudView
    private val driverWayContainer: FrameLayout
    private val speedView: MirrorSpeedView
    private var roadNameView: TextView
    /**
     * Created lazily by ensureDriverWayView and dropped by onNavigationFinish, so it is null until
     * the next navigation start or info update.
     */
    private var driverWayView: MirrorDriverWayView? = null
    /**
     * Set by onResume and cleared by onPause; it gates mainMap.onResume so that back-to-back
     * onResume calls resume the map once.
     */
    private var resumed: Boolean = false
    /**
     * Gates only the log lines in onDisplay and onHidden; MainMap is told on every call either
     * way.
     */
    private var displayed = false

    init {
        // Landscape and portrait use different layouts, and both must hold the ids looked up
        // below, except map_click, which is read with a safe call and may be absent.
        inflate(
            context,
            if (OrientationManager.get().isLand(context)) R.layout.split_screen_map_view else R.layout.split_screen_map_view_port,
            this
        )
        mainMap = findViewById(R.id.main_map)
        naviMapInfo = findViewById(R.id.navi_map_info)
        naviHudView = findViewById(R.id.navi_hud_view)
        driverWayContainer = findViewById(R.id.driver_way_container)
        speedView = findViewById(R.id.speed_view)
        roadNameView = findViewById(R.id.tv_current_road_name)
        // The presenter is given this view as its ISplitScreenMain target for the overridden
        // callbacks below.
        presenter = SplitScreenMainPresenter(context, this)
        // A tap on the map area opens the top card through MirrorNaviCard and then records a click
        // event.
        findViewById<View>(R.id.map_click)?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                MirrorNaviCard.performTopClick()
                // 统计 聚合卡片点击
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "gather_card_click", "聚合-导航")
            }
        })
    }

    /**
     * Hides the info panel and discards the lane view, emptying its container, so the next start
     * or info update builds a fresh one.
     */
    override fun onNavigationFinish() {
        naviMapInfo.visibility = View.GONE
        driverWayView?.run {
            driverWayView = null
            driverWayContainer.removeAllViews()
        }
    }

    /**
     * Each update shows the panel again if a finish hid it and re-creates the lane view if needed,
     * so updates that arrive without onNavigationStart still bring the panel up. The HUD is shown
     * and fed only in portrait; in landscape it stays gone and gets no data.
     */
    override fun onNaviInfoUpdate(info: NavigationInfo) {
        if (naviMapInfo.visibility == View.GONE) {
            naviMapInfo.visibility = View.VISIBLE
        }
        naviHudView.visibility = if (OrientationManager.get().isPort(context)) VISIBLE else GONE
        if (OrientationManager.get().isPort(context)) {
            naviHudView.onNaviInfoUpdate(info)
        }
        ensureDriverWayView()
        roadNameView.text = info.getCurrentRoadName()

    }

    /**
     * Shows the panel and lane view before any data arrives; the HUD receives info only through
     * onNaviInfoUpdate.
     */
    override fun onNavigationStart() {
        naviMapInfo.visibility = View.VISIBLE
        naviHudView.visibility = if (OrientationManager.get().isPort(context)) VISIBLE else GONE
        ensureDriverWayView()
    }

    /**
     * Builds the lane view only when none exists. The container is cleared first so that no
     * leftover child sits beside the new one; width wraps content, height -1 is MATCH_PARENT, and
     * the view is centred horizontally.
     */
    private fun ensureDriverWayView() {
        driverWayView ?: run {
            val view = MirrorDriverWayView(context)
            driverWayView = view
            driverWayContainer.removeAllViews()
            driverWayContainer.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,-1).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            })
        }
    }

    /**
     * Releases the presenter before the map; WidgetMapBig calls this from its own onDestroy.
     */
    fun onDestroy() {
        L.d(TAG, "onDestroy()")
        presenter.destroy()
        mainMap.onDestroy()
    }

    fun onDisplay() {
        if (!displayed) {
            displayed = true
            L.d(TAG, "onDisplay()")
        }
        mainMap.onDisplay()
    }

    fun onHidden() {
        if (displayed) {
            displayed = false
            L.d(TAG, "onHidden()")
        }
        mainMap.onHidden()
    }

    /**
     * Hides the lane view and its container but keeps the view object, so onShowLaneInfo can reuse
     * it by making both visible again.
     */
    override fun onHideLaneInfo() {
        driverWayView?.run {
            removeAllViews()
            visibility = View.GONE
            driverWayContainer.visibility = View.GONE
        }
    }

    fun onPXCConnectStateChange(connected: Boolean) {
        L.d(TAG, "onPXCConnectStateChange() connected:$connected")
        mainMap.onPxcConnectStatusChanged(connected)
    }

    /**
     * In an Activity the map always gets onPhonePause; its onPause runs only if the map was
     * resumed and LayerManager has a top layer whose goneTop() is true. In any other context only
     * the flag is cleared. The flag is cleared in both cases, so the next onResume calls
     * mainMap.onResume again even when mainMap.onPause was skipped.
     */
    fun onPause() {
        L.d(TAG, "onPause() resume:$resumed")
        if (context is Activity) {
            mainMap.onPhonePause()
            if (resumed) {
                resumed = false
                val top = LayerManager.get().top
                top?.run {
                    if (top.goneTop()) {
                        mainMap.onPause()
                    }
                }
            }
        } else {
            if (resumed) {
                resumed = false
            }
        }
    }

    fun onResume() {
        L.d(TAG, "onResume() resume:$resumed")
        if (!resumed) {
            resumed = true
            mainMap.onResume()
        }
    }

    /**
     * Sizes the lane images to the available width and hands them to the lane view. The container
     * is made visible even when no lane view exists yet, and in that case the safe calls below do
     * nothing.
     */
    override fun onShowLaneInfo(aMapLaneInfo: AMapLaneInfo) {
        driverWayContainer.visibility = VISIBLE
        val driverWayWidth: Int
        // The room in landscape is the container's measured width, which is 0 before layout; in
        // portrait it is the screen width less 48dp. E.g. at density 2 on a 720px screen the room
        // is 720-96=624px, and 5 lanes need 5*72=360px, so lanes stay 72 by 108px.
        val driverWaltWidth = if (OrientationManager.get().isLand(context)) driverWayContainer.width  else  ScreenUtils.getScreenWidth(context) - DimenUtil.dp2Pixel(context,48f).toInt()

        val naviDrivewayImgHeight = DimenUtil.dp2Pixel(context, 54f).toInt()
        driverWayWidth = DimenUtil.dp2Pixel(context, 36f).toInt()
        val laneWidth = (aMapLaneInfo.laneCount) * (driverWayWidth)
        val drivewayWidth: Int = driverWaltWidth
        var lineHeight: Int = naviDrivewayImgHeight
        var lineWidth: Int = driverWayWidth
        // Lanes get 36dp by 54dp each while they fit; otherwise they share the room less 1dp each,
        // with height 1.5 times width. E.g. room 300px, 10 lanes at 36px: 300/10-1=29 wide, 43
        // high. A lane count of 0 never takes this branch, since 0 >= room only when room is 0 or
        // less.
        // With no room known yet (container not laid out) the default lane size is kept.
        if (drivewayWidth > 0 && laneWidth >= drivewayWidth) {
            lineWidth =
                (drivewayWidth / (aMapLaneInfo.laneCount) - DimenUtil.dp2Pixel(context, 1f)).toInt()
            lineHeight = (lineWidth * 1.5f).toInt() //竖直的车道尺线寸
        }
        L.d(
                TAG,
                "drivewayWidth:       需要的宽度: " + laneWidth + "   " + "最大宽度:" + drivewayWidth
        )
        L.d(
                TAG,
                ("drivewayWidth: $drivewayWidth  count = ${aMapLaneInfo.laneCount}, width = $lineWidth, height = $lineHeight")
        )
        driverWayView?.setDriverViewParams(lineWidth, lineHeight, aMapLaneInfo.laneCount)
        driverWayView?.loadDriveWayBitmap(aMapLaneInfo)
        driverWayView?.visibility = VISIBLE
    }

    /**
     * Recolours the map and the road label first, then asks the presenter to refresh navigation
     * under the new theme.
     */
    fun onThemeChanged(theme: Theme) {
        mainMap.onThemeChanged(theme)
        roadNameView.setTextColor(theme.color(R.color.c_t1))
        roadNameView.setBackground(theme.drawable(context, R.drawable.theme_ivi_map_bg_card7))
        presenter.refreshNavigation()

    }

    /**
     * Camera, satellite and speed callbacks go straight to the speed panel with no visibility
     * check.
     */
    override fun onUpdateIntervalCameraInfo(
        startCameraInfo: AMapNaviCameraInfo?,
        endCameraInfo: AMapNaviCameraInfo?,
        status: Int
    ) {
        speedView.updateIntervalCameraInfo(startCameraInfo, endCameraInfo, status)
    }

    override fun onUpdateSatellites(satellites: Int) {
        speedView.updateSatellites(satellites)
    }

    override fun onUpdateSpeed(speed: Float) {
        speedView.updateSpeed(speed)
    }

    override fun onUpdateSpeedCamera(aMapNaviCameraInfos: Array<AMapNaviCameraInfo>?) {
        speedView.updateSpeedCamera(aMapNaviCameraInfos)
    }
}
