/*
 * Shows this phone's name with a mirroring label and icon, choosing split-mirror or plain
 * phone-mirror by SplitMirrorManager support, and opens mirroring through OpenMirrorAppBridge on
 * tap. Children come from the layout inflated in init. Text, icon and click handler are set in
 * onFinishInflate, and text colors only when onThemeChanged is called.
 */
package net.fennora.sytaren.mirror

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import net.fennora.sytaren.bridge.OpenMirrorAppBridge
import net.fennora.sytaren.common.base.SplitMirrorManager
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.theme.Theme
import net.fennora.sytaren.utils.DeviceInfoUtil

/**
 * Bound as the click handler in onFinishInflate. The View argument is unused and only matches the
 * click listener signature.
 */
private fun MirrorPhone.onMirrorClicked(view: View) {
    val bridge = OpenMirrorAppBridge.getImpl()
    bridge.openMirror(context)
}

/**
 * 手机镜像控制UI视图
 */
class MirrorPhone @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    companion object {
        const val TAG = "MirrorPhone"
    }

    /**
     * The lazy lookups resolve on first use, after init has inflated the layout holding these ids.
     */
    private val iconImage: ImageView by lazy { findViewById(R.id.iv_icon) }
    private val phoneText: TextView by lazy { findViewById(R.id.tv_phone) }
    private val facText: TextView by lazy { findViewById(R.id.tv_fac) }

    init {
        inflate(context, R.layout.card_mirror_phone, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // When the device name is null or empty it falls back to brand plus model, e.g. BRAND
        // "acme" and MODEL "X1" give "acme X1".
        phoneText.text = DeviceInfoUtil.getDeviceName().let { if (it.isNullOrEmpty()) "${Build.BRAND} ${Build.MODEL}" else it }
        if (SplitMirrorManager.getInstance().supportSplitMirror()) {
            facText.text = resources.getText(R.string.split_mirror_projection)
            iconImage.setImageResource(R.drawable.theme_ivi_home_img_overlay_mirror)
        } else {
            facText.text = resources.getText(R.string.phone_mirror_projection)
            iconImage.setImageResource(R.drawable.theme_ivi_home_ic_phone_mirror)
        }
        setOnClickListener(this::onMirrorClicked)
    }

    /**
     * The colors are applied only on this call, so they keep their layout defaults until a theme
     * is passed in.
     */
    fun onThemeChanged(theme: Theme) {
        phoneText.setTextColor(theme.color(R.color.c_t1))
        facText.setTextColor(theme.color(R.color.c_map_navi))
    }

}
