/*
 * Shows the current route preference as a one-line summary and, when that summary is tapped, an
 * expanded panel of toggle buttons for either a car or a motorcycle preference set. A caller picks
 * the mode with setCarPathStrategy or setMotoPathStrategy. That call stores a new strategy object,
 * shows the matching button group and refreshes the buttons and the summary. Each button change
 * goes to a companion handler, which edits that stored object, applies the exclusions between
 * options, redraws through updateCarStrategyView or updateMotoStrategyView and passes the same
 * object to the registered listener. The performCar...Click methods let outside code drive the car
 * buttons, but they act only while the car panel is expanded.
 */
package net.fennora.sytaren.navi.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import net.fennora.sytaren.CBThreadPoolExecutor
import net.fennora.sytaren.common.entity.MotoPathStrategy
import net.fennora.sytaren.common.entity.PathStrategy
import net.fennora.sytaren.common.view.OnSingleClickListener
import net.fennora.sytaren.navi.R
import net.fennora.sytaren.navi.layer.view.CarModeCheckedTextView
import net.fennora.sytaren.navi.layer.view.CheckedTextView
import net.fennora.sytaren.theme.OnThemeChangedListener
import net.fennora.sytaren.theme.Theme
import net.fennora.sytaren.utils.OrientationManager
import net.fennora.sytaren.utils.OutlineProvider

/**
 * Colors, backgrounds and icons are not set in init; they are applied only when onThemeChanged is
 * called through OnThemeChangedListener.
 */
class RouteStrategySelectedView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttr), OnThemeChangedListener {

    /**
     * Collapsed summary card; it and strategyLayout are swapped by the two click listeners in
     * init, so only one of them is visible after a tap.
     */
    private val currentStrategyView: View
    private val currentStrategyText: TextView
    /**
     * Its visibility is changed only through setForbiddenVisibility; nothing else in this view
     * shows or hides it.
     */
    private val forbiddenText: TextView

    /**
     * Expanded panel. Its visibility, together with carLayout's, decides whether the sync helpers
     * do anything.
     */
    private val strategyLayout: View
    private val strategyTitleText: TextView
    private val strategyCloseIcon: ImageView

    /**
     * Motorcycle button group; setMotoPathStrategy shows it and setCarPathStrategy hides it.
     */
    private val motoLayout: View
    private val motoSmartRecommend: CarModeCheckedTextView
    private val motoAvoidCost: CheckedTextView
    private val motoAvoidHighSpeed: CheckedTextView
    private val motoPriorityHighSpeed: CheckedTextView

    /**
     * Car button group; it is shown and hidden opposite to motoLayout by the two set methods.
     */
    private val carLayout: View
    private val carAvoidCongestion: CheckedTextView
    private val carAvoidCost: CheckedTextView
    private val carAvoidHighSpeed: CheckedTextView
    private val carPriorityHighSpeed: CheckedTextView

    /**
     * The listeners receive the view's own stored strategy instance, so a later tap changes the
     * object a listener was handed earlier.
     */
    private var carStrategyListener: ((pathStrategy: PathStrategy) -> Unit)? = null
    private var motoStrategyListener: ((pathStrategy: MotoPathStrategy) -> Unit)? = null

    private var strategyDetailVisibilityListener: ((isVisible: Boolean) -> Unit)? = null

    /**
     * Both fields start as null, and after either set method runs only one of them is non-null.
     * Handlers for the other mode see null and return early.
     */
    private var carStrategy: PathStrategy? = null
    private var motoStrategy: MotoPathStrategy? = null

    init {
        // Both layout variants must supply every id looked up below, because each result is stored
        // in a non-null property.
        if (OrientationManager.get().isLand(context))
            inflate(context, R.layout.view_route_strategy_selected_land, this)
        else
            inflate(context, R.layout.view_route_strategy_selected, this)

        currentStrategyView = findViewById(R.id.v_current_strategy)
        currentStrategyText = findViewById(R.id.tv_current_strategy)
        findViewById<ImageView>(R.id.iv_current_strategy)
        forbiddenText = findViewById(R.id.tv_forbidden)
        OutlineProvider.clipRoundRect(forbiddenText, R.dimen.r_4)

        strategyLayout = findViewById(R.id.cl_strategy)
        strategyTitleText = findViewById(R.id.tv_strategy_title)
        strategyCloseIcon = findViewById(R.id.iv_strategy_close)

        motoLayout = findViewById(R.id.cl_moto)
        motoSmartRecommend = findViewById(R.id.tv_moto_smart_recommend)
        motoAvoidCost = findViewById(R.id.tv_moto_avoid_cost)
        motoAvoidHighSpeed = findViewById(R.id.tv_moto_avoid_high_speed)
        motoPriorityHighSpeed = findViewById(R.id.tv_moto_priority_high_speed)

        carLayout = findViewById(R.id.cl_car)
        carAvoidCongestion = findViewById(R.id.tv_car_avoid_congestion)
        carAvoidCost = findViewById(R.id.tv_car_avoid_cost)
        carAvoidHighSpeed = findViewById(R.id.tv_car_avoid_high_speed)
        carPriorityHighSpeed = findViewById(R.id.tv_car_priority_high_speed)

        // Opening the panel hides the summary card and reports true to the visibility listener;
        // the close icon below does the reverse and reports false.
        currentStrategyView.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                currentStrategyView.visibility = GONE
                strategyLayout.visibility = VISIBLE
                strategyDetailVisibilityListener?.invoke(true)
            }
        })

        strategyCloseIcon.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                strategyLayout.visibility = GONE
                currentStrategyView.visibility = VISIBLE
                strategyDetailVisibilityListener?.invoke(false)
            }
        })

        // Each listener forwards to a companion handler and passes this view explicitly, so the
        // handlers reach the private state through strategyView.
        motoSmartRecommend.setOnCheckedChangedListener { onMotoSmartRecommendChecked(this, it) }
        motoAvoidCost.setOnCheckedChangedListener { onMotoAvoidCostChecked(this, it) }
        motoAvoidHighSpeed.setOnCheckedChangedListener { onMotoAvoidHighSpeedChecked(this, it) }
        motoPriorityHighSpeed.setOnCheckedChangedListener { onMotoPriorityHighSpeedChecked(this, it) }

        carAvoidCongestion.setOnCheckedChangedListener { onCarAvoidCongestionChecked(this, it) }
        carAvoidCost.setOnCheckedChangedListener { onCarAvoidCostChecked(this, it) }
        carAvoidHighSpeed.setOnCheckedChangedListener { onCarAvoidHighSpeedChecked(this, it) }
        carPriorityHighSpeed.setOnCheckedChangedListener { onCarPriorityHighSpeedChecked(this, it) }

        // The car labels use the same string resources that updateCarStrategyView puts into the
        // summary. The moto cost button uses path_strategy_avoid_cost_moto, which
        // updateMotoStrategyView also uses.
        motoSmartRecommend.setText(R.string.path_strategy_smart_recommend)
        motoAvoidCost.setText(R.string.path_strategy_avoid_cost_moto)
        motoAvoidHighSpeed.setText(R.string.path_strategy_avoid_high_speed)
        motoPriorityHighSpeed.setText(R.string.path_strategy_priority_high_speed)

        carAvoidCongestion.setText(R.string.path_strategy_avoid_congestion)
        carAvoidCost.setText(R.string.path_strategy_avoid_cost)
        carAvoidHighSpeed.setText(R.string.path_strategy_avoid_high_speed)
        carPriorityHighSpeed.setText(R.string.path_strategy_priority_high_speed)
    }

    companion object {
        /**
         * Sets smart recommend to true whatever checked state the button ends in, then redraws and
         * notifies. It does nothing in car mode, where motoStrategy is null.
         */
        private fun onMotoSmartRecommendChecked(
            strategyView: RouteStrategySelectedView, checkedView: CarModeCheckedTextView
        ) {
            val motoStrategy = strategyView.motoStrategy ?: return
            // 1.更新偏好
            motoStrategy.isSmartRecommend = true
            // 2.更新view
            strategyView.updateMotoStrategyView()
            // 3.回调
            strategyView.motoStrategyListener?.invoke(motoStrategy)
        }

        /**
         * With open null it always clicks. With a value it clicks only when the button differs
         * from it: open=true and the button already checked returns; open=true and unchecked
         * clicks. performClick sends the tap through the button's own click handling.
         */
        private fun syncCarAvoidHighSpeed(strategyView: RouteStrategySelectedView, open: Boolean?) {
            if (!strategyView.isStrategyDetailVisible()) return
            if (open != null && open == strategyView.carAvoidHighSpeed.isChecked) return
            strategyView.carAvoidHighSpeed.performClick()
        }

        /**
         * Turning avoid high speed on clears priority high speed; turning it off leaves the other
         * flags alone. Example: priority high speed true, then tap avoid high speed, gives avoid
         * high speed true and priority false, and the listener gets the updated object.
         */
        private fun onCarAvoidHighSpeedChecked(
            strategyView: RouteStrategySelectedView, checkedView: CheckedTextView
        ) {
            val carStrategy = strategyView.carStrategy ?: return
            // 1.更新偏好
            carStrategy.isAvoidHighSpeed = checkedView.isChecked
            // 2.处理互斥
            if (checkedView.isChecked)
                carStrategy.isPriorityHighSpeed = false
            // 3.更新view
            strategyView.updateCarStrategyView()
            // 4.回调
            strategyView.carStrategyListener?.invoke(carStrategy)
        }

        /**
         * Same decision as syncCarAvoidHighSpeed, applied to the priority high speed button.
         */
        private fun syncCarPriorityHighSpeed(strategyView: RouteStrategySelectedView, open: Boolean?) {
            if (!strategyView.isStrategyDetailVisible()) return
            if (open != null && open == strategyView.carPriorityHighSpeed.isChecked) return
            strategyView.carPriorityHighSpeed.performClick()
        }

        /**
         * Priority high speed excludes both avoid cost and avoid high speed. Example: avoid cost
         * and avoid high speed true, then check priority, leaves only priority (plus any avoid
         * congestion) set. updateCarStrategyView then unchecks the two cleared buttons.
         */
        private fun onCarPriorityHighSpeedChecked(
            strategyView: RouteStrategySelectedView, checkedView: CheckedTextView
        ) {
            val carStrategy = strategyView.carStrategy ?: return
            // 1.更新偏好
            carStrategy.isPriorityHighSpeed = checkedView.isChecked
            // 2.处理互斥
            if (checkedView.isChecked) {
                carStrategy.isAvoidCost = false
                carStrategy.isAvoidHighSpeed = false
            }
            // 3.更新view
            strategyView.updateCarStrategyView()
            // 4.回调
            strategyView.carStrategyListener?.invoke(carStrategy)
        }

        /**
         * When checked, this sets only its own flag; when unchecked, it falls back to smart
         * recommend instead of clearing its flag. No other flag is cleared here, and the summary
         * shows whichever true flag comes first in updateMotoStrategyView's fixed order.
         */
        private fun onMotoAvoidCostChecked(
            strategyView: RouteStrategySelectedView, checkedView: CheckedTextView
        ) {
            val motoStrategy = strategyView.motoStrategy ?: return
            // 1.更新偏好
            if (checkedView.isChecked)
                motoStrategy.isAvoidCost = true
            else
                motoStrategy.isSmartRecommend = true
            // 2.更新view
            strategyView.updateMotoStrategyView()
            // 3.回调
            strategyView.motoStrategyListener?.invoke(motoStrategy)
        }

        /**
         * Same decision as syncCarAvoidHighSpeed, applied to the avoid congestion button.
         */
        private fun syncCarAvoidCongestion(strategyView: RouteStrategySelectedView, open: Boolean?) {
            if (!strategyView.isStrategyDetailVisible()) return
            if (open != null && open == strategyView.carAvoidCongestion.isChecked) return
            strategyView.carAvoidCongestion.performClick()
        }

        /**
         * Same rule as onMotoAvoidCostChecked: checked sets avoid high speed, unchecked sets smart
         * recommend.
         */
        private fun onMotoAvoidHighSpeedChecked(
            strategyView: RouteStrategySelectedView, checkedView: CheckedTextView
        ) {
            val motoStrategy = strategyView.motoStrategy ?: return
            // 1.更新偏好
            if (checkedView.isChecked)
                motoStrategy.isAvoidHighSpeed = true
            else
                motoStrategy.isSmartRecommend = true
            // 2.更新view
            strategyView.updateMotoStrategyView()
            // 3.回调
            strategyView.motoStrategyListener?.invoke(motoStrategy)
        }

        /**
         * Same rule as onMotoAvoidCostChecked: checked sets priority high speed, unchecked sets
         * smart recommend.
         */
        private fun onMotoPriorityHighSpeedChecked(
            strategyView: RouteStrategySelectedView, checkedView: CheckedTextView
        ) {
            val motoStrategy = strategyView.motoStrategy ?: return
            // 1.更新偏好
            if (checkedView.isChecked)
                motoStrategy.isPriorityHighSpeed = true
            else
                motoStrategy.isSmartRecommend = true
            // 2.更新view
            strategyView.updateMotoStrategyView()
            // 3.回调
            strategyView.motoStrategyListener?.invoke(motoStrategy)
        }

        /**
         * Same decision as syncCarAvoidHighSpeed, applied to the avoid cost button.
         */
        private fun syncCarAvoidCost(strategyView: RouteStrategySelectedView, open: Boolean?) {
            if (!strategyView.isStrategyDetailVisible()) return
            if (open != null && open == strategyView.carAvoidCost.isChecked) return
            strategyView.carAvoidCost.performClick()
        }

        /**
         * Avoid congestion has no exclusion step, so it can be combined with any other car option.
         */
        private fun onCarAvoidCongestionChecked(
            strategyView: RouteStrategySelectedView, checkedView: CheckedTextView
        ) {
            val carStrategy = strategyView.carStrategy ?: return
            // 1.更新偏好
            carStrategy.isAvoidCongestion = checkedView.isChecked
            // 2.更新view
            strategyView.updateCarStrategyView()
            // 3.回调
            strategyView.carStrategyListener?.invoke(carStrategy)
        }

        /**
         * Mirrors onCarAvoidHighSpeedChecked: turning it on clears priority high speed, and
         * turning it off touches nothing else.
         */
        private fun onCarAvoidCostChecked(
            strategyView: RouteStrategySelectedView,
            checkedView: CheckedTextView
        ) {
            val carStrategy = strategyView.carStrategy ?: return
            // 1.更新偏好
            carStrategy.isAvoidCost = checkedView.isChecked
            // 2.处理互斥
            if (checkedView.isChecked)
                carStrategy.isPriorityHighSpeed = false
            // 3.更新view
            strategyView.updateCarStrategyView()
            // 4.回调
            strategyView.carStrategyListener?.invoke(carStrategy)
        }

    }

    /**
     * Reapplies every themed resource on each call. The button text colors are color state lists,
     * so a button's color can follow its checked state without further code here.
     */
    override fun onThemeChanged(theme: Theme) {
        currentStrategyView.background = theme.drawable(context, R.drawable.theme_ivi_map_bg_tab_card)
        currentStrategyText.setTextColor(theme.color(R.color.c_t1))
        forbiddenText.setTextColor(theme.color(R.color.c_t14))
        forbiddenText.setBackgroundColor(theme.color(R.color.c_w_r))
        strategyLayout.background = theme.drawable(context, R.drawable.theme_ivi_map_bg_tab_card)
        strategyTitleText.setTextColor(theme.color(R.color.c_t1))
        strategyCloseIcon.setImageDrawable(theme.drawable(context, R.drawable.theme_ivi_common_title_ic_close))
        motoSmartRecommend.setTextColor(theme.colorStateList(R.color.theme_color_navi_setting_title_text))
        motoAvoidCost.setTextColor(theme.colorStateList(R.color.theme_color_navi_setting_title_text))
        motoAvoidHighSpeed.setTextColor(theme.colorStateList(R.color.theme_color_navi_setting_title_text))
        motoPriorityHighSpeed.setTextColor(theme.colorStateList(R.color.theme_color_navi_setting_title_text))
        motoSmartRecommend.background = theme.drawable(context, R.drawable.theme_bg_navi_checked_button)
        motoAvoidCost.background = theme.drawable(context, R.drawable.theme_bg_navi_checked_button)
        motoAvoidHighSpeed.background = theme.drawable(context, R.drawable.theme_bg_navi_checked_button)
        motoPriorityHighSpeed.background = theme.drawable(context, R.drawable.theme_bg_navi_checked_button)

        carAvoidCongestion.setTextColor(theme.colorStateList(R.color.theme_color_navi_setting_title_text))
        carAvoidCost.setTextColor(theme.colorStateList(R.color.theme_color_navi_setting_title_text))
        carAvoidHighSpeed.setTextColor(theme.colorStateList(R.color.theme_color_navi_setting_title_text))
        carPriorityHighSpeed.setTextColor(theme.colorStateList(R.color.theme_color_navi_setting_title_text))
        carAvoidCongestion.background = theme.drawable(context, R.drawable.theme_bg_navi_checked_button)
        carAvoidCost.background = theme.drawable(context, R.drawable.theme_bg_navi_checked_button)
        carAvoidHighSpeed.background = theme.drawable(context, R.drawable.theme_bg_navi_checked_button)
        carPriorityHighSpeed.background = theme.drawable(context, R.drawable.theme_bg_navi_checked_button)
    }

    /**
     * 手动操作汽车躲避拥堵
     * [null] 点击
     * 否则 根据效果点击
     */
    fun performCarAvoidCongestionClick(open: Boolean?) {
        // The sync runs through CBThreadPoolExecutor.runOnMainThread because it touches views. It
        // is skipped unless the car detail panel is open.
        CBThreadPoolExecutor.runOnMainThread { syncCarAvoidCongestion(this, open) }
    }

    /**
     * 手动操作汽车避免收费
     * [null] 点击
     * 否则 根据效果点击
     */
    fun performCarAvoidCostClick(open: Boolean?) {
        // Same path as performCarAvoidCongestionClick, for the avoid cost button.
        CBThreadPoolExecutor.runOnMainThread { syncCarAvoidCost(this, open) }
    }

    /**
     * 手动操作汽车规避高速
     * [null] 点击
     * 否则 根据效果点击
     */
    fun performCarAvoidHighSpeedClick(open: Boolean?) {
        // Same path as performCarAvoidCongestionClick, for the avoid high speed button.
        CBThreadPoolExecutor.runOnMainThread { syncCarAvoidHighSpeed(this, open) }
    }

    /**
     * 手动操作汽车优先高速
     * [null] 点击
     * 否则 根据效果点击
     */
    fun performCarPriorityHighSpeedClick(open: Boolean?) {
        // Same path as performCarAvoidCongestionClick, for the priority high speed button.
        CBThreadPoolExecutor.runOnMainThread { syncCarPriorityHighSpeed(this, open) }
    }

    /**
     * 设置汽车路线偏好
     */
    fun setCarPathStrategy(pathStrategy: PathStrategy) {
        // Setting motoStrategy to null first makes every moto handler and updateMotoStrategyView
        // return early while car mode is shown.
        motoStrategy = null
        // A new PathStrategy filled by set is stored. The handlers change this stored instance and
        // never the argument object.
        carStrategy = PathStrategy().apply { set(pathStrategy) }
        motoLayout.visibility = GONE
        carLayout.visibility = VISIBLE
        updateCarStrategyView()
    }

    /**
     * 设置偏好为禁用后显示
     */
    fun setForbiddenVisibility(visibility: Int) {
        forbiddenText.visibility = visibility
    }

    /**
     * 设置摩托车路线偏好
     */
    fun setMotoPathStrategy(pathStrategy: MotoPathStrategy) {
        // Mirror of setCarPathStrategy: car handlers and updateCarStrategyView return early from
        // now on.
        carStrategy = null
        motoStrategy = MotoPathStrategy().apply { set(pathStrategy) }
        carLayout.visibility = GONE
        motoLayout.visibility = VISIBLE
        updateMotoStrategyView()
    }

    /**
     * 设置汽车路线偏好变更监听
     */
    fun setOnCarStrategyChangedListener(listener: (carStrategy: PathStrategy) -> Unit) {
        this.carStrategyListener = listener
    }

    /**
     * 设置摩托路线偏好变更监听
     */
    fun setOnMotoStrategyChangedListener(listener: (motoStrategy: MotoPathStrategy) -> Unit) {
        this.motoStrategyListener = listener
    }

    /**
     * 设置路线偏好明细展示监听
     */
    fun setOnStrategyDetailVisibilityListener(listener: (isVisible: Boolean) -> Unit) {
        this.strategyDetailVisibilityListener = listener
    }

    /**
     * First syncs each car button with its flag, then collects the labels of the true flags in a
     * fixed order: congestion, cost, high speed, priority.
     */
    private fun updateCarStrategyView() {
        val pathStrategy = carStrategy ?: return
        val strategies = arrayListOf<String>()
        carAvoidCongestion.setCheckedIgnoreListener(pathStrategy.isAvoidCongestion)
        carAvoidCost.setCheckedIgnoreListener(pathStrategy.isAvoidCost)
        carAvoidHighSpeed.setCheckedIgnoreListener(pathStrategy.isAvoidHighSpeed)
        carPriorityHighSpeed.setCheckedIgnoreListener(pathStrategy.isPriorityHighSpeed)
        if (pathStrategy.isAvoidCongestion)
            strategies.add(context.getString(R.string.path_strategy_avoid_congestion))
        if (pathStrategy.isAvoidCost)
            strategies.add(context.getString(R.string.path_strategy_avoid_cost))
        if (pathStrategy.isAvoidHighSpeed)
            strategies.add(context.getString(R.string.path_strategy_avoid_high_speed))
        if (pathStrategy.isPriorityHighSpeed)
            strategies.add(context.getString(R.string.path_strategy_priority_high_speed))
        // Two or more labels are joined with a trailing "+", cut to the first six characters, and
        // "..." is appended. For labels X and Y that gives the first six characters of "X+Y+"
        // followed by "...". One label is shown as it is, and none shows the smart recommend
        // label.
        val str = if (strategies.size > 1) {
            var text = ""
            for (strategy in strategies) {
                text += strategy + "+"
            }
            text.substring(0, 6) + "..."
        } else if (strategies.size > 0) {
            strategies[0]
        } else {
            context.getString(R.string.path_strategy_smart_recommend)
        }
        currentStrategyText.text = str
    }

    /**
     * Exactly one moto button is checked, and it is picked by precedence. If several flags are
     * true, the first in the order smart recommend, avoid cost, avoid high speed, priority high
     * speed wins, and the summary is empty when none is true.
     */
    private fun updateMotoStrategyView() {
        val motoStrategy = motoStrategy ?: return
        val text = when {
            motoStrategy.isSmartRecommend -> {
                motoSmartRecommend.setCheckedIgnoreListener(true)
                motoAvoidCost.setCheckedIgnoreListener(false)
                motoAvoidHighSpeed.setCheckedIgnoreListener(false)
                motoPriorityHighSpeed.setCheckedIgnoreListener(false)
                context.getString(R.string.path_strategy_smart_recommend)
            }
            motoStrategy.isAvoidCost -> {
                motoAvoidCost.setCheckedIgnoreListener(true)
                motoSmartRecommend.setCheckedIgnoreListener(false)
                motoAvoidHighSpeed.setCheckedIgnoreListener(false)
                motoPriorityHighSpeed.setCheckedIgnoreListener(false)
                context.getString(R.string.path_strategy_avoid_cost_moto)
            }
            motoStrategy.isAvoidHighSpeed -> {
                motoAvoidHighSpeed.setCheckedIgnoreListener(true)
                motoSmartRecommend.setCheckedIgnoreListener(false)
                motoAvoidCost.setCheckedIgnoreListener(false)
                motoPriorityHighSpeed.setCheckedIgnoreListener(false)
                context.getString(R.string.path_strategy_avoid_high_speed)
            }
            motoStrategy.isPriorityHighSpeed -> {
                motoPriorityHighSpeed.setCheckedIgnoreListener(true)
                motoSmartRecommend.setCheckedIgnoreListener(false)
                motoAvoidCost.setCheckedIgnoreListener(false)
                motoAvoidHighSpeed.setCheckedIgnoreListener(false)
                context.getString(R.string.path_strategy_priority_high_speed)
            }
            else -> {
                ""
            }
        }
        currentStrategyText.text = text
    }

    /**
     * 是否汽车路线偏好明细展示
     */
    private fun isStrategyDetailVisible(): Boolean {
        // True only when the panel is expanded and car mode is shown, so the sync helpers do
        // nothing while the panel is collapsed or in moto mode.
        return strategyLayout.visibility == VISIBLE && carLayout.visibility == VISIBLE
    }
}
