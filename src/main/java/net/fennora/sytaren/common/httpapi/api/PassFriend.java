/*
 * Declares the call that accepts a friend request; it shares AddFriendResponse as its answer type
 * with AddFriend and RefuseFriend.
 */
package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.PassFriendRequest;
import net.fennora.sytaren.common.httpapi.response.AddFriendResponse;

/**
 * Accepts a friend request.
 */
public class PassFriend extends HttpApiBase<PassFriendRequest, AddFriendResponse> {

    @Override
    public String getApiName() {
        // Call name handed to HttpApiBase.
        return "pass-friend";
    }

    @Override
    protected Class<AddFriendResponse> getClazz() {
        return AddFriendResponse.class;
    }
}
