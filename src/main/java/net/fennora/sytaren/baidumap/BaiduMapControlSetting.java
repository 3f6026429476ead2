/*
 * Connects the map-engine settings interface to the Baidu managers. The TTS mute state comes from
 * BdMapSettingManager. Addresses keyed by order id are stored and read through BdFlowManager as
 * SuggestionNode records, converted to and from Destination.
 */
package net.fennora.sytaren.baidumap;

import android.app.Application;
import android.content.Context;

import net.sytaren.baidumap.model.SuggestionNode;
import net.sytaren.baidumap.utils.BdFlowManager;
import net.sytaren.baidumap.utils.BdMapSettingManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.mapengine.inter.IMapControlSetting;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.speech.NaviSpeechItem;

public class BaiduMapControlSetting implements IMapControlSetting {

    @Override
    public boolean isTTSMute() {
        return BdMapSettingManager.getInstance().isTTSMute();
    }

    @Override
    public void updateAddress(Context context, int orderId, NaviSpeechItem naviSpeechItem) {
        // A null speech item is ignored; otherwise its title, subtitle and coordinates become the
        // stored node's name, description, latitude and longitude.
        if (naviSpeechItem != null) {
            BdFlowManager.get().updateAddress(context, orderId, new SuggestionNode.Builder()
                    .name(naviSpeechItem.getTitle())
                    .description(naviSpeechItem.getSubTitle())
                    .latitude(naviSpeechItem.getLat())
                    .longitude(naviSpeechItem.getLng()).build());
        }
    }

    @Override
    public Destination getAddress(int orderId) {
        Application context = MainApplication.getInstance();
        SuggestionNode searchItem = BdFlowManager.get().queryItem(context, orderId);
        // Stays null, and is returned as null, when no node exists for the order id.
        Destination destination = null;
        if (searchItem != null) {
            destination = new Destination();
            destination.setOrder_id(orderId);
            destination.setDest_name(searchItem.name);
            destination.setDest_address(searchItem.description);
            destination.setLocation(searchItem.latitude, searchItem.longitude);
        }
        return destination;
    }
}
