package net.fennora.sytaren.common.httpapi.request;

/**
 * Asks a user to become a friend.
 */
public class AddFriendRequest extends BaseRequest {
    /**
     * Keyed f_user_id, like pass and remove; refuse uses to_user_id instead.
     */
    private String f_user_id;

    public void setF_user_id(String f_user_id) {
        this.f_user_id = f_user_id;
    }
}
