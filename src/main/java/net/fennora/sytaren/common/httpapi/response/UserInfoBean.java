/*
 * Read-only profile in which every field is a String with a getter and no setter, including the
 * numeric-looking birth year, level, integral and total distance.
 */
package net.fennora.sytaren.common.httpapi.response;

/**
 * Profile of the logged-in user.
 */
public class UserInfoBean {
    private String user_id;
    private String nick_name;
    /**
     * Named user_avatar here, while LoginResponseUser names the same kind of value avatar.
     */
    private String user_avatar;
    private String gender;
    private String birth_year;
    /**
     * Kept as text, so a leading plus or zero is preserved.
     */
    private String phone_num;
    private String my_car;
    private String level;
    /**
     * Points are kept as text, so callers must parse them before doing arithmetic.
     */
    private String integral;
    private String total_distance;
    private String personalized_signature;

    public String getUser_id() {
        return user_id;
    }

    public String getNick_name() {
        return nick_name;
    }

    public String getUser_avatar() {
        return user_avatar;
    }

    public String getGender() {
        return gender;
    }

    public String getBirth_year() {
        return birth_year;
    }

    public String getPhone_num() {
        return phone_num;
    }

    public String getMy_car() {
        return my_car;
    }

    public String getLevel() {
        return level;
    }

    public String getIntegral() {
        return integral;
    }

    public String getTotal_distance() {
        return total_distance;
    }

    public String getPersonalized_signature() {
        return personalized_signature;
    }
}
