/*
 * Loading start and its three outcomes, the results of agreeing to, rejecting or deleting a
 * friend, a has-message flag, and requests to open a private chat or a group.
 */
package net.fennora.sytaren.im.view.i;

import java.util.List;

import net.fennora.sytaren.common.httpapi.model.FriendUser;

/** The friend grid, as MyFriendPresenter drives it. */
public interface IMyFriendView {
    void onStartLoading();

    void onLoadDataSuccess(List<FriendUser> resultList);

    void onLoadDataFailure();

    void onLoadDataNull();

    void onAgreeSuccess(FriendUser model);

    void onRejectSuccess(FriendUser model);

    void onDeleteSuccess(FriendUser model);

    void onHasMessage(boolean has);

    void onSendPrivateChat(String[] ids);

    void onPushGroup(String groupId, String groupName);
}
