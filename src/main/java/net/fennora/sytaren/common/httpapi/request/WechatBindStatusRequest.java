package net.fennora.sytaren.common.httpapi.request;

/**
 * Asks whether the user has bound WeChat.
 */
public class WechatBindStatusRequest extends BaseRequest {
    /**
     * Key userid, without the underscore of user_id elsewhere.
     */
    private String userid;

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
