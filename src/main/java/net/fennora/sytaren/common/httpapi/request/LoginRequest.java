/*
 * Login body whose four string fields start null and are filled through setters before sending;
 * only the login type can be read back, so callers can check which login path a request takes.
 */
package net.fennora.sytaren.common.httpapi.request;

/**
 * Account login: the login type (PHONE, QQ, WECHAT, QIHU) and its credentials.
 */
public class LoginRequest extends BaseRequest {
    private String login_type;
    private String phone_num;
    private String sms_password;
    /**
     * Stays null unless setCaptcha is called; nothing here checks it against the login type.
     */
    private String captcha;

    public String getLogin_type() {
        return login_type;
    }

    public void setLogin_type(String login_type) {
        this.login_type = login_type;
    }

    public void setPhone_num(String phone_num) {
        this.phone_num = phone_num;
    }

    public void setSms_password(String sms_password) {
        this.sms_password = sms_password;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }
}
