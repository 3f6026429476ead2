/*
 * Supplies a layer's layout, looks up four text views in it when the layer is created, and
 * recolors all four with the theme's c_t1 color on every theme change. The views sit in nullable
 * fields and are touched through safe calls, so a theme change that arrives before onCreate, or an
 * id missing from the layout, leaves them unchanged.
 */
package net.fennora.sytaren.system.layer

import android.view.View
import android.widget.TextView

import net.fennora.sytaren.common.base.mirror.BaseLayer
import net.fennora.sytaren.system.R
import net.fennora.sytaren.theme.Theme

class FastInstructForBluetoothVoiceLayer: BaseLayer() {

    /**
     * Null until onCreate runs, and still null if findViewById does not find the id in the layout.
     */
    private var tvCommonTag1: TextView? = null
    private var tvCommonTag2: TextView? = null
    private var tvCommonTag3: TextView? = null
    private var tvCommonTag4: TextView? = null

    override fun getLayoutId(): Int {
        return R.layout.layer_fast_instruct_for_bluetooth
    }

    override fun onCreate(root: View) {
        super.onCreate(root)
        tvCommonTag1 = root.findViewById(R.id.tv_common_tag1)
        tvCommonTag2 = root.findViewById(R.id.tv_common_tag2)
        tvCommonTag3 = root.findViewById(R.id.tv_common_tag3)
        tvCommonTag4 = root.findViewById(R.id.tv_common_tag4)
    }

    override fun TAG(): String {
        return "SpeechFastInstructLayer"
    }

    override fun onThemeChanged(theme: Theme) {
        super.onThemeChanged(theme)
        tvCommonTag1?.setTextColor(theme.color(R.color.c_t1))
        tvCommonTag2?.setTextColor(theme.color(R.color.c_t1))
        tvCommonTag3?.setTextColor(theme.color(R.color.c_t1))
        tvCommonTag4?.setTextColor(theme.color(R.color.c_t1))
    }
}
