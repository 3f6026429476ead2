/*
 * A singleton facade whose accessor retries GroupAppLication setup on every call, so callers going
 * through getInstance reach GroupManager only after setup has had its chance. Seven of the nine
 * instance methods pass their arguments straight to GroupManager, some under room names. Join
 * wraps the password in a request, and disconnect also stops position reporting.
 */
package net.fennora.sytaren.group;

import com.mideto.group.GroupManager;
import com.mideto.group.bean.WsConnParams;
import com.mideto.group.bean.http.GroupCreateRequest;
import com.mideto.group.bean.http.GroupCreateResponse;
import com.mideto.group.bean.http.GroupJoinRequest;
import com.mideto.group.bean.http.GroupJoinResponse;
import com.mideto.group.bean.http.LoginRequest;
import com.mideto.group.bean.http.LoginResponse;
import com.mideto.group.bean.http.LogoutResponse;
import com.mideto.group.bean.socket.GroupConnectResponse;
import com.mideto.group.bean.socket.OnlineMembersResponse;
import com.mideto.group.callback.ResponseCallback;

/**
 * The app's side of the group-ride library: makes sure it is set up (GroupAppLication) and hands
 * each call to GroupManager.
 */
public class GroupManagerBridge {
    private static final GroupManagerBridge INSTANCE = new GroupManagerBridge();

    /**
     * After the first successful setup, init returns at once on isInit.
     */
    public static GroupManagerBridge getInstance() {
        GroupAppLication.init();
        return INSTANCE;
    }

    public void login(LoginRequest request, ResponseCallback<LoginResponse> callback) {
        GroupManager.INSTANCE.login(request, callback);
    }

    public void logout(ResponseCallback<LogoutResponse> callback) {
        GroupManager.INSTANCE.logout(callback);
    }

    public void setLoginResponse(LoginResponse response) {
        GroupManager.INSTANCE.setLoginResponse(response);
    }

    public void groupCreate(GroupCreateRequest request, ResponseCallback<GroupCreateResponse> callback) {
        GroupManager.INSTANCE.roomCreate(request, callback);
    }

    public void groupJoin(long roomId, String password, ResponseCallback<GroupJoinResponse> callback) {
        // Only the password goes into the join request; the room id travels separately.
        GroupManager.INSTANCE.roomJoin(roomId, new GroupJoinRequest(password), callback);
    }

    public void groupConnect(long roomId, WsConnParams params, ResponseCallback<GroupConnectResponse> callback) {
        GroupManager.INSTANCE.groupConnect(roomId, params, callback);
    }

    public void groupDisconnect() {
        // Stopping first removes any pending report before the connection is closed.
        GroupAppLication.stopLoop();
        GroupManager.INSTANCE.groupDisconnect();
    }

    public boolean isGroupConnected() {
        return GroupManager.INSTANCE.isGroupConnected();
    }

    public void getOnlineMembers(long roomId, ResponseCallback<OnlineMembersResponse> callback) {
        GroupManager.INSTANCE.getOnlineMembers(roomId, callback);
    }
}
