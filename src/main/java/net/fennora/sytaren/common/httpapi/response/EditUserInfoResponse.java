package net.fennora.sytaren.common.httpapi.response;

/**
 * Account after a profile change.
 */
public class EditUserInfoResponse {
    /**
     * Same profile type as LoginResponse and UserInfoResponse carry.
     */
    private UserInfoBean user_info;

    public UserInfoBean getUser_info() {
        return user_info;
    }
}
