package net.fennora.sytaren.im.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fennora.sytaren.common.httpapi.model.FriendUser;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IUser;

/** Builds the invite screen's lists and the ids to invite. */
public class InviteFriendModel extends ImBaseModel {

    /** The rooms to offer, without the room the users are invited into. */
    public List<IRoom> getRoomListNewResp(List<IRoom> rooms, String roomId) {
        List<IRoom> result = new ArrayList<>();
        // rooms must not be null. Null entries are dropped, and a null roomId keeps every room.
        for (IRoom room : rooms) {
            if (room != null && (roomId == null || !roomId.equals(room.getId()))) {
                result.add(room);
            }
        }
        return result;
    }

    /** The friends that are not members of the room yet. */
    public List<FriendUser> getResultList(List<IUser> inviteUsers, List<FriendUser> friends) {
        Set<String> members = new LinkedHashSet<>();
        if (inviteUsers != null) {
            for (IUser user : inviteUsers) {
                if (user != null) members.add(user.getId());
            }
        }
        List<FriendUser> result = new ArrayList<>();
        // friends must not be null. A null inviteUsers filters no one out.
        for (FriendUser friend : friends) {
            if (friend != null && !members.contains(friend.getId())) {
                result.add(friend);
            }
        }
        return result;
    }

    /** The ids of the chosen friends, members and every member of the chosen rooms, once each. */
    public long[] getInviteUsers(List<FriendUser> friends, List<IUser> members, List<IRoom> rooms) {
        // Keeps first-seen order across friends, members and rooms while dropping repeats.
        Set<String> ids = new LinkedHashSet<>();
        if (friends != null) {
            for (FriendUser friend : friends) ids.add(friend.getId());
        }
        if (members != null) {
            for (IUser member : members) ids.add(member.getId());
        }
        if (rooms != null) {
            for (IRoom room : rooms) {
                for (IUser member : room.getAllMember()) ids.add(member.getId());
            }
        }
        List<Long> values = new ArrayList<>();
        for (String id : ids) {
            // Null or non-numeric ids are skipped. "12", "12", "x", "7" give [12, 7].
            try {
                values.add(Long.parseLong(id));
            } catch (NumberFormatException | NullPointerException ignored) {
                // not a user id
            }
        }
        long[] out = new long[values.size()];
        for (int i = 0; i < out.length; i++) out[i] = values.get(i);
        return out;
    }
}
