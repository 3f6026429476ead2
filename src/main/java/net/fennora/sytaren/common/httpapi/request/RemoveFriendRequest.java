/*
 * Friend-removal body holding the target user's id, filled through its single setter.
 */
package net.fennora.sytaren.common.httpapi.request;

/**
 * Removes a friend.
 */
public class RemoveFriendRequest extends BaseRequest {
    private String f_user_id;

    public void setF_user_id(String f_user_id) {
        this.f_user_id = f_user_id;
    }
}
