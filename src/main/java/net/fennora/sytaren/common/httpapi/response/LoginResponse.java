package net.fennora.sytaren.common.httpapi.response;

/**
 * Account login: the token and the profile.
 */
public class LoginResponse {
    /**
     * Null when the answer has no token key.
     */
    private String token;
    private UserInfoBean user_info;

    public String getToken() {
        return token;
    }

    public UserInfoBean getUser_info() {
        return user_info;
    }
}
