package net.fennora.sytaren.common.httpapi.response;

/**
 * Answer of the friend calls (add, pass, refuse, remove).
 */
public class AddFriendResponse {
}
