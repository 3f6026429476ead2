/*
 * Shows up to three travel-mode tabs (motorcycle, car, bicycle) for route planning, highlights the
 * selected one and reports user choices through one listener. A tap changes currentType through
 * setCurrentType, which recolors the tabs with the current map theme, and then invokes the
 * listener. setCurrentType never calls the listener itself, so callers can sync the selection
 * without firing an event. Theme changes go through onThemeChanged, which reloads the drawables
 * and then reapplies the selection colors. showType decides which tabs and divider lines appear
 * from a bit mask of supported modes and the link channel state.
 */
package net.fennora.sytaren.navi.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import net.fennora.sytaren.bridge.PsnBridge
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils
import net.fennora.sytaren.common.view.OnSingleClickListener
import net.fennora.sytaren.config.KeyConfig
import net.fennora.sytaren.navi.R
import net.fennora.sytaren.navi.presenter.NaviDataManager
import net.fennora.sytaren.navi.state.CarType
import net.fennora.sytaren.navi.state.SupportNaviMode
import net.fennora.sytaren.navi.utils.PSNChecker
import net.fennora.sytaren.theme.OnThemeChangedListener
import net.fennora.sytaren.theme.Theme
import net.fennora.sytaren.theme.ThemeManager
import net.fennora.sytaren.utils.ChannelUtil
import net.fennora.sytaren.utils.Config
import net.fennora.sytaren.utils.L

/**
 * 路线规划出行方式选择布局
 */
class RouteTypeSelectedView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle), OnThemeChangedListener {

    private val motoView: View
    private val carView: View
    private val bicycleView: View
    private var selectedListener: ((type: CarType) -> Unit)? = null
    private val motoLine: View
    private val carLine: View
    private val motoIcon: ImageView
    private val carIcon: ImageView
    private val bicycleIcon: ImageView
    private val motoText: TextView
    private val carText: TextView
    private val bicycleText: TextView

    /**
     * Starts as DEFAULT, which matches no branch in applyTheme. No tab is highlighted until
     * setCurrentType or a tap picks MOTO, GASOLINE_CAR or BICYCLE.
     */
    private var currentType: CarType = CarType.DEFAULT

    init {
        inflate(context, R.layout.view_route_type_selected, this)
        motoView = findViewById(R.id.v_moto)
        carView = findViewById(R.id.v_car)
        bicycleView = findViewById(R.id.v_bicycle)
        motoView.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // The motorcycle tab is the only one that goes through an asynchronous check. The
                // choice is first written to NaviDataManager and a loading overlay is shown, and
                // the view switches only once PSNChecker calls back.
                MirrorLoadingUtils.show(context)
                NaviDataManager.get().setCurrentCarType(CarType.MOTO)
                PSNChecker.checkCarMotoPSN(PsnBridge.getImpl().getCallback()) {
                    MirrorLoadingUtils.dismiss()
                    // Rereads the stored type when the check finishes. If another choice replaced
                    // MOTO in NaviDataManager in the meantime, this callback neither highlights
                    // the motorcycle tab nor notifies the listener.
                    if (NaviDataManager.get().getNavigationSetting().getCurrentCarType() == CarType.MOTO) {
                        // Skips everything when the tab is already selected, so repeated taps
                        // produce no duplicate selection events.
                        if (currentType != CarType.MOTO) {
                            setCurrentType(CarType.MOTO)
                            selectedListener?.invoke(CarType.MOTO)
                        }
                    }
                }
            }
        })

        carView.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // Car and bicycle taps change only this view's state and notify the listener at
                // once. They do not write to NaviDataManager here.
                if (currentType != CarType.GASOLINE_CAR) {
                    setCurrentType(CarType.GASOLINE_CAR)
                    selectedListener?.invoke(CarType.GASOLINE_CAR)
                }
            }
        })
        bicycleView.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                if (currentType != CarType.BICYCLE) {
                    setCurrentType(CarType.BICYCLE)
                    selectedListener?.invoke(CarType.BICYCLE)
                }
            }
        })

        motoLine = findViewById(R.id.v_line)
        carLine = findViewById(R.id.v_line1)
        motoIcon = findViewById(R.id.iv_moto)
        carIcon = findViewById(R.id.iv_car)
        bicycleIcon = findViewById(R.id.iv_bicycle)
        motoText = findViewById(R.id.tv_moto)
        carText = findViewById(R.id.tv_car)
        bicycleText = findViewById(R.id.tv_bicycle)
        /** 设置文字不能点击 */
        motoText.isClickable = false
        carText.isClickable = false
        bicycleText.isClickable = false
    }

    /**
     * Colors the selected tab's icon and label with c_navy, clears the icon filter of the other
     * two and gives their labels c_t2. For DEFAULT or any other type nothing is changed, so the
     * previous colors stay.
     */
    private fun applyTheme(theme: Theme) {

        when (currentType) {
            CarType.MOTO -> {
                /** 设置选中的摩托车图片文字颜色*/
                motoIcon.setColorFilter(theme.color(R.color.c_navy))
                motoText.setTextColor(theme.color(R.color.c_navy))
                /** 设置未选中的其它两个图片文字颜色*/
                carIcon.setColorFilter(Color.TRANSPARENT)
                carText.setTextColor(theme.color(R.color.c_t2))
                bicycleIcon.setColorFilter(Color.TRANSPARENT)
                bicycleText.setTextColor(theme.color(R.color.c_t2))
            }
            CarType.GASOLINE_CAR -> {
                /** 选中汽车，摩托车和自行车设置为未选中颜色*/
                motoIcon.setColorFilter(Color.TRANSPARENT)
                motoText.setTextColor(theme.color(R.color.c_t2))
                carIcon.setColorFilter(theme.color(R.color.c_navy))
                carText.setTextColor(theme.color(R.color.c_navy))
                bicycleIcon.setColorFilter(Color.TRANSPARENT)
                bicycleText.setTextColor(theme.color(R.color.c_t2))
            }
            CarType.BICYCLE -> {
                /** 选中自行车，汽车和摩托车设置为未选中颜色*/
                carIcon.setColorFilter(Color.TRANSPARENT)
                carText.setTextColor(theme.color(R.color.c_t2))
                motoIcon.setColorFilter(Color.TRANSPARENT)
                motoText.setTextColor(theme.color(R.color.c_t2))
                bicycleIcon.setColorFilter(theme.color(R.color.c_navy))
                bicycleText.setTextColor(theme.color(R.color.c_navy))
            }
            else -> {
            }
        }

    }

    override fun onThemeChanged(theme: Theme) {
        // Icons are reset to their normal drawables and the divider colors are reloaded before
        // applyTheme. The selection is shown only through color filters and text colors applied on
        // top of these drawables.
        background = theme.drawable(context, R.drawable.theme_ivi_map_bg_tab_card)
        motoIcon.setImageDrawable(theme.drawable(context, R.drawable.theme_ivi_map_tab_ic_motorcycle_normal))
        motoLine.setBackgroundColor(theme.color(R.color.c_l))
        carIcon.setImageDrawable(theme.drawable(context, R.drawable.theme_ivi_map_tab_ic_car_normal))
        carLine.setBackgroundColor(theme.color(R.color.c_l))
        bicycleIcon.setImageDrawable(theme.drawable(context, R.drawable.theme_ivi_map_tab_ic_bicycle_normal))
        applyTheme(theme)
    }

    /**
     * Enables or disables all three tab containers together; a disabled view does not dispatch its
     * click listener.
     */
    fun setClickEnable(enable: Boolean) {
        motoView.isEnabled = enable
        carView.isEnabled = enable
        bicycleView.isEnabled = enable
    }


    fun setOnSelectedListener(selectedAction: (CarType) -> Unit) {
        selectedListener = selectedAction
    }

    /**
     * Used both by the tap handlers and by outside callers. It recolors with ThemeManager's
     * mapTheme rather than a theme passed in, and it does not invoke the selected listener.
     */
    fun setCurrentType(carType: CarType) {
        currentType = carType
        val theme = ThemeManager.get().mapTheme
        applyTheme(theme)
    }

    /**
     * @param mode 地图支持的出行方式
     */
    fun showType(mode: Int) {
        // Whether the motorcycle tab can appear depends on the link state. An Amap provider key
        // always counts as linked; otherwise ChannelUtil decides. In SDK builds a linked result is
        // further narrowed by bit 0 of verifyChannelForMap for the link channel.
        val linkChannel: String = ChannelUtil.getLinkChannel(context)
        var isLinked: Boolean = ChannelUtil.isLinked(context)
        if (KeyConfig.sdkConfig().isProviderAmapKey()) {
            isLinked = true
        }
        if (!KeyConfig.sdkConfig().isProviderAmapKey() && isLinked && Config.isSdk()) {
            val sdkConfig = KeyConfig.sdkConfig()
            // For example, a verifyChannelForMap result of 3 keeps isLinked true, while 2 makes it
            // false because bit 0 is clear.
            isLinked = sdkConfig.verifyChannelForMap(linkChannel) and 0x1 == 0x1
        }
        // Each flag requires every bit of the SupportNaviMode value to be present in mode; the
        // motorcycle flag also requires isLinked.
        val showMotoSelect = isLinked && (mode and SupportNaviMode.MOTO_ONLY.value()) == SupportNaviMode.MOTO_ONLY.value()
        val showCarSelect = (mode and SupportNaviMode.DEFAULT.value()) == SupportNaviMode.DEFAULT.value()
        val showBicycleSelect = (mode and SupportNaviMode.BICYCLE.value()) == SupportNaviMode.BICYCLE.value()

        L.d("RouteTypeSelectedView", "showMotoSelect:${showMotoSelect}   showCarSelect:${showCarSelect}   showBicycleSelect:${showBicycleSelect}")
        // A tab is shown only when at least one other tab is also supported, so a single supported
        // mode hides all three. Example: a mode supporting only car gives showCarSelect true and
        // the others false, so every tab becomes GONE. Car plus bicycle shows those two and hides
        // the motorcycle tab.
        motoView.visibility = if (showMotoSelect && (showCarSelect || showBicycleSelect)) View.VISIBLE else View.GONE
        carView.visibility = if (showCarSelect && (showMotoSelect || showBicycleSelect)) View.VISIBLE else View.GONE
        bicycleView.visibility = if (showBicycleSelect && (showMotoSelect || showCarSelect)) View.VISIBLE else View.GONE
        // These read the visibilities assigned just above, so they must stay after them. motoLine
        // separates the motorcycle tab from whichever tab follows it, and carLine appears only
        // between a visible car tab and a visible bicycle tab. Example: with motorcycle and
        // bicycle visible and car hidden, motoLine shows and carLine is GONE.
        motoLine.visibility = if (motoView.visibility == View.VISIBLE && (carView.visibility == View.VISIBLE || bicycleView.visibility == View.VISIBLE)) View.VISIBLE else View.GONE
        carLine.visibility = if (carView.visibility == View.VISIBLE && bicycleView.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    }


}
