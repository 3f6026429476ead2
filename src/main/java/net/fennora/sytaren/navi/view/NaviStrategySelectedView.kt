/*
 * A route-strategy picker that shows either a motorcycle set or a car set of option toggles, works
 * on its own strategy instance and passes each change to a registered callback. A caller must
 * first call setCarPathStrategy or setMotoPathStrategy; until then every toggle handler returns
 * without touching a model or calling back. A tap runs the matching handler, which edits the held
 * strategy, applies that mode's exclusion rules, redraws every toggle of the mode through
 * setCheckedIgnoreListener, and then invokes the listener with the edited instance. The
 * perform…Click methods let outside code drive the car toggles by simulating taps, but only while
 * the car panel is showing.
 */
package net.fennora.sytaren.navi.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import net.fennora.sytaren.CBThreadPoolExecutor
import net.fennora.sytaren.common.entity.MotoPathStrategy
import net.fennora.sytaren.common.entity.PathStrategy
import net.fennora.sytaren.navi.R
import net.fennora.sytaren.navi.layer.view.CarModeCheckedImageView
import net.fennora.sytaren.navi.layer.view.CheckedImageView
import net.fennora.sytaren.theme.OnThemeChangedListener
import net.fennora.sytaren.theme.Theme

/**
 * Implements OnThemeChangedListener so theme switches can recolour the title and swap every toggle
 * icon.
 */
class NaviStrategySelectedView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attributeSet, defStyleAttr), OnThemeChangedListener {

    // The layout has to be inflated before the child views below are looked up.
    init {
        inflate(context, R.layout.view_navi_strategy_selected, this)
    }

    private val titleView: TextView = findViewById(R.id.tv_strategy_title)

    private val motoLayout: View = findViewById(R.id.cl_moto)
    private val motoSmartRecommendView: CarModeCheckedImageView = findViewById(R.id.iv_moto_smart_recommend)
    private val motoAvoidCostView: CheckedImageView = findViewById(R.id.iv_moto_avoid_cost)
    private val motoAvoidHighSpeedView: CheckedImageView = findViewById(R.id.iv_moto_avoid_high_speed)
    private val motoPriorityHighSpeedView: CheckedImageView = findViewById(R.id.iv_moto_priority_high_speed)

    private val carLayout: View = findViewById(R.id.cl_car)
    private val carAvoidCongestionView: CheckedImageView = findViewById(R.id.iv_car_avoid_congestion)
    private val carAvoidCostView: CheckedImageView = findViewById(R.id.iv_car_avoid_cost)
    private val carAvoidHighSpeedView: CheckedImageView = findViewById(R.id.iv_car_avoid_high_speed)
    private val carPriorityHighSpeedView: CheckedImageView = findViewById(R.id.iv_car_priority_high_speed)

    /**
     * At most one of these is non-null at a time, because each setter clears the other; the
     * non-null one decides which handlers do anything.
     */
    private var motoPathStrategy: MotoPathStrategy? = null
    private var carPathStrategy: PathStrategy? = null

    /**
     * Null until the matching setOn…Listener call, so changes made before then update the toggles
     * but reach no one.
     */
    private var motoStrategyListener: ((MotoPathStrategy) -> Unit)? = null
    private var carStrategyListener: ((PathStrategy) -> Unit)? = null

    /**
     * Runs after the property initializers above, so every view reference already points at an
     * inflated child when the listeners are attached.
     */
    init {
        motoSmartRecommendView.setOnCheckedChangedListener { onMotoSmartRecommendChecked(it) }
        motoAvoidCostView.setOnCheckedChangedListener { onMotoAvoidCostChecked(it) }
        motoAvoidHighSpeedView.setOnCheckedChangedListener { onMotoAvoidHighSpeedChecked(it) }
        motoPriorityHighSpeedView.setOnCheckedChangedListener { onMotoPriorityHighSpeedChecked(it) }

        carAvoidCongestionView.setOnCheckedChangedListener { onCarAvoidCongestionChecked(it) }
        carAvoidCostView.setOnCheckedChangedListener { onCarAvoidCostChecked(it) }
        carAvoidHighSpeedView.setOnCheckedChangedListener { onCarAvoidHighSpeedChecked(it) }
        carPriorityHighSpeedView.setOnCheckedChangedListener { onCarPriorityHighSpeedChecked(it) }
    }

    /**
     * The parameter is the toggle view, not a Boolean, and its state is ignored: every tap,
     * checking or unchecking, sets isSmartRecommend to true and leaves the other flags as they
     * were.
     */
    private fun onMotoSmartRecommendChecked(isChecked: CarModeCheckedImageView) {
        motoPathStrategy?.apply {
            isSmartRecommend = true
            refreshMotoStates()
            motoStrategyListener?.invoke(this)
        }
    }

    /**
     * Avoid-cost and priority-high-speed exclude each other: checking avoid cost forces priority
     * off, while unchecking leaves priority alone. Example: cost off, priority on, tap cost,
     * giving cost true and priority false, and the refresh unchecks the priority toggle.
     */
    private fun onCarAvoidCostChecked(isChecked: CheckedImageView) {
        val strategy = carPathStrategy ?: return
        strategy.isAvoidCost = isChecked.isChecked
        if (isChecked.isChecked) {
            strategy.isPriorityHighSpeed = false
        }
        refreshCarStates()
        carStrategyListener?.invoke(strategy)
    }

    /**
     * Same rule as avoid cost: turning avoid-high-speed on clears priority-high-speed, and turning
     * it off clears nothing else.
     */
    private fun onCarAvoidHighSpeedChecked(isChecked: CheckedImageView) {
        val strategy = carPathStrategy ?: return
        strategy.isAvoidHighSpeed = isChecked.isChecked
        if (isChecked.isChecked) {
            strategy.isPriorityHighSpeed = false
        }
        refreshCarStates()
        carStrategyListener?.invoke(strategy)
    }

    /**
     * The reverse of the two handlers above. Checking priority clears both avoid-cost and
     * avoid-high-speed, so all three can never be on together after this runs.
     */
    private fun onCarPriorityHighSpeedChecked(isChecked: CheckedImageView) {
        val strategy = carPathStrategy ?: return
        strategy.isPriorityHighSpeed = isChecked.isChecked
        if (isChecked.isChecked) {
            strategy.isAvoidCost = false
            strategy.isAvoidHighSpeed = false
        }
        refreshCarStates()
        carStrategyListener?.invoke(strategy)
    }

    /**
     * Motorcycle options act as a single choice: unchecking an option does not clear its own flag
     * here but sets isSmartRecommend, and what the toggles then show follows the priority order in
     * refreshMotoStates.
     */
    private fun onMotoAvoidCostChecked(isChecked: CheckedImageView) {
        motoPathStrategy?.apply {
            if (isChecked.isChecked) {
                isAvoidCost = true
            } else {
                isSmartRecommend = true
            }
            refreshMotoStates()
            motoStrategyListener?.invoke(this)
        }
    }

    private fun onMotoAvoidHighSpeedChecked(isChecked: CheckedImageView) {
        motoPathStrategy?.apply {
            if (isChecked.isChecked) {
                isAvoidHighSpeed = true
            } else {
                isSmartRecommend = true
            }
            refreshMotoStates()
            motoStrategyListener?.invoke(this)
        }
    }

    private fun onMotoPriorityHighSpeedChecked(isChecked: CheckedImageView) {
        motoPathStrategy?.apply {
            if (isChecked.isChecked) {
                isPriorityHighSpeed = true
            } else {
                isSmartRecommend = true
            }
            refreshMotoStates()
            motoStrategyListener?.invoke(this)
        }
    }

    /**
     * Congestion has no exclusion rule, so it can be on together with any other car option.
     */
    private fun onCarAvoidCongestionChecked(isChecked: CheckedImageView) {
        val strategy = carPathStrategy ?: return
        strategy.isAvoidCongestion = isChecked.isChecked
        refreshCarStates()
        carStrategyListener?.invoke(strategy)
    }

    /**
     * Icons are taken from the theme on every change; the checked state of each toggle is not
     * touched here.
     */
    override fun onThemeChanged(theme: Theme) {
        titleView.setTextColor(theme.color(R.color.c_t1))

        motoSmartRecommendView.setImageDrawable(theme.drawable(context, R.drawable.theme_icon_navi_suggest))
        motoAvoidCostView.setImageDrawable(theme.drawable(context, R.drawable.theme_icon_navi_lesscharge))
        motoAvoidHighSpeedView.setImageDrawable(theme.drawable(context, R.drawable.theme_icon_navi_avoid_high_speed))
        motoPriorityHighSpeedView.setImageDrawable(theme.drawable(context, R.drawable.theme_icon_navi_priority_high_speed))

        carAvoidCongestionView.setImageDrawable(theme.drawable(context, R.drawable.theme_icon_navi_avoid_congestion))
        carAvoidCostView.setImageDrawable(theme.drawable(context, R.drawable.theme_icon_navi_avoid_cost))
        carAvoidHighSpeedView.setImageDrawable(theme.drawable(context, R.drawable.theme_icon_navi_avoid_high_speed))
        carPriorityHighSpeedView.setImageDrawable(theme.drawable(context, R.drawable.theme_icon_navi_priority_high_speed))
    }

    /**
     * A null argument means the toggle is clicked once whatever its current state; see
     * syncCarAvoidCongestion.
     */
    fun performCarAvoidCongestionClick(isChecked: Boolean?){
        CBThreadPoolExecutor.runOnMainThread { syncCarAvoidCongestion(isChecked) }
    }

    fun performCarAvoidCostClick(isChecked: Boolean?){
        CBThreadPoolExecutor.runOnMainThread { syncCarAvoidCost(isChecked) }
    }

    fun performCarAvoidHighSpeedClick(isChecked: Boolean?){
        CBThreadPoolExecutor.runOnMainThread { syncCarAvoidHighSpeed(isChecked) }
    }

    fun performCarPriorityHighSpeedClick(isChecked: Boolean?){
        CBThreadPoolExecutor.runOnMainThread { syncCarPriorityHighSpeed(isChecked) }
    }

    /**
     * Builds a fresh PathStrategy and loads it with set; later taps edit this instance, and it is
     * what the listener receives. Dropping the moto strategy makes the moto handlers return early.
     */
    fun setCarPathStrategy(pathStrategy: PathStrategy) {
        motoPathStrategy = null
        carPathStrategy = PathStrategy().apply { set(pathStrategy) }
        motoLayout.visibility = GONE
        carLayout.visibility = VISIBLE
        refreshCarStates()
    }

    /**
     * The mirror of setCarPathStrategy for motorcycles: it clears the car strategy, shows the moto
     * layout and redraws the moto toggles.
     */
    fun setMotoPathStrategy(pathStrategy: MotoPathStrategy) {
        carPathStrategy = null
        motoPathStrategy = MotoPathStrategy().apply { set(pathStrategy) }
        carLayout.visibility = GONE
        motoLayout.visibility = VISIBLE
        refreshMotoStates()
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one.
     */
    fun setOnCarStrategyChangedListener(listener: (PathStrategy) -> Unit) {
        carStrategyListener = listener
    }

    fun setOnMotoStrategyChangedListener(listener: (MotoPathStrategy) -> Unit) {
        motoStrategyListener = listener
    }

    /**
     * Each car toggle mirrors its own flag independently, so any mix of flags the handlers allow
     * is shown as is.
     */
    private fun refreshCarStates() {
        carPathStrategy?.apply {
            carAvoidCongestionView.setCheckedIgnoreListener(isAvoidCongestion)
            carAvoidCostView.setCheckedIgnoreListener(isAvoidCost)
            carAvoidHighSpeedView.setCheckedIgnoreListener(isAvoidHighSpeed)
            carPriorityHighSpeedView.setCheckedIgnoreListener(isPriorityHighSpeed)
        }
    }

    /**
     * The first true flag in the order smart recommend, avoid cost, avoid high speed, priority
     * high speed is the only one shown checked. If all four are false, no branch matches and the
     * toggles keep their previous states.
     */
    private fun refreshMotoStates() {
        motoPathStrategy?.apply {
            when {
                isSmartRecommend -> {
                    motoSmartRecommendView.setCheckedIgnoreListener(true)
                    motoAvoidCostView.setCheckedIgnoreListener(false)
                    motoAvoidHighSpeedView.setCheckedIgnoreListener(false)
                    motoPriorityHighSpeedView.setCheckedIgnoreListener(false)
                }
                isAvoidCost -> {
                    motoAvoidCostView.setCheckedIgnoreListener(true)
                    motoSmartRecommendView.setCheckedIgnoreListener(false)
                    motoAvoidHighSpeedView.setCheckedIgnoreListener(false)
                    motoPriorityHighSpeedView.setCheckedIgnoreListener(false)
                }
                isAvoidHighSpeed -> {
                    motoAvoidHighSpeedView.setCheckedIgnoreListener(true)
                    motoSmartRecommendView.setCheckedIgnoreListener(false)
                    motoAvoidCostView.setCheckedIgnoreListener(false)
                    motoPriorityHighSpeedView.setCheckedIgnoreListener(false)
                }
                isPriorityHighSpeed -> {
                    motoPriorityHighSpeedView.setCheckedIgnoreListener(true)
                    motoSmartRecommendView.setCheckedIgnoreListener(false)
                    motoAvoidCostView.setCheckedIgnoreListener(false)
                    motoAvoidHighSpeedView.setCheckedIgnoreListener(false)
                }
            }
        }
    }

    /**
     * Does nothing unless the car panel is showing. With state null it always simulates a tap;
     * otherwise it taps only when the toggle differs. Example: state=false with the toggle checked
     * gives one click, and state=true with it checked does nothing.
     */
    private fun syncCarAvoidHighSpeed(state: Boolean?) {
        if (!isCarPanelVisible()) {
            return
        }
        if (state == null || state != carAvoidHighSpeedView.isChecked) {
            carAvoidHighSpeedView.performClick()
        }
    }

    /**
     * Same null-or-different rule as syncCarAvoidHighSpeed, applied to the congestion toggle.
     */
    private fun syncCarAvoidCongestion(state: Boolean?) {
        if (!isCarPanelVisible()) {
            return
        }
        if (state == null || state != carAvoidCongestionView.isChecked) {
            carAvoidCongestionView.performClick()
        }
    }

    /**
     * A click here can also clear the two avoid toggles, through onCarPriorityHighSpeedChecked's
     * exclusion rule.
     */
    private fun syncCarPriorityHighSpeed(state: Boolean?) {
        if (!isCarPanelVisible()) {
            return
        }
        if (state == null || state != carPriorityHighSpeedView.isChecked) {
            carPriorityHighSpeedView.performClick()
        }
    }

    /**
     * A click here can also clear priority-high-speed, through onCarAvoidCostChecked.
     */
    private fun syncCarAvoidCost(state: Boolean?) {
        if (!isCarPanelVisible()) {
            return
        }
        if (state == null || state != carAvoidCostView.isChecked) {
            carAvoidCostView.performClick()
        }
    }

    /**
     * Only this view's own visibility and the car layout's are checked, and both must be VISIBLE;
     * in moto mode the car layout is GONE, so every sync request is ignored.
     */
    private fun isCarPanelVisible(): Boolean {
        return visibility == VISIBLE && carLayout.visibility == VISIBLE
    }

}
