package net.fennora.sytaren.common.httpapi.response;

/**
 * Answer of removing a friend.
 */
public class RemoveFriendResponse extends AddFriendResponse {
}
