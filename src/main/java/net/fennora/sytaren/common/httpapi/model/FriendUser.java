/*
 * A mutable friend record for the IM features, holding profile fields, the relationship state, and
 * UI state such as selection and invite eligibility. Identity is the id alone: equals and hashCode
 * ignore every other field, so two records with the same id match in hash-based collections even
 * when their profile or location differs.
 */
package net.fennora.sytaren.common.httpapi.model;

import android.text.TextUtils;

import net.fennora.sytaren.im.constants.Relationship;

public class FriendUser {
    private String id;
    private String nick_name;
    private String gender;
    private String city;
    private String my_car;
    private String user_avatar;
    private String birth_year;
    private String online_status;
    private String check_message;
    private String first_character;
    private Relationship relationship;
    private int level;
    /**
     * isSelect is UI selection state and takes no part in equality.
     */
    private boolean isSelect;
    private float speed;
    /**
     * Starts true, so a record counts as invitable until setCanInvite(false) is called.
     */
    private boolean isCanInvite = true;  // 是否可邀请，默认可以

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Set only through setLocation; null until then.
     */
    private Location location;

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * Two records are equal when both ids are equal or both are null; a subclass instance never
     * equals a FriendUser because getClass must match.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;

        if(obj == null || getClass() != obj.getClass())
            return false;

        FriendUser who = (FriendUser)obj;

        return id != null ? id.equals(who.id) : who.id == null;
    }

    public String getBirth_year() {
        return birth_year;
    }

    public String getCheck_message() {
        return check_message;
    }

    public String getCity() {
        return city;
    }

    public String getFirst_character() {
        return first_character;
    }

    public String getGender() {
        return gender;
    }

    public String getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public String getMy_car() {
        return my_car;
    }

    public String getNick_name() {
        return nick_name;
    }

    public String getOnline_status() {
        return online_status;
    }

    public Relationship getRelationship() {
        return relationship;
    }

    public String getUser_avatar() {
        return user_avatar;
    }

    /**
     * Hashes only the id, 0 for a null id, matching equals; changing the id of a record already in
     * a HashSet or HashMap leaves it under its old bucket.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        return result;
    }

    public boolean isCanInvite() {
        return isCanInvite;
    }

    /**
     * True only for a PENDING relationship; a null relationship gives false.
     */
    public boolean isMessage() {
        return relationship == Relationship.PENDING;
    }

    /**
     * Online only for the exact, case-sensitive text "online"; null, empty or any other status,
     * such as "Online", counts as offline.
     */
    public boolean isOnline() {
        return !TextUtils.isEmpty(online_status) && ("online".equals(online_status));
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setBirth_year(String birth_year) {
        this.birth_year = birth_year;
    }

    public void setCanInvite(boolean canInvite) {
        isCanInvite = canInvite;
    }

    public void setCheck_message(String check_message) {
        this.check_message = check_message;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setFirst_character(String first_character) {
        this.first_character = first_character;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMy_car(String my_car) {
        this.my_car = my_car;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public void setOnline_status(String online_status) {
        this.online_status = online_status;
    }

    public void setRelationship(Relationship relationship) {
        this.relationship = relationship;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public void setUser_avatar(String user_avatar) {
        this.user_avatar = user_avatar;
    }

}
