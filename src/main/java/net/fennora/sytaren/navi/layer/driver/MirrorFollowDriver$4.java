/*
 * Handles a click by passing it to LayerManager's pressMirrorBack.
 */
package net.fennora.sytaren.navi.layer.driver;

import android.view.View;

import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.view.OnSingleClickListener;

class MirrorFollowDriver$4 extends OnSingleClickListener {

    MirrorFollowDriver$4(MirrorFollowDriver driver) {
    }

    @Override
    public void onSingleClick(View v) {
        LayerManager.get().pressMirrorBack();
    }
}
