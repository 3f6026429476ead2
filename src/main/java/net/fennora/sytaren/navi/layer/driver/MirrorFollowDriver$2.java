/*
 * Opens a web page layer on click. It uses the SDK configuration's anti-disconnection URL when
 * running as an SDK and that value is set, and otherwise the URL from HttpConstants.
 */
package net.fennora.sytaren.navi.layer.driver;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.NormalWebviewLayer;
import net.fennora.sytaren.common.httpapi.HttpConstants;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.utils.Config;

class MirrorFollowDriver$2 extends OnSingleClickListener {

    MirrorFollowDriver$2(MirrorFollowDriver driver) {
    }

    @Override
    public void onSingleClick(View v) {
        Bundle bundle = new Bundle();
        String backup = KeyConfig.sdkConfig().getAntiDisconnection();
        // TextUtils.isEmpty treats both null and "" as unset, so either falls back to the
        // HttpConstants URL.
        String url = Config.isSdk() && !TextUtils.isEmpty(backup) ? backup : HttpConstants.getAntiDisconnectUrl();
        bundle.putString("url", url);
        LayerManager.get().add(new NormalWebviewLayer(), bundle);
    }
}
