package net.fennora.sytaren.common.httpapi.request;

/**
 * User returned by the SDK talkie login; Accounts.saveUserInfo stores its fields under the
 * HttpConstants keys of the same names.
 */
public class LoginResponseUser {
    /**
     * Not a BaseRequest despite its package; only id, nickname and avatar have getters.
     */
    private String user_id;
    private String nick_name;
    private String gender;
    private String birth_year;
    private String avatar;
    private String my_car;
    private String level;
    private String integral;

    public String getUser_id() {
        return user_id;
    }

    public String getNick_name() {
        return nick_name;
    }

    public String getAvatar() {
        return avatar;
    }
}
