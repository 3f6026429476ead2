package net.fennora.sytaren.common.httpapi.request;

/**
 * Sends an SMS code to a phone number.
 */
public class SmsRequest extends BaseRequest {
    private String phone_num;

    /**
     * The number is fixed at construction; there is no setter.
     */
    public SmsRequest(String phone_num) {
        this.phone_num = phone_num;
    }
}
