package net.fennora.sytaren.common.httpapi.request;

/**
 * Refuses the friend request of a user.
 */
public class RefuseFriendRequest extends BaseRequest {
    /**
     * Named to_user_id here, unlike f_user_id in pass and remove.
     */
    private String to_user_id;

    public void setTo_user_id(String to_user_id) {
        this.to_user_id = to_user_id;
    }
}
