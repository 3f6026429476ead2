package net.fennora.sytaren.im.model;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IUser;

/**
 * The room settings screen's member list after each action (friend requests answered, members
 * invited or kicked), and its friend request toasts (MyFriendModel).
 */
public class ImSettingModel extends MyFriendModel {

    /**
     * Always returns a new list, so the caller's list is never changed. null gives an empty list.
     */
    private static List<IUser> copy(List<IUser> members) {
        return members == null ? new ArrayList<>() : new ArrayList<>(members);
    }

    private static int indexOf(List<IUser> members, String userId) {
        for (int i = 0; i < members.size(); i++) {
            IUser user = members.get(i);
            // Null entries and null ids are skipped, and the first match wins.
            if (user != null && user.getId() != null && user.getId().equals(userId)) return i;
        }
        return -1;
    }

    /** The user answered (or was answered): the member's entry is replaced by the new state. */
    private static List<IUser> replace(List<IUser> members, IUser user) {
        List<IUser> result = copy(members);
        if (user == null) return result;
        int index = indexOf(result, user.getId());
        // A user who is not in the list is not added, and the copy comes back unchanged.
        if (index >= 0) result.set(index, user);
        return result;
    }

    public List<IUser> getAgreeResponse(List<IUser> members, IUser user) {
        return replace(members, user);
    }

    public List<IUser> getDeleteResponse(List<IUser> members, IUser user) {
        return replace(members, user);
    }

    public List<IUser> getRefuseResponse(List<IUser> members, IUser user) {
        return replace(members, user);
    }

    public List<IUser> getRequestAddResponse(List<IUser> members, IUser user) {
        return replace(members, user);
    }

    /** The room's members after an invitation: those of the room, in its order. */
    public List<IUser> getInviteUsersResponse(List<IUser> members, IRoom room) {
        // Without a room the current members are kept.
        if (room == null) return copy(members);
        return new ArrayList<>(room.getAllMember());
    }

    public List<IUser> getKickUserResult(List<IUser> members, String id) {
        List<IUser> result = copy(members);
        int index = indexOf(result, id);
        // Removes only the first entry with the id. An unknown id changes nothing.
        if (index >= 0) result.remove(index);
        return result;
    }
}
