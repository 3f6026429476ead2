package net.fennora.sytaren.common.httpapi.model;

/**
 * Data of the activation calls: phone, device, the SMS captcha and where the login came from.
 */
public class FennoraActiveModel {
    public String phone_num;
    public String device_id;
    public String captcha;
    /**
     * Fields are public and set directly; there are no setters or checks.
     */
    public String ip;
    public String remark;
}
