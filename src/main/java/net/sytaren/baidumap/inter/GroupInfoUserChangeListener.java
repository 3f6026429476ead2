/*
 * Group view callbacks for see-all mode, member changes and member map markers; each does nothing
 * by default.
 */
package net.sytaren.baidumap.inter;

import android.location.Location;

public interface GroupInfoUserChangeListener {

    default void seeAll(boolean isGroupOwner){};
    default void exitSeeAll(boolean isGroupOwner){};
    default void  onGroupUserChange(){}
    default void updateGroupMark(Location location, String userName, long userId, boolean isGroupOwner){}

}
