/*
 * Implements IMapControlSetting for AMap by delegating. Addresses are written through
 * UpdateAddressUtils and read from the user destinations table by order id, and the mute state
 * comes from the navigation broadcast setting.
 */
package net.fennora.sytaren.navi.presenter;

import android.content.Context;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.mapengine.inter.IMapControlSetting;
import net.fennora.sytaren.navi.database.dao.UserDestinationsDao;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.speech.NaviSpeechItem;
import net.fennora.sytaren.navi.utils.UpdateAddressUtils;

/**
 * Home/company addresses and the mute state when AMap is the map engine.
 */
public class AmapControlSetting implements IMapControlSetting {

    @Override
    public void updateAddress(Context context, int orderId, NaviSpeechItem item) {
        UpdateAddressUtils.updateAddress(context, orderId, item);
    }

    @Override
    public Destination getAddress(int orderId) {
        // Reads with the application instance's context rather than a caller's, so no context has
        // to be passed in.
        return UserDestinationsDao.get().queryItem(MainApplication.getInstance(), orderId);
    }

    @Override
    public boolean isTTSMute() {
        return NaviDataManager.setting().isBroadcastMute();
    }
}
