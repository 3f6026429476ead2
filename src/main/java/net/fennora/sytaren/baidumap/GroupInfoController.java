/*
 * Keeps the in-memory list of group members for the map and forwards group actions to
 * GroupInfoManager. Adding, removing, bulk replacing and location updates change one shared
 * CopyOnWriteArrayList, then hand that same list to GroupInfoManager.setGroupInfoList.
 * clearGroupInfoList and setGroupSelf change the list without that hand-off. The logged-in user is
 * stored as JSON in shared preferences and read back to mark the user's own entry. Most other
 * methods pass straight through to GroupInfoManager or to its static exit flag.
 */
package net.fennora.sytaren.baidumap;

import android.location.Location;
import android.text.TextUtils;

import com.mideto.group.bean.GroupUser;
import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sytaren.baidumap.model.GroupUserInfo;
import net.sytaren.baidumap.utils.GroupInfoManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class GroupInfoController {

    /**
     * Shared-preferences key holding the logged-in user as Gson JSON, which getGroupUser reads
     * back.
     */
    public static final String LOGIN_USER = "LOGIN_USER";
    private String joinRoomInputNum = "";

    /**
     * Copy-on-write, so the loops below can remove or insert entries mid-iteration: each loop
     * walks a snapshot and never throws ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<GroupUserInfo> groupUserInfoList = new CopyOnWriteArrayList<>();

    private static volatile GroupInfoController instance;


    /**
     * Double-checked locking: volatile makes a fully built instance visible to other threads, and
     * the second null check inside the lock stops two threads that both passed the first check
     * from each creating a controller.
     */
    public static GroupInfoController get() {
        if (null == instance) {
            synchronized (GroupInfoController.class) {
                if (null == instance) {
                    instance = new GroupInfoController();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false with no change when an entry with the same userId already exists. Otherwise it
     * appends a copy of the user's four fields and pushes the list. Every stored userId must be
     * non-null, since equals is called on it.
     */
    public boolean addGroupInfo(GroupUser groupUser) {
        for (GroupUserInfo groupInfo : groupUserInfoList) {
            L.d("GroupInfoManager", "groupInfo.userId：" + groupInfo.userId + "   groupUser.getUserId():" + groupUser.getUserId());
            if (groupInfo.userId.equals(groupUser.getUserId())) {
                return false;
            }
        }
        final GroupUserInfo groupUserInfo = new GroupUserInfo();
        groupUserInfo.location = groupUser.getLocation();
        groupUserInfo.avatar = groupUser.getAvatar();
        groupUserInfo.userId = groupUser.getUserId();
        groupUserInfo.nickName = groupUser.getNickName();
        groupUserInfoList.add(groupUserInfo);
        GroupInfoManager.get().setGroupInfoList(groupUserInfoList);
        return true;
    }

    public void clearGroupInfoList() {
        groupUserInfoList.clear();
    }

    public void exitSeeAll() {
        GroupInfoManager.get().exitSeeAll();
    }

    /**
     * Returns null when nothing is stored, because the lookup defaults to empty; otherwise it
     * returns the parsed user. A new Gson is built on each call.
     */
    public GroupUser getGroupUser() {
        final String loginUser = SpUtil.getString(MainApplication.getInstance(), LOGIN_USER, "");
        if (TextUtils.isEmpty(loginUser)) {
            return null;
        }
        final Gson gson = new Gson();
        return gson.fromJson(loginUser, GroupUser.class);
    }

    public String getJoinRoomInputNum() {
        return joinRoomInputNum;
    }

    /**
     * Returns the avatar of the first matching entry, or a fixed fallback image address when
     * nothing matches, including when the list is empty.
     */
    public String getUserIcon(long userId) {
        for (GroupUserInfo groupInfo : groupUserInfoList) {
            if (groupInfo.userId.equals(userId)) {
                return groupInfo.avatar;
            }
        }
        return "https://up.enterdesk.com/edpic/8f/cc/f0/8fccf0ccc71ed11ac2d0e81ba27407d6.jpg";
    }


    /**
     * Returns the live list itself, so changes made by callers alter this controller's state.
     */
    public CopyOnWriteArrayList<GroupUserInfo> getmGroupUserInfoList() {
        return groupUserInfoList;
    }

    public void onExitRoom() {
        GroupInfoManager.get().onExitRoom();
    }

    public void onGroupListLoaded() {
        GroupInfoManager.get().onGroupListLoaded();
    }

    /**
     * Removes only the first match, pushes the list and returns true. With no match it returns
     * false and pushes nothing.
     */
    public boolean removeGroupInfo(GroupUser groupUser) {
        for (GroupUserInfo groupInfo : groupUserInfoList) {
            if (groupInfo.userId.equals(groupUser.getUserId())) {
                groupUserInfoList.remove(groupInfo);
                GroupInfoManager.get().setGroupInfoList(groupUserInfoList);
                return true;
            }
        }
        return false;
    }

    public void seeAll(boolean isSeeAll) {
        GroupInfoManager.get().seeAll(isSeeAll);
    }

    /**
     * Clears the list and refills it in input order, pushing once at the end; an empty input
     * leaves an empty list that is still pushed.
     */
    public void setGroupInfoList(List<GroupUser> groupUserList) {
        groupUserInfoList.clear();
        for (GroupUser groupUser : groupUserList) {
            final GroupUserInfo groupUserInfo = new GroupUserInfo();
            groupUserInfo.location = groupUser.getLocation();
            groupUserInfo.avatar = groupUser.getAvatar();
            groupUserInfo.userId = groupUser.getUserId();
            groupUserInfo.nickName = groupUser.getNickName();
            groupUserInfoList.add(groupUserInfo);
        }
        GroupInfoManager.get().setGroupInfoList(groupUserInfoList);
    }

    /**
     * Gives the logged-in user's first matching entry the localized self label, drops its location
     * and moves it to index 0. Logs and returns when no user is stored.
     */
    public void setGroupSelf() {
        final GroupUser groupUser = getGroupUser();
        if (groupUser == null) {
            L.e("GroupInfoManager","setGroupSelf is NULL");
            return;
        }
        for (GroupUserInfo groupInfo : groupUserInfoList) {
            if (groupInfo.userId == groupUser.getUserId()) {
                groupInfo.nickName = MainApplication.getInstance().getResources().getString(R.string.group_self);
                groupInfo.location = null;
                groupUserInfoList.remove(groupInfo);
                groupUserInfoList.add(0, groupInfo);
                break;
            }
        }
    }

    /**
     * Persists whatever GroupInfoManager.isExitBySelf holds at call time, so setValueExitBySelf
     * must run first when a new value has to be saved.
     */
    public void setIsExitBySelf() {
        SpUtil.put(MainApplication.getInstance(), "IS_EXIT_BY_SHELF_GROUP", GroupInfoManager.isExitBySelf);
    }

    public void setJoinRoomInputNum(String joinRoomInputNum) {
        this.joinRoomInputNum = joinRoomInputNum;
    }

    public void setRoomId(long roomId) {
        GroupInfoManager.get().setRoomId(roomId);
    }

    public void setRoomName(String roomName) {
        GroupInfoManager.get().setRoomName(roomName);
    }

    public void setValueExitBySelf(boolean isExitBySelf) {
        GroupInfoManager.isExitBySelf = isExitBySelf;
    }

    public void startOnMirrorLooper() {
        GroupInfoManager.get().startOnMirrorLooper();
    }

    public void startOnphoneLooper() {
        GroupInfoManager.get().startOnphoneLooper();
    }

    public void stopOnMirrorLooper() {
        GroupInfoManager.get().stopOnMirrorLooper();
    }

    public void stopOnphoneLooper() {
        GroupInfoManager.get().stopOnPhoneLooper();
    }

    /**
     * Updates every matching entry, not just the first, and pushes the list even when none
     * matched; the result is always true.
     */
    public boolean updateGroupInfo(Location location, long userId) {
        for (GroupUserInfo groupInfo : groupUserInfoList) {
            if (groupInfo.userId.equals(userId)) {
                groupInfo.location = location;
            }
        }
        GroupInfoManager.get().setGroupInfoList(groupUserInfoList);
        return true;
    }

    public void seeAll() {
        GroupInfoManager.get().seeAll();
    }
}
