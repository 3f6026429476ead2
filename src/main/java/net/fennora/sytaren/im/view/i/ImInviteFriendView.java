/*
 * The member rooms and the friend list each report a start, a failure, an empty result and a
 * success. User searches answer through onSearchUserResp, and onInviteUsersSuccess carries how
 * many invitations failed.
 */
package net.fennora.sytaren.im.view.i;

import java.util.List;

import net.fennora.sytaren.common.httpapi.model.FriendUser;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IUser;

/** The invite screen (friends, talkie members, searched users), as ImInviteFriendPresenter drives it. */
public interface ImInviteFriendView {
    void onInviteUserList(IRoom room);

    void onInviteUsersSuccess(int failedCount);

    void onLoadFennoraMembersFailure();

    void onLoadFennoraMembersNull();

    void onLoadFennoraMembersSuccess(List<IRoom> rooms);

    void onLoadFriendListFailure();

    void onLoadFriendListNull();

    void onLoadFriendListSuccess(List<FriendUser> friends);

    void onNoHasInviteFriends();

    void onSearchUserResp(List<IUser> users);

    void onSelfKick();

    void onStartLoadingFennoraMembers();

    void onStartLoadingFriendList();
}
