/*
 * Token plus a LoginResponseUser; that user type lives in the request package, though it is only
 * read here.
 */
package net.fennora.sytaren.common.httpapi.response;

import net.fennora.sytaren.common.httpapi.request.LoginResponseUser;

/**
 * Talkie login of an SDK host user.
 */
public class LoginResponseOnSdk {
    private String token;
    private LoginResponseUser user;

    public String getToken() {
        return token;
    }

    public LoginResponseUser getUser() {
        return user;
    }
}
