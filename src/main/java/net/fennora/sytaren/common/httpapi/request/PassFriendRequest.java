package net.fennora.sytaren.common.httpapi.request;

/**
 * Accepts a friend request of a user.
 */
public class PassFriendRequest extends BaseRequest {
    /**
     * Id of the user whose friend request is accepted.
     */
    private String f_user_id;

    public void setF_user_id(String f_user_id) {
        this.f_user_id = f_user_id;
    }
}
