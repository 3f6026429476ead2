package net.fennora.sytaren.common.entity;

/**
 * The user of a motorcycle maker's app that an SDK client hands in (EcManager.setMotoUser), used
 * for the map licence binding.
 */
public class EcMotoAuthUser {
    private String userId;
    private String nickName;

    public EcMotoAuthUser() {
    }

    public EcMotoAuthUser(String userId, String nickName) {
        this.userId = userId;
        this.nickName = nickName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    @Override
    public String toString() {
        // The text holds both the user id and the nickname.
        return "EcMotoAuthUser{" + userId + ", " + nickName + "}";
    }
}
