package net.fennora.sytaren.mapengine.inter;

import android.content.Context;

import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.speech.NaviSpeechItem;

/**
 * Settings kept by the active map engine: home (0) and company (1) addresses and the voice mute.
 */
public interface IMapControlSetting {

    /**
     * orderId is 0 for home and 1 for the company, the same keys getAddress takes.
     */
    void updateAddress(Context context, int orderId, NaviSpeechItem item);

    Destination getAddress(int orderId);

    boolean isTTSMute();
}
