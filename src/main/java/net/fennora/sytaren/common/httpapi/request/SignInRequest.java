/*
 * Sign-in body with one actions string, set through its only setter.
 */
package net.fennora.sytaren.common.httpapi.request;

/**
 * Daily sign-in.
 */
public class SignInRequest extends BaseRequest {
    private String actions;

    public void setActions(String actions) {
        this.actions = actions;
    }
}
