package net.fennora.sytaren.common.httpapi.request;

/**
 * User of the host app that logs in to the talkie through the SDK.
 */
public class LoginRequestOnSdk extends BaseRequest {
    /**
     * The host app's own user, named by its id, nickname and avatar url.
     */
    private String avatar_url;
    private String user_id;
    private String nick_name;

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }
}
