/*
 * Shows a card dialog for a chat user and wires its buttons to friend requests, chat invitations,
 * silencing and navigation. showUserDialog builds the TalkieUserDialog with the current room's
 * permission and attaches one listener whose callbacks perform the actions. The friend actions
 * post an HTTP request and, on success, update the user's relationship in place. Their outcome
 * texts, and the refusal notices for private chat and group invites, are sent as what-2 messages
 * to a handler on the main looper, which shows them as toasts. The handler reaches this object
 * through a weak reference and skips messages once that returns null.
 */
package net.fennora.sytaren.im.utils;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ImDispatcher;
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
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.bean.Permission;
import net.fennora.sytaren.im.constants.BeInvitedStatus;
import net.fennora.sytaren.im.constants.Relationship;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.dialog.SilenceTimeSelectDialog;
import net.fennora.sytaren.navi.dialog.TalkieUserDialog;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.WeakReferenceHandler;

public class UserInfoCardshower {
    /**
     * Holds the dialog from the latest showUserDialog call; the cancel-silence and silence actions
     * dismiss it and set it to null.
     */
    private TalkieUserDialog userDialog;
    /**
     * Bound to the main looper so that toasts requested from the HTTP callbacks are shown on the
     * main thread, whatever thread posts the message.
     */
    private Handler handler = new UserInfoCardshowerHandler(this, Looper.getMainLooper());
    /**
     * Used for network checks, string lookups and the account id; showUserDialog does nothing
     * while it is null.
     */
    private BaseActivity activity;

    public UserInfoCardshower(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Replaces userDialog with a new dialog on each call. The passed user object is captured by
     * every callback and mutated by the online flag and relationship updates, so callers see those
     * changes through their own reference.
     */
    public void showUserDialog(IUser user){
        if(activity != null){
            // The factory may return null, in which case nothing is shown and no listener is
            // attached.
            userDialog = VirtualDialogFactory.createMapDialog(TalkieUserDialog.class);
            // Marks the user online before the dialog reads it, whatever the user's earlier state.
            user.setOnline(true);
            IRoom room = ImDispatcher.get().getCurrentRoom();
            Permission permission = null;
            // Without a current room the dialog receives a null permission.
            if (room != null) {
                permission = room.getPermission();
            }
            if (userDialog != null) {
                userDialog.setType(2);
                userDialog.setUser(user, true, permission);
                // A single listener handles every button. The four friend actions share one shape:
                // check the network, post a request keyed by the user's id, then on the callback
                // update the relationship and toast a message.
                userDialog.setOnActionListener(new TalkieUserDialog.OnActionListener() {
                    @Override
                    public void onAddClick() {
                        // When offline, the request is skipped and only the network notice is
                        // toasted.
                        if (NetUtils.isOpenNetWork(activity)){
                            AddFriendRequest body = new AddFriendRequest();
                            body.setF_user_id(user.getId());
                            final AddFriend friend = new AddFriend();
                            friend.setBody(body);
                            // The listener is typed for AddFriendResponse, but neither callback
                            // reads the response body, only the message strings.
                            friend.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<AddFriendResponse>() {
                                @Override
                                public void onFailure(Throwable throwable, String errorMsg) {
                                    L.w("CommonEventReceiver", String.format("%s onFailure:%s", friend.getApiName(), errorMsg));
                                    // The failure text is built from errorMsg by MapUtil and
                                    // delivered as a what-2 message; the relationship is left
                                    // unchanged on failure.
                                    handler.obtainMessage(2, MapUtil.getFriendListFailureMessage(activity, errorMsg)).sendToTarget();
                                }

                                @Override
                                public void onSuccess(AddFriendResponse response, String successMsg) {
                                    L.w("CommonEventReceiver", String.format("%s onSuccess:%s", friend.getApiName(), successMsg));
                                    // A successful add only moves the user to REQUESTING;
                                    // accepting an incoming request in onAgreeClick is what sets
                                    // FRIEND.
                                    user.setRelationship(Relationship.REQUESTING);
                                    handler.obtainMessage(2, activity.getString(R.string.add_friend_success_wait_pass)).sendToTarget();
                                }
                            });
                            friend.post();
                        } else {
                            // Same network notice as the other friend actions, delivered through
                            // the handler.
                            handler.obtainMessage(2, activity.getString(R.string.stander_network_avoid)).sendToTarget();
                        }
                    }

                    @Override
                    public void onAgreeClick() {
                        if (NetUtils.isOpenNetWork(activity)){
                            PassFriendRequest body = new PassFriendRequest();
                            body.setF_user_id(user.getId());
                            final PassFriend friend = new PassFriend();
                            friend.setBody(body);
                            friend.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<AddFriendResponse>() {
                                @Override
                                public void onFailure(Throwable throwable, String errorMsg) {
                                    L.w("CommonEventReceiver", String.format("%s onFailure:%s", friend.getApiName(), errorMsg));
                                    handler.obtainMessage(2, MapUtil.getFriendListFailureMessage(activity, errorMsg)).sendToTarget();
                                }

                                @Override
                                public void onSuccess(AddFriendResponse response, String successMsg) {
                                    L.w("CommonEventReceiver", String.format("%s onSuccess:%s", friend.getApiName(), successMsg));
                                    // Accepting makes the user a FRIEND as soon as the call
                                    // succeeds.
                                    user.setRelationship(Relationship.FRIEND);
                                    handler.obtainMessage(2, activity.getString(R.string.add_friend_success)).sendToTarget();
                                }
                            });
                            friend.post();
                        } else {
                            handler.obtainMessage(2, activity.getString(R.string.stander_network_avoid)).sendToTarget();
                        }
                    }

                    @Override
                    public void onCancelSilenceClick() {
                        // Returns with no action when GeneralUtil reports no connection; unlike
                        // the friend actions, no what-2 message is sent here.
                        if (!GeneralUtil.isNetworkConnectToast(activity)) {
                            return;
                        }
                        // The room is looked up again at click time instead of reusing the one
                        // read when the dialog was built, so it reflects a room change made while
                        // the dialog was open.
                        IRoom room1 = ImDispatcher.get().getCurrentRoom();
                        if (room1 != null) {
                            ImDispatcher.get().cancelSilenceUser(room1.getId(), user.getId(),0);
                            // The dialog is closed only when a room existed and the cancel call
                            // was issued.
                            if (userDialog != null) {
                                userDialog.dismiss();
                                userDialog = null;
                            }
                        }
                    }

                    @Override
                    public void onDeleteClick() {
                        if (NetUtils.isOpenNetWork(activity)) {
                            RemoveFriendRequest body = new RemoveFriendRequest();
                            body.setF_user_id(user.getId());
                            final RemoveFriend friend = new RemoveFriend();
                            friend.setBody(body);
                            friend.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<AddFriendResponse>() {
                                @Override
                                public void onFailure(Throwable throwable, String errorMsg) {
                                    L.w("CommonEventReceiver", String.format("%s onFailure:%s", friend.getApiName(), errorMsg));
                                    handler.obtainMessage(2, MapUtil.getFriendListFailureMessage(activity, errorMsg)).sendToTarget();
                                }

                                @Override
                                public void onSuccess(AddFriendResponse response, String successMsg) {
                                    L.w("CommonEventReceiver", String.format("%s onSuccess:%s", friend.getApiName(), successMsg));
                                    // Deleting and rejecting both reset the relationship to NONE.
                                    user.setRelationship(Relationship.NONE);
                                    handler.obtainMessage(2, activity.getString(R.string.delete_friend_success)).sendToTarget();
                                }
                            });
                            friend.post();
                        } else {
                            handler.obtainMessage(2, activity.getString(R.string.stander_network_avoid)).sendToTarget();
                        }
                    }

                    @Override
                    public void onNaviThere() {
                        // Runs the listener's base implementation first, then starts navigation
                        // from the current location to the user's stored coordinates.
                        super.onNaviThere();
                        Location myLocation = NaviBridge.getImpl().getCurrentLocation();
                        // Without a current location, navigation is abandoned and a toast is shown
                        // directly rather than through the handler.
                        if (myLocation == null) {
                            CToast.show(net.fennora.sytaren.ec.R.string.current_location_has_failure);
                            return;
                        }
                        // The destination carries only the latitude and longitude taken from the
                        // user.
                        Location destLocation = new Location("");
                        destLocation.setLatitude(user.getLatitude());
                        destLocation.setLongitude(user.getLongitude());
                        NaviBridge.getImpl().startNavi(myLocation, destLocation, "", "click onNaviThere");
                    }

                    @Override
                    public void onPushGroupClick() {
                        //用户设置了拒绝接受群聊邀请，如果设置了，就不用再发邀请
                        if (user.getBeInvitedStatus() == BeInvitedStatus.STATUS_SETTING_CLOSE) {
                            handler.obtainMessage(2, activity.getString(R.string.refuse_push_group)).sendToTarget();
                            return;
                        }
                        // The refusal check comes before the network check, so a user who has
                        // closed invitations is reported even when offline.
                        if (!GeneralUtil.isNetworkConnectToast(activity)) {
                            return;
                        }
                        String myUserId = Accounts.getUserId(activity);
                        // The invitable-room query needs the signed-in account's id; with an empty
                        // id nothing happens and no message is shown.
                        if (!TextUtils.isEmpty(myUserId)) {
                            ImDispatcher.get().canInviteRoomList(myUserId, user.getId());
                        }
                    }

                    @Override
                    public void onRejectClick() {
                        if (NetUtils.isOpenNetWork(activity)) {
                            RefuseFriendRequest body = new RefuseFriendRequest();
                            // This request names the other user through setTo_user_id, whereas
                            // add, pass and remove use setF_user_id.
                            body.setTo_user_id(user.getId());
                            final RefuseFriend friend = new RefuseFriend();
                            friend.setBody(body);
                            friend.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<AddFriendResponse>() {
                                @Override
                                public void onFailure(Throwable throwable, String errorMsg) {
                                    L.w("CommonEventReceiver", String.format("%s onFailure:%s", friend.getApiName(), errorMsg));
                                    handler.obtainMessage(2, MapUtil.getFriendListFailureMessage(activity, errorMsg)).sendToTarget();
                                }

                                @Override
                                public void onSuccess(AddFriendResponse response, String successMsg) {
                                    L.w("CommonEventReceiver", String.format("%s onSuccess:%s", friend.getApiName(), successMsg));
                                    user.setRelationship(Relationship.NONE);
                                    handler.obtainMessage(2, activity.getString(R.string.refush_friend_success)).sendToTarget();
                                }
                            });
                            friend.post();
                        } else {
                            handler.obtainMessage(2, activity.getString(R.string.stander_network_avoid)).sendToTarget();
                        }
                    }

                    @Override
                    public void onSendPrivateChatClick() {
                        //用户设置了拒绝接受私聊，如果设置了，就不用再发邀请
                        if (user.getBeInvitedStatus() == BeInvitedStatus.STATUS_SETTING_CLOSE) {
                            handler.obtainMessage(2, activity.getString(R.string.refuse_private_chat)).sendToTarget();
                            return;
                        }
                        // As with group invites, the refusal notice takes priority over the
                        // connectivity check.
                        if (!GeneralUtil.isNetworkConnectToast(activity)) {
                            return;
                        }
                        String[] inviteds = new String[]{user.getId()};
                        // Creates a room whose only invitee is this user.
                        ImDispatcher.get().createOfflineRoomWithUsers("", inviteds);
                    }

                    @Override
                    public void onSilenceClick() {
                        // The card is dismissed before the time picker opens, so the two dialogs
                        // are never shown together.
                        if (userDialog != null) {
                            userDialog.dismiss();
                            userDialog = null;
                        }

                        SilenceTimeSelectDialog dlg = VirtualDialogFactory.create(SilenceTimeSelectDialog.class);
                        if (dlg != null) {
                            // The network check and room lookup run when a time is picked, not
                            // when the picker opens; if no room is current at that point, the
                            // chosen time is dropped silently.
                            dlg.setSelectTimeListener(time -> {
                                if (!GeneralUtil.isNetworkConnectToast(activity)) {
                                    return;
                                }
                                IRoom room12 = ImDispatcher.get().getCurrentRoom();
                                if (room12 != null) {
                                    ImDispatcher.get().silenceUser(room12.getId(), user.getId(), time);
                                }
                            });
                            dlg.show();
                        }
                    }
                });
                // Shown only after the listener is attached, so every button click reaches a
                // handler.
                userDialog.show();
            }

        }
    }

    /**
     * Turns messages into toasts: what 0 and 1 show fixed prompts, what 2 shows the String in obj,
     * and other codes are ignored.
     */
    static class UserInfoCardshowerHandler extends WeakReferenceHandler<UserInfoCardshower> {

        public UserInfoCardshowerHandler(UserInfoCardshower mapImpl, Looper looper) {
            super(mapImpl, looper);
        }

        @Override
        public void handleMessage(Message message) {
            // Once the weak reference has been cleared, the message is discarded without a toast.
            UserInfoCardshower userInfoCardshower = mWeakReferenceInstance.get();
            if (userInfoCardshower == null) {
                return;
            }
            switch (message.what) {
                case 0:
                    CToast.show(R.string.please_pre_login);
                    break;

                case 1:
                    CToast.show(R.string.please_join_group);
                    break;

                case 2:
                    Object obj = message.obj;
                    // Non-string payloads, including null, show nothing.
                    if(obj instanceof String){
                        CToast.show((String)obj);
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
