/*
 * Mutable holder for a group member's avatar, location, nickname and user id, printed in full by
 * toString.
 */
package net.sytaren.baidumap.model;

import android.location.Location;

public class GroupUserInfo {

    public String avatar;
    public Location location;
    public String nickName;
    /**
     * Boxed Long, so an unset id is null rather than 0.
     */
    public Long userId;


    @Override
    public String toString() {
        return "GroupUserInfo{" +
                "avatar='" + avatar + '\'' +
                ", location=" + location +
                ", nickName='" + nickName + '\'' +
                ", userId=" + userId +
                '}';
    }
}
