/*
 * Music widget for size S3_2 that picks its layout from the mirror screen type and the channel,
 * binds a MirrorMusicBlock with rounded corners in initView, and registers for permission-grant
 * callbacks. Display, resume and a type-1 permission grant all restart the block through its
 * onResume, while hide and pause only log. onDestroy unregisters the callback before destroying
 * the block, and it does not call super.
 */
package net.fennora.sytaren.mirror.custom

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.mirror.MirrorMusicBlock
import net.fennora.sytaren.utils.ChannelUtil
import net.fennora.sytaren.utils.DynamicPermissionManager
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.utils.OrientationManager
import net.fennora.sytaren.utils.OutlineProvider
import net.fennora.custom.home.annotation.WidgetView
import net.fennora.custom.home.base.BaseWidgetView
import net.fennora.custom.home.enums.WidgetSizeType

@WidgetView(key = "widget_music_32", title = "音乐32", sizeTypes = [WidgetSizeType.S3_2])
class WidgetMusic_32 @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseWidgetView(context, attrs, defStyleAttr),
    DynamicPermissionManager.OnPermissionGrantCallBackListener {


    private lateinit var vMusicBlock: MirrorMusicBlock

    /**
     * Only grant type 1 restarts the block; every other type is ignored.
     */
    override fun callbackPermissionGrant(type: Int) {
        //动态权限
        if (type == 1) {
            vMusicBlock.onResume()
        }
    }

    /**
     * In a non-Activity context, type 4 gives default_port on the AHJH01 channel and square_port
     * otherwise, and types 0 and 1 give widget_music_3_2. Any other type, or any Activity context,
     * falls through to default_port.
     */
    override fun getLayoutRes(): Int {
        val mirrorScreenType = OrientationManager.get().getMirrorScreenType(context)
        if (context !is Activity) {
            if (mirrorScreenType == 4) {
                if (ChannelUtil.isAHJH01Channel()) {
                    return R.layout.widget_music_default_port
                } else {
                    return R.layout.widget_music_square_port
                }
            } else if (mirrorScreenType == 1 || mirrorScreenType == 0) {
                return R.layout.widget_music_3_2
            }
        }
        return R.layout.widget_music_default_port
    }

    override fun initView() {
        super.initView()

        val vMusicBlock: MirrorMusicBlock = findViewById(R.id.music_block)
        this.vMusicBlock = vMusicBlock
        // getDimension returns r_2 as a pixel float, which becomes the corner radius of the clip.
        OutlineProvider.clipRoundRect(vMusicBlock, resources.getDimension(R.dimen.r_2))

        // The listener is added here and removed in onDestroy.
        DynamicPermissionManager.getManager().addPermissionCallBackListener(this)
    }

    override fun onDestroy() {
        L.d(TAG, "onDestroy()")
        DynamicPermissionManager.getManager().removePermissionCallBackListener(this)
        vMusicBlock.onDestroy()
    }

    override fun onDisplay() {
        L.d(TAG, "onDisplay()")
        vMusicBlock.onResume()
    }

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
}
