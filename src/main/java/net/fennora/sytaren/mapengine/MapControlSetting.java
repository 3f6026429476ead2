/*
 * Routes saved-address and speech-mute settings to one of two engine-specific setting objects,
 * chosen by a map type the instance holds; MapEngineController registers it as a change listener,
 * so a later switch redirects each following call.
 */
package net.fennora.sytaren.mapengine;

import android.content.Context;

import net.fennora.sytaren.baidumap.BaiduMapControlSetting;
import net.fennora.sytaren.mapengine.inter.IMapControlSetting;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.presenter.AmapControlSetting;
import net.fennora.sytaren.navi.speech.NaviSpeechItem;
import net.fennora.sytaren.utils.L;

public class MapControlSetting implements IMapControlSetting, MapEngineController.OnCurrentMapChangeListener {

    private int mapType;
    private final AmapControlSetting amapSetting;
    private final BaiduMapControlSetting baiduSetting;

    public MapControlSetting(int mapType) {
        this.mapType = mapType;
        this.baiduSetting = new BaiduMapControlSetting();
        this.amapSetting = new AmapControlSetting();
    }

    private IMapControlSetting currentSetting() {
        // As in MapControlAction, only MAP_ENGINE_BD picks baiduSetting, so with
        // MAP_ENGINE_DEFAULT all reads and writes go to amapSetting.
        return mapType == MapEngineController.MAP_ENGINE_BD ? baiduSetting : amapSetting;
    }

    @Override
    public void updateAddress(Context context, int addressFav, NaviSpeechItem item) {
        currentSetting().updateAddress(context, addressFav, item);
    }

    @Override
    public Destination getAddress(int addressFav) {
        return currentSetting().getAddress(addressFav);
    }

    @Override
    public boolean isTTSMute() {
        return currentSetting().isTTSMute();
    }

    @Override
    public void onCurrentMapChanged(int mapType) {
        // Called from MapEngineController.notifyListeners while that class holds its listener
        // lock; it only logs and replaces the type, which takes effect on the next delegated call.
        L.d("MapControlSetting", "onCurrentMapChanged: " + mapType);
        this.mapType = mapType;
    }
}
