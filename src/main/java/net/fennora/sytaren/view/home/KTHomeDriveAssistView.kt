package net.fennora.sytaren.view.home

import android.content.Context
import android.view.View
import android.widget.TextView

import net.fennora.sytaren.common.home.IHomeType
import net.fennora.sytaren.ec.R

/**
 * Card of the car's DriveAssist function on the phone list home; it shows the function's name.
 */
class KTHomeDriveAssistView(context: Context) : AbstractKTHomeCardView(context) {

    /**
     * Kept for getTopView. The !! makes a layout without rl_top fail here, at construction, not on
     * a later click.
     */
    private val topLayout: View

    init {
        View.inflate(context, R.layout.view_home_title_card_kt, this)
        // Inflated into this card, and the title is set once. The text never changes after
        // construction.
        topLayout = findViewById<View>(R.id.rl_top)!!
        findViewById<TextView>(R.id.tv_title)!!.setText(R.string.home_drive_assist)
    }

    override fun getIHomeType(): IHomeType = IHomeType.DRIVE_ASSIST

    override fun getTopView(): View = topLayout

    /**
     * Nothing to release, since the card holds only its own views.
     */
    fun onDestroy() {
    }
}
