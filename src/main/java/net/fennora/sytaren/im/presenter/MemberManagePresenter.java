/*
 * Loads a room's member list through ImDispatcher, keeps it in `users`, and drives an
 * IMemberManageView with the result. Responses arrive asynchronously on `imCallback`, which is
 * registered in the constructor and unregistered in onDestroyView. Each handler updates the shared
 * `users` list and `deleteMode` flag, then recomputes the manage-button visibility. `init` must
 * supply the room before any response is handled, because the handlers and most public methods
 * read `room`. Dialog callbacks turn user actions into kick or invite requests, and their results
 * come back through the same callback.
 */
package net.fennora.sytaren.im.presenter;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.dialog.StandardNoTitleDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomSnapshot;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.bean.Pagination;
import net.fennora.sytaren.im.bean.Permission;
import net.fennora.sytaren.im.dialog.MemberManageDialog;
import net.fennora.sytaren.im.fragment.ImInviteFriendFragment;
import net.fennora.sytaren.im.model.MemberManageModel;
import net.fennora.sytaren.im.view.i.IMemberManageView;
import net.fennora.sytaren.utils.GeneralUtil;

import org.greenrobot.eventbus.EventBus;

public class MemberManagePresenter {
    /**
     * Receives IM responses from the dispatcher. Each override updates presenter state and the
     * view, and ignores failures except where noted.
     */
    private SafeImCallback imCallback = new SafeImCallback() {
        @Override
        public void onUserInfoResp(IResult result, IUser user) {
            if (result.isOk()) {
                // The user-info result is forwarded as an EventCenter event with code 1001 only
                // while the top fragment's tag is "MemberManageFragment". Otherwise it is dropped.
                BaseFragment f = ActivityBridge.getImpl().getTopFragment();
                if (f != null && "MemberManageFragment".equals(f.getSelfTag())) {
                    final EventCenter eventCenter = new EventCenter(1001, user);
                    EventBus.getDefault().post(eventCenter);
                }
            }
        }

        @Override
        public void onRoomUserListResp(IResult result, List<IUser> users, Pagination pagination) {
            if (result.isOk()) {
                // Replaces the list wholesale. The loop below copies the server's layer for the
                // entry whose id matches self onto room's self, so later layer comparisons use
                // fresh data. Ids must be non-null.
                MemberManagePresenter.this.users = users;
                IUser self = MemberManagePresenter.this.room.getSelf();
                if (MemberManagePresenter.this.users != null && self != null) {
                    for (IUser u : MemberManagePresenter.this.users) {
                        if (u.getId().equals(self.getId())) {
                            self.setLayer(u.getLayer());
                            MemberManagePresenter.this.room.setSelf(self);
                            break;
                        }
                    }
                }

                // Runs after `users` is assigned, because kick-based visibility depends on the
                // member count.
                updateManageVisibility();

                // On this private-room path only a null list counts as empty. An empty non-null
                // list is still passed to onNotify.
                if (MemberManagePresenter.this.users == null) {
                    MemberManagePresenter.this.view.onLoadNull();
                } else {
                    MemberManagePresenter.this.view.onNotify(MemberManagePresenter.this.users, deleteMode);
                    MemberManagePresenter.this.view.onLoadFinish();
                }
            } else {
                MemberManagePresenter.this.view.onLoadFailure();
            }
        }

        @Override
        public void onLatestActiveUserListResp(IResult result, String roomId, int order, List<IUser> users) {
            // On the public-room path both null and empty lists lead to onLoadNull, and self's
            // layer is not synced.
            if (result.isOk()) {
                MemberManagePresenter.this.users = users;
                updateManageVisibility();
                if (MemberManagePresenter.this.users != null && !MemberManagePresenter.this.users.isEmpty()) {
                    MemberManagePresenter.this.view.onNotify(MemberManagePresenter.this.users, deleteMode);
                    MemberManagePresenter.this.view.onLoadFinish();
                } else {
                    MemberManagePresenter.this.view.onLoadNull();
                }
            } else {
                MemberManagePresenter.this.view.onLoadFailure();
            }
        }

        @Override
        public void onKickUserResp(IResult result, String roomId, String userId, IRoom room) {
            // Dismissed before the result check, so the progress dialog closes on failure too.
            model.dismissProgressDialog();
            if (result.isOk()) {
                // Kick results for any other room are ignored.
                if (!TextUtils.isEmpty(roomId) && roomId.equals(MemberManagePresenter.this.room.getId())) {
                    if (MemberManagePresenter.this.users != null && !MemberManagePresenter.this.users.isEmpty()) {
                        Iterator<IUser> iterator = MemberManagePresenter.this.users.iterator();
                        while (iterator.hasNext()) {
                            IUser u = iterator.next();
                            // Removes only the first entry with the kicked id, then stops.
                            if (u.getId().equals(userId)) {
                                iterator.remove();
                                break;
                            }
                        }

                        updateManageVisibility();
                        // Delete mode stays on only while more than one member remains. For
                        // example, 3 members minus the kicked one leaves 2, so it stays true. 2
                        // members minus one leaves 1, so it becomes false.
                        deleteMode = MemberManagePresenter.this.users.size() > 1;
                        MemberManagePresenter.this.view.onNotify(MemberManagePresenter.this.users, deleteMode);
                    }
                }
            } else {
                model.toastOrSpeechResult(result, false);
            }

        }

        @Override
        public void onCancelSilencedResp(IResult result, String roomId, String userId, float duration) {
            // Silence and unsilence failures are not reported to the view.
            if (result.isOk()) {
                MemberManagePresenter.this.view.onCancelSilenceUser(userId);
            }
        }

        @Override
        public void onSilencedResp(IResult result, String roomId, String userId, float duration) {
            if (result.isOk()) {
                MemberManagePresenter.this.view.onSilenceUser(userId);
            }
        }

        @Override
        public void onCanInviteRoomListResp(IResult result, String roomId, List<IRoomSnapshot> roomList) {
            if (result.isOk()) {
                // Shows a group picker when there are rooms to choose from, and otherwise shows a
                // hint. A failed result shows nothing.
                if (roomList != null && !roomList.isEmpty()) {
                    ActivityBridge.getImpl().toTalkieSelectGroupFragment(roomId, roomList);
                } else {
                    model.toastHintText(R.string.no_has_select_group);
                }
            }
        }
    };
    /**
     * Whether the list is shown with delete controls. It is set by the dialog's delete action,
     * cleared by back or the manage button, and recomputed after a kick.
     */
    private boolean deleteMode;
    private IMemberManageView view;
    private BaseActivity activity;
    private MemberManageModel model;
    private MemberManageDialog dialog;
    private List<IUser> users;
    private IRoom room;

    /**
     * Registers the callback immediately, so `init` should follow before any dispatcher response
     * is expected.
     */
    public MemberManagePresenter(BaseActivity activity, IMemberManageView view) {
        this.activity = activity;
        this.view = view;

        this.model = new MemberManageModel();
        registerCallback();
    }

    private void registerCallback() {
        ImDispatcher.get().registeImCallback(imCallback);
    }

    /**
     * After this, no further responses reach this presenter.
     */
    public void onDestroyView() {
        ImDispatcher.get().unRegisteImCallback(imCallback);
    }

    public void init(final IRoom room) {
        this.room = room;
        loadMembers();
    }


    private void loadMembers() {
        if (room != null) {
            view.onStartLoad();
            // Public rooms request the latest active users. Private rooms request up to getMaxSize
            // members from offset 0. Results land in the matching callback above.
            if (room.isPublicType()) {
                if (room.isPublicType()) {
                    ImDispatcher.get().roomLatestActiveUserList(room.getId());
                }
            } else if (room.isPrivateType()) {
                ImDispatcher.get().roomUserList(room.getId(), room.getMaxSize(), 0);
            }
        }
    }

    /**
     * Returns false when self is unknown. Otherwise it compares with IUser.equals, not by id.
     */
    public boolean isNoSelf(IUser user) {
        IUser self = room.getSelf();
        return self != null && !self.equals(user);
    }

    /**
     * Uses the dispatcher's current room, not `room`. Returns true only when self's layer is
     * strictly less than the target's. For example, self layer 1 against user layer 3 gives true,
     * and equal layers give false.
     */
    public boolean hasPermission2User(IUser user) {
        boolean result = false;
        if (user != null) {
            IRoom room = ImDispatcher.get().getCurrentRoom();
            if (room != null) {
                IUser self = room.getSelf();
                if (self != null) {
                    int topLayer = self.getLayer();
                    if (topLayer < user.getLayer()) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Back is consumed only to leave delete mode. Otherwise it is left to the caller.
     */
    public boolean onBackPressed() {
        if(deleteMode) {
            deleteMode = false;
            view.onNotify(users, false);
            return true;
        }
        return false;
    }

    public void retry() {
        loadMembers();
    }

    public void showUserInfoDialog(IUser user) {
        // Returns early when the network utility reports no connection. The info itself arrives in
        // onUserInfoResp.
        if (!GeneralUtil.isNetworkConnectToast(activity)) {
            return;
        }

        if (user != null) {
            ImDispatcher.get().userInfo(user.getId(), room.getId());
        }
    }

    public void showMemberManageDialog() {
        // While in delete mode, the manage button exits delete mode instead of opening the dialog.
        if(deleteMode) {
            deleteMode = false;
            view.onNotify(users, false);
            return;
        }

        if(room != null) {
            Permission permission = room.getPermission();
            // Kick is offered only with permission and at least two members. When users is not
            // loaded, kick is not offered.
            boolean allowKick = permission != null && permission.allowKick() && users != null && users.size() > 1;
            // Dismisses any earlier dialog so only one is open at a time.
            if(dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            dialog = VirtualDialogFactory.createMapDialog(MemberManageDialog.class);
            // If the factory returns null, nothing is shown.
            if(dialog != null) {
                dialog.setDeleteItem(allowKick);
                dialog.setActionListener(new MemberManageDialog.OnActionListener() {
                    @Override
                    public void onDeleteClick() {
                        deleteMode = true;
                        view.onNotify(users, deleteMode);
                    }

                    @Override
                    public void onAddClick() {
                        // Passes the room id and the current member list to the invite screen.
                        Bundle bundle = new Bundle();
                        bundle.putString("roomId", room.getId());
                        bundle.putParcelableArrayList("members", (ArrayList<? extends Parcelable>) users);
                        ActivityBridge.getImpl().addFragment(new ImInviteFriendFragment(), bundle);
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Confirmation before kicking. On confirm, a progress dialog is shown, and onKickUserResp
     * later dismisses it and updates the list.
     */
    public void showDeleteMemberDialog(final IUser user) {
        StandardNoTitleDialog dialog = VirtualDialogFactory.create(StandardNoTitleDialog.class);
        if(dialog != null) {
            dialog.setContent(activity.getString(R.string.is_enter_delete_user));
            dialog.setActionListener(new StandardDialog.OnActionListener() {
                @Override
                public void onEnterClick() {
                    model.showProgressDialog("");
                    ImDispatcher.get().kickUser(room.getId(), user.getId());
                }
            });
            dialog.show();
        }
    }

    /**
     * The manage action is VISIBLE when inviting is allowed, or when kicking is allowed and there
     * is more than one member. Otherwise it is GONE. For example, kick-only permission with one
     * member gives GONE, and a null permission gives GONE.
     */
    static void updateManageVisibility(MemberManagePresenter presenter) {
        Permission permission = presenter.room.getPermission();
        int visibility = View.GONE;
        if(permission != null) {
            if (permission.allowInviteUser()) {
                visibility = View.VISIBLE;
            } else if(permission.allowKick()) {
                if (presenter.users != null && presenter.users.size() > 1) {
                    visibility = View.VISIBLE;
                }
            }
        }

        presenter.view.setManageActionVisibility(visibility);
    }

    private void updateManageVisibility() {
        updateManageVisibility(MemberManagePresenter.this);
    }

    public void toastHintText(int res) {
        model.toastHintText(res);
    }
}
