package net.fennora.sytaren.mirror

import android.view.View

import net.fennora.sytaren.MobclickAgent
import net.fennora.sytaren.common.field.NewMotion
import net.fennora.sytaren.common.view.OnSingleClickListener

/**
 * A tap on the map (or the navigation info) of the split-screen home opens the map.
 */
class MapClickListener : OnSingleClickListener() {
    override fun onSingleClick(v: View?) {
        // Does what a tap on the navigation card's top does.
        MirrorNaviCard.performTopClick()
        MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "gather_card_click", "导航-地图")
    }
}
