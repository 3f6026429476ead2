/*
 * Switches the landscape split-screen navigation bar between two ConstraintSet layouts, depending
 * on whether the speech button is shown. Both sets are cloned from the bar's own children once, at
 * construction. Each call to refreshSpeechVisible edits one set, applies it to this layout and
 * then lets the superclass refresh the speech and twin-space views.
 */
package net.fennora.sytaren.mirror

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintSet

import net.fennora.sytaren.ec.R
import net.fennora.sytaren.ec.R.id as ViewId
import net.fennora.sytaren.utils.L

class SplitScreenNavigationLandBar @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : SplitScreenNavigationBar(context, attrs, defStyleAttr, R.layout.view_split_screen_navigation_bar_land) {

    /**
     * Cloned snapshots of the child constraints. Each refresh edits one of them again, but those
     * edits are idempotent, so repeated calls give the same layout.
     */
    private val defaultConstraints: ConstraintSet = ConstraintSet()
    private val alternateConstraints: ConstraintSet = ConstraintSet()
    
    init {
        // Runs after the superclass constructor has finished, so the clones copy whatever children
        // the superclass set up. Clone requires this bar to be a ConstraintLayout.
        defaultConstraints.clone(this)
        alternateConstraints.clone(this)
    }

    override fun refreshSpeechVisible() {
        val visibility = getSpeechVisibility(context)
        L.ps("SplitScreenNavigationBar", "refreshSpeechVisible() visibility: $visibility")
        val constraintSet: ConstraintSet = if (visibility == View.VISIBLE) {
            // When speech is visible, only iv_menu loses its top anchor; every other constraint
            // stays as it was cloned.
            defaultConstraints.clear(ViewId.iv_menu, ConstraintSet.TOP)
            defaultConstraints
        } else {
            // When speech is hidden, iv_navi is pinned to the parent top as the head of a spread
            // vertical chain, and iv_menu is hung below iv_mirror.
            alternateConstraints.clear(ViewId.iv_navi, ConstraintSet.TOP)
            alternateConstraints.connect(ViewId.iv_navi, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            alternateConstraints.setVerticalChainStyle(ViewId.iv_navi, ConstraintSet.CHAIN_SPREAD)
            alternateConstraints.clear(ViewId.iv_menu, ConstraintSet.TOP)
            alternateConstraints.connect(ViewId.iv_menu, ConstraintSet.TOP, ViewId.iv_mirror, ConstraintSet.BOTTOM)
            alternateConstraints
        }
        // applyTo also restores the visibility stored at clone time. The two super calls therefore
        // come after it, so their visibility changes are not overwritten.
        constraintSet.applyTo(this)
        super.refreshSpeechVisible()
        super.refreshTwinSpaceVisible()
    }
}
