/*
 * Toggles voice broadcast between mute (mode 0) and a non-mute mode on click. It then refreshes
 * the icon, stops any speech when muting and saves the mode with a click origin.
 */
package net.fennora.sytaren.navi.layer.driver;

import android.view.View;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.state.ActionFrom;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.utils.L;

class MirrorFollowDriver$6 extends OnSingleClickListener {
    final MirrorFollowDriver driver;

    MirrorFollowDriver$6(MirrorFollowDriver driver) {
        this.driver = driver;
    }

    @Override
    public void onSingleClick(View v) {
        int mode;
        // Unmuting restores the mode saved in lastPointY, or 1 if nothing was saved (-1). Muting
        // first saves the setting's current mode there. Example: a saved 2, logged as concise, is
        // muted on one click and restored to 2 on the next.
        if (this.driver.broadcastMode == 0) {
            MirrorFollowDriver mirrorFollowDriver = this.driver;
            if (this.driver.lastPointY == -1) {
                mode = 1;
            } else {
                mode = this.driver.lastPointY;
            }
            mirrorFollowDriver.broadcastMode = mode;
        } else {
            this.driver.lastPointY = NaviDataManager.get().getNavigationSetting().broadcastMode();
            this.driver.broadcastMode = 0;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("mode= ");
        String str = this.driver.broadcastMode == 1 ? "BROADCAST_TYPE_DETAIL" : this.driver.broadcastMode == 0 ? "BROADCAST_TYPE_MUTE" : "BROADCAST_TYPE_CONCISE";
        L.e("vBroadcast", sb.append(str).toString());

        this.driver.updateBroadcastIcon();
        if (this.driver.broadcastMode == 0) {
            // Speech already playing is cut off so that muting takes effect at once.
            TTSPresenter.getPresenter(MainApplication.getInstance()).stopSpeak();
        }
        NaviDataManager.get().setBroadcastMode(this.driver.broadcastMode, ActionFrom.FROM_CLICK);
    }
}
