/*
 * Holds one pending motorcycle binding as six string fields, set only through the constructor and
 * read through getters. Value equality covers all six fields, so two instances with the same
 * values count as one in sets and as map keys.
 */
package net.fennora.sytaren.navi.model;

import java.util.Objects;

/**
 * A motorcycle licence binding that still has to be uploaded. The escort terminal id is kept as
 * the channel. Stored as JSON, so the field names are part of the saved form.
 */
public class MotoUpdateInfo {
    private String deviceID;
    private String terminalID;
    private String userId;
    private String deviceName;
    private String channel;
    private String nickName;

    /**
     * Leaves every field null; a JSON reader can then fill the fields in.
     */
    public MotoUpdateInfo() {
    }

    public MotoUpdateInfo(String deviceID, String terminalID, String userId, String deviceName, String channel, String nickName) {
        this.deviceID = deviceID;
        this.terminalID = terminalID;
        this.userId = userId;
        this.deviceName = deviceName;
        this.channel = channel;
        this.nickName = nickName;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getTerminalID() {
        return terminalID;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getChannel() {
        return channel;
    }

    public String getNickName() {
        return nickName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MotoUpdateInfo)) return false;
        MotoUpdateInfo that = (MotoUpdateInfo) o;
        // Objects.equals treats two nulls as equal, so bindings that lack the same fields still
        // match.
        return Objects.equals(deviceID, that.deviceID) && Objects.equals(terminalID, that.terminalID)
                && Objects.equals(userId, that.userId) && Objects.equals(deviceName, that.deviceName)
                && Objects.equals(channel, that.channel) && Objects.equals(nickName, that.nickName);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal objects always give equal
        // hashes.
        return Objects.hash(deviceID, terminalID, userId, deviceName, channel, nickName);
    }
}
