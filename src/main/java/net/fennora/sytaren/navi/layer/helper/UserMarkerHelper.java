/*
 * Fronts the marker layer for one driver and forwards room and user events to whichever adapter
 * was built last. resetUserMarker clears the old state, then builds a public or private adapter
 * for the room when location sharing is on, so setCurrentDriver must run first. Every forwarding
 * call is ignored while no adapter exists.
 */
package net.fennora.sytaren.navi.layer.helper;

import com.amap.api.maps.model.Marker;

import java.util.List;

import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomAroundInfo;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.utils.L;

public class UserMarkerHelper {

    private RoomAdapter adapter;
    private IMirrorTalkieAction driver;

    public void onAddUser(IUser user) {
        if (adapter != null)
            adapter.onAddUser(user);
    }

    public void onDestroy() {
        remove();
    }

    /**
     * Clears the existing adapter; only when sharing is on does it init it again.
     */
    public void onLocationSharingChanged(IRoom room, boolean shareChanged) {
        // remove keeps the adapter object, so the init below reuses it with shareChanged as
        // showAll. If sharing is turned off, the adapter stays cleared.
        remove();
        if (!room.isLocationSharing()) {
            return;
        }
        if (adapter != null) {
            adapter.init(room, shareChanged);
        }
    }

    public void onMapMarkRefush(boolean visiable) {
        // Redraws only while the layer is visible.
        if (adapter != null && visiable) {
            adapter.refresh();
        }
    }

    public List<IUser> onMarkerClick(Marker marker) {
        // Null when no adapter exists or no marker matches.
        return adapter != null ? adapter.onMarkerClick(marker) : null;
    }

    public void onRemoveUser(IUser user) {
        if (adapter != null)
            adapter.onRemoveUser(user);
    }

    public void onRoomAroundResp(IRoomAroundInfo around) {
        if (adapter != null)
            adapter.onRoomAroundResp(around);
    }

    public void onRoomAroundRespError() {
        if (adapter != null)
            adapter.onRoomAroundRespError();
    }


    public final void onSeeAllClick(boolean callback) {
        L.d(TAG, "mAdapter:" + adapter);
        if (adapter != null)
            adapter.onSeeAllClick2(callback);
    }

    public void onUpdateUser(IUser user) {
        if (adapter != null)
            adapter.onUpdateUser(user);
    }

    private static final String TAG = "UserMarkerHelper";

    public void remove() {
        L.ps(TAG, "remove()");
        if (adapter != null) {
            adapter.remove();
        }
    }

    /**
     * Always clears the previous adapter's markers first. A null room, or one without location
     * sharing, leaves the old adapter cleared but still referenced, and without a driver no new
     * adapter is built.
     */
    public final synchronized void resetUserMarker(IRoom room, boolean showAll) {
        remove();
        if (room == null) {
            return;
        }
        if (!room.isLocationSharing()) {
            return;
        }
        if (driver != null) {
            // Public rooms get server-aggregated markers; all other rooms get the local grid
            // clustering.
            adapter = room.isPublicType() ? new PublicRoomAdapter(driver) : new PrivateRoomAdapter(driver);
            adapter.init(room, showAll);
        }
    }

    public void setCurrentDriver(IMirrorTalkieAction driver) {
        this.driver = driver;
    }

}
