/*
 * Declares the friend-list call. Its request type is Object, so no particular body class is
 * required, and the answer is read as FriendListResponse.
 */
package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.response.FriendListResponse;

/**
 * Lists the user's friends.
 */
public class FriendList extends HttpApiBase<Object, FriendListResponse> {

    @Override
    public String getApiName() {
        return "friend-list";
    }

    @Override
    protected Class<FriendListResponse> getClazz() {
        return FriendListResponse.class;
    }
}
