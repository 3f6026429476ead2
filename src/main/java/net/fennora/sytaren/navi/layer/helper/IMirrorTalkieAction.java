package net.fennora.sytaren.navi.layer.helper;

import android.content.Context;
import android.location.Location;
import android.view.View;

import com.amap.api.maps.AMap;

/**
 * The map page the room markers are drawn on (see RoomAdapter): its map and position, and the
 * overview it switches to before showing all members.
 */
public interface IMirrorTalkieAction {

    Context getContext();

    AMap getAMap();

    View getMapView();

    boolean isMapLoaded();

    Location getCurrentLocation();

    void onPreSeeAll();
}
