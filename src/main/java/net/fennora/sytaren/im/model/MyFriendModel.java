/*
 * Helpers for FriendUser lists. getFriendList builds one new list from pending requests and
 * friends and tags each entry with its relationship. The agree and reject helpers change the
 * passed list in place and return that same list. hasMessage looks for any flagged entry, and
 * toastFriendFailure shows a message only when MapUtil produces a non-empty one.
 */
package net.fennora.sytaren.im.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.httpapi.model.FriendUser;
import net.fennora.sytaren.im.constants.Relationship;
import net.fennora.sytaren.navi.utils.MapUtil;

public class MyFriendModel extends ImBaseModel {

    /**
     * Pending entries come first, then friends, and the input objects themselves get their
     * relationship set. Null or empty inputs are skipped, so two nulls give an empty list.
     */
    public List<FriendUser> getFriendList(List<FriendUser> pending, List<FriendUser> friend) {
        List<FriendUser> list = new ArrayList<>();
        if(null != pending && !pending.isEmpty()){
            for (FriendUser user : pending) {
                user.setRelationship(Relationship.PENDING);
            }
            list.addAll(pending);
        }
        if(null != friend && !friend.isEmpty()){
            for (FriendUser user : friend) {
                user.setRelationship(Relationship.FRIEND);
            }
            list.addAll(friend);
        }
        return list;
    }

    public void toastFriendFailure(String exception) {
        String message = MapUtil.getFriendListFailureMessage(MainApplication.getInstance(), exception);
        // An empty or null message means nothing is shown.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        toastHintText(message);
    }

    public List<FriendUser> getAgreeResponse(List<FriendUser> list, FriendUser friend) {
        for (FriendUser u : list) {
            // Only the first entry with a matching id is marked as a friend; with no match the
            // list is returned unchanged.
            if(u.getId() == friend.getId()){
                u.setRelationship(Relationship.FRIEND);
                break;
            }
        }
        return list;
    }


    public List<FriendUser> getRejectResponse(List<FriendUser> list, FriendUser friend) {
        // List.remove(Object) drops only the first element equal to friend by equals().
        list.remove(friend);
        return list;
    }

    public boolean hasMessage(List<FriendUser> friendList) {
        if (null != friendList && !friendList.isEmpty()) {
            for (FriendUser userImpl : friendList) {
                if (userImpl.isMessage()) {
                    return true;
                }

            }
        }
        return false;
    }
}
