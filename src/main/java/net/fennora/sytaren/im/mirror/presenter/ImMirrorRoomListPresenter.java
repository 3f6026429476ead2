/*
 * Presenter that connects the mirror room-list view to ImDispatcher. The constructor registers one
 * SafeImCallback, and that callback turns room-list, create, rename, leave, membership, kick and
 * online/offline events into view updates, mostly by re-reading all rooms and the current room id
 * from the dispatcher. The user actions loadPageData, onDeleteClick and onOnlineRoom call into the
 * dispatcher, and onDeleteClick and onOnlineRoom show a progress dialog that onLeaveRoom and
 * onSelfOnline dismiss. onViewDestroy must be called when the view goes away, so that the callback
 * is unregistered and the room-list timer is turned off.
 */
package net.fennora.sytaren.im.mirror.presenter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.field.Motion;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.utils.PersonalInfoChangeManager;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomSnapshot;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.mirror.mirrorview.RoomListLayer;
import net.fennora.sytaren.im.view.i.ImMainMirrorView;
import net.fennora.sytaren.navi.layer.AMapLayer;
import net.fennora.sytaren.navi.layer.NaviLayer;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

public class ImMirrorRoomListPresenter {

    private Context context;
    private ImMainMirrorView view;
    /**
     * Cached current room, reassigned from the dispatcher by several callbacks and cleared on a
     * successful offline; sortIRoomSnapshot and onOnlineRoom read the dispatcher directly instead
     * of this field.
     */
    private IRoom currentRoom;

    public ImMirrorRoomListPresenter(Context context, ImMainMirrorView view){
        this.context = context;
        this.view = view;
        // Field initializers run before the constructor body, so imCallback is already built when
        // it is registered here.
        registerCallback();
    }

    private SafeImCallback imCallback = new SafeImCallback(){

        @Override
        public void onLeaveRoom(IResult result, String id, String roomName) {
            view.onDismissProgressDialog();
            // An errCode of -8, the code ImBaseModel maps to im_not_in_the_room, is accepted like
            // success, so the view still handles the leave; any other failure shows the raw result
            // text.
            if (result.isOk() || result.errCode == -8) {
                view.onLeaveRoomResp(roomName);
            } else {
                MToast.show(String.valueOf(result));
            }
        }

        @Override
        public void onCreateRoom(IResult r, IRoom room) {
            // The created room argument is not used for the view; the whole list is reloaded
            // instead, and a null or empty list leaves the view unchanged.
            super.onCreateRoom(r, room);
            List<IRoomSnapshot> list = ImDispatcher.get().getAllRooms();
            if(null == list || list.isEmpty()){
                return;
            }
            currentRoom = ImDispatcher.get().getCurrentRoom();
            // An empty id is passed to the view when there is no current room.
            String currentRoomId = "";
            if(null != currentRoom){
                currentRoomId = currentRoom.getId();
            }
            view.onLoadRoomsSuccess(list, currentRoomId);
        }

        @Override
        public void onChangeRoomNameResp(IResult result, String roomId, String roomName) {
            // The result and new name are not read; the list is refreshed the same way as in
            // onCreateRoom.
            List<IRoomSnapshot> list = ImDispatcher.get().getAllRooms();
            if(null == list || list.isEmpty()){
                return;
            }
            currentRoom = ImDispatcher.get().getCurrentRoom();
            String currentRoomId = "";
            if(null != currentRoom){
                currentRoomId = currentRoom.getId();
            }
            view.onLoadRoomsSuccess(list, currentRoomId);
        }

        @Override
        public void onMemberJoined(IUser user, int type, int count, IRoom room) {
            // Here and in the three member callbacks below, only private-type rooms are forwarded
            // to the view.
            if (null != room) {
                if (room.isPrivateType() && null != view) {
                    view.onRoomMemberChanged(room);
                }
            }
        }

        @Override
        public void onMemberLeft(IUser user, int type, int count, IRoom room) {
            if (null != room) {
                if (room.isPrivateType() && null != view) {
                    view.onRoomMemberChanged(room);
                }
            }
        }

        @Override
        public void onMemberOffline(IUser user, int type, int count, IRoom room) {
            if (null != room) {
                if (room.isPrivateType() && null != view) {
                    view.onRoomMemberChanged(room);
                }
            }
        }

        @Override
        public void onMemberOnline(IUser user, int type, int count, IRoom room) {
            if (null != room) {
                if (room.isPrivateType() && null != view) {
                    view.onRoomMemberChanged(room);
                }
            }
        }

        @Override
        public void onRoomListInfo(IResult r, List<IRoomSnapshot> roomSnapshotList) {
            // With rooms present, the list is shown with the current room id. A successful but
            // empty list shows the empty state and calls timerRefreshRoomList(false), the same
            // call onViewDestroy makes. A failed result only reports failure and does not touch
            // the timer.
            if (r.isOk()) {
                if (null != roomSnapshotList && !roomSnapshotList.isEmpty()) {
                    currentRoom = ImDispatcher.get().getCurrentRoom();
                    String currentRoomId = "";
                    if (null != currentRoom) {
                        currentRoomId = currentRoom.getId();
                    }
                    view.onLoadRoomsSuccess(roomSnapshotList, currentRoomId);
                }else {
                    view.onLoadRoomsNull();
                    ImDispatcher.get().timerRefreshRoomList(false);
                }
            }else{
                view.onLoadRoomsFailure();
            }
        }

        @Override
        public void onSelfOnline(IResult result, IRoom currentRoom, int type) {
            view.onDismissProgressDialog();
            // Nothing besides the dialog dismissal happens unless the room list layer is on top of
            // LayerManager.
            if(LayerManager.get().getTop() instanceof RoomListLayer) {
                if (result.isOk()) {
                    // Type 3 is the value onOnlineRoom passes to online(), so a successful join
                    // started from this list opens the talk screen. Other types refresh the online
                    // state and the list. On failure, only type 3 shows a toast.
                    if (type == 3) {
                        startTalkie();
                    } else {
                        if (null != currentRoom) {
                            view.onUpdateOnlineState(currentRoom);
                            view.onLoadRoomsSuccess(ImDispatcher.get().getAllRooms(),currentRoom.getId());
                        }
                    }
                }else{
                    if (type == 3) {
                        MToast.show(String.valueOf(result));
                    }
                }
            }
        }

        @Override
        public void onSelfOffline(IResult result, boolean toast) {
            view.onDismissProgressDialog();
            // On success the cache is cleared and the list is requested again, but only with an
            // open network and a signed-in user. SDK builds check for a stored user id; other
            // builds ask the login manager.
            if(result.isOk()) {
                currentRoom = null;
                view.onUpdateOnlineState(null);
                if(toast) {
                    MToast.show(R.string.im_offline_room_success);
                }
                if(Config.isSdk()) {
                    if (!TextUtils.isEmpty(Accounts.getUserId(MainApplication.getInstance()))&&
                            NetUtils.isOpenNetWork(context)) {
                        ImDispatcher.get().roomList();
                    }
                }else {
                    if (PersonalInfoChangeManager.get().isLogin() && NetUtils.isOpenNetWork(context)) {
                        ImDispatcher.get().roomList();
                    }
                }
            }else{
                MToast.show(String.valueOf(result));
            }
        }

        @Override
        public void onSelfKickedNtf() {
            // After a kick the list is redrawn against whatever room the dispatcher now reports as
            // current, or an empty id if there is none.
            currentRoom = ImDispatcher.get().getCurrentRoom();
            String currentRoomId = "";
            if(null != currentRoom){
                currentRoomId = currentRoom.getId();
            }
            view.onLoadRoomsSuccess(ImDispatcher.get().getAllRooms(),currentRoomId);
        }

    };

    private void registerCallback() {
        ImDispatcher.get().registeImCallback(imCallback);
    }

    /**
     * With direct start configured, this opens an AMapLayer with Type 5 and the DIRECT_START
     * extra. Otherwise it opens a NaviLayer when navigation is active, or else an AMapLayer with
     * Type 5. The dialog is dismissed at the end, so both callers leave it closed.
     */
    private void startTalkie() {
        if(KeyConfig.sdkConfig().isDirectStartTalkie()){
            Bundle bundle = new Bundle();
            bundle.putInt("Type", 5);
            bundle.putString("DIRECT_START", "ec_sdk_talk");
            LayerManager.get().add(new AMapLayer(), bundle);
        }else {
            if(NaviDataManager.isOnNavigation()) {
                LayerManager.get().add(new NaviLayer());
            }else{
                Bundle bundle = new Bundle();
                bundle.putInt("Type", 5);
                LayerManager.get().add(new AMapLayer(),bundle);
            }
        }
        view.onDismissProgressDialog();
    }

    public void onViewDestroy(){
        // The timer is turned off before unregistering, and after this the callback no longer
        // reaches the view.
        ImDispatcher.get().timerRefreshRoomList(false);
        ImDispatcher.get().unRegisteImCallback(imCallback);
    }

    public void loadPageData() {
        // In SDK builds, a closed network or an empty user id reports failure immediately. In
        // other builds a logged-out user gets no view call at all. In every other case loading is
        // shown and the timer is turned on.
        if(Config.isSdk()){
            if(!NetUtils.isOpenNetWork(context)||
                    TextUtils.isEmpty(Accounts.getUserId(MainApplication.getInstance()))){
                view.onLoadRoomsFailure();
                return;
            }
            view.onStartLoadRooms();
            ImDispatcher.get().timerRefreshRoomList(true);
        }else if(PersonalInfoChangeManager.get().isLogin()) {
            if(NetUtils.isOpenNetWork(context)){
                view.onStartLoadRooms();
                ImDispatcher.get().timerRefreshRoomList(true);
            }else{
                view.onLoadRoomsFailure();
            }
        }
    }

    public void onDeleteClick(String id) {
        // The dialog stays up until onLeaveRoom dismisses it.
        view.onShowProgressDialog();
        ImDispatcher.get().leaveRoom(id);
    }

    /**
     * isVip only chooses which analytics event is logged, and only when isClick is true; isOnline
     * is not read.
     */
    public void onOnlineRoom(String id,boolean isOnline,boolean isClick,boolean isVip) {
        if(!isVip) {
            if(isClick){
                MobclickAgent.onAction(NewMotion.GLOBAL_WRC_CLICK, Motion.IM_ROOM_LIST_JOIN_ROOM_F.toString());
            }
        }
        else{
            if(isClick){
                MobclickAgent.onAction(NewMotion.GLOBAL_WRC_CLICK, Motion.IM_LIST_VIP_ENTER_F.toString());
            }
        }
        IRoom current = ImDispatcher.get().getCurrentRoom();
        // If the requested room is already current, there is no network call: the talk screen
        // opens and the id is stored under current_room_id. Otherwise online(id, 3) is requested
        // and its outcome handled in onSelfOnline.
        if(null != current && current.getId().equals(id)){
            startTalkie();
            SpUtil.put(context,"current_room_id",id);
        }else {
            view.onShowProgressDialog();
            ImDispatcher.get().online(id, 3);
        }
    }

    /**
     * Moves the current room's snapshot to index 0 in place and keeps the order of the rest; for
     * example, [A, B, C] with C current becomes [C, A, B]. The scan runs from the end and stops at
     * the first match, so with repeated ids only the last one moves. Null snapshots and ids are
     * skipped. There is no change when there is no current room, the list is null, or nothing
     * matches.
     */
    public void sortIRoomSnapshot(List<IRoomSnapshot> roomSnapList) {
        IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
        if(null == currentRoom || null == roomSnapList){
            return;
        }
        IRoomSnapshot currentSnap = null;
        for(int i = roomSnapList.size() - 1;i >= 0;i--){
            IRoomSnapshot snap = roomSnapList.get(i);
            if(null != snap && null != snap.getId()){
                if(snap.getId().equals(currentRoom.getId())){
                    currentSnap = roomSnapList.remove(i);
                    break;
                }
            }
        }
        if(null != currentSnap){
            roomSnapList.add(0,currentSnap);
        }
    }

}
