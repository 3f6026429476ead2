package net.fennora.sytaren.common.httpapi.response;

/**
 * Profile of the user and whether today is signed in ("1").
 */
public class UserInfoResponse {
    private UserInfoBean user_info;
    /**
     * sign_in is a String, so it is compared with equals, not ==.
     */
    private String sign_in;

    public UserInfoBean getUser_info() {
        return user_info;
    }

    public String getSign_in() {
        return sign_in;
    }
}
