/*
 * Request body that carries one action value, filled through its only setter before sending.
 */
package net.fennora.sytaren.common.httpapi.request;

/**
 * Logs the account out.
 */
public class LoginOutReqeust extends BaseRequest {
    private String action;

    public void setAction(String action) {
        this.action = action;
    }
}
