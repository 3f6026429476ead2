package net.fennora.sytaren.mirror

import android.content.Context
import android.view.View

import net.fennora.sytaren.MobclickAgent
import net.fennora.sytaren.common.field.NewMotion
import net.fennora.sytaren.common.view.OnSingleClickListener

/**
 * "Go home" of the split-screen home: plans the route home (or asks for the home address first).
 */
class GoHomeClickListener(private val context: Context) : OnSingleClickListener() {
    override fun onSingleClick(v: View?) {
        // 0 is the home address; GoCompanyClickListener passes 1 for the company.
        MirrorNaviCard.checkPlan(context, 0)
        // Reports the click under the home-card event with the "go home" label.
        MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "gather_card_click", "导航-回家")
    }
}
