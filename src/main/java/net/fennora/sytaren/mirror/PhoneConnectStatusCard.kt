/*
 * Fixed card that inflates its own layout and sets its background image, with no data or click
 * behavior of its own.
 */
package net.fennora.sytaren.mirror

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import net.fennora.sytaren.ec.R

class PhoneConnectStatusCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.phone_connect_status_card, this)
        // This runs after inflation, so the drawable set here replaces any background the inflated
        // layout could set on this view.
        setBackgroundResource(R.drawable.home_top_img_nc)
    }
}
