package net.fennora.sytaren.common.httpapi.request;

/**
 * Unbinds a login method from the account.
 */
public class ReleaseThirdReqeust extends BaseRequest {
    /**
     * Names the login method to unbind, like BindThirdRequest.third_name.
     */
    private String third_name;

    public void setThird_name(String third_name) {
        this.third_name = third_name;
    }
}
