/*
 * Wraps a MirrorMusicBlock under the widget_music_31 key and binds it in onCreate. Destroy,
 * display, resume and theme changes run the base-class version first and then reach the block.
 */
package net.fennora.sytaren.mirror.custom

import android.content.Context
import android.util.AttributeSet
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.mirror.MirrorMusicBlock
import net.fennora.sytaren.theme.Theme
import net.fennora.custom.home.annotation.WidgetView
import net.fennora.custom.home.enums.WidgetSizeType

@WidgetView(key = "widget_music_31", title = "音乐", sizeTypes = [WidgetSizeType.S3_1])
class WidgetMusic @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseWidgetThemeView(context, attrs, defStyleAttr) {

    private lateinit var vMusicBlock: MirrorMusicBlock

    override fun getLayoutRes(): Int {
        return R.layout.widget_music_default_land
    }

    override fun onCreate() {
        vMusicBlock = findViewById(R.id.music_block)
    }

    override fun onDestroy() {
        super.onDestroy()
        vMusicBlock.onDestroy()
    }

    /**
     * Display is passed to the block as a resume. A display followed by a host resume therefore
     * calls the block's onResume twice.
     */
    override fun onDisplay() {
        super.onDisplay()
        vMusicBlock.onResume()
    }

    override fun onResume() {
        super.onResume()
        vMusicBlock.onResume()
    }

    override fun onThemeChanged(theme: Theme) {
        super.onThemeChanged(theme)
        vMusicBlock.onThemeChanged(theme)
    }

}
