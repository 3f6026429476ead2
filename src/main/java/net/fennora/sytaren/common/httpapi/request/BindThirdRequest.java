/*
 * Body of the bind call. third_name picks the login method, while phone_num and sms_password carry
 * a phone number and its SMS code.
 */
package net.fennora.sytaren.common.httpapi.request;

/**
 * Binds a login method (PHONE, QQ, WECHAT) to the account.
 */
public class BindThirdRequest extends BaseRequest {
    private String third_name;
    private String phone_num;
    /**
     * The code received by SMS for phone_num.
     */
    private String sms_password;

    public void setThird_name(String third_name) {
        this.third_name = third_name;
    }

    public void setPhone_num(String phone_num) {
        this.phone_num = phone_num;
    }

    public void setSms_password(String sms_password) {
        this.sms_password = sms_password;
    }
}
