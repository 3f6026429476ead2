/*
 * Holds the shared state of a group trip: the member list, the map cards shown for members, the
 * room name and id, and whether "see all" is on for the phone and for the mirror. One lazily
 * created instance is shared through get(). Registered listeners and BdSearchManager are told
 * about member changes, marker updates and see-all requests. Two self-reposting runnables on a
 * Handler repeat the see-all request every 5 seconds, and the start and stop methods control them.
 * Leaving a room saves a flag and then notifies EngineBaiduBridge.
 */
package net.sytaren.baidumap.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sytaren.baidumap.bridge.EngineBaiduBridge;
import net.sytaren.baidumap.inter.GroupInfoUserChangeListener;
import net.sytaren.baidumap.model.GroupUserInfo;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;

public class GroupInfoManager {

    public final static String IS_EXIT_BY_SHELF = "IS_EXIT_BY_SHELF_GROUP";
    private static final String TAG = "GroupInfoManager";
    public final static String GROUP_ROOM_ID = "GROUP_ROOM_ID";
    public static boolean isExitBySelf = false;
    /**
     * Volatile, so a thread that sees a non-null value from the unlocked check in get() also sees
     * the object fully constructed.
     */
    private static volatile GroupInfoManager mInstance;

    public static GroupInfoManager get() {
        if (mInstance == null) {
            synchronized (GroupInfoManager.class) {
                if (mInstance == null) {
                    mInstance = new GroupInfoManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Replaced as a whole by setGroupInfoList; getGroupCards reads it.
     */
    private CopyOnWriteArrayList<GroupUserInfo> mGroupUserInfoList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<GroupCard> mGroupList = new CopyOnWriteArrayList<>();
    private boolean seeAllOnPhone = false;
    private boolean seeAllOnMirror = false;
    private String roomName;
    private long roomId;
    /**
     * The no-argument Handler binds to the Looper of the thread that first calls get(), so both
     * repeating runnables run on that thread.
     */
    private final Handler handler = new Handler();


    /**
     * Being copy-on-write, each notify loop walks a snapshot, so adding or removing a listener
     * during a callback does not throw.
     */
    private CopyOnWriteArrayList<GroupInfoUserChangeListener> listener = new CopyOnWriteArrayList<>();
    private List<GroupCard> groupCardList = new ArrayList<>();

    public void setOnGroupListCallback(OnGroupListCallback mOnGroupListCallback) {
        L.d(TAG, "setOnGroupListCallback()");
        this.mOnGroupListCallback = mOnGroupListCallback;
    }

    public interface OnGroupListCallback{
        void onGroupListLoaded();
    }
    private OnGroupListCallback mOnGroupListCallback = null;

    /**
     * Stores the caller's list itself rather than a copy, so later changes the caller makes to it
     * show up here.
     */
    public synchronized void setGroupInfoList(CopyOnWriteArrayList<GroupUserInfo> mGroupUserInfoList){
        L.d(TAG, "setGroupInfoList size=" + mGroupUserInfoList.size());
        this.mGroupUserInfoList = mGroupUserInfoList;
    }

    /**
     * Posts the callback to the main thread through CBThreadPoolExecutor; does nothing if no
     * callback is set.
     */
    public void onGroupListLoaded(){
        if(mOnGroupListCallback != null){
            CBThreadPoolExecutor.runOnMainThread(() -> mOnGroupListCallback.onGroupListLoaded());
        }
    }

    public synchronized List<GroupUserInfo> getGroupUserInfoList() {
        return mGroupUserInfoList;
    }

    public List<GroupCard> getGroupList() {
        return mGroupList;
    }

    public void setGroupList(CopyOnWriteArrayList<GroupCard> mGroupList) {
        this.mGroupList = mGroupList;
    }

    /**
     * GroupCard does not override equals, so contains compares identity: two separate cards with
     * the same id are both added.
     */
    public void addGroupCard(GroupCard card){
        if(!mGroupList.contains(card))
            mGroupList.add(card);
    }

    public void removeGroupCard(GroupCard card){
        if(mGroupList.contains(card))
            mGroupList.remove(card);
    }

    public static class GroupCard{
        public String resIcon;
        public String resText;
        public Long id;
        public LatLng vLatLng;
    }

    /**
     * Removing any pending post first makes repeated calls restart the 5000 ms delay instead of
     * stacking several chains.
     */
    public void startOnphoneLooper() {
        L.d(TAG, "startOnphoneLooper()");
        handler.removeCallbacks(startOnPhoneLooper);
        handler.postDelayed(startOnPhoneLooper, 5000);
    }

    /**
     * Reposts itself only while seeAllOnPhone is true, so clearing the flag ends the chain after
     * the next tick even without stopOnPhoneLooper.
     */
    private final Runnable startOnPhoneLooper = new Runnable() {
        @Override
        public void run() {
            L.d(TAG, "seeAllOnPhone:" + seeAllOnPhone);
            if(seeAllOnPhone) {
                GroupInfoManager.get().seeAll(true);
                startOnphoneLooper();
            }
        }
    };

    /**
     * Reposts unconditionally, so only stopOnMirrorLooper ends this chain.
     */
    private final Runnable startOnMirrorLooper = new Runnable() {
        @Override
        public void run() {
            seeAll();
            startOnMirrorLooper();
        }

    };

    public void stopOnPhoneLooper(){
        L.d(TAG, "stopOnPhoneLooper()");
        handler.removeCallbacks(startOnPhoneLooper);
    }
    public void stopOnMirrorLooper(){
        L.d(TAG, "stopOnMirrorLooper()");
        handler.removeCallbacks(startOnMirrorLooper);
    }
    public void startOnMirrorLooper(){
        L.d(TAG, "startOnMirrorLooper()");
        handler.removeCallbacks(startOnMirrorLooper);
        handler.postDelayed(startOnMirrorLooper, 5000);
    }

    public boolean isSeeAllOnPhone() {
        return seeAllOnPhone;
    }

    public void setSeeAllOnPhone(boolean seeAllOnPhone) {
        this.seeAllOnPhone = seeAllOnPhone;
    }

    public boolean isSeeAllOnMirror() {
        return seeAllOnMirror;
    }

    public void setSeeAllOnMirror(boolean seeAllOnMirror) {
        this.seeAllOnMirror = seeAllOnMirror;
    }

    public void clearGroupCard(){
        mGroupList.clear();
    }

    /**
     * Maps each member's avatar to the icon, nickname to the text, userId to the id, and location
     * latitude and longitude to a LatLng.
     */
    private List<GroupCard> getGroupCards() {
        if(mGroupUserInfoList.size() > 0) {
            for (GroupUserInfo groupUserInfo : mGroupUserInfoList) {
                GroupCard card = new GroupCard();
                card.resIcon = groupUserInfo.avatar;
                card.resText = groupUserInfo.nickName;
                card.id = groupUserInfo.userId;
                card.vLatLng = new LatLng(groupUserInfo.location.getLatitude(), groupUserInfo.location.getLongitude());
            }
        }
        return groupCardList;
    }


    /**
     * Returns the drawable's own bitmap when it has one; otherwise it draws the drawable into a
     * new ARGB_8888 bitmap at its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) drawable;
            return bd.getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();

            int height = drawable.getIntrinsicHeight();
            // Non-positive sizes are raised to 1; a drawable with no intrinsic size (-1 by -1)
            // yields a 1x1 bitmap.
            Bitmap bitmap = Bitmap.createBitmap(width <= 0 ? 1 : width, height <= 0 ? 1 : height,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }

    public List<GroupInfoUserChangeListener> getListener() {
        return listener;
    }

    /**
     * The contains check keeps one registration per listener, so a repeated call does not cause
     * double notifications.
     */
    public final synchronized void setListener(GroupInfoUserChangeListener listener) {
        L.d(TAG, "listener:" + this.listener.contains(listener) + "   listener:" + listener);
        if(!this.listener.contains(listener)) {
            this.listener.add(listener);
        }
    }

    /**
     * BdSearchManager is updated first, then each listener is told in registration order.
     */
    public final synchronized void onGroupInfoChanged(){
        L.d(TAG, "onGroupInfoChanged()");
        BdSearchManager.get().onUpDateGroup();
        for (GroupInfoUserChangeListener changeListener : listener) {
            changeListener.onGroupUserChange();
        }
    }

    public synchronized void updateGroupMark(Location location, String headerUrl, long userId, boolean isLeader){
        L.d(TAG, "updateGroupMark()");
        BdSearchManager.get().onUpDateGroup();
        for (GroupInfoUserChangeListener changeListener : listener) {
            changeListener.updateGroupMark(location, headerUrl, userId, isLeader);
        }
    }

    /**
     * Goes to the listeners; the phone looper uses this form with needZoom true, while the
     * no-argument form goes to BdSearchManager and is used by the mirror looper.
     */
    public final void seeAll(boolean needZoom) {
        for (GroupInfoUserChangeListener changeListener : listener) {
            changeListener.seeAll(needZoom);
        }
    }

    public final void seeAll() {
        BdSearchManager.get().onSeeAllGroupMarkers(0, 0, 0, 0, 2);
    }

    public final void exitSeeAll() {
        BdSearchManager.get().onBackCarPosition(2);
    }

    public final void exitSeeAll(boolean needZoom) {
        for (GroupInfoUserChangeListener changeListener : listener) {
            changeListener.exitSeeAll(needZoom);
        }
    }

    /**
     * Saves isExitBySelf under IS_EXIT_BY_SHELF before calling the bridge, so the flag is already
     * stored when the bridge reacts.
     */
    public final void onExitRoom() {
        SpUtil.put(MainApplication.getInstance(), IS_EXIT_BY_SHELF, isExitBySelf);
        EngineBaiduBridge.getImpl().onMemberLeftBcst();
        EngineBaiduBridge.getImpl().onBackBtnClick(false);
    }

    public final void removeListener(GroupInfoUserChangeListener listener) {
        if (this.listener.contains(listener)) {
            this.listener.remove(listener);
        }
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public long getRoomId() {
        return roomId;
    }

    /**
     * Writes the id to preferences before updating the field.
     */
    public void setRoomId(long roomId) {
        SpUtil.put(MainApplication.getInstance(), GROUP_ROOM_ID, roomId);
        this.roomId = roomId;
    }
}
