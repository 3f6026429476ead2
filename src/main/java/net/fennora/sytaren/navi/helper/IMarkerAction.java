package net.fennora.sytaren.navi.helper;

import com.amap.api.navi.model.AMapNaviLocation;

/**
 * The screen that shows room members' pins (the phone's guidance screen): what the pin helper
 * asks of it and tells it.
 */
public interface IMarkerAction {

    /** The map scene on top (see NewMapView.replaceDriver numbers). */
    int getCurrentDriverType();

    /** The car's position, or null. */
    AMapNaviLocation getCurrentLocation();

    /** "Show all members" is about to move the camera. */
    void onPreSeeAll();

    /** The camera finished zooming (to show all members) at this level. */
    void onZoomInFinish(float zoom);

    /**
     * Called once the join request has been answered.
     */
    void onJoinRoomResp();

    void onRoomLocationSharingChange(boolean enabled);

    void onUpdateMicrophoneState(int state);
}
