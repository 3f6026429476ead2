/*
 * Gives screens an IImCallback whose handlers do nothing by default, so a subclass overrides only
 * the events it draws. Because it extends the generated binder stub, an instance can be registered
 * wherever an IImCallback is expected, including across processes. The IM side then calls these
 * methods as replies and broadcasts arrive. Apart from the onSelfOnLine hook, which returns false,
 * onSelfOnline is the only handler with a body, and it forwards to that hook.
 */
package net.fennora.sytaren.im;

import net.fennora.sytaren.im.bean.IChannel;
import net.fennora.sytaren.im.bean.IFailureGroup;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomAroundInfo;
import net.fennora.sytaren.im.bean.IRoomSnapshot;
import net.fennora.sytaren.im.bean.ITalkieMessage;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.bean.IUserFollow;
import net.fennora.sytaren.im.bean.Pagination;

/**
 * IM callback for screens: every method is empty and throws nothing, so a screen overrides only
 * what it shows. It is a binder stub, so ImDispatcher can hold it like any IImCallback.
 */
public abstract class SafeImCallback extends IImCallback.Stub {

    /**
     * Called by the default onSelfOnline; returns true when the screen handled the result.
     */
    public boolean onSelfOnLine(IResult result, IRoom room, int type) {
        // The default onSelfOnline ignores this value, so returning true only matters to code that
        // calls onSelfOnLine directly.
        return false;
    }

    /**
     * Empty: the around reply, with its markers and bounding box, is dropped unless a map screen
     * overrides this.
     */
    @Override
    public void onRoomAroundResp(IResult o_resp, IRoomAroundInfo o_info) {
    }

    /**
     * When the caller is in another process, Android runs binder calls on a binder pool thread,
     * not the main thread, so an override that touches views has to post that work to the main
     * thread.
     */
    @Override
    public void onUserInfoResp(IResult o_resp, IUser o_user) {
    }

    @Override
    public void onPicResp(IResult o_resp, ITalkieMessage o_message) {
    }

    /**
     * The user list comes one page at a time, with its Pagination beside the IResult, so an
     * override that shows a full list has to merge pages itself.
     */
    @Override
    public void onRoomUserListResp(IResult o_resp, java.util.List<IUser> o_userList, Pagination o_paginiation) {
    }

    @Override
    public void onActiveRankingResp(IResult o_resp, java.util.List<IUser> o_userList) {
    }

    @Override
    public void onRoomListNewResp(IResult o_resp, java.util.List<IRoom> o_roomList) {
    }

    @Override
    public void onCanInviteUserListResp(IResult o_resp, IRoom o_room) {
    }

    @Override
    public void onRefreshRoomInfoResp(IResult o_resp, IRoom o_room) {
    }

    @Override
    public void onNetworkState(int o_state) {
    }

    @Override
    public void onReqConnect(IResult o_resp, java.lang.String o_roomSocketAddr) {
    }

    @Override
    public void onCreateRoom(IResult o_resp, IRoom o_ircRoom) {
    }

    @Override
    public void onDismissRoom(IResult o_resp, java.lang.String o_roomId) {
    }

    @Override
    public void onJoinChannelResp(IResult o_result, IChannel o_channel, int o_role) {
    }

    @Override
    public void onLeaveRoom(IResult o_result, java.lang.String o_socketAddress, java.lang.String o_userId) {
    }

    @Override
    public void onTextResp(IResult o_resp, ITalkieMessage o_message) {
    }

    /**
     * onPreReqSpeak and onPreStopSpeak carry no IResult, so an override has no outcome to check
     * there; onReqSpeakResp and onStopSpeak carry one.
     */
    @Override
    public void onPreReqSpeak(int o_type, int o_way) {
    }

    @Override
    public void onReqSpeakResp(IResult o_resp, int o_way, boolean o_success, java.lang.String o_roomId, java.lang.String o_speaker, int o_excutionId, int o_socketAddr, int o_userId) {
    }

    @Override
    public void onPreStopSpeak() {
    }

    @Override
    public void onStopSpeak(IResult o_resp) {
    }

    @Override
    public void onMemberTextBcst(ITalkieMessage o_message) {
    }

    @Override
    public void onMemberStartSpeak(IUser o_user) {
    }

    /**
     * Receives voice data as a byte array with its sample rate and channel count, and the default
     * discards it. An override sits on the path of every such call, so slow work here delays the
     * caller.
     */
    @Override
    public void onMemberSpeaking(java.lang.String o_userId, byte[] o_data, int o_sampleRate, int o_channel) {
    }

    @Override
    public void onMemberStopSpeak() {
    }

    /**
     * Membership events carry the user, its state and role, and the IRoom, so an override can
     * redraw the room from the argument.
     */
    @Override
    public void onMemberJoined(IUser o_user, int o_state, int o_role, IRoom o_room) {
    }

    @Override
    public void onMemberLeft(IUser o_user, int o_state, int o_role, IRoom o_room) {
    }

    /**
     * Forwards all three arguments to onSelfOnLine and discards its boolean. A subclass that
     * overrides onSelfOnline itself bypasses the hook unless it calls super.
     */
    @Override
    public void onSelfOnline(IResult o_resp, IRoom o_room, int o_code) {
        onSelfOnLine(o_resp, o_room, o_code);
    }

    @Override
    public void onSelfOffline(IResult o_resp, boolean o_abnormal) {
    }

    @Override
    public void onMemberOnline(IUser o_user, int o_state, int o_role, IRoom o_room) {
    }

    @Override
    public void onMemberOffline(IUser o_user, int o_state, int o_role, IRoom o_room) {
    }

    @Override
    public void onRoomNameChanged(IResult o_resp, IRoom o_room, java.lang.String o_roomName, IUser o_owner) {
    }

    @Override
    public void onChangeRoomNameResp(IResult o_resp, java.lang.String o_roomId, java.lang.String o_roomName) {
    }

    @Override
    public void onRoomDestinationChanged(IResult o_resp, IRoom o_room, java.lang.String o_province, java.lang.String o_city, java.lang.String o_address, IUser o_owner) {
    }

    @Override
    public void onMemberKickedBcst(IUser o_user, int o_code, int o_role) {
    }

    @Override
    public void onSelfKickedNtf() {
    }

    @Override
    public void onMemberPicBcst(ITalkieMessage o_message) {
    }

    @Override
    public void onSilenceNtf(int o_code, java.lang.String o_roomId, java.lang.String o_userId) {
    }

    @Override
    public void onCancelSilenceNtf(int o_code, java.lang.String o_roomId, java.lang.String o_userId) {
    }

    @Override
    public void onChangeRoomDestinationFinish(IResult o_resp) {
    }

    /**
     * The position comes as separate latitude and longitude doubles plus an address string, and
     * the default drops it.
     */
    @Override
    public void onLocation(IUser o_user, java.lang.String o_address, double o_latitude, double o_longitude) {
    }

    @Override
    public void onRoomInfo(IResult o_result, IRoom o_room, boolean o_notify) {
    }

    @Override
    public void onChannelInfo(IResult o_result, IChannel o_channel, boolean o_notify) {
    }

    @Override
    public void onRoomListInfo(IResult o_resp, java.util.List<IRoomSnapshot> o_roomList) {
    }

    @Override
    public void onMemberCloseLocationShare(IUser o_member) {
    }

    @Override
    public void onMemberOpenLocationShare(IUser o_member) {
    }

    @Override
    public void onSetAliasNameResp(IResult o_resp, java.lang.String o_userId, java.lang.String o_newAlias) {
    }

    @Override
    public void onAliasNameChanged(IUser o_user) {
    }

    @Override
    public void onSelfOpenLocationShare(IResult o_result, java.lang.String o_who) {
    }

    @Override
    public void onSelfCloseLocationShare(IResult o_result, java.lang.String o_who) {
    }

    @Override
    public void onMute() {
    }

    @Override
    public void onUnmute() {
    }

    /**
     * The requested ids arrive as an array, and the failed ids arrive both as a list and as an
     * IFailureGroup. IFailureGroup reports a count of 0 when it was built from a null list.
     */
    @Override
    public void onInviteUsersResp(IResult o_result, java.lang.String o_roomId, java.lang.String[] o_userIds, java.util.List<java.lang.String> o_failedUserIds, IFailureGroup o_failureGroups) {
    }

    @Override
    public void onGMuteResp(IResult o_result) {
    }

    @Override
    public void onGUnmuteResp(IResult o_result) {
    }

    @Override
    public void onSetGAllowToBeInvitedByStrangerResp(IResult o_result) {
    }

    @Override
    public void onSetGRefuseToBeInvitedByStrangerResp(IResult o_result) {
    }

    @Override
    public void onCreateRoomWithUsersResp(IResult o_result, IRoom o_room) {
    }

    @Override
    public void onCreateOfflineRoomWithUsersResp(IResult o_result, IRoom o_room) {
    }

    @Override
    public void onSetRoomOwnerResp(IResult o_result) {
    }

    @Override
    public void onAddRoomManagerResp(IResult o_result) {
    }

    @Override
    public void onRemoveRoomManagerResp(IResult o_result) {
    }

    @Override
    public void onSetLayerResp(IResult o_result) {
    }

    @Override
    public void onGetLayerResp(IResult o_result, int o_layer) {
    }

    @Override
    public void onKickUserResp(IResult o_result, java.lang.String o_roomId, java.lang.String o_userId, IRoom o_room) {
    }

    @Override
    public void onCancelKickUserSideEffectResp(IResult o_result) {
    }

    @Override
    public void onSearchUserResp(IResult o_result, Pagination o_paging, java.util.List<IUser> o_result_user_list) {
    }

    @Override
    public void onCanInviteRoomListResp(IResult o_result, java.lang.String o_whichUserId, java.util.List<IRoomSnapshot> o_result_room_list) {
    }

    @Override
    public void onRoomListResp(IResult o_result, java.util.List<IRoom> o_result_room_list) {
    }

    @Override
    public void onSetNoticeResp(IResult o_result, java.lang.String o_roomId, java.lang.String o_notice_text, int o_notice_type) {
    }

    /**
     * The broadcast carries the notice timestamp and no IResult, while onSetNoticeResp answers a
     * set request with an IResult.
     */
    @Override
    public void onPublishNoticeBcst(java.lang.String o_roomId, java.lang.String o_notice_text, int o_notice_type, long o_notice_timestamp) {
    }

    @Override
    public void onParseNoticeFromRoomDetail(IResult o_result, IRoom o_room) {
    }

    @Override
    public void onReqOwnerSpeakResp(IResult o_resp, int o_code) {
    }

    @Override
    public void onBreakSpeakingNtf(int o_reason, java.lang.String o_roomId, java.lang.String o_userId) {
    }

    @Override
    public void onLatestActiveUserListResp(IResult o_result, java.lang.String o_roomId, int o_days, java.util.List<IUser> o_user_list) {
    }

    @Override
    public void onSilencedResp(IResult o_result, java.lang.String o_roomId, java.lang.String o_userId, float o_interval) {
    }

    @Override
    public void onCancelSilencedResp(IResult o_result, java.lang.String o_roomId, java.lang.String o_userId, float o_interval) {
    }

    @Override
    public void publicRoomListResp(IResult o_result, java.util.List<IChannel> o_data) {
    }

    @Override
    public void privateRoomListResp(IResult o_result, java.util.List<IRoomSnapshot> o_data) {
    }

    @Override
    public void imageUploadResp(IResult o_result, java.lang.String o_data) {
    }

    @Override
    public void userFollowResp(IResult o_result, java.lang.String o_data) {
    }

    @Override
    public void userUnFollowResp(IResult o_result, java.lang.String o_data) {
    }

    @Override
    public void meFollowUserListResp(IResult o_result, java.util.List<IUserFollow> o_data) {
    }

    @Override
    public void followMeUserListResp(IResult o_result, java.util.List<IUserFollow> o_data) {
    }

    /**
     * Follow counts arrive as plain ints beside the IResult; check IResult.isOk before using them.
     */
    @Override
    public void followMeUserCountResp(IResult o_result, int o_data) {
    }

    @Override
    public void meFollowUserCountResp(IResult o_result, int o_data) {
    }
}
