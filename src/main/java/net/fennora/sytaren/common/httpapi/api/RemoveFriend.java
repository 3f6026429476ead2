/*
 * Declares the remove-friend call: RemoveFriendRequest is the body, and RemoveFriendResponse, not
 * the AddFriendResponse the other friend calls share, is the answer type.
 */
package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.RemoveFriendRequest;
import net.fennora.sytaren.common.httpapi.response.RemoveFriendResponse;

/**
 * Removes a friend.
 */
public class RemoveFriend extends HttpApiBase<RemoveFriendRequest, RemoveFriendResponse> {

    @Override
    public String getApiName() {
        // Call name for HttpApiBase.
        return "remove-friend";
    }

    @Override
    protected Class<RemoveFriendResponse> getClazz() {
        return RemoveFriendResponse.class;
    }
}
