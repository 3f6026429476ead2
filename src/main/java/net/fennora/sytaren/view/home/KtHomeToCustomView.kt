package net.fennora.sytaren.view.home

import android.content.Context
import android.view.View

import net.fennora.sytaren.common.home.IHomeView
import net.fennora.sytaren.view.home2.ToCustomCard

/**
 * The "to custom" (purchase) card in the phone list home; it is not moved in edit mode.
 */
class KtHomeToCustomView(context: Context) : ToCustomCard(context), IHomeView {

    override fun getItemView(): View = this

    override fun getTopView(): View = this

    /**
     * Names ToCustomCard explicitly, so its click handling is the one that runs.
     */
    override fun topClick() {
        super<ToCustomCard>.topClick()
    }

    override fun enterEditStatus() {
    }

    override fun cancelEditStatus() {
    }

    /**
     * false: edit mode leaves this card in place, so the edit and shake hooks below do nothing.
     */
    override fun isSupportEdit(): Boolean = false

    override fun executeShakeAnimation(view: View) {
    }

    override fun resetDefaultStatus() {
    }
}
