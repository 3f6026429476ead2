/*
 * Shows a themed guide card with a title, a description and an image for either a location or a
 * Bluetooth-connect permission prompt. It registers itself with ThemeManager while being built,
 * and onDestroy must be called to remove that registration. setGuideType picks the texts and keeps
 * the chosen image in guideImage, which onThemeChanged reloads along with the background and text
 * colours.
 */
package net.fennora.sytaren.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.theme.OnThemeChangedListener
import net.fennora.sytaren.theme.Theme
import net.fennora.sytaren.theme.ThemeManager
import net.fennora.sytaren.utils.OutlineProvider

class FrontLocationGuide @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), OnThemeChangedListener {
    private var mapImage: ImageView? = null
    private var titleText: TextView? = null
    private var descText: TextView? = null
    /**
     * Stays at this default until setGuideType receives 6 or 11, so a theme change before that
     * shows this image.
     */
    private var guideImage: Int = R.drawable.purview_ic_position

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.view_front_guide, this)
        mapImage = findViewById(R.id.iv_map)
        titleText = findViewById(R.id.tv_tittle)
        descText = findViewById(R.id.tv_desc)
        // Registered from init, so the listener stays in place for the view's whole life until
        // onDestroy is called.
        ThemeManager.get().addThemeChangeListener(this)
        OutlineProvider.clipRoundRect(this, R.dimen.r_2)
    }

    fun onDestroy() {
        ThemeManager.get().removeThemeChangeListener(this)
    }

    override fun onThemeChanged(theme: Theme) {
        setBackgroundColor(theme.color(R.color.c_popup_bg))
        // The map image is reloaded from the drawable chosen by setGuideType, so it follows the
        // theme without losing the guide image.
        mapImage?.setImageResource(guideImage)
        titleText?.setTextColor(theme.color(R.color.c_t1))
        descText?.setTextColor(theme.color(R.color.c_t2))
    }

    // 6 = location guide, 11 = bluetooth connect guide
    fun setGuideType(type: Int) {
        // Any other type leaves the texts and the image as they were, including those of a
        // previously set guide.
        when (type) {
            6 -> {
                titleText?.setText(R.string.permission_location_tittle)
                descText?.setText(R.string.permission_location_content)
                guideImage = R.drawable.theme_ivi_common_img_location
                mapImage?.setImageResource(guideImage)
            }
            11 -> {
                titleText?.setText(R.string.permission_bluetooth_connect_tittle)
                descText?.setText(R.string.permission_bluetooth_connect_content)
                guideImage = R.drawable.theme_ivi_common_img_bluetooth_open
                mapImage?.setImageResource(guideImage)
            }
        }
    }

}
