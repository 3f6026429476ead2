package net.fennora.sytaren.common.httpapi.response;

/**
 * Account after a login method was bound.
 */
public class BindThirdResponse {
    /**
     * Only the updated account comes back, as user_info.
     */
    private UserInfoBean user_info;

    public UserInfoBean getUser_info() {
        return user_info;
    }
}
