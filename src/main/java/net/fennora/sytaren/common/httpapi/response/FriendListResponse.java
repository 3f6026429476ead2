/*
 * Friend list answer whose single field holds FriendUser entries, returned as is.
 */
package net.fennora.sytaren.common.httpapi.response;

import java.util.List;
import net.fennora.sytaren.common.httpapi.model.FriendUser;

/**
 * The user's friends.
 */
public class FriendListResponse {
    private List<FriendUser> friends;

    public List<FriendUser> getFriends() {
        return friends;
    }
}
