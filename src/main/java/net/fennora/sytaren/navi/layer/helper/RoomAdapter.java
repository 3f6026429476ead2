/*
 * Holds the map, handler and camera-listener plumbing shared by the public and private room marker
 * strategies. The constructor reads the map view, AMap and projection from the driver, and init
 * stores the room and derives the report interval; subclasses override the event hooks, which are
 * no-ops here. A nested Handler turns delayed messages into marker-timer, visible-area update or
 * listener-attach calls, and the camera listener calls refresh once per distinct camera stop.
 * remove cancels every pending message, detaches the listener and forgets the last camera
 * position, and the subclasses run it before building new state.
 */
package net.fennora.sytaren.navi.layer.helper;

import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Marker;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;

import java.util.List;

import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomAroundInfo;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.helper.bean.CameraRecord;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.WeakReferenceHandler;

public abstract class RoomAdapter {
    protected static final String TAG = "RoomAdapter";
    protected IRoom room;
    protected View vMapView;
    protected AMap mAMap;
    protected IMirrorTalkieAction mDriver;
    /**
     * Location report interval in milliseconds; 0 means no periodic redraw or polling.
     */
    protected long UPDATE_MARKER_INTERVAL_TIME;
    /**
     * Projection taken once from the map at construction and used by subclasses to turn
     * coordinates into screen points.
     */
    protected Projection mProjection;
    protected long mPreUpdateTime;
    /**
     * True once mCameraChangeListener is attached to the map; it keeps the listener from being
     * attached twice.
     */
    protected boolean isSetCameraChangeListener;
    protected AMapOnCameraChangeListener mCameraChangeListener;
    protected Handler mHandler;

    public RoomAdapter(IMirrorTalkieAction driver) {
        this.mDriver = driver;
        this.vMapView = driver.getMapView();
        this.mAMap = driver.getAMap();
        // The driver must already have its AMap, because its projection is read here.
        this.mProjection = mAMap.getProjection();
        this.mCameraChangeListener = new AMapOnCameraChangeListener();
        // Each adapter gets its own handler, so remove cancels only this adapter's messages.
        this.mHandler = new Handler(this);
    }

    /**
     * Padding in pixels around fitted bounds, converted from dp. Landscape uses 20 left, 60 top,
     * 60 right and 20 bottom; portrait uses a top of 120, or 60 while navigating. At a density of
     * 3, 120 dp becomes 360 px.
     */
    Rect getMapPadding() {
        Rect rect = new Rect();
        DisplayMetrics dm = mDriver.getContext().getResources().getDisplayMetrics();
        final boolean isLand = OrientationManager.get().isLand(mDriver.getContext());
        if (isLand) {
            rect.left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
            rect.top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, dm);
            rect.right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, dm);
            rect.bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
        } else {
            rect.left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
            if (NaviDataManager.isOnNavigation())
                rect.top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, dm);
            else
                rect.top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, dm);
            rect.right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, dm);
            rect.bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
        }
        return rect;
    }

    public Location getCurrentLocation() {
        // The navigation position wins when navigation is enabled and has a coordinate. Otherwise
        // the general location provider is used, and null comes back when neither has a fix.
        if (NaviBridge.getImpl().enableNavi()) {
            AMapNaviLocation naviLocation = NaviDataManager.get().getCurrentLocation();
            if (naviLocation != null) {
                NaviLatLng naviLatLng = naviLocation.getCoord();
                if (naviLatLng != null) {
                    // Only latitude, longitude and bearing are filled in; other fields keep their
                    // Location defaults.
                    Location location = new Location(LocationManager.GPS_PROVIDER);
                    location.setLatitude(naviLatLng.getLatitude());
                    location.setLongitude(naviLatLng.getLongitude());
                    location.setBearing(naviLocation.getBearing());
                    return location;
                }
            }
        }
        LocationInfo info = LocationProviderProxy.get().getCurrentLocation();
        Location location = null;
        if (info != null) {
            location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(info.latitude);
            location.setLongitude(info.longitude);
            location.setBearing(info.angle);
        }
        return location;
    }

    public void init(IRoom room, boolean showAll) {
        this.room = room;
        // Report frequency is in seconds, so 5 becomes 5000 ms.
        this.UPDATE_MARKER_INTERVAL_TIME = room.getLocationReportFreq() * 1000;
    }

    void onSeeAllClick2(boolean callback) {}

    abstract List<IUser> onMarkerClick(Marker marker);

    void refresh() {}

    void onMarkerTimer() {}

    void onAroundUpdate(boolean showAll) {}

    void remove() {
        // Passing null removes every message and callback on this handler, including pending timer
        // and update requests.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (isSetCameraChangeListener) {
            isSetCameraChangeListener = false;
            mAMap.setOnCameraChangeListener(null);
        }
        // Forgetting the last camera position makes the next camera stop always refresh.
        mCameraChangeListener.clearRecord();
    }

    void onAddUser(IUser user) {}

    void onRemoveUser(IUser user) {}

    void onUpdateUser(IUser user) {}

    void onRoomAroundResp(IRoomAroundInfo around) {}

    void onRoomAroundRespError() {}

    protected class AMapOnCameraChangeListener implements AMap.OnCameraChangeListener {

        /**
         * Last camera position that led to a refresh.
         */
        private CameraRecord lastRecord;

        void clearRecord() {
            lastRecord = null;
        }

        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
        }

        @Override
        public void onCameraChangeFinish(CameraPosition cameraPosition) {
            // Refreshes once per distinct camera stop; a stop that CameraRecord.compare matches
            // with the last recorded one is ignored.
            if (cameraPosition == null) {
                return;
            }
            CameraRecord record = new CameraRecord(cameraPosition);
            if (lastRecord != null && lastRecord.compare(record)) {
                return;
            }
            lastRecord = record;
            refresh();
        }
    }

    /**
     * Dispatches the three message codes to the adapter held through mWeakReferenceInstance, and
     * does nothing once that yields null.
     */
    static class Handler extends WeakReferenceHandler<RoomAdapter> {
        public Handler(RoomAdapter resource) {
            super(resource);
        }

        public static final int MSG_MARKER_TIMER = 1;
        public static final int MSG_AROUND_TIME = 2;
        public static final int MSG_SET_CAMERA_LISTENER = 3;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RoomAdapter adapter = mWeakReferenceInstance.get();
            if (adapter != null) {
                switch (msg.what) {
                    case MSG_MARKER_TIMER:
                        adapter.onMarkerTimer();
                        break;
                    case MSG_AROUND_TIME:
                        // Timed around updates always ask for the visible area, never the whole
                        // room.
                        adapter.onAroundUpdate(false);
                        break;
                    case MSG_SET_CAMERA_LISTENER:
                        // Attaches the listener at most once, even if several of these messages
                        // are queued.
                        if (!adapter.isSetCameraChangeListener) {
                            adapter.mAMap.setOnCameraChangeListener(adapter.mCameraChangeListener);
                            adapter.isSetCameraChangeListener = true;
                        }
                        break;
                }
            }
        }
    }
}
