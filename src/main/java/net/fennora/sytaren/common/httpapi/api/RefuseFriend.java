/*
 * Declares the call that refuses a friend request: RefuseFriendRequest is the body, and
 * AddFriendResponse, shared with AddFriend and PassFriend, is the answer type.
 */
package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.RefuseFriendRequest;
import net.fennora.sytaren.common.httpapi.response.AddFriendResponse;

/**
 * Refuses a friend request.
 */
public class RefuseFriend extends HttpApiBase<RefuseFriendRequest, AddFriendResponse> {

    @Override
    public String getApiName() {
        // Call name handed to HttpApiBase.
        return "refuse-friend";
    }

    @Override
    protected Class<AddFriendResponse> getClazz() {
        return AddFriendResponse.class;
    }
}
