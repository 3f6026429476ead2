/*
 * Abstract split-screen card that shows either a row of map shortcuts or live turn-by-turn
 * guidance, inflating a layout chosen by the subclass into itself. The init block looks up the
 * views, wires the shortcut clicks, reads text sizes and finally creates a
 * SplitScreenMainPresenter bound to this view, which then drives it through the ISplitScreenMain
 * callbacks. Navigation start, update and finish are posted to the UI thread and swap visibility
 * between the shortcut block and the guidance block and HUD. onThemeChanged recolours both blocks
 * and asks the presenter to re-render guidance. The go-home and go-company clicks may first send a
 * paid-function activation request, whose reply is handled through the shared
 * activatingMapFunction flag and httpPsnResponse holder.
 */
package net.fennora.sytaren.mirror.custom

import android.app.Activity
import android.content.Context
import android.graphics.ColorMatrixColorFilter
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.amap.api.navi.model.AMapLaneInfo
import com.amap.api.navi.model.AMapNaviCameraInfo
import net.fennora.sytaren.MobclickAgent
import net.fennora.sytaren.bridge.HttpPsnResponseImpl
import net.fennora.sytaren.common.HttpResponseCallback
import net.fennora.sytaren.common.base.MainApplication
import net.fennora.sytaren.common.field.NewMotion
import net.fennora.sytaren.common.httpapi.HttpPsnActivateFunctionApi
import net.fennora.sytaren.common.view.OnSingleClickListener
import net.fennora.sytaren.config.KeyConfig
import net.fennora.sytaren.ec.EcManager
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.mirror.ISplitScreenMain
import net.fennora.sytaren.mirror.ISplitScreenMainNaviDimen
import net.fennora.sytaren.mirror.ISplitScreenMainNaviTheme
import net.fennora.sytaren.mirror.MirrorNaviCard
import net.fennora.sytaren.mirror.presenter.SplitScreenMainPresenter
import net.fennora.sytaren.navi.database.dao.UserDestinationsDao
import net.fennora.sytaren.navi.presenter.NaviDataManager
import net.fennora.sytaren.navi.presenter.NavigationInfo
import net.fennora.sytaren.navi.utils.MapUtil
import net.fennora.sytaren.theme.Theme
import net.fennora.sytaren.theme.ThemeManager
import net.fennora.sytaren.utils.Config
import net.fennora.sytaren.utils.DimenUtil
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.utils.SpUtil
import net.fennora.sytaren.view.model.EcChargeFunctionEnum

/**
 * layoutId defaults to 0, but a real layout resource must be passed, because inflate with id 0
 * throws Resources.NotFoundException during construction.
 */
abstract class SplitMapInfoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, @LayoutRes layoutId: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), ISplitScreenMain, ISplitScreenMainNaviTheme,
    ISplitScreenMainNaviDimen {
    companion object {
        const val ACTION_MAP_SET_ADDRESS = "net.fennora.sytaren.action.set.map.address"

        /**
         * Colour matrix that inverts RGB and keeps alpha: each channel becomes 255 minus its
         * value, so a red of 200 turns into 55. onThemeChanged applies it to the next-cross icon
         * only when enabledNextCrossIconColorFilter is true and the theme is not in map-night
         * mode.
         */
        private val mapColorFilter = ColorMatrixColorFilter(
            floatArrayOf(
                -1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f,
                0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f
            )
        )
    }

    /**
     * Nullable views may be absent from the layout. The non-null ones must exist, because
     * assigning a missing id's null result to a non-null property throws at construction.
     */
    private val naviMapInfoHud: View?
    private val mapInfoBlock: View
    private var naviInfoBlock: View?
    private val nextCrossIcon: ImageView
    private val nextCrossDistanceText: TextView
    private val nextRoadNameText: TextView
    private var naviInfoLine: View? = null
    private var surplusDistanceTimeText: TextView? = null

    private val goHomeIcon: ImageView
    private val goCompanyIcon: ImageView
    private val collectIcon: ImageView
    private val historyIcon: ImageView
    private val searchIcon: ImageView
    private val mapText: TextView
    private val mapIcon: ImageView
    private val mapHalfBgIcon: ImageView

    /**
     * These colours stay 0, which is fully transparent, until onThemeChanged fills them in;
     * updateNaviInfo passes them to the presenter unchanged.
     */
    @ColorInt
    private var nextCrossDistanceColor = 0
    @ColorInt
    private var nextCrossDistanceEnterColor = 0
    @ColorInt
    private var surplusDistanceTimeColor = 0
    @ColorInt
    private var surplusDistanceTimeUnitColor = 0

    /**
     * Set by the go-home and go-company clicks and true only while a paid map-function activation
     * is sent before navigating. The HttpPsnResponse callbacks read it when the reply arrives, not
     * when the click happened, so a later click can change how an earlier pending reply is
     * handled.
     */
    @JvmField
    protected var activatingMapFunction = false

    /**
     * Pixel text sizes are read once by loadDimensions during init and passed to the presenter's
     * text builders on every guidance update.
     */
    private var nextCrossDistancePx = 0
    private var nextCrossDistanceUnitPx = 0
    private var nextCrossDistanceEnterPx = 0
    private var surplusDistanceTimePx = 0
    private var surplusDistanceTimeUnitPx = 0

    private val presenter: SplitScreenMainPresenter
    /**
     * Replaced with EcManager's callback holder on each SDK-path click. Replies are forwarded to
     * its callback as read at reply time; a null holder or null callback drops them.
     */
    @JvmField
    var httpPsnResponse: HttpPsnResponseImpl? = null
    init {
        // Must come before any findViewById, because every view is looked up in this inflated
        // layout, which attaches directly to this view as its root.
        inflate(context, layoutId, this)
        naviMapInfoHud = findViewById(R.id.navi_map_info_hud)
        val infoBlockBackground = findViewById<Space>(R.id.info_block_background)
        mapInfoBlock = findViewById(R.id.map_info_block)
        naviInfoBlock = findViewById(R.id.navi_info_block)
        nextCrossIcon = findViewById(R.id.iv_next_cross_icon)
        nextCrossDistanceText = findViewById(R.id.tv_next_cross_distance)
        nextRoadNameText = findViewById(R.id.tv_next_road_name)
        naviInfoLine = findViewById(R.id.line_navi_info)
        surplusDistanceTimeText = findViewById(R.id.tv_surplus_distance_time)
        goHomeIcon = findViewById(R.id.v_go_home)
        goCompanyIcon = findViewById(R.id.v_go_company)
        collectIcon = findViewById(R.id.iv_collect)
        historyIcon = findViewById(R.id.iv_history)
        searchIcon = findViewById(R.id.iv_search)
        mapText = findViewById(R.id.tv_map)
        mapIcon = findViewById(R.id.iv_map)
        mapHalfBgIcon = findViewById(R.id.iv_map_half_bg)
        // A tap on the guidance block and a tap on the shortcut block (onMapInfoClick) both end in
        // MirrorNaviCard.performTopClick.
        val onMapClickListener = object : View.OnClickListener {
            override fun onClick(v: View?) {
                MirrorNaviCard.performTopClick()
            }
        }
        naviInfoBlock?.setOnClickListener(
            onMapClickListener
        )
        // The DAO is queried here and again on display, on resume and after a disconnect; the
        // returned locations are not used in this class.
        checkAddressName()
        goHomeIcon.setOnClickListener(object : OnSingleClickListener() {
            // Without the SDK PSN check, the click just plans the home route (index 0) and logs
            // the event. With the check there are three outcomes. A missing token_psn reports
            // error 1018 to the external callback and navigates at once. A charge flag that is
            // true only sends the activation and leaves navigation to onSuccess. A false flag
            // navigates at once and still sends the activation, whose success then does not
            // navigate a second time.
            override fun onSingleClick(v: View?) {
                // 激活请求的结果回调，转发给外部回调
                class HttpPsnResponse(
                    private val view: SplitMapInfoView,
                    private val context: Context
                ) : HttpResponseCallback {
                    /**
                     * Forwards the reply first, then navigates only if the click took the charge
                     * path. Errors are only forwarded, so a failed activation leaves the card
                     * where it was.
                     */
                    override fun onSuccess(response: String?) {
                        view.httpPsnResponse?.callback?.onSuccess(response)
                        if (view.activatingMapFunction) {
                            NaviDataManager.get().setSupportNaviMode(KeyConfig.get().naviMode)
                            MirrorNaviCard.checkPlan(context, 0)
                        }
                    }

                    override fun onError(code: Int, message: String?) {
                        view.httpPsnResponse?.callback?.onError(code, message)
                    }
                }

                if (Config.isSdk() &&
                    KeyConfig.sdkConfig().isSupportCheckMapPSN()) {
                    httpPsnResponse = EcManager.getManager().httpResponseCallback
                    val response = HttpPsnResponse(this@SplitMapInfoView, context)

                    // A missing token is treated as an invalid device: the error is reported at
                    // once with no request sent, and navigation still proceeds.
                    if (!SpUtil.contains(MainApplication.getInstance(), "token_psn")) {
                        httpPsnResponse?.callback?.onError(
                            1018,
                            "invalid device id"
                        )
                        NaviDataManager.get().setSupportNaviMode(KeyConfig.get().naviMode)
                        MirrorNaviCard.checkPlan(context, 0)
                        MobclickAgent.onAction(
                            NewMotion.HOME_CARD_CLICK,
                            "gather_card_click",
                            "导航-回家"
                        )
                        return
                    }
                    // Defaults to true, so a device with no stored flag for this function takes
                    // the activation-first path.
                    val isChargeSupport =
                        SpUtil.getBoolean(
                            MainApplication.getInstance(),
                            EcChargeFunctionEnum.MIDETO_MAP.value,
                            true
                        )
                    if (isChargeSupport) {
                        // Set before the request is sent, because onSuccess reads this flag to
                        // decide whether to plan the route.
                        activatingMapFunction = true
                        // 收费功能：请求激活地图功能
                        HttpPsnActivateFunctionApi(response)
                            .activateFunction(Array(1) { EcChargeFunctionEnum.MIDETO_MAP.value })
                        return
                    }
                    // Cleared so that the reply to the activation sent below only forwards its
                    // result and does not plan the route again.
                    activatingMapFunction = false
                    NaviDataManager.get().setSupportNaviMode(KeyConfig.get().naviMode)
                    MirrorNaviCard.checkPlan(context, 0)
                    MobclickAgent.onAction(
                        NewMotion.HOME_CARD_CLICK,
                        "gather_card_click",
                        "导航-回家"
                    )
                    HttpPsnActivateFunctionApi(response)
                        .activateFunction(Array(1) { EcChargeFunctionEnum.MIDETO_MAP.value })
                    return
                }
                // Outside the SDK PSN path no navi mode is set; the route plan is requested
                // directly.
                MirrorNaviCard.checkPlan(context, 0)
                MobclickAgent.onAction(
                    NewMotion.HOME_CARD_CLICK,
                    "gather_card_click",
                    "导航-回家"
                )
            }
        })
        goCompanyIcon.setOnClickListener(object : OnSingleClickListener() {
            // Same flow as go-home, with plan index 1 and its own event label. In the no-token
            // branch it navigates and logs before reporting error 1018, while go-home reports the
            // error first.
            override fun onSingleClick(v: View?) {
                // 激活请求的结果回调，转发给外部回调
                class HttpPsnResponse(
                    private val view: SplitMapInfoView,
                    private val context: Context
                ) : HttpResponseCallback {
                    override fun onSuccess(response: String?) {
                        view.httpPsnResponse?.callback?.onSuccess(response)
                        if (view.activatingMapFunction) {
                            NaviDataManager.get().setSupportNaviMode(KeyConfig.get().naviMode)
                            MirrorNaviCard.checkPlan(context, 1)
                        }
                    }

                    override fun onError(code: Int, message: String?) {
                        view.httpPsnResponse?.callback?.onError(code, message)
                    }
                }

                if (Config.isSdk() && KeyConfig.sdkConfig().isSupportCheckMapPSN()) {
                    httpPsnResponse = EcManager.getManager().httpResponseCallback
                    val response = HttpPsnResponse(this@SplitMapInfoView, context)
                    if (!SpUtil.contains(MainApplication.getInstance(), "token_psn")) {
                        NaviDataManager.get().setSupportNaviMode(KeyConfig.get().naviMode)
                        MirrorNaviCard.checkPlan(context, 1)
                        MobclickAgent.onAction(
                            NewMotion.HOME_CARD_CLICK,
                            "gather_card_click",
                            "导航-去公司"
                        )
                        httpPsnResponse?.callback?.onError(
                            1018,
                            "invalid device id"
                        )
                        return
                    }
                    val isChargeSupport =
                        SpUtil.getBoolean(
                            MainApplication.getInstance(),
                            EcChargeFunctionEnum.MIDETO_MAP.value,
                            true
                        )
                    if (isChargeSupport) {
                        activatingMapFunction = true
                        // 收费功能：请求激活地图功能
                        HttpPsnActivateFunctionApi(response)
                            .activateFunction(Array(1) { EcChargeFunctionEnum.MIDETO_MAP.value })
                        return
                    }
                    activatingMapFunction = false
                    NaviDataManager.get().setSupportNaviMode(KeyConfig.get().naviMode)
                    MirrorNaviCard.checkPlan(context, 1)
                    MobclickAgent.onAction(
                        NewMotion.HOME_CARD_CLICK,
                        "gather_card_click",
                        "导航-去公司"
                    )
                    HttpPsnActivateFunctionApi(response)
                        .activateFunction(Array(1) { EcChargeFunctionEnum.MIDETO_MAP.value })
                    return
                }
                MirrorNaviCard.checkPlan(context, 1)
                MobclickAgent.onAction(
                    NewMotion.HOME_CARD_CLICK,
                    "gather_card_click",
                    "导航-去公司"
                )
            }
        })
        // Function references adapt the private handlers to View.OnClickListener; each handler
        // ignores its view argument.
        collectIcon.setOnClickListener(::onCollectClick)
        historyIcon.setOnClickListener(::onHistoryClick)
        searchIcon.setOnClickListener(::onSearchClick)

        mapInfoBlock.setOnClickListener(::onMapInfoClick)

        // Runs here because updateNaviInfo reads these sizes and nothing in this class reloads
        // them.
        loadDimensions()

        // Created last, so every view and text size exists before the presenter holds a reference
        // to this view.
        presenter = SplitScreenMainPresenter(context, this)
    }

    /**
     * A background resource of 0 or below skips the change and keeps the layout's background.
     * Guidance colours come from the forced dark theme when fixUseDark is true, while the shortcut
     * icons and map text always follow the passed theme, so the two blocks can differ.
     */
    fun onThemeChanged(theme: Theme) {
        L.d("SplitMapInfoView", "主题变化 SplitMapInfo: ${theme.isDark}")

        val goHomeBackgroundRes = getGoHomeBackgroundRes()
        if (goHomeBackgroundRes > 0) {
            goHomeIcon.background = theme.drawable(context, goHomeBackgroundRes)
        }
        val goCompanyBackgroundRes = getGoCompanyBackgroundRes()
        if (goCompanyBackgroundRes > 0) {
            goCompanyIcon.background = theme.drawable(context, goCompanyBackgroundRes)
        }

        val currentTheme = if (fixUseDark()) ThemeManager.get().forceGetDarkTheme() else theme

        nextCrossIcon.colorFilter =
            if (enabledNextCrossIconColorFilter() && !currentTheme.isMapNight) mapColorFilter
            else null
        // These colours are baked into the styled text built on each update, which is why the
        // guidance must be re-rendered after they change.
        nextCrossDistanceColor = currentTheme.color(getNextCrossDistanceColorRes())
        nextCrossDistanceEnterColor = currentTheme.color(getNextCrossDistanceEnterColorRes())
        surplusDistanceTimeColor = currentTheme.color(getSurplusDistanceTimeColorRes())
        surplusDistanceTimeUnitColor = currentTheme.color(getSurplusDistanceTimeUnitColorRes())
        nextRoadNameText.setTextColor(currentTheme.color(R.color.c_t1))
        naviInfoLine?.setBackgroundColor(currentTheme.color(R.color.c_l5))

        // 切换主题后重新渲染导航信息
        presenter.refreshNavigation()

        mapText.setTextColor(theme.color(R.color.c_t1))
        searchIcon.setImageDrawable(theme.drawable(context, R.drawable.theme_ivi_home_comp_ic_nav_srch_normal))
        goHomeIcon.setImageDrawable(theme.drawable(context, R.drawable.theme_ivi_home_comp_ic_nav_gh_normal))
        goCompanyIcon.setImageDrawable(theme.drawable(context, R.drawable.theme_ivi_home_comp_ic_nav_co_normal))
        collectIcon.setImageDrawable(theme.drawable(context, R.drawable.theme_ivi_home_comp_ic_nav_bkmk_normal))
        historyIcon.setImageDrawable(theme.drawable(context, R.drawable.theme_ivi_home_comp_ic_nav_hist_normal))
        mapIcon.setImageDrawable(theme.drawable(context, R.drawable.theme_ivi_home_comp_ic_nav_map))
        mapHalfBgIcon.setImageDrawable(theme.drawable(context, R.drawable.theme_ivi_home_comp_bg_nav_map))
    }

    /**
     * Converts the dimension ids returned by the getters into pixel sizes through DimenUtil. The
     * distance number, its unit, the enter text, and the remaining distance and its unit each get
     * their own size.
     */
    private fun loadDimensions() {
        nextCrossDistancePx = DimenUtil.getDimensionPixelSize(context, getNextCrossDistanceDimen())
        nextCrossDistanceUnitPx =
            DimenUtil.getDimensionPixelSize(context, getNextCrossDistanceUnitDimen())
        nextCrossDistanceEnterPx =
            DimenUtil.getDimensionPixelSize(context, getNextCrossDistanceEnterDimen())
        surplusDistanceTimePx =
            DimenUtil.getDimensionPixelSize(context, getSurplusDistanceTimeDimen())
        surplusDistanceTimeUnitPx =
            DimenUtil.getDimensionPixelSize(context, getSurplusDistanceTimeUnitDimen())
    }

    protected fun checkAddressName() {
        UserDestinationsDao.get().getHomeLocation(context)
        UserDestinationsDao.get().getCompanyLocation(context)
    }

    /**
     * Only the presenter is released here; onPause and onHidden just log.
     */
    fun onDestroy() {
        L.d("SplitMapInfoView", "onDestroy()")
        presenter.destroy()
    }

    fun onDisplay() {
        L.d("SplitMapInfoView", "onDisplay()")
        checkAddressName()
    }

    fun onHidden() {
        L.d("SplitMapInfoView", "onHidden()")
    }

    /**
     * The lane, camera, satellite and speed callbacks are left empty, because this card shows none
     * of that data.
     */
    override fun onHideLaneInfo() {

    }

    /**
     * post queues the block on the UI thread, so these three callbacks may arrive from any thread.
     * The blocks run in the order they were posted, so a finish posted after an update leaves the
     * shortcut block showing.
     */
    override fun onNaviInfoUpdate(info: NavigationInfo) {
        post { updateNaviInfo(this@SplitMapInfoView, info) }
    }

    override fun onNavigationFinish() {
        post { showMapInfoBlock(this@SplitMapInfoView) }
    }

    override fun onNavigationStart() {
        post { showNaviInfoBlock(this@SplitMapInfoView) }
    }

    /**
     * Only a disconnect refreshes the address lookup, and only when the view's context is an
     * Activity; a connect event just logs.
     */
    fun onPXCConnectStateChange(connected: Boolean) {
        L.d("SplitMapInfoView", "onPXCConnectStateChange() connected:$connected")
        if (!connected && context is Activity) {
            post { refreshAddressName(this@SplitMapInfoView) }
        }
    }

    fun onPause() {
        L.d("SplitMapInfoView", "onPause()")
    }

    fun onResume() {
        L.d("SplitMapInfoView", "onResume()")
        checkAddressName()
    }

    override fun onShowLaneInfo(info: AMapLaneInfo) {

    }

    override fun onUpdateIntervalCameraInfo(
        startCameraInfo: AMapNaviCameraInfo?,
        endCameraInfo: AMapNaviCameraInfo?,
        status: Int
    ) {

    }

    override fun onUpdateSatellites(satellites: Int) {

    }

    override fun onUpdateSpeed(speed: Float) {

    }

    override fun onUpdateSpeedCamera(aMapNaviCameraInfos: Array<AMapNaviCameraInfo>?) {

    }

    /**
     * Called only with this view as its argument. Each update also switches to guidance mode, so
     * guidance shows even if onNavigationStart never arrived; visibility is changed only when it
     * differs.
     */
    private fun updateNaviInfo(view: SplitMapInfoView, naviInfo: NavigationInfo) {
        if (view.naviMapInfoHud?.visibility == View.GONE) {
            view.naviMapInfoHud?.visibility = View.VISIBLE
        }
        if (view.mapInfoBlock.visibility == View.VISIBLE) {
            view.mapInfoBlock.visibility = View.GONE
        }
        if (view.naviInfoBlock?.visibility == View.GONE) {
            view.naviInfoBlock?.visibility = View.VISIBLE
        }
        // 下次路口方向
        naviInfo.getRoadCrossIcon(view.context)?.let {
            view.nextCrossIcon.setImageBitmap(
                it
            )
        }

        // 下次路口距离
        val distance = MapUtil.getFormatNaviDistance(
            view.context,
            naviInfo.curStepRetainDistance
        )
        // The distance number and its unit share nextCrossDistanceColor; only the enter text has
        // its own colour. A null result keeps the previous text, just as a null cross icon or road
        // name keeps the previous one.
        view.presenter.buildCrossDistance(
            distance,
            view.nextCrossDistancePx,
            view.nextCrossDistanceColor,
            view.nextCrossDistanceUnitPx,
            view.nextCrossDistanceColor,
            view.nextCrossDistanceEnterText,
            view.nextCrossDistanceEnterPx,
            view.nextCrossDistanceEnterColor
        )?.let {
            view.nextCrossDistanceText.text =
                it
        }

        // 下个路口道路名称
        naviInfo.nextRoadName?.let {
            view.nextRoadNameText.text =
                it
        }
        // 剩余距离时间信息
        view.surplusDistanceTimeText?.let {
            val surplusDistance = MapUtil.getFormatNaviDistance(
                it.context,
                naviInfo.retainAllDistance
            )
            val surplusTime =
                MapUtil.getCarNaviFormatTime(it.context, naviInfo.retainAllTime, true)
            view.presenter.buildSurplusDistanceTime(
                surplusDistance,
                surplusTime,
                view.surplusDistanceTimePx,
                view.surplusDistanceTimeColor,
                view.surplusDistanceTimeUnitPx,
                view.surplusDistanceTimeUnitColor
            )
                ?.let { text ->
                    it.text = text
                }
        }
    }

    /**
     * Reverse of showNaviInfoBlock: hides the HUD and guidance and shows the shortcuts. Nullable
     * views that are absent are skipped.
     */
    private fun showMapInfoBlock(view: SplitMapInfoView) {
        view.naviMapInfoHud?.visibility = GONE
        view.mapInfoBlock.visibility = VISIBLE
        view.naviInfoBlock?.visibility = GONE
        L.d(
            "SplitMapInfoView",
            "onNavigationFinish vMapInfoBlock = ${view.mapInfoBlock} , vNaviInfoBlock = ${view.naviInfoBlock}"
        )
    }

    private fun showNaviInfoBlock(view: SplitMapInfoView) {
        view.mapInfoBlock.visibility = View.GONE
        view.naviMapInfoHud?.visibility = View.VISIBLE
        view.naviInfoBlock?.visibility = View.VISIBLE
    }

    private fun refreshAddressName(view: SplitMapInfoView) {
        view.checkAddressName()
    }

    /**
     * Each shortcut opens a map layer through MirrorNaviCard.setAMapLayerTo with a fixed pair of
     * arguments; the view argument is unused.
     */
    private fun onCollectClick(view: View?) {
        MirrorNaviCard.setAMapLayerTo(10, 2)
    }

    private fun onHistoryClick(view: View?) {
        MirrorNaviCard.setAMapLayerTo(10, 0)
    }

    private fun onSearchClick(view: View?) {
        MirrorNaviCard.setAMapLayerTo(7, -1)
    }

    private fun onMapInfoClick(view: View) {
        MirrorNaviCard.performTopClick()
    }
}
