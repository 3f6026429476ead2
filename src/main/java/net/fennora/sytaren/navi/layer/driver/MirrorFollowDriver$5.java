/*
 * On click, hides the driver's POI card if one exists and calls delayCarLockTime2 with a zero
 * delay. It then opens the navigation settings layer with page type 1 and the current car type.
 */
package net.fennora.sytaren.navi.layer.driver;

import android.os.Bundle;
import android.view.View;

import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.layer.MirrorNaviSettingLayer;
import net.fennora.sytaren.navi.presenter.NaviDataManager;

class MirrorFollowDriver$5 extends OnSingleClickListener {
    final MirrorFollowDriver driver;

    MirrorFollowDriver$5(MirrorFollowDriver driver) {
        this.driver = driver;
    }

    @Override
    public void onSingleClick(View v) {
        Bundle bundle;
        if (this.driver.poiCard != null) {
            this.driver.poiCard.hidden();
        }
        this.driver.delayCarLockTime2("setting click", 0L);
        bundle = new Bundle();
        bundle.putInt("KEY_PAGE_TYPE", 1);
        // The car type is read from the settings on every click, so the layer always receives the
        // current choice.
        bundle.putString("KEY_CAR_TYPE", NaviDataManager.setting().getCurrentCarType().type());
        LayerManager.get().add(new MirrorNaviSettingLayer(), bundle);
    }
}
