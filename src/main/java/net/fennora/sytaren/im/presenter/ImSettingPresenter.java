/*
 * Drives a chat room's settings screen and keeps its view in step with the room. init stores the
 * room id, registers one SafeImCallback with ImDispatcher, and loads the room's details. The
 * details come either from the dispatcher's current room or from a request whose answer arrives in
 * onRoomInfo. showRoomInfo and updateNoticeStatus turn a room into view calls. Clicks open
 * fragments through ActivityBridge, open dialogs through VirtualDialogFactory, or send IM or HTTP
 * requests, and their results come back through the callback or through HTTP listeners. init must
 * be called before the other methods, and onViewDestroy unregisters the callback.
 */
package net.fennora.sytaren.im.presenter;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MapSwitchManager;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.dialog.StandardNoTitleDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.api.AddFriend;
import net.fennora.sytaren.common.httpapi.api.PassFriend;
import net.fennora.sytaren.common.httpapi.api.RefuseFriend;
import net.fennora.sytaren.common.httpapi.api.RemoveFriend;
import net.fennora.sytaren.common.httpapi.request.AddFriendRequest;
import net.fennora.sytaren.common.httpapi.request.PassFriendRequest;
import net.fennora.sytaren.common.httpapi.request.RefuseFriendRequest;
import net.fennora.sytaren.common.httpapi.request.RemoveFriendRequest;
import net.fennora.sytaren.common.httpapi.response.AddFriendResponse;
import net.fennora.sytaren.common.httpapi.response.RemoveFriendResponse;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomSnapshot;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.bean.Pagination;
import net.fennora.sytaren.im.bean.Permission;
import net.fennora.sytaren.im.constants.BeInvitedStatus;
import net.fennora.sytaren.im.fragment.CreateComplaintFragment;
import net.fennora.sytaren.im.fragment.EditRoomSettingNameFragment;
import net.fennora.sytaren.im.fragment.ImInviteFriendFragment;
import net.fennora.sytaren.im.fragment.ImNoticeFragment;
import net.fennora.sytaren.im.fragment.MemberManageFragment;
import net.fennora.sytaren.im.fragment.SelectGroupFragment;
import net.fennora.sytaren.im.model.ImBaseModel;
import net.fennora.sytaren.im.model.ImSettingModel;
import net.fennora.sytaren.im.utils.ImNoticeRemindUtil;
import net.fennora.sytaren.im.view.i.ImSettingView;
import net.fennora.sytaren.navi.dialog.TalkieShareDialog;
import net.fennora.sytaren.navi.dialog.TalkieUserDialog;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

public class ImSettingPresenter {

    private BaseActivity activity;
    private ImSettingView view;
    private ImSettingModel model;
    private TalkieUserDialog userDialog;
    /**
     * The last room passed to showRoomInfo; it stays null until details load, and the click
     * handlers below check it before reading its permission or self.
     */
    private IRoom room;
    private String roomId;
    private String title;
    private String destName;
    /**
     * Destination name and location from the last shown room, handed on to the map picker so it
     * can open on the current destination.
     */
    private String destLocation;
    /**
     * Id of the member chosen for "push to group"; it is set just before canInviteRoomList and
     * read when onCanInviteRoomListResp answers.
     */
    private String pendingUserId;
    /**
     * The room's notice update time as a string, set in updateNoticeStatus and saved as the read
     * record in onNoticeClick, so both sides of the later comparison use the same format.
     */
    private String noticeUpdateTime;
    /**
     * This one instance is registered in init and unregistered in onViewDestroy, so the same
     * reference must be used for both calls.
     */
    private SafeImCallback imCallback = new SafeImCallback() {
        @Override
        public void onSetNoticeResp(IResult result, String noticeRoomId, String noticeContent, int noticeType) {
            if (result.isOk()) {
                view.setNoticeContent(noticeContent);
            }
        }

        @Override
        public void onLeaveRoom(IResult result, String roomId, String content) {
            if (result.isOk()) {
                view.onLeaveRoomFinish();
            }
        }

        @Override public void onRoomUserListResp(IResult result, List<IUser> users, Pagination pagination) {
            if (result.isOk()) {

            }
        }

        @Override
        public void onRoomInfo(IResult result, IRoom room, boolean fromMemoryCache) {
            // Answers for other rooms are ignored. On success only non-memory-cache answers
            // repaint the screen. A failure is reported whatever the cache flag says.
            if (room != null && TextUtils.equals(room.getId(), roomId)) {
                if (result.isOk()) {
                    if (!fromMemoryCache) {
                        showRoomInfo(room);
                        view.onGetRoomDetailSuccess(title);
                    }
                } else {
                    view.onGetRoomDetailFailure();
                }
            }
        }

        @Override
        public void onSelfCloseLocationShare(IResult result, String roomId) {
            if (result.isOk()) {
                view.setLocationShare(false);
            }
        }

        @Override
        public void onSelfOpenLocationShare(IResult result, String roomId) {
            if (result.isOk()) {
                view.setLocationShare(true);
            }
        }

        @Override
        public void onChangeRoomNameResp(IResult result, String roomId, String name) {
            // The parameter shadows the field, so the field is reached through the outer instance
            // to filter by this screen's room.
            if (result.isOk() && TextUtils.equals(roomId, ImSettingPresenter.this.roomId)) {
                view.onChangeRoomNameFinish(name);
            }
        }

        @Override
        public void onSetAliasNameResp(IResult result, String roomId, String aliasName) {
            if (result.isOk() && TextUtils.equals(roomId, ImSettingPresenter.this.roomId)) {
                view.onChangeNickNameFinish(aliasName);
            }
        }

        @Override
        public void onChangeRoomDestinationFinish(IResult result) {
            if (result.isOk()) {
                // This callback carries no room, so the dispatcher's current room is shown again;
                // showRoomInfo returns at once if that is null.
                IRoom room = ImDispatcher.get().getCurrentRoom();
                showRoomInfo(room);
            }
        }

        @Override
        public void onMemberKickedBcst(IUser user, int kickType, int reason) {
            if (user != null) {
                view.onMemberKicked(user);
            }
        }

        @Override
        public void onSelfKickedNtf() {
            view.onSelfKick();
        }

        @Override
        public void onKickUserResp(IResult result, String kickedUserId, String roomId, IRoom room) {
            if (result.isOk()) {

            }
        }

        @Override
        public void onSelfOffline(IResult result, boolean isRegisterResponse) {
            // A successful self-offline closes the screen the same way as leaving the room.
            if (result.isOk()) {
                view.onLeaveRoomFinish();
            }
        }

        @Override
        public void onCanInviteRoomListResp(IResult result, String friendId, List<IRoomSnapshot> roomSnapshots) {
            if (result.isOk()) {
                BaseFragment currentFragment = ActivityBridge.getImpl().getTopFragment();
                // The response is dropped unless the top fragment's simple class name is exactly
                // "ImSettingFragment", so renaming that class would silently stop this path.
                if (currentFragment == null || !"ImSettingFragment".equals(currentFragment.getClass().getSimpleName()))
                    return;
                if (roomSnapshots != null && !roomSnapshots.isEmpty()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", pendingUserId);
                    // The cast requires the list to be an ArrayList at runtime. The member id
                    // saved in onPushGroupClick goes along with the rooms.
                    bundle.putParcelableArrayList("rooms", (ArrayList<? extends Parcelable>) roomSnapshots);
                    ActivityBridge.getImpl().addFragment(new SelectGroupFragment(), bundle);
                } else {
                    ImBaseModel.toastHintText(R.string.no_has_select_group);
                }
            } else {
                // A failed room list is only logged; the user sees nothing.
                L.p("ImSettingPresenter", "onCanInviteRoomListResp result:" + result);
            }
        }

        @Override
        public void onUserInfoResp(IResult result, IUser user) {
            if (result.isOk()) {
                BaseFragment currentFragment = ActivityBridge.getImpl().getTopFragment();
                // The same top-fragment check as above keeps the user dialog from appearing over
                // another screen.
                if (currentFragment == null || !"ImSettingFragment".equals(currentFragment.getClass().getSimpleName()))
                    return;
                showSingleUserDialog(user);
            }
        }

        @Override
        public void onParseNoticeFromRoomDetail(IResult result, IRoom room) {
            // Only the notice part is refreshed here, and only for this screen's room.
            if (result.isOk() && room != null && roomId.equals(room.getId())) {
                updateNoticeStatus(room);
            }
        }

        @Override
        public void onActiveRankingResp(IResult result, List<IUser> rankUsers) {
            if (result.isOk()) {

            }
        }
    };

    /**
     * The model is created here, but no callback is registered and no data loaded until init.
     */
    public ImSettingPresenter(BaseActivity activity, ImSettingView view) {
        this.activity = activity;
        this.view = view;
        this.model = new ImSettingModel();
    }

    /**
     * The room id is stored before the callback is registered, so the roomId filters in the
     * handlers are already in place when the first answers arrive.
     */
    public void init(String roomId, String title) {
        this.roomId = roomId;
        this.title = title;
        ImDispatcher.get().registeImCallback(imCallback);
        loadRoomDetail();
    }

    /**
     * If the dispatcher's current room is this room, it is shown at once and no request is sent.
     * Otherwise the view shows loading and roomDetail is requested, with the result arriving in
     * onRoomInfo. Without network the view shows failure, and retryClick runs this method again.
     */
    private void loadRoomDetail() {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        // The setting type follows whichever room is current, even before the id check below.
        if (room != null) view.setSettingType(room.isPrivateRoom());
        if (room != null && room.getId().equals(roomId)) {
            // only show when cached
            showRoomInfo(room);
        } else {
            if (NetUtils.isOpenNetWork(activity)) {
                view.onStartGetRoomDetail();
                ImDispatcher.get().roomDetail(roomId);
            } else {
                view.onGetRoomDetailFailure();
            }
        }
    }

    private void updateNoticeStatus(IRoom room) {
        // The stored record is the notice time saved the last time the user opened the notice page
        // for this room; it is empty if the page was never opened.
        String recordNoticeTime = ImNoticeRemindUtil.getNoticeTimeRecord(activity, room.getId());
        // Concatenation makes the time a string, so a missing record compares as empty and a
        // stored one compares as equal text.
        noticeUpdateTime = room.getNoticeUpdateTime() + "";
        String noticeContent = room.getNoticeContent();

        // Example: the content is "hi" and there is no record, so this is the first notice. With a
        // record of "100" and a room time of 200, "200" differs from "100", so the notice counts
        // as updated.
        boolean isReceiveFirstNotice = !TextUtils.isEmpty(noticeContent) && TextUtils.isEmpty(recordNoticeTime);
        boolean isNoticeContentUpdated = !TextUtils.isEmpty(recordNoticeTime) && !TextUtils.equals(noticeUpdateTime, recordNoticeTime);
        boolean isOwner = room.getSelf() != null && room.getSelf().isOwner();
        // The owner never gets the remind mark. Everyone else gets it for a first notice or a
        // changed time.
        if ((isReceiveFirstNotice || isNoticeContentUpdated) && !isOwner) {
            view.setNoticeRemindStatus(true);
        } else {
            view.setNoticeRemindStatus(false);
        }

        if (TextUtils.isEmpty(noticeContent)) {
            // An empty notice gets a different placeholder for the owner than for other members.
            view.setNoticeContent(isOwner ? activity.getString(R.string.im_group_no_notice_self)
                    : activity.getString(R.string.im_group_no_notice));
        } else {
            view.setNoticeContent(noticeContent);
        }
    }

    private void showRoomInfo(IRoom room) {
        if (room == null) return;
        // The room is stored first, so later clicks see the permission and self from this same
        // room.
        this.room = room;
        updateNoticeStatus(room);
        Permission permission = room.getPermission();
        IUser self = room.getSelf();
        String name = room.getName();
        // With edit permission an empty name shows a "click to edit" hint and the field is
        // enabled. Without it an empty name shows a "not allowed" text and the field is disabled.
        if (permission != null && permission.allowEditRoomName()) {
            name = TextUtils.isEmpty(name) ? activity.getString(R.string.im_click_can_edit_group_name) : name;
            view.setRoomName(name);
            view.setRoomNameEnabled(true);
        } else {
            name = TextUtils.isEmpty(name) ? activity.getString(R.string.im_not_allow_edit_group_name) : name;
            view.setRoomName(name);
            view.setRoomNameEnabled(false);
        }
        view.setRoomId(room.getId());
        // Public rooms label the member list with the active-members string, and other rooms with
        // the plain member string.
        view.setRoomType(room.isPublicRoom() ? R.string.active_room_members : R.string.room_member);
        // If self is missing, a default nickname string is shown instead of an alias.
        String aliasName = self == null ? activity.getString(R.string.im_defalut_user_nick_name) : self.getAliasName();
        view.setNickName(aliasName);
        view.setExitType(false);
        destName = room.getDestName();
        destLocation = room.getDestLocation();
        // The destination follows the same pattern as the name: with permission it shows an
        // editable hint or the name, and without it a not-set text or the name.
        if (permission != null && permission.allowEditRoomDestination()) {
            view.setDestination(TextUtils.isEmpty(destName) ? activity.getString(R.string.im_click_can_edit_group_address) : destName);
            view.setDestinationEnabled(true);
        } else {
            view.setDestination(TextUtils.isEmpty(destName) ? activity.getString(R.string.im_destination_not_setting) : destName);
            view.setDestinationEnabled(false);
        }
        view.setLocationShare(room.isLocationSharing());
    }

    /**
     * This only requests user info. The dialog opens when onUserInfoResp answers and this screen
     * is still on top.
     */
    public void onMemberClick(IUser user) {
        ImDispatcher.get().userInfo(user.getId(), roomId);
    }

    public void setUserIcon(Fragment fragment, ImageView icon, String imgUrl, boolean isAdmin) {
        MapUtil.glideDisplayCircleIcon(fragment, imgUrl, icon, isAdmin);
    }

    /**
     * Type 1 marks a nickname edit and type 0 a room-name edit; both are passed to
     * EditRoomSettingNameFragment as "type".
     */
    public void editNickName(String nickName) {
        openRoomSettingEditor(nickName, 1);
    }

    public void editRoomName(String roomName) {
        openRoomSettingEditor(roomName, 0);
    }

    /**
     * With destination permission and no active navigation, the map picker opens and no toast is
     * shown. During navigation the navigation toast is shown instead. Without permission, the
     * toast says "not set" if the room has no destination, and "not allowed" otherwise. A null
     * room does nothing.
     */
    public void onDestinationClick() {
        boolean hintText = false;
        int text_res = R.string.im_not_allow_edit_group_addr2;
        if (room != null && room.getPermission() != null && room.getPermission().allowEditRoomDestination()) {
            if (!NaviDataManager.isOnNavigation()) {
                MapSwitchManager.get().toMapClickSelect(8, roomId, destName, destLocation);
            } else {
                text_res = R.string.dest_connot_set_in_navi;
                hintText = true;
            }
        } else if (room != null) {
            text_res = TextUtils.isEmpty(room.getDestName()) ? R.string.dest_not_set : R.string.im_not_allow_edit_group_addr2;
            hintText = true;
        }

        if (hintText) {
            CToast.show(text_res);
        }
    }

    public void onShareClick() {
        TalkieShareDialog dialog = VirtualDialogFactory.createMapDialog(TalkieShareDialog.class);
        // The factory may return null, in which case nothing is shown.
        if (dialog != null) {
            dialog.setRoomId(roomId);
            dialog.hideFennoraShare();
            dialog.show();
        }
    }

    public void onNoticeClick() {
        Bundle bundle = new Bundle();
        bundle.putString("roomId", roomId);
        // Before the details load, the notice fragment gets only the room id.
        if (room != null) {
            bundle.putParcelable("self", room.getSelf());
            bundle.putString("notice", room.getNoticeContent());
        }
        ActivityBridge.getImpl().addFragment(new ImNoticeFragment(), bundle);
        // Saving the update time as the read record makes the next updateNoticeStatus find equal
        // strings and clear the mark. If the details never loaded, nothing is recorded.
        if (!TextUtils.isEmpty(noticeUpdateTime)) {
            ImNoticeRemindUtil.UpdateNoticeTimeRecord(activity, roomId, noticeUpdateTime);
            view.setNoticeRemindStatus(false);
        }
    }

    public void onInviteFriendClick(List<IUser> members) {
        if (GeneralUtil.isNetworkConnectToast(activity)) {
            Bundle bundle = new Bundle();
            bundle.putString("roomId", roomId);
            // The cast requires the caller to pass an ArrayList.
            bundle.putParcelableArrayList("members", (ArrayList<? extends Parcelable>) members);
            ActivityBridge.getImpl().addFragment(new ImInviteFriendFragment(), bundle);
        }
    }

    public void onLocationShareClick(boolean isLocationShare) {
        if (GeneralUtil.isNetworkConnectToast(activity)) {
            // The argument is the current state, so true turns sharing off and false turns it on;
            // the switch itself changes only in the success callbacks.
            if (isLocationShare) {
                ImDispatcher.get().closeLocationSharing(roomId);
            } else {
                ImDispatcher.get().openLocationSharing(roomId);
            }
        }
    }

    public void onExitRoomClick() {
        final StandardNoTitleDialog dialog = VirtualDialogFactory.create(StandardNoTitleDialog.class);
        if (dialog != null) {
            dialog.setContent(activity.getString(R.string.is_sure_exit_group));
            // The room is left only after the user confirms and the network check passes;
            // onLeaveRoom then closes the screen.
            dialog.setActionListener(new StandardDialog.OnActionListener() {
                @Override
                public void onEnterClick() {
                    if (GeneralUtil.isNetworkConnectToast(activity)) {
                        ImDispatcher.get().leaveRoom(roomId);
                    }
                }
            });
            dialog.show();
        }
    }

    public void addComplaintPage(String title) {
        BaseFragment fragment = new CreateComplaintFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        ActivityBridge.getImpl().addFragment(fragment);
    }

    public void addMemberManagePage(String title) {
        BaseFragment fragment = new MemberManageFragment();
        Bundle bundle = new Bundle();
        // If the details have not loaded, the member page receives a null room.
        bundle.putParcelable("room", room);
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        ActivityBridge.getImpl().addFragment(fragment);
    }

    private void openRoomSettingEditor(String content, int type) {
        BaseFragment fragment = new EditRoomSettingNameFragment();
        Bundle bundle = new Bundle();
        bundle.putString("roomId", roomId);
        bundle.putInt("type", type);
        bundle.putString("content", content);
        fragment.setArguments(bundle);
        ActivityBridge.getImpl().addFragment(fragment);
    }

    public boolean allowEditNotice() {
        // This reads the dispatcher's current room, not the room stored by showRoomInfo. It
        // returns false when there is no room or no permission.
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (room != null) {
            Permission permission = room.getPermission();
            if (permission != null) {
                return permission.allowEidtNotice();
            }
        }
        return false;
    }

    public void onViewDestroy() {
        // Must be paired with init; without this call the callback stays registered after the
        // screen is gone.
        ImDispatcher.get().unRegisteImCallback(imCallback);
    }

    public void retryClick() {
        loadRoomDetail();
    }

    /**
     * A dialog still open is dismissed first, so only one user dialog exists at a time. The
     * permission is null until the room details load.
     */
    public void showSingleUserDialog(final IUser user) {
        if (userDialog != null) {
            userDialog.dismiss();
            userDialog = null;
        }
        userDialog = VirtualDialogFactory.createMapDialog(TalkieUserDialog.class);
        Permission permission = room != null ? room.getPermission() : null;
        if (userDialog != null) {
            userDialog.setUser(user, true, permission);
            userDialog.setOnActionListener(new TalkieUserDialog.OnActionListener() {
                @Override
                public void onAgreeClick() {
                    // Each friend action checks the network first, then posts an HTTP call.
                    // Success is logged through the model and the toast and view update run on the
                    // UI thread. Failure is logged and shown through the model.
                    if (GeneralUtil.isNetworkConnectToast(activity)) {
                        // Agreeing uses PassFriend, but its listener is typed with
                        // AddFriendResponse, as are the refuse and add listeners.
                        PassFriendRequest request = new PassFriendRequest();
                        request.setF_user_id(user.getId());
                        final PassFriend friend = new PassFriend();
                        friend.setBody(request);
                        friend.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<AddFriendResponse>() {
                            @Override
                            public void onFailure(Throwable throwable, String error) {
                                model.responseFailure("ImSettingPresenter", friend, error);
                                model.toastFriendFailure(error);
                            }

                            @Override
                            public void onSuccess(AddFriendResponse response, String result) {
                                model.responseSuccess("ImSettingPresenter", friend, result);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ImBaseModel.toastHintText(R.string.add_friend_success);
                                        view.onAgreeSuccess(user);
                                    }
                                });
                            }
                        });
                        friend.post();
                    }
                }

                @Override
                public void onRejectClick() {
                    if (GeneralUtil.isNetworkConnectToast(activity)) {
                        RefuseFriendRequest request = new RefuseFriendRequest();
                        request.setTo_user_id(user.getId());
                        final RefuseFriend friend = new RefuseFriend();
                        friend.setBody(request);
                        friend.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<AddFriendResponse>() {
                            @Override
                            public void onFailure(Throwable throwable, String error) {
                                model.responseFailure("ImSettingPresenter", friend, error);
                                model.toastFriendFailure(error);
                            }

                            @Override
                            public void onSuccess(AddFriendResponse response, String result) {
                                model.responseSuccess("ImSettingPresenter", friend, result);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ImBaseModel.toastHintText(R.string.refush_friend_success);
                                        view.onRefuseSuccess(user);
                                    }
                                });
                            }
                        });
                        friend.post();
                    }
                }

                @Override
                public void onAddClick() {
                    if (GeneralUtil.isNetworkConnectToast(activity)) {
                        AddFriendRequest request = new AddFriendRequest();
                        request.setF_user_id(user.getId());
                        final AddFriend friend = new AddFriend();
                        friend.setBody(request);
                        friend.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<AddFriendResponse>() {
                            @Override
                            public void onFailure(Throwable throwable, String error) {
                                model.responseFailure("ImSettingPresenter", friend, error);
                                model.toastFriendFailure(error);
                            }

                            @Override
                            public void onSuccess(AddFriendResponse response, String result) {
                                model.responseSuccess("ImSettingPresenter", friend, result);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ImBaseModel.toastHintText(R.string.add_friend_success_wait_pass);
                                        view.onRequestAddSuccess(user);
                                    }
                                });
                            }
                        });
                        friend.post();
                    }
                }

                @Override
                public void onDeleteClick() {
                    if (GeneralUtil.isNetworkConnectToast(activity)) {
                        RemoveFriendRequest request = new RemoveFriendRequest();
                        request.setF_user_id(user.getId());
                        final RemoveFriend friend = new RemoveFriend();
                        friend.setBody(request);
                        friend.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<RemoveFriendResponse>() {
                            @Override
                            public void onFailure(Throwable throwable, String error) {
                                model.responseFailure("ImSettingPresenter", friend, error);
                                model.toastFriendFailure(error);
                            }

                            @Override
                            public void onSuccess(RemoveFriendResponse response, String result) {
                                model.responseSuccess("ImSettingPresenter", friend, result);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ImBaseModel.toastHintText(R.string.delete_friend_success);
                                        view.onDeleteSuccess(user);
                                    }
                                });
                            }
                        });
                        friend.post();
                    }
                }

                @Override
                public void onSendPrivateChatClick() {
                    // If the user has closed invitations, the toast is shown and no room is
                    // created.
                    if (user.getBeInvitedStatus() == BeInvitedStatus.STATUS_SETTING_CLOSE) {
                        ImBaseModel.toastHintText(R.string.refuse_private_chat);
                    } else {
                        if (GeneralUtil.isNetworkConnectToast(activity)) {
                            String name = "";
                            String[] friendIds = new String[]{user.getId()};
                            // The room is created with an empty name and this single user id.
                            ImDispatcher.get().createOfflineRoomWithUsers(name, friendIds);
                        }
                    }
                }

                @Override
                public void onPushGroupClick() {
                    if (user.getBeInvitedStatus() == BeInvitedStatus.STATUS_SETTING_CLOSE) {
                        ImBaseModel.toastHintText(R.string.refuse_push_group);
                    } else {
                        if (GeneralUtil.isNetworkConnectToast(activity)) {
                            // Before room detail has loaded there is no self, so this action does
                            // nothing.
                            IUser aSelf = room != null ? room.getSelf() : null;
                            if (aSelf != null) {
                                // The id is saved before the request so that
                                // onCanInviteRoomListResp can put it in the SelectGroupFragment
                                // bundle.
                                pendingUserId = user.getId();
                                ImDispatcher.get().canInviteRoomList(aSelf.getId(), user.getId());
                            }
                        }
                    }
                }
            });
            userDialog.show();
        }

    }

    /**
     * Returns true only when self is known and has a different id from the user. It returns false
     * while the room is not loaded.
     */
    public boolean isNoSelf(IUser user) {
        IUser self = room != null ? room.getSelf() : null;
        return self != null && !self.getId().equals(user.getId());
    }

    /**
     * These methods hand the member list and the changed user to the model, which works out the
     * updated list after each friend action, invite or kick.
     */
    public List<IUser> getAgreeResponse(List<IUser> members, IUser user) {
        return model.getAgreeResponse(members, user);
    }

    public List<IUser> getDeleteResponse(List<IUser> members, IUser user) {
        return model.getDeleteResponse(members, user);
    }

    public List<IUser> getRefuseResponse(List<IUser> members, IUser user) {
        return model.getRefuseResponse(members, user);
    }

    public List<IUser> getRequestAddResponse(List<IUser> members, IUser user) {
        return model.getRequestAddResponse(members, user);
    }

    public List<IUser> getInviteUsersResponse(List<IUser> members, IRoom room) {
        return model.getInviteUsersResponse(members, room);
    }

    public List<IUser> getKickUserResult(List<IUser> members, String id) {
        return model.getKickUserResult(members, id);
    }
}
