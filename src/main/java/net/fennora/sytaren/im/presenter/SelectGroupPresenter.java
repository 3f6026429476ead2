/*
 * init stores the user to invite. inviteUsers turns that id into a number, remembers the room,
 * shows a progress dialog and sends the invitation. The IM callback, registered in the constructor
 * and removed by onViewDestroy, accepts only the reply for that room. It dismisses the dialog and
 * reports success or toasts the failure.
 */
package net.fennora.sytaren.im.presenter;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IFailureGroup;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.model.ImBaseModel;
import net.fennora.sytaren.im.view.i.SelectGroupView;

import java.util.List;

/** Invites one user into the room picked on SelectGroupFragment. */
public class SelectGroupPresenter {
    private final BaseActivity activity;
    private final SelectGroupView view;
    private String userId;
    /**
     * The room of the invitation in flight; it is cleared on its reply, so each invitation is
     * answered once.
     */
    private String pendingRoomId;

    private final SafeImCallback imCallback = new SafeImCallback() {
        @Override
        public void onInviteUsersResp(IResult result, String roomId, String[] userIds, List<String> failedUserIds, IFailureGroup failureGroup) {
            if (pendingRoomId == null || !pendingRoomId.equals(roomId)) return;
            pendingRoomId = null;
            SytarenDialogUtil.dismiss();
            if (result.isOk()) {
                view.onInviteUserSuccess();
            } else {
                ImBaseModel.toastResult(result);
            }
        }
    };

    public SelectGroupPresenter(BaseActivity activity, SelectGroupView view) {
        this.activity = activity;
        this.view = view;
        ImDispatcher.get().registeImCallback(imCallback);
    }

    public void init(String userId) {
        this.userId = userId;
    }

    public void inviteUsers(String roomId) {
        long id;
        try {
            // A null or non-numeric user id, for example "12a", returns silently: no dialog and no
            // request.
            id = Long.parseLong(userId);
        } catch (NumberFormatException | NullPointerException e) {
            return;
        }
        // Set before sending so the reply's roomId can be matched against it.
        pendingRoomId = roomId;
        SytarenDialogUtil.show();
        ImDispatcher.get().inviteUsers(roomId, new long[]{id});
    }

    public void onViewDestroy() {
        ImDispatcher.get().unRegisteImCallback(imCallback);
    }
}
