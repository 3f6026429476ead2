/*
 * Presents the IM room list: it reads rooms and the current room from ImDispatcher, starts and
 * stops the dispatcher's timed room-list refresh, and passes room, online, offline, leave and
 * member events to ImMainView. A SafeImCallback registered in the constructor receives the
 * dispatcher's responses until onViewDestroy unregisters it and stops the timer. needRefresh is
 * true after construction, after loadPageData and after destroy, and is cleared each time a list
 * is delivered, so only the first list after loading carries true. currentRoom caches the
 * dispatcher's current room; going online to the cached room returns to the map through backToMap
 * and sends no request.
 */
package net.fennora.sytaren.im.presenter;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MapSwitchManager;
import net.fennora.sytaren.common.field.Motion;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomSnapshot;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.fragment.SelectGroupFragment;
import net.fennora.sytaren.im.model.ImMainModel;
import net.fennora.sytaren.im.view.i.ImMainView;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

public class ImMainPresenter {


    private BaseActivity activity;
    private static final String TAG = "ImMainPresenter";
    private ImMainView view;
    private ImMainModel model;
    /**
     * Passed to onLoadRoomsSuccess and reset to false right after each successful delivery, so
     * later lists in the same session carry false.
     */
    private boolean needRefresh;
    /**
     * Cached current room; null means not online in any room, which the callbacks pass to the view
     * as an empty id.
     */
    private IRoom currentRoom;

    public ImMainPresenter(BaseActivity activityc, ImMainView view) {
        this.activity = activityc;
        this.view = view;
        this.model = new ImMainModel();
        needRefresh = true;
        registerCallback();
    }

    public void setFrom(String from) {
    }

    private void registerCallback() {
        ImDispatcher.get().registeImCallback(imCallback);
    }

    private SafeImCallback imCallback = new SafeImCallback() {
        @Override
        public void onSelfKickedNtf() {
            // After a kick the list is rebuilt from the dispatcher's cached rooms, always with
            // refresh false.
            currentRoom = ImDispatcher.get().getCurrentRoom();
            String currentRoomId;
            if (currentRoom == null) {
                currentRoomId = "";
            } else {
                currentRoomId = currentRoom.getId();
            }
            view.onLoadRoomsSuccess(ImDispatcher.get().getAllRooms(), currentRoomId, false);
        }

        @Override
        public void onRoomListInfo(IResult result, List<IRoomSnapshot> rooms) {
            // A failed result is ignored; only an ok result updates the view.
            if (result.isOk()) {
                if (rooms != null && !rooms.isEmpty()) {
                    currentRoom = ImDispatcher.get().getCurrentRoom();
                    String currentRoomId;
                    if (currentRoom == null) {
                        currentRoomId = "";
                    } else {
                        currentRoomId = currentRoom.getId();
                    }
                    view.onLoadRoomsSuccess(rooms, currentRoomId, needRefresh);
                    needRefresh = false;
                } else {
                    view.onLoadRoomsNull();
                    // An empty list stops the timed refresh, so the empty state stays until
                    // loadPageData starts the timer again.
                    ImDispatcher.get().timerRefreshRoomList(false);
                }
            }
        }

        @Override
        public void onLeaveRoom(IResult result, String roomId, String userId) {
            view.onDismissProgressDialog();
            // A result with errCode -8 is handled like success, so the view still removes the
            // user; any other failure only shows a toast.
            if (!result.isOk() && result.errCode != -8) {
                model.toastResult(result);
            } else {
                view.onLeaveRoomResp(userId);
            }
        }

        @Override
        public void onSelfOnline(IResult result, IRoom room, int type) {
            view.onDismissProgressDialog();
            // 上线结果回调
            BaseFragment topFragment = ActivityBridge.getImpl().getTopFragment();
            // Acts only when the top fragment's tag is "ImMainNewFragment"; otherwise nothing
            // happens beyond closing the dialog.
            if (topFragment != null && "ImMainNewFragment".equals(topFragment.getTag())) {
                if (result.isOk()) {
                    // Both onOnlineRoom overloads call online with type 1, so a successful join
                    // started here goes back to the map; other types update the online state and
                    // redraw the list with the new room as current.
                    if(type == 1) {
                        backToMap();
                    }else{
                        if (room != null) {
                            view.onUpdateOnlineState(room);
                            view.onLoadRoomsSuccess(ImDispatcher.get().getAllRooms(), room.getId(), needRefresh);
                            needRefresh = false;
                        }
                    }
                } else {
                    // Failures are shown only for type 1 requests; other types fail without a
                    // message.
                    if(type == 1) {
                        model.toastResult(result);
                    }
                }
            }
        }

        @Override
        public void onSelfOffline(IResult result, boolean isDelete) {
            view.onDismissProgressDialog();
            if (result.isOk()) {
                // Clearing the cache means the next onOnlineRoom call sends a request instead of
                // taking the back-to-map shortcut.
                currentRoom = null;
                view.onUpdateOnlineState(null);
                if (isDelete) {
                    model.toastHintText(R.string.im_offline_room_success);
                }
            } else {
                model.toastResult(result);
            }
        }

        @Override
        public void onCanInviteRoomListResp(IResult result, String userId, List<IRoomSnapshot> rooms) {
            if(result.isOk()){
                BaseFragment topFragment = ActivityBridge.getImpl().getTopFragment();
                // This check compares the class simple name, while onSelfOnline compares the
                // fragment tag.
                if (topFragment != null && "ImMainNewFragment".equals(topFragment.getClass().getSimpleName())) {
                    if(rooms != null && !rooms.isEmpty()){
                        // 1.显示选择someone所在的易显群聊界面
                        Bundle bundle = new Bundle();
                        bundle.putString("userId",userId);
                        // The cast only checks at runtime that the list is an ArrayList; its
                        // elements must be Parcelable for the Bundle to hold them.
                        bundle.putParcelableArrayList("rooms", (ArrayList<? extends Parcelable>) rooms);
                        ActivityBridge.getImpl().addFragment(new SelectGroupFragment(), bundle);

                    }else{
                        // 2.提示无可邀请群聊
                        model.toastHintText(R.string.no_has_select_group);
                    }
                }
            }else{
                L.p(TAG, "onCanInviteRoomListResp result:"+result);
            }
        }

        @Override
        public void onChangeRoomNameResp(IResult result, String roomId, String roomName) {
            // The result is not checked; the list is rebuilt from the dispatcher's cache, and a
            // null or empty cache leads to no view call.
            List<IRoomSnapshot> rooms = ImDispatcher.get().getAllRooms();
            if (rooms != null && !rooms.isEmpty()) {
                currentRoom = ImDispatcher.get().getCurrentRoom();
                String currentRoomId;
                if (currentRoom == null) {
                    currentRoomId = "";
                } else {
                    currentRoomId = currentRoom.getId();
                }
                view.onLoadRoomsSuccess(rooms, currentRoomId, needRefresh);
                needRefresh = false;
            }
        }

        @Override
        public void onMemberJoined(IUser user, int roomId, int dev,IRoom currentRoom) {
            // Only private-type rooms trigger a member refresh; the currentRoom parameter hides
            // the field of the same name.
            if (currentRoom != null && currentRoom.isPrivateType()) {
                if (view != null)
                    view.onRoomMemberChanged(currentRoom);
            }
        }

        @Override
        public void onMemberOnline(IUser user, int roomId, int dev,IRoom currentRoom) {
            if (currentRoom != null && currentRoom.isPrivateType()) {
                if (view != null)
                    view.onRoomMemberChanged(currentRoom);
            }
        }

        @Override
        public void onMemberOffline(IUser user, int roomId, int type,IRoom currentRoom) {
            if (currentRoom != null && currentRoom.isPrivateType()) {
                if (view != null)
                    view.onRoomMemberChanged(currentRoom);
            }
        }

        @Override
        public void onMemberLeft(IUser user, int roomId, int type,IRoom currentRoom) {
            if (currentRoom != null && currentRoom.isPrivateType()) {
                if (view != null)
                    view.onRoomMemberChanged(currentRoom);
            }
        }
    };


    /**
     * 加载房间信息
     */
    public void loadPageData() {
        // Without a network the view gets a failure and the refresh timer is not started.
        if (NetUtils.isOpenNetWork(activity)) {
            currentRoom = ImDispatcher.get().getCurrentRoom();
            // With no store, nothing is shown and the timer is not started, so the view gets no
            // callback.
            if (ImDispatcher.get().getStore() != null) {
                List<IRoomSnapshot> rooms = ImDispatcher.get().getAllRooms();
                // Reset so the first list shown after this call, whether from the cache here or
                // later in onRoomListInfo, carries refresh true.
                needRefresh = true;
                if (rooms != null && !rooms.isEmpty()) {
                    String roomId;
                    if (currentRoom == null) {
                        roomId = "";
                    } else {
                        roomId = currentRoom.getId();
                    }
                    view.onLoadRoomsSuccess(rooms, roomId, needRefresh);
                    needRefresh = false;
                } else {
                    // With no cached rooms a loading state is shown; the timer's responses then
                    // arrive in onRoomListInfo.
                    view.onStartLoadRooms();
                }

                ImDispatcher.get().timerRefreshRoomList(true);
            }
        } else {
            view.onLoadRoomsFailure();
        }
    }

    /**
     * 离开房间
     */
    public void onDeleteClick(IRoomSnapshot room) {
        // The progress dialog is dismissed in onLeaveRoom, whatever the result.
        view.onShowProgressDialog(ImMainView.ProgressType.LEAVE);
        ImDispatcher.get().leaveRoom(room.getId());
    }

    /**
     * 上线房间
     */
    public void onOnlineRoom(String roomId) {
        // If the cached room has the same id, e.g. both "A", the user goes straight to the map and
        // no online request is sent.
        if (currentRoom != null && currentRoom.getId().equals(roomId)) {
            backToMap();
            return;
        }
        view.onShowProgressDialog(ImMainView.ProgressType.ONLINE);
        ImDispatcher.get().online(roomId, 1);
    }


    /**
     * 上线房间
     */
    public void onOnlineRoom(IRoomSnapshot room, boolean fromList, boolean fromVip) {
        // Analytics are recorded only for clicks from the list; fromVip picks which event is sent.
        if (!fromVip) {
            if(fromList) {
                MobclickAgent.onAction(NewMotion.GLOBAL_WRC_CLICK, Motion.IM_ROOM_LIST_JOIN_ROOM_F.toString());
            }
        }else{
            if(fromList) {
                MobclickAgent.onAction(NewMotion.GLOBAL_WRC_CLICK, Motion.IM_LIST_VIP_ENTER_F.toString());
            }
        }

        if (currentRoom != null && currentRoom.getId().equals(room.getId())) {
            backToMap();
            // The id is saved under "current_room_id" only on this already-online path, not after
            // a new join.
            SpUtil.put(activity, "current_room_id", room.getId());
            return;
        }
        view.onShowProgressDialog(ImMainView.ProgressType.ONLINE);
        ImDispatcher.get().online(room.getId(), 1);
    }

    public void onViewDestroy() {
        // Stops the timer and unregisters the callback, and resets needRefresh so a later load
        // starts with refresh true.
        ImDispatcher.get().timerRefreshRoomList(false);
        ImDispatcher.get().unRegisteImCallback(imCallback);
        needRefresh = true;
    }

    private void backToMap() {
        FragmentManager fm = activity.getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        L.p(TAG, "count:" + count);
        // Only the bottom entry, index 0, is checked to decide how to reach the map.
        if (count >= 1) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(0);
            String name = entry.getName();
            L.p(TAG, "bottom:" + name);
            // Popping to the bottom entry with flags 0 keeps that entry, so a stack [AMapFragment,
            // X, Y] becomes [AMapFragment]; any exception is logged and swallowed.
            if (name != null && "AMapFragment".equals(name)) { // 弹出地图界面
                try {
                    fm.popBackStackImmediate(name, 0);
                } catch (Exception e) {
                    L.e(TAG, e);
                }
            } else {
                // When the bottom entry is not the map, or the stack is empty, MapSwitchManager
                // switches to the map.
                MapSwitchManager.get().toMap();
            }
        } else {
            MapSwitchManager.get().toMap();
        }
    }

}
