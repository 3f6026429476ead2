/*
 * A callback that picks the navigation bar icon for the given theme. It shows the Baidu map icon
 * when Baidu maps are supported and either the previous map type is Baidu or navigation is
 * unsupported, or when navigation is disabled; otherwise it shows the built-in navigation icon.
 */
package net.fennora.sytaren.mirror

import com.google.android.material.imageview.ShapeableImageView

import net.sytaren.engine.map.MapManager
import net.fennora.sytaren.bridge.NaviBridge
import net.fennora.sytaren.config.KeyConfig
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.mapengine.MapEngineController
import net.fennora.sytaren.theme.Theme

internal class SplitScreenNavigationBarIconLambda(
    private val imageView: ShapeableImageView,
    private val theme: Theme,
    private val navigationBar: SplitScreenNavigationBar
) : () -> Unit {

    override fun invoke() {
        // Grouped as (Baidu supported AND (previous type Baidu OR navigation unsupported)) OR
        // navigation disabled, because && binds tighter than ||.
        if (MapManager.get().isSupportBaiduMap()
            && (MapEngineController.get().isPreMapTypeBd() || !KeyConfig.sdkConfig().supportNavi())
            || !NaviBridge.getImpl().enableNavi()
        ) {
            imageView.setImageDrawable(theme.drawable(navigationBar.context, R.drawable.theme_ivi_home_ic_bdmap))
        } else {
            if (!NaviBridge.getImpl().enableNavi()) {
                return
            }
            imageView.setImageDrawable(theme.drawable(navigationBar.context, R.drawable.theme_ivi_home_ic_nav))
        }
    }
}
