/*
 * Card widget that wraps a music block, clips it to rounded corners and keeps its background in
 * step with the theme. Both display and resume call the block's onResume, while hidden and pause
 * only log. Permission grants of type 1 also resume the block.
 */
package net.fennora.sytaren.mirror.custom

import android.content.Context
import android.util.AttributeSet

import net.fennora.sytaren.ec.R
import net.fennora.sytaren.ec.R.id as ViewId
import net.fennora.sytaren.mirror.MirrorMusicBlock
import net.fennora.sytaren.theme.OnThemeChangedListener
import net.fennora.sytaren.theme.Theme
import net.fennora.sytaren.theme.ThemeManager
import net.fennora.sytaren.utils.DynamicPermissionManager
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.utils.OutlineProvider
import net.fennora.custom.home.base.BaseWidgetView

/**
 * Listens for theme changes and permission grants; both listeners are removed in onDestroy.
 */
abstract class AbstractWidgetMusic @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseWidgetView(context, attrs, defStyleAttr), OnThemeChangedListener, DynamicPermissionManager.OnPermissionGrantCallBackListener {

    private lateinit var vMusicBlock: MirrorMusicBlock

    override fun callbackPermissionGrant(type: Int) {
        // Other permission types are ignored.
        if (type == 1) {
            vMusicBlock.onResume()
        }
    }

    override fun initView() {
        super.initView()
        vMusicBlock = findViewById(ViewId.music_block)
        // Listeners are registered only after vMusicBlock is assigned, so any callback that
        // arrives afterwards finds the block set.
        OutlineProvider.clipRoundRect(vMusicBlock, resources.getDimension(R.dimen.r_1))
        ThemeManager.get().addThemeChangeListener(this)
        DynamicPermissionManager.getManager().addPermissionCallBackListener(this)
    }

    override fun onDestroy() {
        L.d(TAG, "onDestroy()")
        ThemeManager.get().removeThemeChangeListener(this)
        DynamicPermissionManager.getManager().removePermissionCallBackListener(this)
        vMusicBlock.onDestroy()
    }

    override fun onDisplay() {
        L.d(TAG, "onDisplay()")
        vMusicBlock.onResume()
    }

    /**
     * The block is not paused here or in onPause; it keeps running until onDestroy.
     */
    override fun onHidden() {
        L.d(TAG, "onHidden()")
    }

    override fun onPause() {
        L.d(TAG, "onPause()")
    }

    override fun onResume() {
        L.d(TAG, "onResume()")
        vMusicBlock.onResume()
    }

    override fun onThemeChanged(theme: Theme) {
        // The background drawable is replaced first, then the block applies the theme to its own
        // content.
        vMusicBlock.background = theme.drawable(context, R.drawable.theme_bg_split_screen_block)
        vMusicBlock.onThemeChanged(theme)
    }

    companion object
}
