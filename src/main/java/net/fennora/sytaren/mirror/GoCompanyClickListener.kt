package net.fennora.sytaren.mirror

import android.content.Context
import android.view.View

import net.fennora.sytaren.MobclickAgent
import net.fennora.sytaren.common.field.NewMotion
import net.fennora.sytaren.common.view.OnSingleClickListener

/**
 * "Go to work" of the split-screen home: plans the route to the company address (or asks for it
 * first).
 */
class GoCompanyClickListener(private val context: Context) : OnSingleClickListener() {
    override fun onSingleClick(v: View?) {
        // 1 is the company address; GoHomeClickListener passes 0 for home.
        MirrorNaviCard.checkPlan(context, 1)
        // Reports the click under the home-card event with the "go to company" label.
        MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "gather_card_click", "导航-去公司")
    }
}
