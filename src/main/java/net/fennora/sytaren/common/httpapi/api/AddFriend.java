/*
 * Declares the add-friend call. AddFriendRequest is the body and AddFriendResponse is the answer
 * type, both given through the two HttpApiBase hooks.
 */
package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.AddFriendRequest;
import net.fennora.sytaren.common.httpapi.response.AddFriendResponse;

/**
 * Asks a user to become a friend.
 */
public class AddFriend extends HttpApiBase<AddFriendRequest, AddFriendResponse> {

    @Override
    public String getApiName() {
        // Call name handed to HttpApiBase.
        return "add-friend";
    }

    @Override
    protected Class<AddFriendResponse> getClazz() {
        return AddFriendResponse.class;
    }
}
