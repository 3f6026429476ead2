/*
 * Supplies the portrait look of the split-screen map info view by overriding resource hooks of
 * SplitMapInfoView: text sizes, color resources, button backgrounds and two behaviour flags. It
 * holds no state. Every hook returns a constant, so changing a return value here affects only this
 * variant.
 */
package net.fennora.sytaren.mirror.custom

import android.content.Context
import android.util.AttributeSet
import net.fennora.sytaren.ec.R

/**
 * The portrait variant of SplitMapInfoView (map HUD widget): larger distance text and themed
 * go-home/go-company buttons; the layout defaults to split_mapinfo_default_port.
 */
class SplitMapInfoDefaultPort @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    layoutId: Int = R.layout.split_mapinfo_default_port
) : SplitMapInfoView(context, attrs, defStyleAttr, layoutId) {
    /**
     * The distance figure gets t_0. Its enter text, unit, road name and remaining distance and
     * time all use t_1.
     */
    override fun getNextCrossDistanceDimen(): Int = R.dimen.t_0

    override fun getNextCrossDistanceColorRes(): Int = R.color.c_t1

    override fun getNextCrossDistanceEnterDimen(): Int = R.dimen.t_1

    override fun getNextCrossDistanceEnterColorRes(): Int = R.color.c_t5

    /**
     * This is a fixed literal with two leading spaces rather than a string resource, so it does
     * not follow the device locale.
     */
    override fun getNextCrossDistanceEnterText(): String = "  进入"

    override fun getNextCrossDistanceUnitDimen(): Int = R.dimen.t_1

    override fun enabledNextCrossIconColorFilter(): Boolean = true

    override fun getNextRoadNameDimen(): Int = R.dimen.t_1

    override fun getNextRoadNameColorRes(): Int = R.color.c_t1

    override fun getSurplusDistanceTimeDimen(): Int = R.dimen.t_1

    override fun getSurplusDistanceTimeColorRes(): Int = R.color.c_t2

    override fun getSurplusDistanceTimeUnitDimen(): Int = R.dimen.t_1

    override fun getSurplusDistanceTimeUnitColorRes(): Int = R.color.c_t2

    /**
     * The go-home and go-company buttons share one block background and the same c_t1 text color.
     */
    override fun getGoHomeBackgroundRes(): Int = R.drawable.theme_bg_split_screen_block

    override fun getGoHomeTextColorRes(): Int = R.color.c_t1

    override fun getGoCompanyBackgroundRes(): Int = R.drawable.theme_bg_split_screen_block

    override fun getGoCompanyTextColorRes(): Int = R.color.c_t1

    /**
     * The navigation info takes the main theme's colors, and returning false here means dark is
     * not forced.
     */
    override fun naviInfoThemeFollowMainTheme(): Boolean = true

    override fun fixUseDark(): Boolean = false
}
