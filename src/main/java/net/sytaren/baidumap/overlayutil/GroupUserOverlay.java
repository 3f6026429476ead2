/*
 * Shows each group member's avatar as a marker at the member's location, taking members from
 * GroupInfoManager. Avatars load asynchronously. Each marker is added to the map inside the load
 * callback and tracked in mOverlayList, with the member's user id in its extra Bundle.
 * mAddOverlaySet holds the ids whose load is in progress, so a member is not loaded twice at once.
 * onUpDateGroup moves existing markers to new locations, starts loads for members without one, and
 * then removes markers whose id matches no current member.
 */
package net.sytaren.baidumap.overlayutil;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sytaren.baidumap.model.GroupUserInfo;
import net.sytaren.baidumap.utils.GroupAvatarUtil;
import net.sytaren.baidumap.utils.GroupInfoManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;

/**
 * 用于显示群组成员头像的Marker
 */
public class GroupUserOverlay extends OverlayManager {

    private static final String TAG = "GroupUserOverlay";
    protected static final String EXTRA_KEY_NAME = "Name";

    /**
     * Holds user ids with an avatar load in flight; an id is added before the load starts and
     * removed in the callback whether or not the load succeeds.
     */
    protected CopyOnWriteArrayList<Long> mAddOverlaySet = new CopyOnWriteArrayList<>();

    public GroupUserOverlay(BaiduMap baiduMap) {
        super(baiduMap);
    }

    @Override
    public List<OverlayOptions> getOverlayOptions() {
        // The returned list stays empty, because markers are put on the map directly by the load
        // callbacks started here.
        List<OverlayOptions> overlayOptions = new ArrayList<>();
        List<GroupUserInfo> groupUserInfoList = GroupInfoManager.get().getGroupUserInfoList();
        for (GroupUserInfo groupUserInfo : groupUserInfoList) {
            addGroupUserOverlay(groupUserInfo);
        }
        return overlayOptions;
    }

    public void onUpDateGroup() {
        List<GroupUserInfo> groupUserInfoList = GroupInfoManager.get().getGroupUserInfoList();
        for (GroupUserInfo groupUserInfo : groupUserInfoList) {
            onUpDateGroup(groupUserInfo);
        }
        // The cleanup runs after the updates, so markers of members who left are removed; markers
        // still loading are not yet in mOverlayList and are not touched.
        clearGroupUserOverlay();
    }

    protected void addGroupUserOverlay(final GroupUserInfo groupUserInfo) {
        // Members with an empty avatar URL or no location get no marker.
        if (TextUtils.isEmpty(groupUserInfo.avatar) || groupUserInfo.location == null) {
            L.d(TAG, "addGroupUserOverlay:" + groupUserInfo.location);
            return;
        }
        if (mAddOverlaySet.contains(groupUserInfo.userId)) {
            return;
        }
        mAddOverlaySet.add(groupUserInfo.userId);
        // Loads asynchronously. If the callback never runs, the userId stays in mAddOverlaySet,
        // and later add attempts for that user are skipped.
        GroupAvatarUtil.getBitmap(MainApplication.getInstance(), groupUserInfo.avatar, (url, bitmap) -> {
            // On a failed load the id is released so a later call can try that member again.
            if (url == null || bitmap == null) {
                mAddOverlaySet.remove(groupUserInfo.userId);
                return;
            }
            L.d(TAG, "addGroupUserInfo:" + groupUserInfo);
            // The member's location becomes a LatLng, and the user id goes into the marker's
            // Bundle for later lookup.
            Overlay overlay = mBaiduMap.addOverlay(getGroupUserOverlayOptions(new LatLng(groupUserInfo.location.getLatitude(), groupUserInfo.location.getLongitude()), bitmap, groupUserInfo.userId));
            Marker marker = (Marker) overlay;
            if (marker != null) {
                marker.setPerspective(false);
            }
            // The overlay is tracked before the id is released, so there is no moment when a new
            // add attempt would find neither.
            mOverlayList.add(overlay);
            mAddOverlaySet.remove(groupUserInfo.userId);
        });
    }

    protected void onUpDateGroup(GroupUserInfo groupUserInfo) {
        Overlay overlay = getGroupUserOverlay(groupUserInfo);
        L.d(TAG, "overlay:" + overlay + "   groupUserInfo:" + groupUserInfo);
        if (groupUserInfo == null) {
            return;
        }
        // No marker yet: addGroupUserOverlay starts a load, and it returns at once if the location
        // is null. Marker present but location null: the marker is left where it is.
        if (!(overlay instanceof Marker) || groupUserInfo.location == null) {
            if (mOverlayList == null || mOverlayList.contains(overlay)) {
                return;
            }
            addGroupUserOverlay(groupUserInfo);
            return;
        }
        Marker marker = (Marker) overlay;
        marker.setPerspective(false);
        // An existing marker is moved in place rather than re-created, so its avatar is not loaded
        // again.
        marker.setPosition(new LatLng(groupUserInfo.location.getLatitude(), groupUserInfo.location.getLongitude()));
    }

    protected void clearGroupUserOverlay() {
        for (Overlay overlay : mOverlayList) {
            GroupUserInfo groupUserInfo = getGroupUserInfo(overlay);
            if (groupUserInfo == null) {
                // The marker is taken off the map and out of the list when its stored id matches
                // no current member.
                overlay.remove();
                mOverlayList.remove(overlay);
            }
        }
    }

    protected GroupUserInfo getGroupUserInfo(Overlay overlay) {
        List<GroupUserInfo> groupUserInfoList = GroupInfoManager.get().getGroupUserInfoList();
        for (GroupUserInfo groupUserInfo : groupUserInfoList) {
            Bundle bundle = overlay.getExtraInfo();
            // Bundle.getLong returns 0 when the key is absent, so an overlay with no stored id
            // would match a member whose userId is 0.
            if (bundle != null && bundle.getLong(EXTRA_KEY_NAME) == groupUserInfo.userId) {
                return groupUserInfo;
            }
        }
        return null;
    }

    protected OverlayOptions getGroupUserOverlayOptions(LatLng latLng, Bitmap bitmap, long userID) {
        Bundle b = new Bundle();
        // The user id is stored as a long under EXTRA_KEY_NAME; getGroupUserInfo and
        // getGroupUserOverlay read it back with that same key.
        b.putLong(EXTRA_KEY_NAME, userID);
        return new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bitmap)).extraInfo(b).position(latLng);
    }

    /**
     * Returns the first tracked Marker whose Bundle id equals the member's userId, or null if none
     * does.
     */
    protected Overlay getGroupUserOverlay(GroupUserInfo groupUserInfo) {
        for (Overlay overlay : mOverlayList) {
            if (!(overlay instanceof Marker)) {
                continue;
            }
            Bundle bundle = overlay.getExtraInfo();
            if (bundle == null) {
                continue;
            }
            if (bundle.getLong(EXTRA_KEY_NAME) == groupUserInfo.userId) {
                return overlay;
            }
        }
        return null;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only tracked markers with a Bundle reach onPoiClick, which returns false unless a
        // subclass overrides it.
        if (mOverlayList.contains(marker)) {
            Bundle bundle = marker.getExtraInfo();
            if (bundle != null) {
                return onPoiClick(marker);
            }
        }
        return false;
    }

    public boolean onPoiClick(Marker marker) {
        return false;
    }

    @Override
    public boolean onPolylineClick(Polyline polyline) {
        return false;
    }
}
