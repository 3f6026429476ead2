/*
 * Configures a small navigation info view by overriding SplitMapInfoView's style hooks. Each
 * method returns a dimen, color or string resource, or a flag, for the next-cross distance, road
 * name, remaining distance and time, and the go-home and go-company parts. The default layoutId is
 * split_mapinfo_small, and a caller can replace it through the constructor.
 */
package net.fennora.sytaren.mirror.custom

import android.content.Context
import android.util.AttributeSet
import net.fennora.sytaren.ec.R

class SplitMapSmallLand @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    layoutId: Int = R.layout.split_mapinfo_small
) : SplitMapInfoView(context, attrs, defStyleAttr, layoutId) {
    /**
     * The distance number uses t_0 with c_t1, while the enter text and the unit use t_1. Only the
     * enter text uses c_t5.
     */
    override fun getNextCrossDistanceDimen(): Int = R.dimen.t_0

    override fun getNextCrossDistanceColorRes(): Int = R.color.c_t1

    override fun getNextCrossDistanceEnterDimen(): Int = R.dimen.t_1

    override fun getNextCrossDistanceEnterColorRes(): Int = R.color.c_t5

    override fun getNextCrossDistanceEnterText(): String = "  进入"

    override fun getNextCrossDistanceUnitDimen(): Int = R.dimen.t_1

    override fun enabledNextCrossIconColorFilter(): Boolean = true

    override fun getNextRoadNameDimen(): Int = R.dimen.t_1

    override fun getNextRoadNameColorRes(): Int = R.color.c_t1

    override fun getSurplusDistanceTimeDimen(): Int = R.dimen.t_1

    override fun getSurplusDistanceTimeColorRes(): Int = R.color.c_t1

    override fun getSurplusDistanceTimeUnitDimen(): Int = R.dimen.t_1

    override fun getSurplusDistanceTimeUnitColorRes(): Int = R.color.c_t1

    /**
     * Returns 0 rather than a drawable id for both the go-home and go-company backgrounds. Their
     * text colors are still c_t1.
     */
    override fun getGoHomeBackgroundRes(): Int = 0

    override fun getGoHomeTextColorRes(): Int = R.color.c_t1

    override fun getGoCompanyBackgroundRes(): Int = 0

    override fun getGoCompanyTextColorRes(): Int = R.color.c_t1

    override fun naviInfoThemeFollowMainTheme(): Boolean = true

    override fun fixUseDark(): Boolean = false

}
