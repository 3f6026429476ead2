/*
 * Keeps other online room members with valid coordinates in a map keyed by user id, and draws them
 * as clustered markers over a fixed grid of screen cells. init builds the grid from the current
 * map view size, loads members and asks the handler to attach the camera listener. User add,
 * remove and update events change the map and redraw, updates at a throttled rate, and each
 * distinct camera stop redraws through the base listener. refresh projects every stored user to a
 * screen point, puts it in the first cell that contains that point, then has every cell draw
 * itself. remove wipes the grid and the users, so init must run again before markers reappear.
 */
package net.fennora.sytaren.navi.layer.helper;

import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;

import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;

public class PrivateRoomAdapter extends RoomAdapter {

    /**
     * Members shown on the map, keyed by user id so a repeated add or update replaces the earlier
     * entry instead of duplicating it.
     */
    private ConcurrentMap<String, IUser> users;
    /**
     * One cluster marker per grid cell, created in init and reused by every refresh.
     */
    private Set<MultiUserMarker> markers;
    /**
     * Time of the last redraw run by onRefresh, used to throttle update-driven redraws.
     */
    private long lastRefreshTime;

    PrivateRoomAdapter(IMirrorTalkieAction driver) {
        super(driver);
        this.markers = Collections.synchronizedSet(new HashSet<MultiUserMarker>());
        this.users = new ConcurrentHashMap<>();
    }

    /**
     * Fits the camera so every stored user and the current position are visible inside
     * getMapPadding. It does nothing when no users are stored or no current location is known, and
     * it calls onPreSeeAll on the driver just before moving.
     */
    private void fitCameraToUsers() {
        LatLngBounds.Builder builder = null;
        if (users.size() > 0) {
            builder = LatLngBounds.builder();
            for (IUser company : users.values()) {
                if (company != null) {
                    LatLng latLng = new LatLng(company.getLatitude(), company.getLongitude());
                    builder.include(latLng);
                }
            }
        }
        if (builder == null) {
            return;
        }
        Location location = getCurrentLocation();
        if (location == null) {
            return;
        }
        mDriver.onPreSeeAll();
        LatLngBounds bounds = builder
                .include(new LatLng(location.getLatitude(), location.getLongitude())).build();
        Rect padding = getMapPadding();
        CameraUpdate cu = CameraUpdateFactory.newLatLngBoundsRect(bounds, padding.left, padding.right, padding.top, padding.bottom);
        mAMap.moveCamera(cu);
    }

    @Override
    void onSeeAllClick2(boolean callback) {
        // A true callback skips the camera move, so only the marker redraw happens.
        if (!callback) {
            fitCameraToUsers();
        }
        L.d(TAG, "onSeeAllClick()");
        refresh();
    }

    @Override
    void onMarkerTimer() {
        // Reschedules itself every UPDATE_MARKER_INTERVAL_TIME ms; with an interval of 0 the loop
        // stops after this run.
        refresh();
        if (UPDATE_MARKER_INTERVAL_TIME != 0)
            mHandler.sendEmptyMessageDelayed(Handler.MSG_MARKER_TIMER, UPDATE_MARKER_INTERVAL_TIME);
    }


    @Override
    public void init(IRoom room, boolean showAll) {
        super.init(room, showAll);
        // Drops markers, users and pending handler messages from any earlier init before the new
        // grid is built.
        remove();
        final View mapView = vMapView;
        if (mapView != null) {
            // Split the map view into a grid; each cell clusters the users inside it
            boolean portrait = !OrientationManager.get().isLand(mapView.getContext());
            // Portrait gives 6 rows by 9 columns and landscape 9 by 6, so there are 54 cells
            // either way. Integer division leaves the remainder uncovered: a 1085 by 1920 portrait
            // view gets cells of 120 by 320 px, so its rightmost 5 px fall in no cell. A view that
            // has not been laid out yet has size 0, so every cell is empty.
            int cell_row_33 = portrait ? 6 : 9;
            int cell_column_33 = portrait ? 9 : 6;
            int w = mapView.getWidth(), h = mapView.getHeight();
            int w_33 = w / cell_column_33, h_33 = h / cell_row_33;
            for (int row = 0; row < cell_row_33; row++) {
                for (int column = 0; column < cell_column_33; column++) {
                    int top = row * h_33, left = column * w_33;
                    Rect rect = new Rect(left, top, left + w_33, top + h_33);
                    MultiUserMarker multiUserMarker = new MultiUserMarker(mDriver.getContext(), rect);
                    markers.add(multiUserMarker);
                }
            }
        }
        // Without a map view no grid exists, and members are then not loaded at all.
        if (markers.size() > 0) {
            List<IUser> members = room.getOnlineUsers();
            // Even with nobody online, the camera listener is still attached so later camera moves
            // trigger refresh.
            if (members.isEmpty()) {
                if (!isSetCameraChangeListener && mHandler != null) {
                    mHandler.sendEmptyMessage(Handler.MSG_SET_CAMERA_LISTENER);
                }
                return;
            }
            String userId = Accounts.getUserId(mDriver.getContext());
            for (IUser member : members) {
                if (member == null) continue;
                // Skips the signed-in user, comparing ids only when an id is known.
                if (!TextUtils.isEmpty(userId) && userId.equals(member.getId())) continue;
                if (!isValidLocation(member)) continue;
                users.put(member.getId(), member);
            }
            if (!isSetCameraChangeListener && mHandler != null) {
                mHandler.sendEmptyMessage(Handler.MSG_SET_CAMERA_LISTENER);
            }
            // The automatic fit runs only for that exact driver class, and only when at least one
            // member passed the filters.
            if (users.size() > 0 && showAll
                    && "net.fennora.sytaren.navi.layer.driver.MirrorTalkieDriver".equals(mDriver.getClass().getName()))
                fitCameraToUsers();
        }
    }

    @Override
    public synchronized void onAddUser(IUser user) {
        // Self is never shown; a valid location stores the user and redraws at once, without the
        // throttle used by onUpdateUser.
        if (user.isSelf()) {
            L.w(TAG, "onAddUser() return because user is self");
            return;
        }
        L.d(TAG, "onAddUser()->user:" + user);
        if (isValidLocation(user)) {
            users.put(user.getId(), user);
            refresh();
        }
    }

    @Override
    public final List<IUser> onMarkerClick(Marker marker) {
        // Finds the cell whose drawn marker is the clicked one and returns its users; null when no
        // cell owns it.
        for (MultiUserMarker multiUserMarker : markers) {
            Marker m = multiUserMarker.getMarker();
            if (m == null) continue;
            if (m.equals(marker)) {
                return multiUserMarker.getUsers();
            }
        }
        return null;
    }

    @Override
    public synchronized void onRemoveUser(IUser user) {
        L.p(TAG, "onRemoveUser()->user:" + user);
        // Removal redraws at once; a null user changes nothing.
        if (user != null) {
            users.remove(user.getId());
            refresh();
        }
    }

    @Override
    public synchronized void onUpdateUser(IUser user) {
        L.p(TAG, "onUpdateUser()->user:" + user);
        // isValidLocation also rejects null, so a null user is dropped there. Updates go through
        // onRefresh, so frequent location reports redraw at most once per interval.
        if (user != null && user.isSelf()) {
            return;
        }
        if (isValidLocation(user)) {
            users.put(user.getId(), user);
            onRefresh();
        }
    }

    /**
     * Throttles redraws to one per UPDATE_MARKER_INTERVAL_TIME ms. With an interval of 5000, an
     * update 3000 ms after the last redraw only stores the user, while one at 5000 ms or later
     * redraws and becomes the new reference time. An interval of 0 turns these redraws off.
     */
    protected final void onRefresh() {
        if (UPDATE_MARKER_INTERVAL_TIME == 0) {
            return;
        }
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (now - lastRefreshTime >= UPDATE_MARKER_INTERVAL_TIME) {
                lastRefreshTime = now;
                refresh();
            }
        }
    }

    @Override
    public void refresh() {
        L.d(TAG, "refresh()");
        // Clears every cell first so users that moved or left do not stay in their old cells.
        for (MultiUserMarker multiUserMarker : markers) {
            if (multiUserMarker == null) continue;
            multiUserMarker.remove();
        }
        for (IUser company : users.values()) {
            IUser user = null;
            if (company != null) {
                double latitude = company.getLatitude();
                double longitude = company.getLongitude();
                if (latitude != 0 && longitude != 0
                        && longitude <= 180 && longitude >= -180
                        && latitude <= 90 && latitude >= -90) {
                    // Users are projected only while the map reports it is loaded; otherwise they
                    // are left out of every cell for this pass.
                    if (mDriver.isMapLoaded()) {
                        company.setPoint(mProjection.toScreenLocation(new LatLng(latitude, longitude)));
                        user = company;
                    }
                }
            }
            if (user == null) continue;
            Point point = user.getPoint();
            MultiUserMarker multiUserMarker = null;
            if (point != null)
                for (MultiUserMarker m : markers) {
                    if (m.contains(point)) {
                        multiUserMarker = m;
                        break;
                    }
                }
            if (multiUserMarker != null)
                multiUserMarker.add(user);
        }
        // add2Map is called on every cell, whatever it holds after this pass.
        for (Object marker : markers) {
            if (marker == null) continue;
            ((MultiUserMarker) marker).add2Map(mAMap);
        }
    }

    @Override
    public void remove() {
        super.remove();
        L.ps(TAG, "remove()");
        // Clears the drawn cells before emptying the set and the users; super.remove has already
        // dropped pending handler messages and detached the camera listener.
        for (MultiUserMarker markers : markers) {
            if (markers == null) continue;
            markers.remove();
        }
        markers.clear();
        users.clear();
    }

    /**
     * Accepts only coordinates within ±90 latitude and ±180 longitude where neither value is
     * exactly 0, so a user at (0, 12.5) is rejected; null users are rejected too.
     */
    private static boolean isValidLocation(IUser member) {
        if (member != null) {
            double latitude = member.getLatitude();
            double longitude = member.getLongitude();
            if (latitude != 0 && longitude != 0
                    && longitude <= 180 && longitude >= -180
                    && latitude <= 90 && latitude >= -90) {
                return true;
            }
        }
        return false;
    }
}
