/*
 * Drives an invite screen: it fetches the friend list over HTTP, and rooms and invitable users
 * through ImDispatcher, filters them with InviteFriendModel and reports each outcome to
 * ImInviteFriendView. The constructor registers a SafeImCallback with ImDispatcher, and all IM
 * responses reach the presenter through it until onViewDestroy unregisters it. setRoomId should
 * come before loading rooms, searching or inviting, since roomId is sent with those requests and
 * used to filter rooms. friendsLoaded and roomsLoaded make loadFriends and loadFennoraMembers()
 * stop sending requests once a load has succeeded.
 */
package net.fennora.sytaren.im.presenter;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.api.FriendList;
import net.fennora.sytaren.common.httpapi.model.FriendUser;
import net.fennora.sytaren.common.httpapi.response.FriendListResponse;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IFailureGroup;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.bean.Pagination;
import net.fennora.sytaren.im.model.InviteFriendModel;
import net.fennora.sytaren.im.view.i.ImInviteFriendView;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

public class ImInviteFriendPresenter {

    private BaseActivity activity;
    private static final String TAG = "ImInviteFriendPresenter";
    private ImInviteFriendView view;
    private InviteFriendModel model;
    /**
     * Set on the UI thread after any successful friend-list response, even one with no friends;
     * once true, loadFriends returns without a request.
     */
    private boolean friendsLoaded = false;
    /**
     * Set when either room-list callback receives a non-empty list, even if filtering then leaves
     * nothing to show; once true, loadFennoraMembers() does nothing.
     */
    private boolean roomsLoaded = false;

    /**
     * Target room for search, invite and room filtering; null until setRoomId is called.
     */
    private String roomId;

    public ImInviteFriendPresenter(BaseActivity activityc, ImInviteFriendView view) {
        this.activity = activityc;
        this.view = view;
        this.model = new InviteFriendModel();
        // Registering in the constructor keeps each instance subscribed until onViewDestroy
        // removes the callback.
        registeImCallback();
    }


    private void registeImCallback() {
        ImDispatcher.get().registeImCallback(imCallback);
    }

    private SafeImCallback imCallback = new SafeImCallback() {

        @Override
        public void onSelfKickedNtf() {
            view.onSelfKick();
        }

        @Override
        public void onRoomListResp(IResult result, List<IRoom> rooms) {
            // 加载易显成员回调
            if (result.isOk()) {
                // A null or empty list both lead to the empty state; a failed result produces no
                // view call at all.
                if (rooms != null && !rooms.isEmpty()) {
                    roomsLoaded = true;
                    view.onLoadFennoraMembersSuccess(rooms);
                } else {
                    view.onLoadFennoraMembersNull();
                }
            }
        }

        @Override
        public void onSearchUserResp(IResult result, Pagination page, List<IUser> users) {
            if (result.isOk()) {
                view.onSearchUserResp(users);
            } else {
                // A failed search still reports an empty list, so the view can replace earlier
                // results.
                List<IUser> userList = new ArrayList<>();
                view.onSearchUserResp(userList);
            }
        }

        // 易显成员邀请其他用户信息
        public void onCanInviteUserListResp(IResult result, IRoom room) {
            // Failed results are dropped without notifying the view.
            if (result.isOk()) {
                view.onInviteUserList(room);
            }
        }

        // 加载易显成员回调(新接口)
        public void onRoomListNewResp(IResult result, List<IRoom> rooms) {
            if (result.isOk()) {
                if (rooms != null && !rooms.isEmpty()) {
                    roomsLoaded = true;
                    // The model narrows the list against the stored roomId; if nothing is left,
                    // control falls through to the empty state, so a non-empty server list that
                    // filters to zero shows "none" while roomsLoaded stays true.
                    List<IRoom> resultList = model.getRoomListNewResp(rooms, roomId);

                    if (resultList != null && !resultList.isEmpty()) {
                        view.onLoadFennoraMembersSuccess(resultList);
                        return;
                    }
                }

                view.onLoadFennoraMembersNull();
            } else {
                view.onLoadFennoraMembersFailure();
            }
        }

        // 邀请用户
        public void onInviteUsersResp(IResult result, String roomId, String[] memberIds, List<String> groupIds, IFailureGroup failureGroup) {
            // The dialog opened by inviteFriend closes before the result is checked, so it closes
            // on success and on failure.
            SytarenDialogUtil.dismiss();
            if (result.isOk()) {
                // Passes the number of failed group invites, or 0 when no failure group is
                // returned.
                view.onInviteUsersSuccess(failureGroup != null ? failureGroup.getInviteFailureSize() : 0);
            } else {
                model.toastOrSpeechResult(result, false);
            }
        }
    };

    /**
     * 加载好友列表
     */
    public void loadFriends(List<IUser> inviteUsers) {
        if (friendsLoaded) return;
        // Without a network the view gets a failure at once and no request is sent.
        if (NetUtils.isOpenNetWork(activity)) {
            final FriendList friendList = new FriendList();
            friendList.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<FriendListResponse>() {

                @Override
                public void onFailure(Throwable e, String result) {
                    L.p(TAG, String.format("%s onFailure response:%s", friendList.getApiName(), result));
                    // View updates are posted through runOnUiThread, so they run on the UI thread
                    // whatever thread calls the listener.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.onLoadFriendListFailure();
                        }
                    });
                }

                @Override
                public void onSuccess(final FriendListResponse response, String jsonStr) {
                    L.p(TAG, String.format("%s onSuccess response:%s", friendList.getApiName(), jsonStr));
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            friendsLoaded = true;
                            List<FriendUser> friendListResponses = null;
                            if (response != null) {
                                friendListResponses = response.getFriends();
                            }

                            if (friendListResponses != null && !friendListResponses.isEmpty()) {
                                // Friends are filtered against the inviteUsers argument; an empty
                                // result after filtering gives onNoHasInviteFriends, which differs
                                // from onLoadFriendListNull for a server list that is missing or
                                // empty.
                                List<FriendUser> friendUsers = model.getResultList(inviteUsers, friendListResponses);
                                if (!friendUsers.isEmpty()) {
                                    view.onLoadFriendListSuccess(friendUsers);
                                } else {
                                    view.onNoHasInviteFriends();
                                }
                            } else {
                                view.onLoadFriendListNull();
                            }
                        }
                    });
                }
            });
            // The request goes out before the loading state is shown; only the listener callbacks
            // end that loading state.
            friendList.post();
            view.onStartLoadingFriendList();
        } else {
            view.onLoadFriendListFailure();
        }
    }

    // 加载易显成员 - 所有易显成员
    public void loadFennoraMembers() {
        if (roomsLoaded) return;
        if (NetUtils.isOpenNetWork(activity)) {
            // The answer comes back through onRoomListNewResp.
            ImDispatcher.get().roomListNew();
            view.onStartLoadingFennoraMembers();
        } else {
            view.onLoadFennoraMembersFailure();
        }
    }

    // 加载易显成员 - 某个房间支持邀请的成员
    public void loadFennoraMembers(String roomId) {
        // Sends both the argument and the stored roomId; the answer arrives in
        // onCanInviteUserListResp. Unlike the no-argument overload, there is no network check and
        // no roomsLoaded guard.
        ImDispatcher.get().userCanInviteUserList(roomId, this.roomId);
    }

    public void inviteFriend(List<FriendUser> selectedFriends, List<IUser> selectedMembers, List<IRoom> selectedRooms) {
        // The dialog is closed in onInviteUsersResp; the model merges the three selections into a
        // single invite for the stored roomId.
        SytarenDialogUtil.show();
        ImDispatcher.get().inviteUsers(roomId, model.getInviteUsers(selectedFriends, selectedMembers, selectedRooms));
    }

    public void onViewDestroy() {
        ImDispatcher.get().unRegisteImCallback(imCallback);
    }


    /**
     * 搜索好友
     *
     * @param condition 搜索条件
     */
    public void searchUser(String condition) {
        // TextUtils.isEmpty treats null and "" alike, so both show a hint and send no search.
        if (TextUtils.isEmpty(condition)) {
            model.toastHintText(R.string.please_input_search_content);
        } else {
            ImDispatcher.get().searchUser(roomId, condition);
        }
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
