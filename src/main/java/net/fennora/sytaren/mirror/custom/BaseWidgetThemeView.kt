/*
 * Abstract card base that runs the subclass onCreate during initView, registers for theme changes,
 * clips the card to rounded corners and redraws its background on each theme change. The theme
 * listener added in initView is removed in onDestroy.
 */
package net.fennora.sytaren.mirror.custom

import android.content.Context
import android.util.AttributeSet

import net.fennora.sytaren.ec.R
import net.fennora.sytaren.theme.OnThemeChangedListener
import net.fennora.sytaren.theme.Theme
import net.fennora.sytaren.theme.ThemeManager
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.utils.OutlineProvider
import net.fennora.custom.home.base.BaseWidgetView

abstract class BaseWidgetThemeView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseWidgetView(context, attrs, defStyleAttr), OnThemeChangedListener {

    abstract fun onCreate()

    override fun initView() {
        super.initView()
        // Called after super.initView and before the theme listener is added, so subclass setup
        // finishes before any theme callback.
        onCreate()
        ThemeManager.get().addThemeChangeListener(this)
        OutlineProvider.clipRoundRect(this, resources.getDimension(R.dimen.r_2))
    }

    override fun onDestroy() {
        super.onDestroy()
        ThemeManager.get().removeThemeChangeListener(this)
    }

    override fun onThemeChanged(theme: Theme) {
        L.d(TAG, "onThemeRefresh --> 组件主题变化:  " + theme.type())
        // The background comes from the manager's current theme; the theme argument is used only
        // in the log line.
        background = ThemeManager.get().theme.drawable(context, R.drawable.theme_bg_card_group_bg)
    }
}
