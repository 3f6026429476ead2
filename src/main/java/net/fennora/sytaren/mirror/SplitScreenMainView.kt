/*
 * An abstract split-screen home view that inflates a caller-chosen layout holding a map, a
 * navigation info panel, lane guidance, a speed panel, go-home and go-company shortcuts and a
 * music block. SplitScreenMainPresenter receives this view as its ISplitScreenMain and calls the
 * navigation callbacks below. onNaviInfoUpdate builds styled text from pixel sizes cached in
 * loadDimensions and colors cached in onThemeChanged. The owner drives onResume/onPause and
 * onDisplay/onHidden, which forward to the map and music block. onDestroy must be called to
 * unregister from ThemeManager and DynamicPermissionManager.
 */
package net.fennora.sytaren.mirror

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ColorMatrixColorFilter
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.amap.api.maps.model.LatLng
import com.amap.api.navi.model.AMapLaneInfo
import com.amap.api.navi.model.AMapNaviCameraInfo
import com.amap.api.navi.view.DriveWayView

import net.fennora.sytaren.MobclickAgent
import net.fennora.sytaren.config.KeyConfig
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.mirror.presenter.SplitScreenMainPresenter
import net.fennora.sytaren.navi.database.dao.UserDestinationsDao
import net.fennora.sytaren.navi.layer.view.MirrorSpeedView
import net.fennora.sytaren.navi.main.MainMap
import net.fennora.sytaren.navi.presenter.NavigationInfo
import net.fennora.sytaren.navi.utils.MapUtil
import net.fennora.sytaren.theme.OnThemeChangedListener
import net.fennora.sytaren.theme.Theme
import net.fennora.sytaren.theme.ThemeManager
import net.fennora.sytaren.common.base.mirror.LayerManager
import net.fennora.sytaren.utils.DimenUtil
import net.fennora.sytaren.utils.DynamicPermissionManager
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.utils.OutlineProvider

abstract class SplitScreenMainView : ConstraintLayout, ISplitScreenMain, OnThemeChangedListener,
    ISplitScreenMainNaviTheme, ISplitScreenMainNaviDimen,
    DynamicPermissionManager.OnPermissionGrantCallBackListener {
    /**
     * Guards onResume/onPause so the page statistics and map resume or pause run once per
     * resume/pause pair, however often the owner calls them.
     */
    private var resumed = false
    /**
     * Guards only the statistics in onDisplay/onHidden; the map, music and label calls there run
     * on every call.
     */
    private var displayed = false
    private lateinit var mainMap: MainMap
    private lateinit var naviMapInfoView: View
    /**
     * Nullable because some layouts lack this view; it is never drawn into, and only its presence
     * decides whether the info blocks get rounded corners and themed backgrounds.
     */
    private var infoBlockBackground: Space? = null
    private lateinit var mapInfoBlock: View
    private var naviInfoBlock: View? = null
    private lateinit var nextCrossIcon: ImageView
    private lateinit var nextCrossDistanceText: TextView
    private lateinit var nextRoadNameText: TextView
    /**
     * Pixel sizes filled once by loadDimensions; the color fields below stay 0 until the first
     * onThemeChanged stores real colors.
     */
    private var nextCrossDistanceSize = 0
    private var nextCrossDistanceUnitSize = 0
    private var nextCrossDistanceEnterSize = 0
    private var nextCrossDistanceColor = 0
    private var nextCrossDistanceEnterColor = 0
    private var lineNaviInfo: View? = null
    private var surplusDistanceTimeText: TextView? = null
    private var surplusDistanceTimeSize = 0
    private var surplusDistanceTimeUnitSize = 0
    private var surplusDistanceTimeColor = 0
    private var surplusDistanceTimeUnitColor = 0
    private lateinit var driveWayContainer: FrameLayout
    /**
     * Created lazily by ensureDriveWayView and dropped in onNavigationFinish; while it is null,
     * the lane show/hide callbacks do nothing.
     */
    private var driveWayView: DriveWayView? = null
    private lateinit var speedView: MirrorSpeedView
    private lateinit var currentRoadNameText: TextView
    private lateinit var goHomeView: View
    private lateinit var goHomeText: TextView
    private lateinit var goCompanyView: View
    private lateinit var goCompanyText: TextView
    private lateinit var goHomeIcon: ImageView
    private lateinit var goCompanyIcon: ImageView
    private lateinit var musicBlock: MirrorMusicBlock
    /**
     * Kept so that onThemeChanged can pick the icon set that matches the inflated layout.
     */
    private var layoutId = 0
    private lateinit var presenter: SplitScreenMainPresenter

    /**
     * The layout passed in must contain every id looked up below, because the lateinit fields are
     * assigned straight from findViewById.
     */
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        layoutId: Int = 0
    ) : super(context, attrs, defStyleAttr) {
        this.layoutId = layoutId
        // Inflating into this view attaches the children immediately, which is what lets the
        // findViewById calls below find them.
        inflate(context, layoutId, this)
        mainMap = findViewById(R.id.main_map)
        naviMapInfoView = findViewById(R.id.navi_map_info)
        infoBlockBackground = findViewById(R.id.info_block_background)
        mapInfoBlock = findViewById(R.id.map_info_block)
        naviInfoBlock = findViewById(R.id.navi_info_block)
        nextCrossIcon = findViewById(R.id.iv_next_cross_icon)
        nextCrossDistanceText = findViewById(R.id.tv_next_cross_distance)
        nextRoadNameText = findViewById(R.id.tv_next_road_name)
        lineNaviInfo = findViewById(R.id.line_navi_info)
        surplusDistanceTimeText = findViewById(R.id.tv_surplus_distance_time)
        driveWayContainer = findViewById(R.id.driver_way_container)
        speedView = findViewById(R.id.speed_view)
        currentRoadNameText = findViewById(R.id.tv_current_road_name)
        goHomeView = findViewById(R.id.v_go_home)
        goHomeText = findViewById(R.id.tv_go_home)
        goCompanyView = findViewById(R.id.v_go_company)
        goCompanyText = findViewById(R.id.tv_go_company)
        goHomeIcon = findViewById(R.id.iv_go_home)
        goCompanyIcon = findViewById(R.id.iv_go_company)
        musicBlock = findViewById(R.id.music_block)

        // One listener instance serves both the map click overlay and the navigation info block;
        // either view may be missing from the layout.
        val mapClickListener = MapClickListener()
        findViewById<View?>(R.id.map_click)?.setOnClickListener(mapClickListener)
        naviInfoBlock?.setOnClickListener(mapClickListener)

        // Sets the shortcut labels before the first display, so they are correct even before
        // onResume runs.
        refreshGoHomeCompany()
        goHomeView.setOnClickListener(GoHomeClickListener(context))
        goCompanyView.setOnClickListener(GoCompanyClickListener(context))
        // The same radius is used for every rounded clip in this view.
        val cor: Float = resources.getDimension(R.dimen.r_1)
        // 地图需要裁剪圆角,做法是调用 OutlineProvider.clipRoundRect() 直接裁剪地图
        OutlineProvider.clipRoundRect(mainMap, cor)

        // Rounded block corners apply only to layouts that have the background spacer.
        if (infoBlockBackground != null) {
            // block裁剪圆角
            OutlineProvider.clipRoundRect(mapInfoBlock, cor)
            if (naviInfoBlock != null) OutlineProvider.clipRoundRect(naviInfoBlock!!, cor)
        }
        OutlineProvider.clipRoundRect(musicBlock, cor)
        // Sizes must be loaded before the first onNaviInfoUpdate, because they are passed into the
        // span builders.
        loadDimensions()
        // Created after all views are bound, because the presenter is given this view to call back
        // into.
        presenter = SplitScreenMainPresenter(context, this)
        // The block is only hidden; lifecycle calls such as onResume and onThemeChanged still
        // reach it.
        if (!KeyConfig.get().supportLocalMusic()) {
            musicBlock.visibility = GONE
        }

        // Both registrations are removed only in onDestroy; if it is skipped, the managers keep a
        // reference to this view.
        ThemeManager.get().addThemeChangeListener(this)
        DynamicPermissionManager.getManager().addPermissionCallBackListener(this)
    }

    /**
     * Each label depends on whether a location is saved; for example, with no home saved it shows
     * setting_home instead of back_home.
     */
    private fun refreshGoHomeCompany() {
        val home: LatLng? = UserDestinationsDao.get().getHomeLocation(getContext())
        goHomeText.setText(if (home != null) R.string.back_home else R.string.setting_home)
        val company: LatLng? = UserDestinationsDao.get().getCompanyLocation(getContext())
        goCompanyText.setText(if (company != null) R.string.go_company else R.string.setting_company)
    }

    /**
     * Idempotent. The container is cleared before the single lane view is added, so it never holds
     * two.
     */
    private fun ensureDriveWayView() {
        if (driveWayView != null) return
        driveWayView = DriveWayView(getContext())
        driveWayContainer.removeAllViews()
        driveWayContainer.addView(driveWayView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private fun loadDimensions() {
        nextCrossDistanceSize =
            DimenUtil.getDimensionPixelSize(getContext(), getNextCrossDistanceDimen())
        nextCrossDistanceUnitSize =
            DimenUtil.getDimensionPixelSize(getContext(), getNextCrossDistanceUnitDimen())
        nextCrossDistanceEnterSize =
            DimenUtil.getDimensionPixelSize(getContext(), getNextCrossDistanceEnterDimen())
        surplusDistanceTimeSize =
            DimenUtil.getDimensionPixelSize(getContext(), getSurplusDistanceTimeDimen())
        surplusDistanceTimeUnitSize =
            DimenUtil.getDimensionPixelSize(getContext(), getSurplusDistanceTimeUnitDimen())
    }

    /**
     * Any other permission type is ignored.
     */
    override fun callbackPermissionGrant(type: Int) {
        if (type == 6) {
            // 获取初次定位权限
            mainMap.onLbsLocationSuccess()
        } else if (type == 16) {
            // 获取读取存储权限
            musicBlock.onResume()
        }
    }

    /**
     * After this, the presenter, map and music block are released, and the view should not receive
     * further calls.
     */
    fun onDestroy() {
        L.d("SplitScreenMainView", "onDestroy()")
        presenter.destroy()
        mainMap.onDestroy()
        musicBlock.onDestroy()
        ThemeManager.get().removeThemeChangeListener(this)
        DynamicPermissionManager.getManager().removePermissionCallBackListener(this)
    }

    /**
     * 展示此页面
     */
    fun onDisplay() {
        // The page-start statistic fires only on the hidden-to-displayed transition, while the
        // map, music and labels refresh on every call.
        if (!displayed) {
            displayed = true
            L.d("SplitScreenMainView", "onDisplay()")
            MobclickAgent.onPageStart("SplitScreenMainView") //统计页面
        }
        mainMap.onDisplay()
        musicBlock.onResume()
        refreshGoHomeCompany()
    }

    fun onHidden() {
        if (displayed) {
            displayed = false
            L.d("SplitScreenMainView", "onHidden()")
            MobclickAgent.onPageEnd("SplitScreenMainView")
        }
        mainMap.onHidden()
    }

    /**
     * Hides the lane view but keeps it, so a later onShowLaneInfo can reuse it.
     */
    override fun onHideLaneInfo() {
        driveWayView?.run {
            removeAllViews()
            visibility = GONE
        }
    }

    /**
     * Every update forces the navigation layout, as onNavigationStart does, so the view ends up in
     * navigation mode even if no start callback came first.
     */
    override fun onNaviInfoUpdate(info: NavigationInfo) {
        if (mapInfoBlock.visibility == VISIBLE) mapInfoBlock.visibility = GONE
        if (naviMapInfoView.visibility == GONE) naviMapInfoView.visibility = VISIBLE
        if (naviInfoBlock != null && naviInfoBlock!!.visibility == GONE) naviInfoBlock!!.visibility =
            VISIBLE
        ensureDriveWayView()
        currentRoadNameText.text = info.getCurrentRoadName()
        // A null icon leaves the previous cross icon in place.
        val icon: Bitmap? = info.getRoadCrossIcon(getContext())
        icon?.let { nextCrossIcon.setImageBitmap(it) }
        val distanceText: String =
            MapUtil.getFormatNaviDistance(getContext(), info.getCurStepRetainDistance())
        // The distance number and its unit share nextCrossDistanceColor; only their sizes differ.
        // A null result keeps the old text.
        val builder: SpannableStringBuilder? = presenter.buildCrossDistance(
            distanceText,
            nextCrossDistanceSize, nextCrossDistanceColor,
            nextCrossDistanceUnitSize, nextCrossDistanceColor,
            getNextCrossDistanceEnterText(), nextCrossDistanceEnterSize, nextCrossDistanceEnterColor
        )
        if (builder != null) nextCrossDistanceText.text = builder
        val nextRoadName: String? = info.getNextRoadName()
        // A null name keeps the previously shown road name.
        if (nextRoadName != null) nextRoadNameText.text = nextRoadName
        // Remaining total distance and time are shown only in layouts that contain this text view.
        surplusDistanceTimeText?.let {
            val distanceText1: String = MapUtil.getFormatNaviDistance(
                it.context, info.getRetainAllDistance()
            )
            val timeText: String =
                MapUtil.getCarNaviFormatTime(it.context, info.getRetainAllTime(), true)
            val builder1: SpannableStringBuilder? = presenter.buildSurplusDistanceTime(
                distanceText1, timeText,
                surplusDistanceTimeSize, surplusDistanceTimeColor,
                surplusDistanceTimeUnitSize, surplusDistanceTimeUnitColor
            )
            if (builder1 != null) it.text = builder1
        }
    }

    override fun onNavigationStart() {
        mapInfoBlock.visibility = GONE
        naviMapInfoView.visibility = VISIBLE
        if (naviInfoBlock != null) naviInfoBlock!!.visibility = VISIBLE
        ensureDriveWayView()
    }

    /**
     * Reverses onNavigationStart and discards the lane view, so the next navigation creates a
     * fresh one.
     */
    override fun onNavigationFinish() {
        mapInfoBlock.visibility = VISIBLE
        naviMapInfoView.visibility = GONE
        if (naviInfoBlock != null) naviInfoBlock!!.visibility = GONE
        L.d(
            "SplitScreenMainView", "onNavigationFinish" + " vMapInfoBlock = " + mapInfoBlock
                    + " ,vNaviMapInfo = " + naviMapInfoView + ", vNaviInfoBlock = " + naviInfoBlock
        )
        if (driveWayView != null) {
            driveWayView = null
            driveWayContainer.removeAllViews()
        }
    }

    /**
     * mainMap.onPhonePause runs on every call. The map is paused fully only on a resumed-to-paused
     * transition and only when there is no top layer or the top layer reports goneTop().
     */
    fun onPause() {
        L.d("SplitScreenMainView", "onPause() resume:" + resumed)
        mainMap.onPhonePause()
        if (resumed) {
            resumed = false
            MobclickAgent.onPageEnd("SplitScreenMainView")
            val top = LayerManager.get().getTop()
            if (top == null || top.goneTop()) mainMap.onPause()
        }
    }

    /**
     * On disconnect, and only when hosted in an Activity, the label refresh is posted to run later
     * on the UI thread instead of immediately.
     */
    fun onPxcConnectStatusChanged(connected: Boolean) {
        mainMap.onPxcConnectStatusChanged(connected)
        if (!connected && getContext() is Activity) {
            post { this.refreshGoHomeCompany() }
        }
    }

    fun onResume() {
        L.d("SplitScreenMainView", "onResume() resume:" + resumed)
        if (!resumed) {
            resumed = true
            MobclickAgent.onPageStart("SplitScreenMainView")
            mainMap.onResume()
            musicBlock.onResume()
            refreshGoHomeCompany()
        }
    }

    /**
     * Ignored until ensureDriveWayView has created the lane view, which happens on navigation
     * start or the first navigation update.
     */
    override fun onShowLaneInfo(info: AMapLaneInfo) {
        driveWayView?.run {
            loadDriveWayBitmap(info)
            visibility = VISIBLE
        }
    }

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

    /**
     * Home/company visuals always follow the given theme, while navigation texts and the cross
     * icon may use a forced dark theme.
     */
    override fun onThemeChanged(theme: Theme) {
        mainMap.onThemeChanged(theme)
        // The default portrait layout uses the map-style home/company icons; every other layout
        // uses the plain ones.
        if (layoutId == R.layout.view_split_screen_default_port) {
            goHomeIcon.setImageDrawable(
                theme.drawable(
                    getContext(),
                    R.drawable.theme_ivi_gatherhome_map_ic_home_normal
                )
            )
            goCompanyIcon.setImageDrawable(
                theme.drawable(
                    context,
                    R.drawable.theme_ivi_gatherhome_map_ic_company_normal
                )
            )
        } else {
            goHomeIcon.setImageDrawable(
                theme.drawable(
                    getContext(),
                    R.drawable.theme_ivi_gatherhome_ic_home
                )
            )
            goCompanyIcon.setImageDrawable(
                theme.drawable(
                    context,
                    R.drawable.theme_ivi_gatherhome_ic_company
                )
            )
        }
        currentRoadNameText.setTextColor(theme.color(R.color.c_t1))
        currentRoadNameText.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card7))
        // A value of 0 or less means the subclass supplies no background, so the current one is
        // kept.
        val goHomeBgResId: Int = getGoHomeBackgroundRes()
        if (goHomeBgResId > 0) {
            goHomeView.setBackground(theme.drawable(getContext(), goHomeBgResId))
        }
        goHomeText.setTextColor(theme.color(getGoHomeTextColorRes()))
        val goCompanyIconRes: Int = getGoCompanyBackgroundRes()
        if (goCompanyIconRes > 0) {
            goCompanyView.setBackground(theme.drawable(getContext(), goCompanyIconRes))
        }
        goCompanyText.setTextColor(theme.color(getGoCompanyTextColorRes()))
        // 强制深色, 导航文字/箭头等颜色也由这里修改
        val configTheme: Theme =
            if (fixUseDark()) ThemeManager.get().forceGetDarkTheme() else theme
        // 非地图夜景且需要颜色反转
        val colorFilter: ColorMatrixColorFilter? =
            if (enabledNextCrossIconColorFilter() && !configTheme.isMapNight) invertColorFilter else null
        nextCrossIcon.setColorFilter(colorFilter)
        // The stored colors affect text only when the next span is built; they do not repaint the
        // current text.
        nextCrossDistanceColor = configTheme.color(getNextCrossDistanceColorRes())
        nextCrossDistanceEnterColor = configTheme.color(getNextCrossDistanceEnterColorRes())
        surplusDistanceTimeColor = configTheme.color(getSurplusDistanceTimeColorRes())
        surplusDistanceTimeUnitColor = configTheme.color(getSurplusDistanceTimeUnitColorRes())
        nextRoadNameText.setTextColor(configTheme.color(R.color.c_t1))
        if (lineNaviInfo != null) lineNaviInfo!!.setBackgroundColor(configTheme.color(R.color.c_l5))
        if (infoBlockBackground != null) {
            mapInfoBlock.setBackground(
                theme.drawable(
                    getContext(),
                    R.drawable.theme_bg_split_screen_block
                )
            )
            if (naviInfoBlock != null) naviInfoBlock!!.setBackground(
                theme.drawable(
                    getContext(), R.drawable.theme_bg_split_screen_block
                )
            )
        }
        musicBlock.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_split_screen_block))
        musicBlock.onThemeChanged(theme)
        // Called after the new colors are stored, so any navigation text it causes to be rebuilt
        // uses them.
        presenter.refreshNavigation()
    }

    companion object {
        /**
         * Each color channel becomes 255 minus itself and alpha is unchanged. For example, white
         * (255,255,255) becomes black, and (30,144,255) becomes (225,111,0).
         */
        private val invertColorFilter: ColorMatrixColorFilter = ColorMatrixColorFilter(
            floatArrayOf(
                -1f, 0f, 0f, 0f, 255f,
                0f, -1f, 0f, 0f, 255f,
                0f, 0f, -1f, 0f, 255f,
                0f, 0f, 0f, 1f, 0f
            )
        )
    }
}
