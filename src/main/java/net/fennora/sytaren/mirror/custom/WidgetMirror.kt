/*
 * Wraps a MirrorPhone child under the mirror key and forwards only theme changes to it, so all
 * other lifecycle events reach the base class alone.
 */
package net.fennora.sytaren.mirror.custom

import android.content.Context
import android.util.AttributeSet
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.mirror.MirrorPhone
import net.fennora.sytaren.theme.Theme
import net.fennora.custom.home.annotation.WidgetView
import net.fennora.custom.home.enums.WidgetSizeType

@WidgetView(key = "mirror", title = "镜像", sizeTypes = [WidgetSizeType.S3_1])
class WidgetMirror @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseWidgetThemeView(context, attrs, defStyleAttr) {

    private lateinit var vBlock: MirrorPhone

    override fun getLayoutRes(): Int {
        return R.layout.widget_mirror
    }

    /**
     * onThemeChanged depends on this binding, so a theme change that arrives before onCreate would
     * throw.
     */
    override fun onCreate() {
        vBlock = findViewById(R.id.block)
    }

    override fun onThemeChanged(theme: Theme) {
        super.onThemeChanged(theme)
        vBlock.onThemeChanged(theme)
    }
}
