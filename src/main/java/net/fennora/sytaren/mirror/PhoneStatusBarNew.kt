/*
 * Status bar view that only inflates phone_status_bar_new into itself. It holds no fields,
 * listeners or state.
 */
package net.fennora.sytaren.mirror

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import net.fennora.sytaren.ec.R

class PhoneStatusBarNew @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    companion object {

    }

    init {
        inflate(context, R.layout.phone_status_bar_new, this)
    }
}
