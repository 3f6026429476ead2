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

public interface IImCallback extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements IImCallback {
        /**
         * Interface token for this contract. The proxy writes it at the head of every request, and
         * each case in onTransact checks it with enforceInterface, so both ends must hold the same
         * string. It is also the key that attachInterface registers and queryLocalInterface looks
         * up, and it is the answer sent back for an INTERFACE_TRANSACTION query.
         */
        private static final java.lang.String DESCRIPTOR = "net.fennora.sytaren.im.IImCallback";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on this binder
            // returns it. Without this step, asInterface would wrap even an in-process Stub in a
            // Proxy, and every call would be parceled and sent through the Binder driver.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an net.fennora.sytaren.im.IImCallback interface,
         * generating a proxy if needed.
         */
        public static IImCallback asInterface(android.os.IBinder obj) {
            // A null binder gives null rather than a proxy, so callers must null-check the result
            // before invoking any callback on it.
            if ((obj == null)) {
                return null;
            }
            // This lookup succeeds only when the binder is a Stub in this process that was
            // registered by the constructor. Calls then run directly on that object with the
            // caller's own argument objects, without parceling, so any change an implementation
            // makes to an argument is visible to the caller.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IImCallback))) {
                return ((IImCallback) iin);
            }
            // Any other binder, normally one from another process, is wrapped in a new Proxy that
            // marshals each call. Every asInterface call on such a binder creates a separate
            // Proxy, so two results for the same binder are equal in behaviour but are not the
            // same object.
            return new IImCallback.Stub.Proxy(obj);
        }

        /**
         * Returns the Stub itself because it is the Binder object that remote callers transact
         * against. Proxy returns the binder it wraps instead, so asBinder gives the same
         * underlying binder on both sides.
         */
        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Receiving end of every call. It dispatches on the transaction code, checks the interface
         * token, unpacks the arguments in exactly the order the matching Proxy method wrote them,
         * calls the subclass implementation and writes an empty success header into the reply.
         * Returning true tells the Binder framework that the code was handled. If the
         * implementation throws, the writeNoException call and the return are skipped, and the
         * exception leaves onTransact.
         */
        @Override
        public boolean onTransact(final int code, final android.os.Parcel data, final android.os.Parcel reply, final int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // INTERFACE_TRANSACTION is the framework's descriptor query and is answered in the
            // else branch below. Every other code goes through the switch, and a code with no case
            // falls out of the switch to the super call at the end.
            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    // Code FIRST_CALL_TRANSACTION + 0. FIRST_CALL_TRANSACTION is 1, so the value
                    // is 1, the literal that Proxy.onRoomAroundResp sends. The case reads two
                    // marker-prefixed objects, an IResult and then an IRoomAroundInfo, and either
                    // becomes null when its marker is 0.
                    case TRANSACTION_onRoomAroundResp: {
                        // Throws SecurityException when the request's leading token differs from
                        // DESCRIPTOR, before any argument is read. A mismatched sender therefore
                        // never reaches the implementation.
                        data.enforceInterface(descriptor);
                        final IResult o_resp;
                        // Each nullable Parcelable is preceded by a marker int. The Proxy writes 1
                        // followed by the object's fields, or a lone 0 for null. Any nonzero value
                        // counts as present here, and leaving out this read would misalign every
                        // field that follows.
                        if ((0 != data.readInt())) {
                            o_resp = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_resp = null;
                        }
                        final IRoomAroundInfo o_info;
                        if ((0 != data.readInt())) {
                            o_info = IRoomAroundInfo.CREATOR.createFromParcel(data);
                        } else {
                            o_info = null;
                        }
                        // For a remote caller this runs on the Binder thread that received the
                        // transaction. The caller's proxy stays blocked until it returns, because
                        // the call was sent without FLAG_ONEWAY.
                        onRoomAroundResp(o_resp, o_info);
                        // Writes the no-exception header that the proxy's readException reads
                        // back. Every callback returns void, so this header is the whole reply.
                        reply.writeNoException();
                        return true;
                    }
                    // Code 2 (FIRST_CALL_TRANSACTION + 1). Reads a marker-prefixed IResult and
                    // then a marker-prefixed IUser, and passes null for either one whose marker is
                    // 0.
                    case TRANSACTION_onUserInfoResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_resp;
                        if ((0 != data.readInt())) {
                            o_resp = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_resp = null;
                        }
                        final IUser o_user;
                        if ((0 != data.readInt())) {
                            o_user = IUser.CREATOR.createFromParcel(data);
                        } else {
                            o_user = null;
                        }
                        onUserInfoResp(o_resp, o_user);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 3. Reads an IResult and an ITalkieMessage, each behind its own presence
                    // marker. The order must match Proxy.onPicResp, which writes the result first.
                    case TRANSACTION_onPicResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_resp;
                        if ((0 != data.readInt())) {
                            o_resp = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_resp = null;
                        }
                        final ITalkieMessage o_message;
                        if ((0 != data.readInt())) {
                            o_message = ITalkieMessage.CREATOR.createFromParcel(data);
                        } else {
                            o_message = null;
                        }
                        onPicResp(o_resp, o_message);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 4. Reads an IResult behind a marker, then a typed IUser list, then a
                    // marker-prefixed Pagination. The list has no separate marker because its
                    // length field covers the null case.
                    case TRANSACTION_onRoomUserListResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_resp;
                        if ((0 != data.readInt())) {
                            o_resp = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_resp = null;
                        }
                        final java.util.List<IUser> o_userList;
                        // createTypedArrayList reads the element count written by writeTypedList
                        // and builds each IUser with IUser.CREATOR. A count of -1, written for a
                        // null list, gives null, and a count of 0 gives an empty list. Each
                        // element carries its own presence marker, so null entries come through as
                        // null entries.
                        o_userList = data.createTypedArrayList(IUser.CREATOR);
                        final Pagination o_paginiation;
                        if ((0 != data.readInt())) {
                            o_paginiation = Pagination.CREATOR.createFromParcel(data);
                        } else {
                            o_paginiation = null;
                        }
                        onRoomUserListResp(o_resp, o_userList, o_paginiation);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 5. Reads a marker-prefixed IResult followed by a typed IUser list.
                    // Unlike code 4, nothing follows the list.
                    case TRANSACTION_onActiveRankingResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_resp;
                        if ((0 != data.readInt())) {
                            o_resp = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_resp = null;
                        }
                        final java.util.List<IUser> o_userList;
                        o_userList = data.createTypedArrayList(IUser.CREATOR);
                        onActiveRankingResp(o_resp, o_userList);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 6. Reads a marker-prefixed IResult followed by a typed IRoom list built
                    // with IRoom.CREATOR. A null list sent by the proxy arrives as null, not as an
                    // empty list, so the implementation must handle both.
                    case TRANSACTION_onRoomListNewResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_resp;
                        if ((0 != data.readInt())) {
                            o_resp = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_resp = null;
                        }
                        final java.util.List<IRoom> o_roomList;
                        o_roomList = data.createTypedArrayList(IRoom.CREATOR);
                        onRoomListNewResp(o_resp, o_roomList);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 7. Reads an IResult and then an IRoom, each nullable through its
                    // marker. The payload is a single IRoom, not a collection.
                    case TRANSACTION_onCanInviteUserListResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_resp;
                        if ((0 != data.readInt())) {
                            o_resp = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_resp = null;
                        }
                        final IRoom o_room;
                        if ((0 != data.readInt())) {
                            o_room = IRoom.CREATOR.createFromParcel(data);
                        } else {
                            o_room = null;
                        }
                        onCanInviteUserListResp(o_resp, o_room);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 8. Uses the same layout as code 7, an IResult followed by an IRoom,
                    // each preceded by a marker so that a null value comes through as null.
                    case TRANSACTION_onRefreshRoomInfoResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_resp;
                        if ((0 != data.readInt())) {
                            o_resp = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_resp = null;
                        }
                        final IRoom o_room;
                        if ((0 != data.readInt())) {
                            o_room = IRoom.CREATOR.createFromParcel(data);
                        } else {
                            o_room = null;
                        }
                        onRefreshRoomInfoResp(o_resp, o_room);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 9. The only argument is an int with no marker, so it cannot be null,
                    // and it reaches the implementation exactly as sent, with no range check on
                    // this side.
                    case TRANSACTION_onNetworkState: {
                        data.enforceInterface(descriptor);
                        final int o_state;
                        o_state = data.readInt();
                        onNetworkState(o_state);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 10. Reads a marker-prefixed IResult, then a String written with
                    // writeString. A null String comes back as null from readString, so no marker
                    // is needed for it.
                    case TRANSACTION_onReqConnect: {
                        data.enforceInterface(descriptor);
                        final IResult o_resp;
                        if ((0 != data.readInt())) {
                            o_resp = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_resp = null;
                        }
                        final java.lang.String o_roomSocketAddr;
                        o_roomSocketAddr = data.readString();
                        onReqConnect(o_resp, o_roomSocketAddr);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 11. Reads an IResult and then an IRoom bound to o_ircRoom, both
                    // optional through their markers.
                    case TRANSACTION_onCreateRoom: {
                        data.enforceInterface(descriptor);
                        final IResult o_resp;
                        if ((0 != data.readInt())) {
                            o_resp = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_resp = null;
                        }
                        final IRoom o_ircRoom;
                        if ((0 != data.readInt())) {
                            o_ircRoom = IRoom.CREATOR.createFromParcel(data);
                        } else {
                            o_ircRoom = null;
                        }
                        onCreateRoom(o_resp, o_ircRoom);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 12. Reads a marker-prefixed IResult followed by the room id String,
                    // which may be null.
                    case TRANSACTION_onDismissRoom: {
                        data.enforceInterface(descriptor);
                        final IResult o_resp;
                        if ((0 != data.readInt())) {
                            o_resp = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_resp = null;
                        }
                        final java.lang.String o_roomId;
                        o_roomId = data.readString();
                        onDismissRoom(o_resp, o_roomId);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 13. Reads an IResult and an IChannel behind markers, then the role as a
                    // plain int. The int comes last on both sides, so it must stay after the
                    // channel in any change to either side.
                    case TRANSACTION_onJoinChannelResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final IChannel o_channel;
                        if ((0 != data.readInt())) {
                            o_channel = IChannel.CREATOR.createFromParcel(data);
                        } else {
                            o_channel = null;
                        }
                        final int o_role;
                        o_role = data.readInt();
                        onJoinChannelResp(o_result, o_channel, o_role);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 14. Reads a marker-prefixed IResult, then two Strings in a fixed order:
                    // the socket address first and the user id second. Both are Strings, so
                    // swapping the order on one side would swap the values without any error.
                    case TRANSACTION_onLeaveRoom: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final java.lang.String o_socketAddress;
                        o_socketAddress = data.readString();
                        final java.lang.String o_userId;
                        o_userId = data.readString();
                        onLeaveRoom(o_result, o_socketAddress, o_userId);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 15. Reads an IResult and then an ITalkieMessage, the same two-marker
                    // layout as code 3 under a different code.
                    case TRANSACTION_onTextResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_resp;
                        if ((0 != data.readInt())) {
                            o_resp = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_resp = null;
                        }
                        final ITalkieMessage o_message;
                        if ((0 != data.readInt())) {
                            o_message = ITalkieMessage.CREATOR.createFromParcel(data);
                        } else {
                            o_message = null;
                        }
                        onTextResp(o_resp, o_message);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 16. Carries no Parcelable and no marker, only two ints read as type and
                    // then way.
                    case TRANSACTION_onPreReqSpeak: {
                        data.enforceInterface(descriptor);
                        final int o_type;
                        o_type = data.readInt();
                        final int o_way;
                        o_way = data.readInt();
                        onPreReqSpeak(o_type, o_way);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 17, the widest layout in this switch. It reads a marker-prefixed
                    // IResult, then the way int, the success flag, the room id and speaker
                    // Strings, and three ints for the execution id, socket address and user id.
                    // All eight values are read by position, so one misplaced read shifts every
                    // later field.
                    case TRANSACTION_onReqSpeakResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_resp;
                        if ((0 != data.readInt())) {
                            o_resp = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_resp = null;
                        }
                        final int o_way;
                        o_way = data.readInt();
                        final boolean o_success;
                        // Booleans travel as ints. The proxy writes 1 for true and 0 for false,
                        // and any nonzero value is read back as true.
                        o_success = (0 != data.readInt());
                        final java.lang.String o_roomId;
                        o_roomId = data.readString();
                        final java.lang.String o_speaker;
                        o_speaker = data.readString();
                        final int o_excutionId;
                        o_excutionId = data.readInt();
                        final int o_socketAddr;
                        o_socketAddr = data.readInt();
                        final int o_userId;
                        o_userId = data.readInt();
                        onReqSpeakResp(o_resp, o_way, o_success, o_roomId, o_speaker, o_excutionId, o_socketAddr, o_userId);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 18 has no arguments. After the token check the request body is empty,
                    // and the handler is called at once.
                    case TRANSACTION_onPreStopSpeak: {
                        data.enforceInterface(descriptor);
                        onPreStopSpeak();
                        reply.writeNoException();
                        return true;
                    }
                    // Code 19. Reads a single marker-prefixed IResult, which is null when the
                    // marker is 0.
                    case TRANSACTION_onStopSpeak: {
                        data.enforceInterface(descriptor);
                        final IResult o_resp;
                        if ((0 != data.readInt())) {
                            o_resp = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_resp = null;
                        }
                        onStopSpeak(o_resp);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 20. Reads only an ITalkieMessage behind a marker. Unlike the
                    // response-style cases, no IResult comes before it.
                    case TRANSACTION_onMemberTextBcst: {
                        data.enforceInterface(descriptor);
                        final ITalkieMessage o_message;
                        if ((0 != data.readInt())) {
                            o_message = ITalkieMessage.CREATOR.createFromParcel(data);
                        } else {
                            o_message = null;
                        }
                        onMemberTextBcst(o_message);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 21. Reads a single optional IUser through its marker.
                    case TRANSACTION_onMemberStartSpeak: {
                        data.enforceInterface(descriptor);
                        final IUser o_user;
                        if ((0 != data.readInt())) {
                            o_user = IUser.CREATOR.createFromParcel(data);
                        } else {
                            o_user = null;
                        }
                        onMemberStartSpeak(o_user);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 22. Reads the user id String, the raw bytes, then the sample-rate and
                    // channel ints. None of these has a marker, and this is the only case in the
                    // switch with a byte payload.
                    case TRANSACTION_onMemberSpeaking: {
                        data.enforceInterface(descriptor);
                        final java.lang.String o_userId;
                        o_userId = data.readString();
                        final byte[] o_data;
                        // createByteArray reads the length and then the bytes. A length of -1,
                        // which writeByteArray writes for null, gives null, and a length of 0
                        // gives an empty array. The result is a newly allocated array that the
                        // handler receives as its own.
                        o_data = data.createByteArray();
                        final int o_sampleRate;
                        o_sampleRate = data.readInt();
                        final int o_channel;
                        o_channel = data.readInt();
                        onMemberSpeaking(o_userId, o_data, o_sampleRate, o_channel);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 23. Carries nothing beyond the interface token.
                    case TRANSACTION_onMemberStopSpeak: {
                        data.enforceInterface(descriptor);
                        onMemberStopSpeak();
                        reply.writeNoException();
                        return true;
                    }
                    // Code 24. Reads a marker-prefixed IUser, a state int, a role int, then a
                    // marker-prefixed IRoom. Codes 25, 28 and 29 use the same four-field layout,
                    // so only the code tells these events apart.
                    case TRANSACTION_onMemberJoined: {
                        data.enforceInterface(descriptor);
                        final IUser o_user;
                        if ((0 != data.readInt())) {
                            o_user = IUser.CREATOR.createFromParcel(data);
                        } else {
                            o_user = null;
                        }
                        final int o_state;
                        o_state = data.readInt();
                        final int o_role;
                        o_role = data.readInt();
                        final IRoom o_room;
                        if ((0 != data.readInt())) {
                            o_room = IRoom.CREATOR.createFromParcel(data);
                        } else {
                            o_room = null;
                        }
                        onMemberJoined(o_user, o_state, o_role, o_room);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 25. Uses the same user, state, role and room layout as code 24.
                    case TRANSACTION_onMemberLeft: {
                        data.enforceInterface(descriptor);
                        final IUser o_user;
                        if ((0 != data.readInt())) {
                            o_user = IUser.CREATOR.createFromParcel(data);
                        } else {
                            o_user = null;
                        }
                        final int o_state;
                        o_state = data.readInt();
                        final int o_role;
                        o_role = data.readInt();
                        final IRoom o_room;
                        if ((0 != data.readInt())) {
                            o_room = IRoom.CREATOR.createFromParcel(data);
                        } else {
                            o_room = null;
                        }
                        onMemberLeft(o_user, o_state, o_role, o_room);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 26. Reads an IResult and an IRoom behind markers, followed by an int
                    // code read last.
                    case TRANSACTION_onSelfOnline: {
                        data.enforceInterface(descriptor);
                        final IResult o_resp;
                        if ((0 != data.readInt())) {
                            o_resp = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_resp = null;
                        }
                        final IRoom o_room;
                        if ((0 != data.readInt())) {
                            o_room = IRoom.CREATOR.createFromParcel(data);
                        } else {
                            o_room = null;
                        }
                        final int o_code;
                        o_code = data.readInt();
                        onSelfOnline(o_resp, o_room, o_code);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 27. Reads a marker-prefixed IResult, then a boolean encoded as an int,
                    // where any nonzero value means true.
                    case TRANSACTION_onSelfOffline: {
                        data.enforceInterface(descriptor);
                        final IResult o_resp;
                        if ((0 != data.readInt())) {
                            o_resp = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_resp = null;
                        }
                        final boolean o_abnormal;
                        o_abnormal = (0 != data.readInt());
                        onSelfOffline(o_resp, o_abnormal);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 28. Reads user, state, role and room in the layout shared with codes
                    // 24, 25 and 29.
                    case TRANSACTION_onMemberOnline: {
                        data.enforceInterface(descriptor);
                        final IUser o_user;
                        if ((0 != data.readInt())) {
                            o_user = IUser.CREATOR.createFromParcel(data);
                        } else {
                            o_user = null;
                        }
                        final int o_state;
                        o_state = data.readInt();
                        final int o_role;
                        o_role = data.readInt();
                        final IRoom o_room;
                        if ((0 != data.readInt())) {
                            o_room = IRoom.CREATOR.createFromParcel(data);
                        } else {
                            o_room = null;
                        }
                        onMemberOnline(o_user, o_state, o_role, o_room);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 29. The last of the four cases that share the user, state, role and
                    // room layout.
                    case TRANSACTION_onMemberOffline: {
                        data.enforceInterface(descriptor);
                        final IUser o_user;
                        if ((0 != data.readInt())) {
                            o_user = IUser.CREATOR.createFromParcel(data);
                        } else {
                            o_user = null;
                        }
                        final int o_state;
                        o_state = data.readInt();
                        final int o_role;
                        o_role = data.readInt();
                        final IRoom o_room;
                        if ((0 != data.readInt())) {
                            o_room = IRoom.CREATOR.createFromParcel(data);
                        } else {
                            o_room = null;
                        }
                        onMemberOffline(o_user, o_state, o_role, o_room);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 30. Reads an IResult and an IRoom behind markers, a name String, then
                    // an owner IUser behind its own marker. Three of the four values have markers;
                    // the String does not.
                    case TRANSACTION_onRoomNameChanged: {
                        data.enforceInterface(descriptor);
                        final IResult o_resp;
                        if ((0 != data.readInt())) {
                            o_resp = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_resp = null;
                        }
                        final IRoom o_room;
                        if ((0 != data.readInt())) {
                            o_room = IRoom.CREATOR.createFromParcel(data);
                        } else {
                            o_room = null;
                        }
                        final java.lang.String o_roomName;
                        o_roomName = data.readString();
                        final IUser o_owner;
                        if ((0 != data.readInt())) {
                            o_owner = IUser.CREATOR.createFromParcel(data);
                        } else {
                            o_owner = null;
                        }
                        onRoomNameChanged(o_resp, o_room, o_roomName, o_owner);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 31. Reads a marker-prefixed IResult, then the room id and room name
                    // Strings in that order. Unlike code 30, no IRoom or owner object is sent.
                    case TRANSACTION_onChangeRoomNameResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_resp;
                        if ((0 != data.readInt())) {
                            o_resp = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_resp = null;
                        }
                        final java.lang.String o_roomId;
                        o_roomId = data.readString();
                        final java.lang.String o_roomName;
                        o_roomName = data.readString();
                        onChangeRoomNameResp(o_resp, o_roomId, o_roomName);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 32. Reads an IResult and an IRoom behind markers, three Strings for
                    // province, city and address, then an owner IUser behind a marker, six values
                    // in all.
                    case TRANSACTION_onRoomDestinationChanged: {
                        data.enforceInterface(descriptor);
                        final IResult o_resp;
                        if ((0 != data.readInt())) {
                            o_resp = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_resp = null;
                        }
                        final IRoom o_room;
                        if ((0 != data.readInt())) {
                            o_room = IRoom.CREATOR.createFromParcel(data);
                        } else {
                            o_room = null;
                        }
                        final java.lang.String o_province;
                        o_province = data.readString();
                        final java.lang.String o_city;
                        o_city = data.readString();
                        final java.lang.String o_address;
                        o_address = data.readString();
                        final IUser o_owner;
                        if ((0 != data.readInt())) {
                            o_owner = IUser.CREATOR.createFromParcel(data);
                        } else {
                            o_owner = null;
                        }
                        onRoomDestinationChanged(o_resp, o_room, o_province, o_city, o_address, o_owner);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 33. Reads a marker-prefixed IUser followed by two plain ints, the code
                    // and then the role.
                    case TRANSACTION_onMemberKickedBcst: {
                        data.enforceInterface(descriptor);
                        final IUser o_user;
                        if ((0 != data.readInt())) {
                            o_user = IUser.CREATOR.createFromParcel(data);
                        } else {
                            o_user = null;
                        }
                        final int o_code;
                        o_code = data.readInt();
                        final int o_role;
                        o_role = data.readInt();
                        onMemberKickedBcst(o_user, o_code, o_role);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 34. Has no arguments, so the handler learns nothing about the event
                    // beyond the fact that it was called.
                    case TRANSACTION_onSelfKickedNtf: {
                        data.enforceInterface(descriptor);
                        onSelfKickedNtf();
                        reply.writeNoException();
                        return true;
                    }
                    // Code 35. Reads a single marker-prefixed ITalkieMessage, the same body as
                    // code 20.
                    case TRANSACTION_onMemberPicBcst: {
                        data.enforceInterface(descriptor);
                        final ITalkieMessage o_message;
                        if ((0 != data.readInt())) {
                            o_message = ITalkieMessage.CREATOR.createFromParcel(data);
                        } else {
                            o_message = null;
                        }
                        onMemberPicBcst(o_message);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 36. Reads an int code, then the room id and user id Strings. There is
                    // no IResult and no marker.
                    case TRANSACTION_onSilenceNtf: {
                        data.enforceInterface(descriptor);
                        final int o_code;
                        o_code = data.readInt();
                        final java.lang.String o_roomId;
                        o_roomId = data.readString();
                        final java.lang.String o_userId;
                        o_userId = data.readString();
                        onSilenceNtf(o_code, o_roomId, o_userId);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 37. Uses the same field order as code 36: int, room id, user id.
                    case TRANSACTION_onCancelSilenceNtf: {
                        data.enforceInterface(descriptor);
                        final int o_code;
                        o_code = data.readInt();
                        final java.lang.String o_roomId;
                        o_roomId = data.readString();
                        final java.lang.String o_userId;
                        o_userId = data.readString();
                        onCancelSilenceNtf(o_code, o_roomId, o_userId);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 38. Reads a single marker-prefixed IResult.
                    case TRANSACTION_onChangeRoomDestinationFinish: {
                        data.enforceInterface(descriptor);
                        final IResult o_resp;
                        if ((0 != data.readInt())) {
                            o_resp = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_resp = null;
                        }
                        onChangeRoomDestinationFinish(o_resp);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 39. Reads a marker-prefixed IUser, the address String, then latitude
                    // and longitude as doubles in that order. The doubles have no marker and keep
                    // their full bit pattern.
                    case TRANSACTION_onLocation: {
                        data.enforceInterface(descriptor);
                        final IUser o_user;
                        if ((0 != data.readInt())) {
                            o_user = IUser.CREATOR.createFromParcel(data);
                        } else {
                            o_user = null;
                        }
                        final java.lang.String o_address;
                        o_address = data.readString();
                        final double o_latitude;
                        o_latitude = data.readDouble();
                        final double o_longitude;
                        o_longitude = data.readDouble();
                        onLocation(o_user, o_address, o_latitude, o_longitude);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 40. Reads an IResult and an IRoom behind markers, then a notify flag
                    // stored as an int.
                    case TRANSACTION_onRoomInfo: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final IRoom o_room;
                        if ((0 != data.readInt())) {
                            o_room = IRoom.CREATOR.createFromParcel(data);
                        } else {
                            o_room = null;
                        }
                        final boolean o_notify;
                        o_notify = (0 != data.readInt());
                        onRoomInfo(o_result, o_room, o_notify);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 41. Uses the code-40 layout with an IChannel in place of the IRoom:
                    // result, channel, notify flag.
                    case TRANSACTION_onChannelInfo: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final IChannel o_channel;
                        if ((0 != data.readInt())) {
                            o_channel = IChannel.CREATOR.createFromParcel(data);
                        } else {
                            o_channel = null;
                        }
                        final boolean o_notify;
                        o_notify = (0 != data.readInt());
                        onChannelInfo(o_result, o_channel, o_notify);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 42. Reads a marker-prefixed IResult followed by a typed list of
                    // IRoomSnapshot, not IRoom.
                    case TRANSACTION_onRoomListInfo: {
                        data.enforceInterface(descriptor);
                        final IResult o_resp;
                        if ((0 != data.readInt())) {
                            o_resp = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_resp = null;
                        }
                        final java.util.List<IRoomSnapshot> o_roomList;
                        o_roomList = data.createTypedArrayList(IRoomSnapshot.CREATOR);
                        onRoomListInfo(o_resp, o_roomList);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 43. Reads a single marker-prefixed IUser.
                    case TRANSACTION_onMemberCloseLocationShare: {
                        data.enforceInterface(descriptor);
                        final IUser o_member;
                        if ((0 != data.readInt())) {
                            o_member = IUser.CREATOR.createFromParcel(data);
                        } else {
                            o_member = null;
                        }
                        onMemberCloseLocationShare(o_member);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 44. Uses the same single-IUser body as code 43.
                    case TRANSACTION_onMemberOpenLocationShare: {
                        data.enforceInterface(descriptor);
                        final IUser o_member;
                        if ((0 != data.readInt())) {
                            o_member = IUser.CREATOR.createFromParcel(data);
                        } else {
                            o_member = null;
                        }
                        onMemberOpenLocationShare(o_member);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 45. Reads a marker-prefixed IResult, then the user id and new alias
                    // Strings in that order.
                    case TRANSACTION_onSetAliasNameResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_resp;
                        if ((0 != data.readInt())) {
                            o_resp = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_resp = null;
                        }
                        final java.lang.String o_userId;
                        o_userId = data.readString();
                        final java.lang.String o_newAlias;
                        o_newAlias = data.readString();
                        onSetAliasNameResp(o_resp, o_userId, o_newAlias);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 46. Reads only a marker-prefixed IUser.
                    case TRANSACTION_onAliasNameChanged: {
                        data.enforceInterface(descriptor);
                        final IUser o_user;
                        if ((0 != data.readInt())) {
                            o_user = IUser.CREATOR.createFromParcel(data);
                        } else {
                            o_user = null;
                        }
                        onAliasNameChanged(o_user);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 47. Reads a marker-prefixed IResult and one String, o_who.
                    case TRANSACTION_onSelfOpenLocationShare: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final java.lang.String o_who;
                        o_who = data.readString();
                        onSelfOpenLocationShare(o_result, o_who);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 48. Uses the same result-plus-String body as code 47.
                    case TRANSACTION_onSelfCloseLocationShare: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final java.lang.String o_who;
                        o_who = data.readString();
                        onSelfCloseLocationShare(o_result, o_who);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 49. Has no arguments.
                    case TRANSACTION_onMute: {
                        data.enforceInterface(descriptor);
                        onMute();
                        reply.writeNoException();
                        return true;
                    }
                    // Code 50. Has no arguments. This case and code 49 share no state in this
                    // class; each one only calls its own handler.
                    case TRANSACTION_onUnmute: {
                        data.enforceInterface(descriptor);
                        onUnmute();
                        reply.writeNoException();
                        return true;
                    }
                    // Code 51. Reads a marker-prefixed IResult, the room id String, the user ids
                    // as a String array, the failed ids as a String list, then a marker-prefixed
                    // IFailureGroup. The array and the list each carry their own length field,
                    // where -1 means null.
                    case TRANSACTION_onInviteUsersResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final java.lang.String o_roomId;
                        o_roomId = data.readString();
                        final java.lang.String[] o_userIds;
                        // createStringArray returns a String[] while the next read builds an
                        // ArrayList. The proxy must write the first with writeStringArray and the
                        // second with writeStringList, in this order, so that both readers find
                        // the counts they expect.
                        o_userIds = data.createStringArray();
                        final java.util.List<java.lang.String> o_failedUserIds;
                        o_failedUserIds = data.createStringArrayList();
                        final IFailureGroup o_failureGroups;
                        if ((0 != data.readInt())) {
                            o_failureGroups = IFailureGroup.CREATOR.createFromParcel(data);
                        } else {
                            o_failureGroups = null;
                        }
                        onInviteUsersResp(o_result, o_roomId, o_userIds, o_failedUserIds, o_failureGroups);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 52. Reads a single marker-prefixed IResult.
                    case TRANSACTION_onGMuteResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        onGMuteResp(o_result);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 53. Reads a single marker-prefixed IResult, the same body as code 52.
                    case TRANSACTION_onGUnmuteResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        onGUnmuteResp(o_result);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 54. Reads only a marker-prefixed IResult.
                    case TRANSACTION_onSetGAllowToBeInvitedByStrangerResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        onSetGAllowToBeInvitedByStrangerResp(o_result);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 55. Reads only a marker-prefixed IResult, the same body as code 54.
                    case TRANSACTION_onSetGRefuseToBeInvitedByStrangerResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        onSetGRefuseToBeInvitedByStrangerResp(o_result);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 56. Reads an IResult and then an IRoom, both behind markers.
                    case TRANSACTION_onCreateRoomWithUsersResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final IRoom o_room;
                        if ((0 != data.readInt())) {
                            o_room = IRoom.CREATOR.createFromParcel(data);
                        } else {
                            o_room = null;
                        }
                        onCreateRoomWithUsersResp(o_result, o_room);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 57. Uses the same IResult-then-IRoom body as code 56.
                    case TRANSACTION_onCreateOfflineRoomWithUsersResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final IRoom o_room;
                        if ((0 != data.readInt())) {
                            o_room = IRoom.CREATOR.createFromParcel(data);
                        } else {
                            o_room = null;
                        }
                        onCreateOfflineRoomWithUsersResp(o_result, o_room);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 58. Reads a single marker-prefixed IResult.
                    case TRANSACTION_onSetRoomOwnerResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        onSetRoomOwnerResp(o_result);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 59. Reads a single marker-prefixed IResult.
                    case TRANSACTION_onAddRoomManagerResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        onAddRoomManagerResp(o_result);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 60. Reads a single marker-prefixed IResult.
                    case TRANSACTION_onRemoveRoomManagerResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        onRemoveRoomManagerResp(o_result);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 61. Reads a single marker-prefixed IResult. Unlike code 62, no int
                    // follows.
                    case TRANSACTION_onSetLayerResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        onSetLayerResp(o_result);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 62. Reads a marker-prefixed IResult and then the layer as a plain int.
                    case TRANSACTION_onGetLayerResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final int o_layer;
                        o_layer = data.readInt();
                        onGetLayerResp(o_result, o_layer);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 63. Reads a marker-prefixed IResult, the room id and user id Strings,
                    // then a marker-prefixed IRoom as the last value.
                    case TRANSACTION_onKickUserResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final java.lang.String o_roomId;
                        o_roomId = data.readString();
                        final java.lang.String o_userId;
                        o_userId = data.readString();
                        final IRoom o_room;
                        if ((0 != data.readInt())) {
                            o_room = IRoom.CREATOR.createFromParcel(data);
                        } else {
                            o_room = null;
                        }
                        onKickUserResp(o_result, o_roomId, o_userId, o_room);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 64. Reads a single marker-prefixed IResult.
                    case TRANSACTION_onCancelKickUserSideEffectResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        onCancelKickUserSideEffectResp(o_result);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 65. Reads an IResult and a Pagination, each behind a marker, then a
                    // typed IUser list. Here Pagination comes before the list, the reverse of code
                    // 4, so the two cases cannot share read code.
                    case TRANSACTION_onSearchUserResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final Pagination o_paging;
                        if ((0 != data.readInt())) {
                            o_paging = Pagination.CREATOR.createFromParcel(data);
                        } else {
                            o_paging = null;
                        }
                        final java.util.List<IUser> o_result_user_list;
                        o_result_user_list = data.createTypedArrayList(IUser.CREATOR);
                        onSearchUserResp(o_result, o_paging, o_result_user_list);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 66. Reads a marker-prefixed IResult, the user id String, then a typed
                    // IRoomSnapshot list.
                    case TRANSACTION_onCanInviteRoomListResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final java.lang.String o_whichUserId;
                        o_whichUserId = data.readString();
                        final java.util.List<IRoomSnapshot> o_result_room_list;
                        o_result_room_list = data.createTypedArrayList(IRoomSnapshot.CREATOR);
                        onCanInviteRoomListResp(o_result, o_whichUserId, o_result_room_list);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 67. Reads a marker-prefixed IResult followed by a typed IRoom list, the
                    // same body as code 6.
                    case TRANSACTION_onRoomListResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final java.util.List<IRoom> o_result_room_list;
                        o_result_room_list = data.createTypedArrayList(IRoom.CREATOR);
                        onRoomListResp(o_result, o_result_room_list);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 68. Reads a marker-prefixed IResult, the room id and notice text
                    // Strings, then the notice type int.
                    case TRANSACTION_onSetNoticeResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final java.lang.String o_roomId;
                        o_roomId = data.readString();
                        final java.lang.String o_notice_text;
                        o_notice_text = data.readString();
                        final int o_notice_type;
                        o_notice_type = data.readInt();
                        onSetNoticeResp(o_result, o_roomId, o_notice_text, o_notice_type);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 69. There is no IResult. It reads the room id and text Strings, a type
                    // int and a timestamp long, the only long in this switch.
                    case TRANSACTION_onPublishNoticeBcst: {
                        data.enforceInterface(descriptor);
                        final java.lang.String o_roomId;
                        o_roomId = data.readString();
                        final java.lang.String o_notice_text;
                        o_notice_text = data.readString();
                        final int o_notice_type;
                        o_notice_type = data.readInt();
                        final long o_notice_timestamp;
                        o_notice_timestamp = data.readLong();
                        onPublishNoticeBcst(o_roomId, o_notice_text, o_notice_type, o_notice_timestamp);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 70. Reads an IResult and then an IRoom, both marker-prefixed.
                    case TRANSACTION_onParseNoticeFromRoomDetail: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final IRoom o_room;
                        if ((0 != data.readInt())) {
                            o_room = IRoom.CREATOR.createFromParcel(data);
                        } else {
                            o_room = null;
                        }
                        onParseNoticeFromRoomDetail(o_result, o_room);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 71. Reads a marker-prefixed IResult followed by a plain int code.
                    case TRANSACTION_onReqOwnerSpeakResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_resp;
                        if ((0 != data.readInt())) {
                            o_resp = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_resp = null;
                        }
                        final int o_code;
                        o_code = data.readInt();
                        onReqOwnerSpeakResp(o_resp, o_code);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 72. Reads an int reason, then the room id and user id Strings, the same
                    // shape as codes 36 and 37.
                    case TRANSACTION_onBreakSpeakingNtf: {
                        data.enforceInterface(descriptor);
                        final int o_reason;
                        o_reason = data.readInt();
                        final java.lang.String o_roomId;
                        o_roomId = data.readString();
                        final java.lang.String o_userId;
                        o_userId = data.readString();
                        onBreakSpeakingNtf(o_reason, o_roomId, o_userId);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 73. Reads a marker-prefixed IResult, the room id String, the days int,
                    // then a typed IUser list.
                    case TRANSACTION_onLatestActiveUserListResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final java.lang.String o_roomId;
                        o_roomId = data.readString();
                        final int o_days;
                        o_days = data.readInt();
                        final java.util.List<IUser> o_user_list;
                        o_user_list = data.createTypedArrayList(IUser.CREATOR);
                        onLatestActiveUserListResp(o_result, o_roomId, o_days, o_user_list);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 74. Reads a marker-prefixed IResult, the room id and user id Strings,
                    // then a float interval. A float takes four bytes, unlike the pair of doubles
                    // in code 39.
                    case TRANSACTION_onSilencedResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final java.lang.String o_roomId;
                        o_roomId = data.readString();
                        final java.lang.String o_userId;
                        o_userId = data.readString();
                        final float o_interval;
                        o_interval = data.readFloat();
                        onSilencedResp(o_result, o_roomId, o_userId, o_interval);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 75. Uses the code-74 layout: result, room id, user id, float interval.
                    case TRANSACTION_onCancelSilencedResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final java.lang.String o_roomId;
                        o_roomId = data.readString();
                        final java.lang.String o_userId;
                        o_userId = data.readString();
                        final float o_interval;
                        o_interval = data.readFloat();
                        onCancelSilencedResp(o_result, o_roomId, o_userId, o_interval);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 76. Reads a marker-prefixed IResult and a typed IChannel list.
                    case TRANSACTION_publicRoomListResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final java.util.List<IChannel> o_data;
                        o_data = data.createTypedArrayList(IChannel.CREATOR);
                        publicRoomListResp(o_result, o_data);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 77. Reads a marker-prefixed IResult and a typed IRoomSnapshot list, the
                    // same body as code 42.
                    case TRANSACTION_privateRoomListResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final java.util.List<IRoomSnapshot> o_data;
                        o_data = data.createTypedArrayList(IRoomSnapshot.CREATOR);
                        privateRoomListResp(o_result, o_data);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 78. Reads a marker-prefixed IResult and one String payload.
                    case TRANSACTION_imageUploadResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final java.lang.String o_data;
                        o_data = data.readString();
                        imageUploadResp(o_result, o_data);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 79. Reads a marker-prefixed IResult and one String.
                    case TRANSACTION_userFollowResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final java.lang.String o_data;
                        o_data = data.readString();
                        userFollowResp(o_result, o_data);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 80. Uses the code-79 body, an IResult and one String.
                    case TRANSACTION_userUnFollowResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final java.lang.String o_data;
                        o_data = data.readString();
                        userUnFollowResp(o_result, o_data);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 81. Reads a marker-prefixed IResult and a typed IUserFollow list.
                    case TRANSACTION_meFollowUserListResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final java.util.List<IUserFollow> o_data;
                        o_data = data.createTypedArrayList(IUserFollow.CREATOR);
                        meFollowUserListResp(o_result, o_data);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 82. Uses the same IResult-plus-IUserFollow-list body as code 81.
                    case TRANSACTION_followMeUserListResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final java.util.List<IUserFollow> o_data;
                        o_data = data.createTypedArrayList(IUserFollow.CREATOR);
                        followMeUserListResp(o_result, o_data);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 83. Reads a marker-prefixed IResult and a plain int count.
                    case TRANSACTION_followMeUserCountResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final int o_data;
                        o_data = data.readInt();
                        followMeUserCountResp(o_result, o_data);
                        reply.writeNoException();
                        return true;
                    }
                    // Code 84, the highest code in this switch. Reads an IResult and a plain int.
                    // A code above 84 finds no case and goes on to Binder.onTransact.
                    case TRANSACTION_meFollowUserCountResp: {
                        data.enforceInterface(descriptor);
                        final IResult o_result;
                        if ((0 != data.readInt())) {
                            o_result = IResult.CREATOR.createFromParcel(data);
                        } else {
                            o_result = null;
                        }
                        final int o_data;
                        o_data = data.readInt();
                        meFollowUserCountResp(o_result, o_data);
                        reply.writeNoException();
                        return true;
                    }
                }
            } else {
                // Answers the framework's descriptor query with DESCRIPTOR, so a remote peer can
                // learn which interface this binder implements.
                reply.writeString(descriptor);
                return true;
            }
            // Codes with no case here go to Binder.onTransact, which handles the framework's
            // reserved codes and returns false for the rest. A false result is what makes the
            // sending Proxy see a failed transact and try the default implementation.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IImCallback {
            /**
             * The binder passed to asInterface. Every call is sent through it, and asBinder
             * returns it unchanged.
             */
            private android.os.IBinder remoteBinder;

            /**
             * Only asInterface creates a Proxy, and only after finding no local Stub behind the
             * binder.
             */
            Proxy(android.os.IBinder binder) {
                remoteBinder = binder;
            }

            /**
             * Returns the wrapped remote binder rather than a new object, so the binder's identity
             * survives a round trip through asInterface and back.
             */
            @Override
            public android.os.IBinder asBinder() {
                return remoteBinder;
            }

            /**
             * Reports the same token that the proxy writes at the head of each request.
             */
            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Sends code 1 with two marker-prefixed objects, the IResult first and then the
             * IRoomAroundInfo, in the order read by the onRoomAroundResp case in Stub.
             */
            @Override
            public void onRoomAroundResp(final IResult o_resp, final IRoomAroundInfo o_info) throws android.os.RemoteException {
                // obtain takes Parcels from a shared pool. The finally block returns both with
                // recycle, including when transact throws.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    // Must be written first, because the receiving case calls enforceInterface
                    // before reading any argument and rejects a missing or different token.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 and then the object's fields, or a lone 0 for null. This is how a
                    // null argument reaches the handler as null.
                    if ((o_resp != null)) {
                        data.writeInt(1);
                        // Flag 0 rather than PARCELABLE_WRITE_RETURN_VALUE, since this is an input
                        // argument and nothing is written back into it.
                        o_resp.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if ((o_info != null)) {
                        data.writeInt(1);
                        o_info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flag 0 makes this a synchronous call, so the thread blocks until the remote
                    // onTransact returns. The result is false when the receiver did not handle the
                    // code, and a RemoteException such as DeadObjectException is thrown if the
                    // remote process is gone.
                    boolean _status = remoteBinder.transact(1, data, reply, 0);
                    // Only on an unhandled code, and only if setDefaultImpl has installed an
                    // implementation, is the call handed to that local object. The early return
                    // skips readException because no reply was written.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onRoomAroundResp(o_resp, o_info);
                        return;
                    }
                    // Rethrows an exception that the remote side recorded in the reply. After a
                    // writeNoException on the other side it reads the header and returns normally.
                    reply.readException();
                } finally {
                    // Runs on every path, including the default-implementation return and any
                    // thrown exception, so the pooled Parcels are always given back.
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 2: a marker plus the IResult, then a marker plus the IUser, in the order
             * of the second case in Stub.
             */
            @Override
            public void onUserInfoResp(final IResult o_resp, final IUser o_user) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_resp != null)) {
                        data.writeInt(1);
                        o_resp.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if ((o_user != null)) {
                        data.writeInt(1);
                        o_user.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(2, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onUserInfoResp(o_resp, o_user);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 3 with an IResult and an ITalkieMessage, each written as 1 plus its
             * fields or as a lone 0.
             */
            @Override
            public void onPicResp(final IResult o_resp, final ITalkieMessage o_message) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_resp != null)) {
                        data.writeInt(1);
                        o_resp.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if ((o_message != null)) {
                        data.writeInt(1);
                        o_message.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(3, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onPicResp(o_resp, o_message);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 4: the IResult behind a marker, the IUser list through writeTypedList,
             * then the Pagination behind a marker. The list sits between the two objects on both
             * sides.
             */
            @Override
            public void onRoomUserListResp(final IResult o_resp, final java.util.List<IUser> o_userList, final Pagination o_paginiation) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_resp != null)) {
                        data.writeInt(1);
                        o_resp.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // writeTypedList writes -1 for a null list, otherwise the size followed by
                    // each element behind its own presence marker. createTypedArrayList on the
                    // receiving side reverses this.
                    data.writeTypedList(o_userList);
                    if ((o_paginiation != null)) {
                        data.writeInt(1);
                        o_paginiation.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(4, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onRoomUserListResp(o_resp, o_userList, o_paginiation);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 5 with an IResult and a typed IUser list, and nothing after it.
             */
            @Override
            public void onActiveRankingResp(final IResult o_resp, final java.util.List<IUser> o_userList) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_resp != null)) {
                        data.writeInt(1);
                        o_resp.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeTypedList(o_userList);
                    boolean _status = remoteBinder.transact(5, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onActiveRankingResp(o_resp, o_userList);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 6: the IResult and then a typed IRoom list.
             */
            @Override
            public void onRoomListNewResp(final IResult o_resp, final java.util.List<IRoom> o_roomList) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_resp != null)) {
                        data.writeInt(1);
                        o_resp.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeTypedList(o_roomList);
                    boolean _status = remoteBinder.transact(6, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onRoomListNewResp(o_resp, o_roomList);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 7: an IResult and an IRoom, both nullable through markers.
             */
            @Override
            public void onCanInviteUserListResp(final IResult o_resp, final IRoom o_room) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_resp != null)) {
                        data.writeInt(1);
                        o_resp.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if ((o_room != null)) {
                        data.writeInt(1);
                        o_room.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(7, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onCanInviteUserListResp(o_resp, o_room);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 8 with the same IResult-then-IRoom layout as code 7. The two methods
             * differ only in the code.
             */
            @Override
            public void onRefreshRoomInfoResp(final IResult o_resp, final IRoom o_room) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_resp != null)) {
                        data.writeInt(1);
                        o_resp.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if ((o_room != null)) {
                        data.writeInt(1);
                        o_room.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(8, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onRefreshRoomInfoResp(o_resp, o_room);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 9 with one int right after the token. There is no marker because a
             * primitive cannot be null.
             */
            @Override
            public void onNetworkState(final int o_state) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(o_state);
                    boolean _status = remoteBinder.transact(9, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onNetworkState(o_state);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 10: the IResult behind a marker, then the socket address String, which
             * writeString encodes with a length of -1 when it is null.
             */
            @Override
            public void onReqConnect(final IResult o_resp, final java.lang.String o_roomSocketAddr) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_resp != null)) {
                        data.writeInt(1);
                        o_resp.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(o_roomSocketAddr);
                    boolean _status = remoteBinder.transact(10, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onReqConnect(o_resp, o_roomSocketAddr);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 11 with an IResult and the o_ircRoom IRoom.
             */
            @Override
            public void onCreateRoom(final IResult o_resp, final IRoom o_ircRoom) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_resp != null)) {
                        data.writeInt(1);
                        o_resp.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if ((o_ircRoom != null)) {
                        data.writeInt(1);
                        o_ircRoom.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(11, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onCreateRoom(o_resp, o_ircRoom);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 12: the IResult and then the room id String.
             */
            @Override
            public void onDismissRoom(final IResult o_resp, final java.lang.String o_roomId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_resp != null)) {
                        data.writeInt(1);
                        o_resp.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(o_roomId);
                    boolean _status = remoteBinder.transact(12, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onDismissRoom(o_resp, o_roomId);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 13: the IResult, the IChannel, then the role int last, the order in which
             * the Stub reads them.
             */
            @Override
            public void onJoinChannelResp(final IResult o_result, final IChannel o_channel, final int o_role) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if ((o_channel != null)) {
                        data.writeInt(1);
                        o_channel.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(o_role);
                    boolean _status = remoteBinder.transact(13, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onJoinChannelResp(o_result, o_channel, o_role);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 14: the IResult, then the socket address and user id Strings in that
             * fixed order.
             */
            @Override
            public void onLeaveRoom(final IResult o_result, final java.lang.String o_socketAddress, final java.lang.String o_userId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(o_socketAddress);
                    data.writeString(o_userId);
                    boolean _status = remoteBinder.transact(14, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onLeaveRoom(o_result, o_socketAddress, o_userId);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 15 with an IResult and an ITalkieMessage, the same layout as code 3.
             */
            @Override
            public void onTextResp(final IResult o_resp, final ITalkieMessage o_message) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_resp != null)) {
                        data.writeInt(1);
                        o_resp.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if ((o_message != null)) {
                        data.writeInt(1);
                        o_message.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(15, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onTextResp(o_resp, o_message);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 16 with two ints, type and then way, and no object arguments.
             */
            @Override
            public void onPreReqSpeak(final int o_type, final int o_way) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(o_type);
                    data.writeInt(o_way);
                    boolean _status = remoteBinder.transact(16, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onPreReqSpeak(o_type, o_way);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 17 with eight values in a fixed order that the Stub reads by position.
             * The Parcels here are named _data and _reply, but they are obtained, filled and
             * recycled in the same way as in the other methods.
             */
            @Override
            public void onReqSpeakResp(final IResult o_resp, final int o_way, final boolean o_success, final java.lang.String o_roomId, final java.lang.String o_speaker, final int o_excutionId, final int o_socketAddr, final int o_userId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_resp != null)) {
                        _data.writeInt(1);
                        o_resp.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(o_way);
                    // The boolean is written as 1 or 0, and the Stub turns any nonzero value back
                    // into true.
                    _data.writeInt(((o_success) ? (1) : (0)));
                    _data.writeString(o_roomId);
                    _data.writeString(o_speaker);
                    _data.writeInt(o_excutionId);
                    _data.writeInt(o_socketAddr);
                    _data.writeInt(o_userId);
                    boolean _status = remoteBinder.transact(17, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onReqSpeakResp(o_resp, o_way, o_success, o_roomId, o_speaker, o_excutionId, o_socketAddr, o_userId);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends code 18 with only the interface token.
             */
            @Override
            public void onPreStopSpeak() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = remoteBinder.transact(18, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onPreStopSpeak();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 19 with one marker-prefixed IResult.
             */
            @Override
            public void onStopSpeak(final IResult o_resp) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_resp != null)) {
                        data.writeInt(1);
                        o_resp.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(19, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onStopSpeak(o_resp);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 20 with one marker-prefixed ITalkieMessage and no IResult.
             */
            @Override
            public void onMemberTextBcst(final ITalkieMessage o_message) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_message != null)) {
                        data.writeInt(1);
                        o_message.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(20, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onMemberTextBcst(o_message);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 21 with one marker-prefixed IUser.
             */
            @Override
            public void onMemberStartSpeak(final IUser o_user) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_user != null)) {
                        data.writeInt(1);
                        o_user.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(21, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onMemberStartSpeak(o_user);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 22: the user id String, the byte array, then the sample-rate and channel
             * ints. As in code 17, the Parcels are named _data and _reply.
             */
            @Override
            public void onMemberSpeaking(final java.lang.String o_userId, final byte[] o_data, final int o_sampleRate, final int o_channel) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(o_userId);
                    // writeByteArray writes -1 for null, or the length followed by the bytes, so
                    // the array's size sets the size of the whole transaction. Binder transactions
                    // share a limited buffer, and one that is too large fails with
                    // TransactionTooLargeException.
                    _data.writeByteArray(o_data);
                    _data.writeInt(o_sampleRate);
                    _data.writeInt(o_channel);
                    boolean _status = remoteBinder.transact(22, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onMemberSpeaking(o_userId, o_data, o_sampleRate, o_channel);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends code 23 with only the interface token.
             */
            @Override
            public void onMemberStopSpeak() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = remoteBinder.transact(23, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onMemberStopSpeak();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 24: the IUser behind a marker, the state and role ints, then the IRoom
             * behind a marker. Codes 25, 28 and 29 send the same layout.
             */
            @Override
            public void onMemberJoined(final IUser o_user, final int o_state, final int o_role, final IRoom o_room) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_user != null)) {
                        data.writeInt(1);
                        o_user.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(o_state);
                    data.writeInt(o_role);
                    if ((o_room != null)) {
                        data.writeInt(1);
                        o_room.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(24, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onMemberJoined(o_user, o_state, o_role, o_room);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 25 with the user, state, role and room layout of code 24.
             */
            @Override
            public void onMemberLeft(final IUser o_user, final int o_state, final int o_role, final IRoom o_room) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_user != null)) {
                        data.writeInt(1);
                        o_user.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(o_state);
                    data.writeInt(o_role);
                    if ((o_room != null)) {
                        data.writeInt(1);
                        o_room.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(25, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onMemberLeft(o_user, o_state, o_role, o_room);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 26: an IResult and an IRoom behind markers, then the int code.
             */
            @Override
            public void onSelfOnline(final IResult o_resp, final IRoom o_room, final int o_code) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_resp != null)) {
                        data.writeInt(1);
                        o_resp.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if ((o_room != null)) {
                        data.writeInt(1);
                        o_room.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(o_code);
                    boolean _status = remoteBinder.transact(26, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSelfOnline(o_resp, o_room, o_code);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 27: the IResult behind a marker and the abnormal flag as 1 or 0.
             */
            @Override
            public void onSelfOffline(final IResult o_resp, final boolean o_abnormal) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_resp != null)) {
                        data.writeInt(1);
                        o_resp.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(((o_abnormal) ? (1) : (0)));
                    boolean _status = remoteBinder.transact(27, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSelfOffline(o_resp, o_abnormal);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 28 in the shared user, state, role and room layout.
             */
            @Override
            public void onMemberOnline(final IUser o_user, final int o_state, final int o_role, final IRoom o_room) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_user != null)) {
                        data.writeInt(1);
                        o_user.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(o_state);
                    data.writeInt(o_role);
                    if ((o_room != null)) {
                        data.writeInt(1);
                        o_room.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(28, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onMemberOnline(o_user, o_state, o_role, o_room);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 29, the last of the four member events that share the user, state, role
             * and room layout.
             */
            @Override
            public void onMemberOffline(final IUser o_user, final int o_state, final int o_role, final IRoom o_room) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_user != null)) {
                        data.writeInt(1);
                        o_user.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(o_state);
                    data.writeInt(o_role);
                    if ((o_room != null)) {
                        data.writeInt(1);
                        o_room.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(29, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onMemberOffline(o_user, o_state, o_role, o_room);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 30: the IResult, the IRoom, the name String and the owner IUser. Three of
             * the four values carry markers; the String does not.
             */
            @Override
            public void onRoomNameChanged(final IResult o_resp, final IRoom o_room, final java.lang.String o_roomName, final IUser o_owner) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_resp != null)) {
                        data.writeInt(1);
                        o_resp.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if ((o_room != null)) {
                        data.writeInt(1);
                        o_room.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(o_roomName);
                    if ((o_owner != null)) {
                        data.writeInt(1);
                        o_owner.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(30, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onRoomNameChanged(o_resp, o_room, o_roomName, o_owner);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 31: the IResult, then the room id and room name Strings.
             */
            @Override
            public void onChangeRoomNameResp(final IResult o_resp, final java.lang.String o_roomId, final java.lang.String o_roomName) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_resp != null)) {
                        data.writeInt(1);
                        o_resp.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(o_roomId);
                    data.writeString(o_roomName);
                    boolean _status = remoteBinder.transact(31, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onChangeRoomNameResp(o_resp, o_roomId, o_roomName);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 32: an IResult and an IRoom, three Strings for province, city and
             * address, then the owner IUser. The Stub reads these six values back in exactly this
             * order.
             */
            @Override
            public void onRoomDestinationChanged(final IResult o_resp, final IRoom o_room, final java.lang.String o_province, final java.lang.String o_city, final java.lang.String o_address, final IUser o_owner) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_resp != null)) {
                        data.writeInt(1);
                        o_resp.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if ((o_room != null)) {
                        data.writeInt(1);
                        o_room.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(o_province);
                    data.writeString(o_city);
                    data.writeString(o_address);
                    if ((o_owner != null)) {
                        data.writeInt(1);
                        o_owner.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(32, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onRoomDestinationChanged(o_resp, o_room, o_province, o_city, o_address, o_owner);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 33: the IUser behind a marker, then the code and role ints.
             */
            @Override
            public void onMemberKickedBcst(final IUser o_user, final int o_code, final int o_role) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_user != null)) {
                        data.writeInt(1);
                        o_user.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(o_code);
                    data.writeInt(o_role);
                    boolean _status = remoteBinder.transact(33, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onMemberKickedBcst(o_user, o_code, o_role);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 34 with only the interface token.
             */
            @Override
            public void onSelfKickedNtf() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = remoteBinder.transact(34, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSelfKickedNtf();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 35 with one marker-prefixed ITalkieMessage.
             */
            @Override
            public void onMemberPicBcst(final ITalkieMessage o_message) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_message != null)) {
                        data.writeInt(1);
                        o_message.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(35, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onMemberPicBcst(o_message);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 36: the int code, then the room id and user id Strings, with no markers.
             */
            @Override
            public void onSilenceNtf(final int o_code, final java.lang.String o_roomId, final java.lang.String o_userId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(o_code);
                    data.writeString(o_roomId);
                    data.writeString(o_userId);
                    boolean _status = remoteBinder.transact(36, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSilenceNtf(o_code, o_roomId, o_userId);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 37 in the int, room id, user id order of code 36.
             */
            @Override
            public void onCancelSilenceNtf(final int o_code, final java.lang.String o_roomId, final java.lang.String o_userId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(o_code);
                    data.writeString(o_roomId);
                    data.writeString(o_userId);
                    boolean _status = remoteBinder.transact(37, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onCancelSilenceNtf(o_code, o_roomId, o_userId);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 38 with one marker-prefixed IResult.
             */
            @Override
            public void onChangeRoomDestinationFinish(final IResult o_resp) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_resp != null)) {
                        data.writeInt(1);
                        o_resp.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(38, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onChangeRoomDestinationFinish(o_resp);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 39: the IUser behind a marker, the address String, then latitude and
             * longitude as doubles. Swapping the two writeDouble calls would swap the coordinates
             * without any error.
             */
            @Override
            public void onLocation(final IUser o_user, final java.lang.String o_address, final double o_latitude, final double o_longitude) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_user != null)) {
                        data.writeInt(1);
                        o_user.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(o_address);
                    data.writeDouble(o_latitude);
                    data.writeDouble(o_longitude);
                    boolean _status = remoteBinder.transact(39, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onLocation(o_user, o_address, o_latitude, o_longitude);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 40: the IResult, the IRoom, then the notify flag as 1 or 0.
             */
            @Override
            public void onRoomInfo(final IResult o_result, final IRoom o_room, final boolean o_notify) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if ((o_room != null)) {
                        data.writeInt(1);
                        o_room.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(((o_notify) ? (1) : (0)));
                    boolean _status = remoteBinder.transact(40, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onRoomInfo(o_result, o_room, o_notify);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 41: the IResult, the IChannel, then the notify flag as 1 or 0.
             */
            @Override
            public void onChannelInfo(final IResult o_result, final IChannel o_channel, final boolean o_notify) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if ((o_channel != null)) {
                        data.writeInt(1);
                        o_channel.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(((o_notify) ? (1) : (0)));
                    boolean _status = remoteBinder.transact(41, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onChannelInfo(o_result, o_channel, o_notify);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 42: the IResult and then a typed IRoomSnapshot list.
             */
            @Override
            public void onRoomListInfo(final IResult o_resp, final java.util.List<IRoomSnapshot> o_roomList) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_resp != null)) {
                        data.writeInt(1);
                        o_resp.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeTypedList(o_roomList);
                    boolean _status = remoteBinder.transact(42, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onRoomListInfo(o_resp, o_roomList);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 43 with one marker-prefixed IUser.
             */
            @Override
            public void onMemberCloseLocationShare(final IUser o_member) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_member != null)) {
                        data.writeInt(1);
                        o_member.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(43, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onMemberCloseLocationShare(o_member);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 44 with one marker-prefixed IUser.
             */
            @Override
            public void onMemberOpenLocationShare(final IUser o_member) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_member != null)) {
                        data.writeInt(1);
                        o_member.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(44, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onMemberOpenLocationShare(o_member);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 45: the IResult, then the user id and new alias Strings.
             */
            @Override
            public void onSetAliasNameResp(final IResult o_resp, final java.lang.String o_userId, final java.lang.String o_newAlias) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_resp != null)) {
                        data.writeInt(1);
                        o_resp.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(o_userId);
                    data.writeString(o_newAlias);
                    boolean _status = remoteBinder.transact(45, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSetAliasNameResp(o_resp, o_userId, o_newAlias);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 46 with one marker-prefixed IUser.
             */
            @Override
            public void onAliasNameChanged(final IUser o_user) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_user != null)) {
                        data.writeInt(1);
                        o_user.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(46, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onAliasNameChanged(o_user);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 47: the IResult and the o_who String.
             */
            @Override
            public void onSelfOpenLocationShare(final IResult o_result, final java.lang.String o_who) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(o_who);
                    boolean _status = remoteBinder.transact(47, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSelfOpenLocationShare(o_result, o_who);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 48: the IResult and the o_who String.
             */
            @Override
            public void onSelfCloseLocationShare(final IResult o_result, final java.lang.String o_who) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(o_who);
                    boolean _status = remoteBinder.transact(48, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSelfCloseLocationShare(o_result, o_who);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 49 with only the interface token.
             */
            @Override
            public void onMute() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = remoteBinder.transact(49, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onMute();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 50 with only the interface token.
             */
            @Override
            public void onUnmute() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = remoteBinder.transact(50, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onUnmute();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 51: the IResult, the room id, the user id array, the failed-id list, then
             * the IFailureGroup behind a marker. The array and the list each write -1 when null.
             */
            @Override
            public void onInviteUsersResp(final IResult o_result, final java.lang.String o_roomId, final java.lang.String[] o_userIds, final java.util.List<java.lang.String> o_failedUserIds, final IFailureGroup o_failureGroups) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(o_roomId);
                    data.writeStringArray(o_userIds);
                    data.writeStringList(o_failedUserIds);
                    if ((o_failureGroups != null)) {
                        data.writeInt(1);
                        o_failureGroups.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(51, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onInviteUsersResp(o_result, o_roomId, o_userIds, o_failedUserIds, o_failureGroups);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 52 with one marker-prefixed IResult.
             */
            @Override
            public void onGMuteResp(final IResult o_result) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(52, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onGMuteResp(o_result);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 53 with one marker-prefixed IResult.
             */
            @Override
            public void onGUnmuteResp(final IResult o_result) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(53, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onGUnmuteResp(o_result);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 54 with one marker-prefixed IResult.
             */
            @Override
            public void onSetGAllowToBeInvitedByStrangerResp(final IResult o_result) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(54, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSetGAllowToBeInvitedByStrangerResp(o_result);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 55 with one marker-prefixed IResult.
             */
            @Override
            public void onSetGRefuseToBeInvitedByStrangerResp(final IResult o_result) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(55, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSetGRefuseToBeInvitedByStrangerResp(o_result);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 56: an IResult and an IRoom, each behind a marker.
             */
            @Override
            public void onCreateRoomWithUsersResp(final IResult o_result, final IRoom o_room) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if ((o_room != null)) {
                        data.writeInt(1);
                        o_room.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(56, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onCreateRoomWithUsersResp(o_result, o_room);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 57 with the same IResult and IRoom layout as code 56.
             */
            @Override
            public void onCreateOfflineRoomWithUsersResp(final IResult o_result, final IRoom o_room) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if ((o_room != null)) {
                        data.writeInt(1);
                        o_room.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(57, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onCreateOfflineRoomWithUsersResp(o_result, o_room);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 58 with one marker-prefixed IResult.
             */
            @Override
            public void onSetRoomOwnerResp(final IResult o_result) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(58, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSetRoomOwnerResp(o_result);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 59 with one marker-prefixed IResult.
             */
            @Override
            public void onAddRoomManagerResp(final IResult o_result) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(59, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onAddRoomManagerResp(o_result);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 60 with one marker-prefixed IResult.
             */
            @Override
            public void onRemoveRoomManagerResp(final IResult o_result) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(60, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onRemoveRoomManagerResp(o_result);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 61 with one marker-prefixed IResult and no layer value.
             */
            @Override
            public void onSetLayerResp(final IResult o_result) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(61, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSetLayerResp(o_result);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 62: the IResult and then the layer int.
             */
            @Override
            public void onGetLayerResp(final IResult o_result, final int o_layer) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(o_layer);
                    boolean _status = remoteBinder.transact(62, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onGetLayerResp(o_result, o_layer);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 63: the IResult, the room id and user id Strings, then the IRoom behind a
             * marker as the last value.
             */
            @Override
            public void onKickUserResp(final IResult o_result, final java.lang.String o_roomId, final java.lang.String o_userId, final IRoom o_room) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(o_roomId);
                    data.writeString(o_userId);
                    if ((o_room != null)) {
                        data.writeInt(1);
                        o_room.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(63, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onKickUserResp(o_result, o_roomId, o_userId, o_room);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 64 with one marker-prefixed IResult.
             */
            @Override
            public void onCancelKickUserSideEffectResp(final IResult o_result) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(64, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onCancelKickUserSideEffectResp(o_result);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 65: the IResult, the Pagination, then the typed IUser list. Here
             * Pagination comes before the list, while code 4 sends it after.
             */
            @Override
            public void onSearchUserResp(final IResult o_result, final Pagination o_paging, final java.util.List<IUser> o_result_user_list) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if ((o_paging != null)) {
                        data.writeInt(1);
                        o_paging.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeTypedList(o_result_user_list);
                    boolean _status = remoteBinder.transact(65, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSearchUserResp(o_result, o_paging, o_result_user_list);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 66: the IResult, the user id String, then a typed IRoomSnapshot list.
             */
            @Override
            public void onCanInviteRoomListResp(final IResult o_result, final java.lang.String o_whichUserId, final java.util.List<IRoomSnapshot> o_result_room_list) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(o_whichUserId);
                    data.writeTypedList(o_result_room_list);
                    boolean _status = remoteBinder.transact(66, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onCanInviteRoomListResp(o_result, o_whichUserId, o_result_room_list);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 67: the IResult and a typed IRoom list.
             */
            @Override
            public void onRoomListResp(final IResult o_result, final java.util.List<IRoom> o_result_room_list) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeTypedList(o_result_room_list);
                    boolean _status = remoteBinder.transact(67, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onRoomListResp(o_result, o_result_room_list);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 68: the IResult, the room id, the notice text, then the type int.
             */
            @Override
            public void onSetNoticeResp(final IResult o_result, final java.lang.String o_roomId, final java.lang.String o_notice_text, final int o_notice_type) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(o_roomId);
                    data.writeString(o_notice_text);
                    data.writeInt(o_notice_type);
                    boolean _status = remoteBinder.transact(68, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSetNoticeResp(o_result, o_roomId, o_notice_text, o_notice_type);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 69: the room id, the text, the type int and the timestamp long, without
             * an IResult.
             */
            @Override
            public void onPublishNoticeBcst(final java.lang.String o_roomId, final java.lang.String o_notice_text, final int o_notice_type, final long o_notice_timestamp) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(o_roomId);
                    data.writeString(o_notice_text);
                    data.writeInt(o_notice_type);
                    data.writeLong(o_notice_timestamp);
                    boolean _status = remoteBinder.transact(69, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onPublishNoticeBcst(o_roomId, o_notice_text, o_notice_type, o_notice_timestamp);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 70: an IResult and an IRoom.
             */
            @Override
            public void onParseNoticeFromRoomDetail(final IResult o_result, final IRoom o_room) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if ((o_room != null)) {
                        data.writeInt(1);
                        o_room.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remoteBinder.transact(70, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onParseNoticeFromRoomDetail(o_result, o_room);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 71: the IResult and a plain int code.
             */
            @Override
            public void onReqOwnerSpeakResp(final IResult o_resp, final int o_code) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_resp != null)) {
                        data.writeInt(1);
                        o_resp.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(o_code);
                    boolean _status = remoteBinder.transact(71, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onReqOwnerSpeakResp(o_resp, o_code);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 72: the reason int, then the room id and user id Strings.
             */
            @Override
            public void onBreakSpeakingNtf(final int o_reason, final java.lang.String o_roomId, final java.lang.String o_userId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(o_reason);
                    data.writeString(o_roomId);
                    data.writeString(o_userId);
                    boolean _status = remoteBinder.transact(72, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onBreakSpeakingNtf(o_reason, o_roomId, o_userId);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 73: the IResult, the room id, the days int, then a typed IUser list.
             */
            @Override
            public void onLatestActiveUserListResp(final IResult o_result, final java.lang.String o_roomId, final int o_days, final java.util.List<IUser> o_user_list) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(o_roomId);
                    data.writeInt(o_days);
                    data.writeTypedList(o_user_list);
                    boolean _status = remoteBinder.transact(73, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onLatestActiveUserListResp(o_result, o_roomId, o_days, o_user_list);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 74: the IResult, the room id, the user id, then the interval float.
             */
            @Override
            public void onSilencedResp(final IResult o_result, final java.lang.String o_roomId, final java.lang.String o_userId, final float o_interval) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(o_roomId);
                    data.writeString(o_userId);
                    data.writeFloat(o_interval);
                    boolean _status = remoteBinder.transact(74, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSilencedResp(o_result, o_roomId, o_userId, o_interval);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 75 in the result, room id, user id, float order of code 74.
             */
            @Override
            public void onCancelSilencedResp(final IResult o_result, final java.lang.String o_roomId, final java.lang.String o_userId, final float o_interval) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(o_roomId);
                    data.writeString(o_userId);
                    data.writeFloat(o_interval);
                    boolean _status = remoteBinder.transact(75, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onCancelSilencedResp(o_result, o_roomId, o_userId, o_interval);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 76: the IResult and a typed IChannel list.
             */
            @Override
            public void publicRoomListResp(final IResult o_result, final java.util.List<IChannel> o_data) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeTypedList(o_data);
                    boolean _status = remoteBinder.transact(76, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().publicRoomListResp(o_result, o_data);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 77: the IResult and a typed IRoomSnapshot list.
             */
            @Override
            public void privateRoomListResp(final IResult o_result, final java.util.List<IRoomSnapshot> o_data) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeTypedList(o_data);
                    boolean _status = remoteBinder.transact(77, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().privateRoomListResp(o_result, o_data);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 78: the IResult and one String.
             */
            @Override
            public void imageUploadResp(final IResult o_result, final java.lang.String o_data) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(o_data);
                    boolean _status = remoteBinder.transact(78, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().imageUploadResp(o_result, o_data);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 79: the IResult and one String.
             */
            @Override
            public void userFollowResp(final IResult o_result, final java.lang.String o_data) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(o_data);
                    boolean _status = remoteBinder.transact(79, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().userFollowResp(o_result, o_data);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 80: the IResult and one String.
             */
            @Override
            public void userUnFollowResp(final IResult o_result, final java.lang.String o_data) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(o_data);
                    boolean _status = remoteBinder.transact(80, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().userUnFollowResp(o_result, o_data);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 81: the IResult and a typed IUserFollow list.
             */
            @Override
            public void meFollowUserListResp(final IResult o_result, final java.util.List<IUserFollow> o_data) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeTypedList(o_data);
                    boolean _status = remoteBinder.transact(81, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().meFollowUserListResp(o_result, o_data);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 82: the IResult and a typed IUserFollow list.
             */
            @Override
            public void followMeUserListResp(final IResult o_result, final java.util.List<IUserFollow> o_data) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeTypedList(o_data);
                    boolean _status = remoteBinder.transact(82, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().followMeUserListResp(o_result, o_data);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 83: the IResult and an int.
             */
            @Override
            public void followMeUserCountResp(final IResult o_result, final int o_data) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(o_data);
                    boolean _status = remoteBinder.transact(83, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().followMeUserCountResp(o_result, o_data);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 84, the highest literal any proxy method uses: the IResult and an int.
             */
            @Override
            public void meFollowUserCountResp(final IResult o_result, final int o_data) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((o_result != null)) {
                        data.writeInt(1);
                        o_result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(o_data);
                    boolean _status = remoteBinder.transact(84, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().meFollowUserCountResp(o_result, o_data);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Process-wide fallback that every Proxy method checks when transact reports an
             * unhandled code. It starts as null, and then no fallback happens. setDefaultImpl
             * assigns it only while it is still null.
             */
            public static IImCallback sDefaultImpl;
        }

        /**
         * Equals 1, because FIRST_CALL_TRANSACTION is 1. Proxy.onRoomAroundResp sends this value
         * as the literal 1, so the constant and the literal must change together.
         */
        static final int TRANSACTION_onRoomAroundResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        /**
         * Equals 2, the literal sent by Proxy.onUserInfoResp.
         */
        static final int TRANSACTION_onUserInfoResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        /**
         * Equals 3, the literal sent by Proxy.onPicResp.
         */
        static final int TRANSACTION_onPicResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        /**
         * Equals 4, the literal sent by Proxy.onRoomUserListResp.
         */
        static final int TRANSACTION_onRoomUserListResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        /**
         * Equals 5, the literal sent by Proxy.onActiveRankingResp.
         */
        static final int TRANSACTION_onActiveRankingResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        /**
         * Equals 6, the literal sent by Proxy.onRoomListNewResp.
         */
        static final int TRANSACTION_onRoomListNewResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        /**
         * Equals 7, the literal sent by Proxy.onCanInviteUserListResp.
         */
        static final int TRANSACTION_onCanInviteUserListResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        /**
         * Equals 8, the literal sent by Proxy.onRefreshRoomInfoResp.
         */
        static final int TRANSACTION_onRefreshRoomInfoResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        /**
         * Equals 9, the literal sent by Proxy.onNetworkState.
         */
        static final int TRANSACTION_onNetworkState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        /**
         * Equals 10, the literal sent by Proxy.onReqConnect.
         */
        static final int TRANSACTION_onReqConnect = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        /**
         * Equals 11, the literal sent by Proxy.onCreateRoom.
         */
        static final int TRANSACTION_onCreateRoom = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        /**
         * Equals 12, the literal sent by Proxy.onDismissRoom.
         */
        static final int TRANSACTION_onDismissRoom = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        /**
         * Equals 13, the literal sent by Proxy.onJoinChannelResp.
         */
        static final int TRANSACTION_onJoinChannelResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
        /**
         * Equals 14, the literal sent by Proxy.onLeaveRoom.
         */
        static final int TRANSACTION_onLeaveRoom = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
        /**
         * Equals 15, the literal sent by Proxy.onTextResp.
         */
        static final int TRANSACTION_onTextResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
        /**
         * Equals 16, the literal sent by Proxy.onPreReqSpeak.
         */
        static final int TRANSACTION_onPreReqSpeak = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
        /**
         * Equals 17, the literal sent by Proxy.onReqSpeakResp.
         */
        static final int TRANSACTION_onReqSpeakResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
        /**
         * Equals 18, the literal sent by Proxy.onPreStopSpeak.
         */
        static final int TRANSACTION_onPreStopSpeak = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
        /**
         * Equals 19, the literal sent by Proxy.onStopSpeak.
         */
        static final int TRANSACTION_onStopSpeak = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
        /**
         * Equals 20, the literal sent by Proxy.onMemberTextBcst.
         */
        static final int TRANSACTION_onMemberTextBcst = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
        /**
         * Equals 21, the literal sent by Proxy.onMemberStartSpeak.
         */
        static final int TRANSACTION_onMemberStartSpeak = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
        /**
         * Equals 22, the literal sent by Proxy.onMemberSpeaking.
         */
        static final int TRANSACTION_onMemberSpeaking = (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
        /**
         * Equals 23, the literal sent by Proxy.onMemberStopSpeak.
         */
        static final int TRANSACTION_onMemberStopSpeak = (android.os.IBinder.FIRST_CALL_TRANSACTION + 22);
        /**
         * Equals 24, the literal sent by Proxy.onMemberJoined.
         */
        static final int TRANSACTION_onMemberJoined = (android.os.IBinder.FIRST_CALL_TRANSACTION + 23);
        /**
         * Equals 25, the literal sent by Proxy.onMemberLeft.
         */
        static final int TRANSACTION_onMemberLeft = (android.os.IBinder.FIRST_CALL_TRANSACTION + 24);
        /**
         * Equals 26, the literal sent by Proxy.onSelfOnline.
         */
        static final int TRANSACTION_onSelfOnline = (android.os.IBinder.FIRST_CALL_TRANSACTION + 25);
        /**
         * Equals 27, the literal sent by Proxy.onSelfOffline.
         */
        static final int TRANSACTION_onSelfOffline = (android.os.IBinder.FIRST_CALL_TRANSACTION + 26);
        /**
         * Equals 28, the literal sent by Proxy.onMemberOnline.
         */
        static final int TRANSACTION_onMemberOnline = (android.os.IBinder.FIRST_CALL_TRANSACTION + 27);
        /**
         * Equals 29, the literal sent by Proxy.onMemberOffline.
         */
        static final int TRANSACTION_onMemberOffline = (android.os.IBinder.FIRST_CALL_TRANSACTION + 28);
        /**
         * Equals 30, the literal sent by Proxy.onRoomNameChanged.
         */
        static final int TRANSACTION_onRoomNameChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 29);
        /**
         * Equals 31, the literal sent by Proxy.onChangeRoomNameResp.
         */
        static final int TRANSACTION_onChangeRoomNameResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 30);
        /**
         * Equals 32, the literal sent by Proxy.onRoomDestinationChanged.
         */
        static final int TRANSACTION_onRoomDestinationChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 31);
        /**
         * Equals 33, the literal sent by Proxy.onMemberKickedBcst.
         */
        static final int TRANSACTION_onMemberKickedBcst = (android.os.IBinder.FIRST_CALL_TRANSACTION + 32);
        /**
         * Equals 34, the literal sent by Proxy.onSelfKickedNtf.
         */
        static final int TRANSACTION_onSelfKickedNtf = (android.os.IBinder.FIRST_CALL_TRANSACTION + 33);
        /**
         * Equals 35, the literal sent by Proxy.onMemberPicBcst.
         */
        static final int TRANSACTION_onMemberPicBcst = (android.os.IBinder.FIRST_CALL_TRANSACTION + 34);
        /**
         * Equals 36, the literal sent by Proxy.onSilenceNtf.
         */
        static final int TRANSACTION_onSilenceNtf = (android.os.IBinder.FIRST_CALL_TRANSACTION + 35);
        /**
         * Equals 37, the literal sent by Proxy.onCancelSilenceNtf.
         */
        static final int TRANSACTION_onCancelSilenceNtf = (android.os.IBinder.FIRST_CALL_TRANSACTION + 36);
        /**
         * Equals 38, the literal sent by Proxy.onChangeRoomDestinationFinish.
         */
        static final int TRANSACTION_onChangeRoomDestinationFinish = (android.os.IBinder.FIRST_CALL_TRANSACTION + 37);
        /**
         * Equals 39, the literal sent by Proxy.onLocation.
         */
        static final int TRANSACTION_onLocation = (android.os.IBinder.FIRST_CALL_TRANSACTION + 38);
        /**
         * Equals 40, the literal sent by Proxy.onRoomInfo.
         */
        static final int TRANSACTION_onRoomInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 39);
        /**
         * Equals 41, the literal sent by Proxy.onChannelInfo.
         */
        static final int TRANSACTION_onChannelInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 40);
        /**
         * Equals 42, the literal sent by Proxy.onRoomListInfo.
         */
        static final int TRANSACTION_onRoomListInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 41);
        /**
         * Equals 43, the literal sent by Proxy.onMemberCloseLocationShare.
         */
        static final int TRANSACTION_onMemberCloseLocationShare = (android.os.IBinder.FIRST_CALL_TRANSACTION + 42);
        /**
         * Equals 44, the literal sent by Proxy.onMemberOpenLocationShare.
         */
        static final int TRANSACTION_onMemberOpenLocationShare = (android.os.IBinder.FIRST_CALL_TRANSACTION + 43);
        /**
         * Equals 45, the literal sent by Proxy.onSetAliasNameResp.
         */
        static final int TRANSACTION_onSetAliasNameResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 44);
        /**
         * Equals 46, the literal sent by Proxy.onAliasNameChanged.
         */
        static final int TRANSACTION_onAliasNameChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 45);
        /**
         * Equals 47, the literal sent by Proxy.onSelfOpenLocationShare.
         */
        static final int TRANSACTION_onSelfOpenLocationShare = (android.os.IBinder.FIRST_CALL_TRANSACTION + 46);
        /**
         * Equals 48, the literal sent by Proxy.onSelfCloseLocationShare.
         */
        static final int TRANSACTION_onSelfCloseLocationShare = (android.os.IBinder.FIRST_CALL_TRANSACTION + 47);
        /**
         * Equals 49, the literal sent by Proxy.onMute.
         */
        static final int TRANSACTION_onMute = (android.os.IBinder.FIRST_CALL_TRANSACTION + 48);
        /**
         * Equals 50, the literal sent by Proxy.onUnmute.
         */
        static final int TRANSACTION_onUnmute = (android.os.IBinder.FIRST_CALL_TRANSACTION + 49);
        /**
         * Equals 51, the literal sent by Proxy.onInviteUsersResp.
         */
        static final int TRANSACTION_onInviteUsersResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 50);
        /**
         * Equals 52, the literal sent by Proxy.onGMuteResp.
         */
        static final int TRANSACTION_onGMuteResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 51);
        /**
         * Equals 53, the literal sent by Proxy.onGUnmuteResp.
         */
        static final int TRANSACTION_onGUnmuteResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 52);
        /**
         * Equals 54, the literal sent by Proxy.onSetGAllowToBeInvitedByStrangerResp.
         */
        static final int TRANSACTION_onSetGAllowToBeInvitedByStrangerResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 53);
        /**
         * Equals 55, the literal sent by Proxy.onSetGRefuseToBeInvitedByStrangerResp.
         */
        static final int TRANSACTION_onSetGRefuseToBeInvitedByStrangerResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 54);
        /**
         * Equals 56, the literal sent by Proxy.onCreateRoomWithUsersResp.
         */
        static final int TRANSACTION_onCreateRoomWithUsersResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 55);
        /**
         * Equals 57, the literal sent by Proxy.onCreateOfflineRoomWithUsersResp.
         */
        static final int TRANSACTION_onCreateOfflineRoomWithUsersResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 56);
        /**
         * Equals 58, the literal sent by Proxy.onSetRoomOwnerResp.
         */
        static final int TRANSACTION_onSetRoomOwnerResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 57);
        /**
         * Equals 59, the literal sent by Proxy.onAddRoomManagerResp.
         */
        static final int TRANSACTION_onAddRoomManagerResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 58);
        /**
         * Equals 60, the literal sent by Proxy.onRemoveRoomManagerResp.
         */
        static final int TRANSACTION_onRemoveRoomManagerResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 59);
        /**
         * Equals 61, the literal sent by Proxy.onSetLayerResp.
         */
        static final int TRANSACTION_onSetLayerResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 60);
        /**
         * Equals 62, the literal sent by Proxy.onGetLayerResp.
         */
        static final int TRANSACTION_onGetLayerResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 61);
        /**
         * Equals 63, the literal sent by Proxy.onKickUserResp.
         */
        static final int TRANSACTION_onKickUserResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 62);
        /**
         * Equals 64, the literal sent by Proxy.onCancelKickUserSideEffectResp.
         */
        static final int TRANSACTION_onCancelKickUserSideEffectResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 63);
        /**
         * Equals 65, the literal sent by Proxy.onSearchUserResp.
         */
        static final int TRANSACTION_onSearchUserResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 64);
        /**
         * Equals 66, the literal sent by Proxy.onCanInviteRoomListResp.
         */
        static final int TRANSACTION_onCanInviteRoomListResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 65);
        /**
         * Equals 67, the literal sent by Proxy.onRoomListResp.
         */
        static final int TRANSACTION_onRoomListResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 66);
        /**
         * Equals 68, the literal sent by Proxy.onSetNoticeResp.
         */
        static final int TRANSACTION_onSetNoticeResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 67);
        /**
         * Equals 69, the literal sent by Proxy.onPublishNoticeBcst.
         */
        static final int TRANSACTION_onPublishNoticeBcst = (android.os.IBinder.FIRST_CALL_TRANSACTION + 68);
        /**
         * Equals 70, the literal sent by Proxy.onParseNoticeFromRoomDetail.
         */
        static final int TRANSACTION_onParseNoticeFromRoomDetail = (android.os.IBinder.FIRST_CALL_TRANSACTION + 69);
        /**
         * Equals 71, the literal sent by Proxy.onReqOwnerSpeakResp.
         */
        static final int TRANSACTION_onReqOwnerSpeakResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 70);
        /**
         * Equals 72, the literal sent by Proxy.onBreakSpeakingNtf.
         */
        static final int TRANSACTION_onBreakSpeakingNtf = (android.os.IBinder.FIRST_CALL_TRANSACTION + 71);
        /**
         * Equals 73, the literal sent by Proxy.onLatestActiveUserListResp.
         */
        static final int TRANSACTION_onLatestActiveUserListResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 72);
        /**
         * Equals 74, the literal sent by Proxy.onSilencedResp.
         */
        static final int TRANSACTION_onSilencedResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 73);
        /**
         * Equals 75, the literal sent by Proxy.onCancelSilencedResp.
         */
        static final int TRANSACTION_onCancelSilencedResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 74);
        /**
         * Equals 76, the literal sent by Proxy.publicRoomListResp.
         */
        static final int TRANSACTION_publicRoomListResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 75);
        /**
         * Equals 77, the literal sent by Proxy.privateRoomListResp.
         */
        static final int TRANSACTION_privateRoomListResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 76);
        /**
         * Equals 78, the literal sent by Proxy.imageUploadResp.
         */
        static final int TRANSACTION_imageUploadResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 77);
        /**
         * Equals 79, the literal sent by Proxy.userFollowResp.
         */
        static final int TRANSACTION_userFollowResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 78);
        /**
         * Equals 80, the literal sent by Proxy.userUnFollowResp.
         */
        static final int TRANSACTION_userUnFollowResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 79);
        /**
         * Equals 81, the literal sent by Proxy.meFollowUserListResp.
         */
        static final int TRANSACTION_meFollowUserListResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 80);
        /**
         * Equals 82, the literal sent by Proxy.followMeUserListResp.
         */
        static final int TRANSACTION_followMeUserListResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 81);
        /**
         * Equals 83, the literal sent by Proxy.followMeUserCountResp.
         */
        static final int TRANSACTION_followMeUserCountResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 82);
        /**
         * Equals 84, the last code, sent by Proxy.meFollowUserCountResp. Adding a callback means
         * adding a code after this one, a case in onTransact and a proxy literal of the same
         * value.
         */
        static final int TRANSACTION_meFollowUserCountResp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 83);

        /**
         * Installs impl as the fallback only when none is installed yet and impl is non-null, and
         * returns true for that first success. A second call, or a null argument, changes nothing
         * and returns false, so this method cannot replace an implementation once one is in place.
         * For example, setDefaultImpl(new Default()) returns true, and a later
         * setDefaultImpl(other) returns false.
         */
        public static boolean setDefaultImpl(IImCallback impl) {
            if (Stub.Proxy.sDefaultImpl == null && impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Returns the fallback that Proxy methods check, or null when setDefaultImpl has never
         * succeeded.
         */
        public static IImCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * Code 1. Over IPC either argument can arrive null, because each is sent behind a presence
     * marker. An implementation in the same process receives the caller's own objects.
     */
    public void onRoomAroundResp(IResult o_resp, IRoomAroundInfo o_info) throws android.os.RemoteException;

    /**
     * Code 2. o_resp and o_user can each be null independently.
     */
    public void onUserInfoResp(IResult o_resp, IUser o_user) throws android.os.RemoteException;

    /**
     * Code 3. o_resp and o_message can each be null.
     */
    public void onPicResp(IResult o_resp, ITalkieMessage o_message) throws android.os.RemoteException;

    /**
     * Code 4. o_userList may be null, empty, or contain null elements, and o_paginiation may be
     * null.
     */
    public void onRoomUserListResp(IResult o_resp, java.util.List<IUser> o_userList, Pagination o_paginiation) throws android.os.RemoteException;

    /**
     * Code 5. o_userList may be null or empty, and no paging object comes with it.
     */
    public void onActiveRankingResp(IResult o_resp, java.util.List<IUser> o_userList) throws android.os.RemoteException;

    /**
     * Code 6. Over IPC, o_roomList arrives as a new ArrayList, or as null if null was sent.
     */
    public void onRoomListNewResp(IResult o_resp, java.util.List<IRoom> o_roomList) throws android.os.RemoteException;

    /**
     * Code 7. Both arguments can be null.
     */
    public void onCanInviteUserListResp(IResult o_resp, IRoom o_room) throws android.os.RemoteException;

    /**
     * Code 8. Both arguments can be null.
     */
    public void onRefreshRoomInfoResp(IResult o_resp, IRoom o_room) throws android.os.RemoteException;

    /**
     * Code 9. o_state is passed through as sent, with no range check on either side.
     */
    public void onNetworkState(int o_state) throws android.os.RemoteException;

    /**
     * Code 10. o_roomSocketAddr is a String and may be null.
     */
    public void onReqConnect(IResult o_resp, java.lang.String o_roomSocketAddr) throws android.os.RemoteException;

    /**
     * Code 11. o_ircRoom is an IRoom and may be null.
     */
    public void onCreateRoom(IResult o_resp, IRoom o_ircRoom) throws android.os.RemoteException;

    /**
     * Code 12. o_roomId may be null.
     */
    public void onDismissRoom(IResult o_resp, java.lang.String o_roomId) throws android.os.RemoteException;

    /**
     * Code 13. o_role is a primitive and is always present, while o_result and o_channel may be
     * null.
     */
    public void onJoinChannelResp(IResult o_result, IChannel o_channel, int o_role) throws android.os.RemoteException;

    /**
     * Code 14. Both Strings may be null, independently of each other.
     */
    public void onLeaveRoom(IResult o_result, java.lang.String o_socketAddress, java.lang.String o_userId) throws android.os.RemoteException;

    /**
     * Code 15. Takes the same argument types as onPicResp.
     */
    public void onTextResp(IResult o_resp, ITalkieMessage o_message) throws android.os.RemoteException;

    /**
     * Code 16. Takes two primitive ints, which are never null.
     */
    public void onPreReqSpeak(int o_type, int o_way) throws android.os.RemoteException;

    /**
     * Code 17. Here o_socketAddr and o_userId are ints, unlike the String ids elsewhere, so their
     * values must fit in 32 bits.
     */
    public void onReqSpeakResp(IResult o_resp, int o_way, boolean o_success, java.lang.String o_roomId, java.lang.String o_speaker, int o_excutionId, int o_socketAddr, int o_userId) throws android.os.RemoteException;

    /**
     * Code 18. Takes no arguments.
     */
    public void onPreStopSpeak() throws android.os.RemoteException;

    /**
     * Code 19. o_resp may be null.
     */
    public void onStopSpeak(IResult o_resp) throws android.os.RemoteException;

    /**
     * Code 20. o_message may be null.
     */
    public void onMemberTextBcst(ITalkieMessage o_message) throws android.os.RemoteException;

    /**
     * Code 21. o_user may be null.
     */
    public void onMemberStartSpeak(IUser o_user) throws android.os.RemoteException;

    /**
     * Code 22. o_data may be null or empty. Over IPC it is a newly allocated array that only this
     * call holds.
     */
    public void onMemberSpeaking(java.lang.String o_userId, byte[] o_data, int o_sampleRate, int o_channel) throws android.os.RemoteException;

    /**
     * Code 23. Takes no arguments.
     */
    public void onMemberStopSpeak() throws android.os.RemoteException;

    /**
     * Code 24. o_user and o_room may be null, while o_state and o_role are always present.
     */
    public void onMemberJoined(IUser o_user, int o_state, int o_role, IRoom o_room) throws android.os.RemoteException;

    /**
     * Code 25. Has the same argument shape as onMemberJoined.
     */
    public void onMemberLeft(IUser o_user, int o_state, int o_role, IRoom o_room) throws android.os.RemoteException;

    /**
     * Code 26. o_code is always present, even when o_resp or o_room is null.
     */
    public void onSelfOnline(IResult o_resp, IRoom o_room, int o_code) throws android.os.RemoteException;

    /**
     * Code 27. A remote implementation receives o_abnormal as true for any nonzero wire value.
     */
    public void onSelfOffline(IResult o_resp, boolean o_abnormal) throws android.os.RemoteException;

    /**
     * Code 28. Shares its argument shape with codes 24, 25 and 29.
     */
    public void onMemberOnline(IUser o_user, int o_state, int o_role, IRoom o_room) throws android.os.RemoteException;

    /**
     * Code 29. Has the same user, state, role and room shape.
     */
    public void onMemberOffline(IUser o_user, int o_state, int o_role, IRoom o_room) throws android.os.RemoteException;

    /**
     * Code 30. o_roomName is sent as its own String next to o_room and o_owner, each of which may
     * be null.
     */
    public void onRoomNameChanged(IResult o_resp, IRoom o_room, java.lang.String o_roomName, IUser o_owner) throws android.os.RemoteException;

    /**
     * Code 31. The id and the name are Strings, and either may be null.
     */
    public void onChangeRoomNameResp(IResult o_resp, java.lang.String o_roomId, java.lang.String o_roomName) throws android.os.RemoteException;

    /**
     * Code 32. The province, city and address Strings may each be null independently.
     */
    public void onRoomDestinationChanged(IResult o_resp, IRoom o_room, java.lang.String o_province, java.lang.String o_city, java.lang.String o_address, IUser o_owner) throws android.os.RemoteException;

    /**
     * Code 33. o_code and o_role are primitives; o_user may be null.
     */
    public void onMemberKickedBcst(IUser o_user, int o_code, int o_role) throws android.os.RemoteException;

    /**
     * Code 34. Takes no arguments.
     */
    public void onSelfKickedNtf() throws android.os.RemoteException;

    /**
     * Code 35. o_message may be null.
     */
    public void onMemberPicBcst(ITalkieMessage o_message) throws android.os.RemoteException;

    /**
     * Code 36. o_code is always present; the two Strings may be null.
     */
    public void onSilenceNtf(int o_code, java.lang.String o_roomId, java.lang.String o_userId) throws android.os.RemoteException;

    /**
     * Code 37. Has the same shape as onSilenceNtf.
     */
    public void onCancelSilenceNtf(int o_code, java.lang.String o_roomId, java.lang.String o_userId) throws android.os.RemoteException;

    /**
     * Code 38. o_resp may be null.
     */
    public void onChangeRoomDestinationFinish(IResult o_resp) throws android.os.RemoteException;

    /**
     * Code 39. Latitude and longitude are doubles passed at full precision; o_user and o_address
     * may be null.
     */
    public void onLocation(IUser o_user, java.lang.String o_address, double o_latitude, double o_longitude) throws android.os.RemoteException;

    /**
     * Code 40. o_notify is a primitive flag and is always present.
     */
    public void onRoomInfo(IResult o_result, IRoom o_room, boolean o_notify) throws android.os.RemoteException;

    /**
     * Code 41. o_notify is a primitive flag and is always present.
     */
    public void onChannelInfo(IResult o_result, IChannel o_channel, boolean o_notify) throws android.os.RemoteException;

    /**
     * Code 42. o_roomList holds IRoomSnapshot elements, not IRoom.
     */
    public void onRoomListInfo(IResult o_resp, java.util.List<IRoomSnapshot> o_roomList) throws android.os.RemoteException;

    /**
     * Code 43. o_member may be null.
     */
    public void onMemberCloseLocationShare(IUser o_member) throws android.os.RemoteException;

    /**
     * Code 44. o_member may be null.
     */
    public void onMemberOpenLocationShare(IUser o_member) throws android.os.RemoteException;

    /**
     * Code 45. Both Strings may be null.
     */
    public void onSetAliasNameResp(IResult o_resp, java.lang.String o_userId, java.lang.String o_newAlias) throws android.os.RemoteException;

    /**
     * Code 46. o_user may be null.
     */
    public void onAliasNameChanged(IUser o_user) throws android.os.RemoteException;

    /**
     * Code 47. o_who is a String and may be null.
     */
    public void onSelfOpenLocationShare(IResult o_result, java.lang.String o_who) throws android.os.RemoteException;

    /**
     * Code 48. Has the same shape as code 47.
     */
    public void onSelfCloseLocationShare(IResult o_result, java.lang.String o_who) throws android.os.RemoteException;

    /**
     * Code 49. Takes no arguments.
     */
    public void onMute() throws android.os.RemoteException;

    /**
     * Code 50. Takes no arguments.
     */
    public void onUnmute() throws android.os.RemoteException;

    /**
     * Code 51. o_userIds is an array and o_failedUserIds a List, and each may be null;
     * o_failureGroups may also be null.
     */
    public void onInviteUsersResp(IResult o_result, java.lang.String o_roomId, java.lang.String[] o_userIds, java.util.List<java.lang.String> o_failedUserIds, IFailureGroup o_failureGroups) throws android.os.RemoteException;

    /**
     * Code 52. o_result may be null.
     */
    public void onGMuteResp(IResult o_result) throws android.os.RemoteException;

    /**
     * Code 53. o_result may be null.
     */
    public void onGUnmuteResp(IResult o_result) throws android.os.RemoteException;

    /**
     * Code 54. o_result may be null.
     */
    public void onSetGAllowToBeInvitedByStrangerResp(IResult o_result) throws android.os.RemoteException;

    /**
     * Code 55. o_result may be null.
     */
    public void onSetGRefuseToBeInvitedByStrangerResp(IResult o_result) throws android.os.RemoteException;

    /**
     * Code 56. Both arguments may be null.
     */
    public void onCreateRoomWithUsersResp(IResult o_result, IRoom o_room) throws android.os.RemoteException;

    /**
     * Code 57. Both arguments may be null.
     */
    public void onCreateOfflineRoomWithUsersResp(IResult o_result, IRoom o_room) throws android.os.RemoteException;

    /**
     * Code 58. o_result may be null.
     */
    public void onSetRoomOwnerResp(IResult o_result) throws android.os.RemoteException;

    /**
     * Code 59. o_result may be null.
     */
    public void onAddRoomManagerResp(IResult o_result) throws android.os.RemoteException;

    /**
     * Code 60. o_result may be null.
     */
    public void onRemoveRoomManagerResp(IResult o_result) throws android.os.RemoteException;

    /**
     * Code 61. o_result may be null.
     */
    public void onSetLayerResp(IResult o_result) throws android.os.RemoteException;

    /**
     * Code 62. o_layer is always present.
     */
    public void onGetLayerResp(IResult o_result, int o_layer) throws android.os.RemoteException;

    /**
     * Code 63. o_room may be null and is sent after the two ids.
     */
    public void onKickUserResp(IResult o_result, java.lang.String o_roomId, java.lang.String o_userId, IRoom o_room) throws android.os.RemoteException;

    /**
     * Code 64. o_result may be null.
     */
    public void onCancelKickUserSideEffectResp(IResult o_result) throws android.os.RemoteException;

    /**
     * Code 65. o_paging comes before the list both in the parameter order and on the wire.
     */
    public void onSearchUserResp(IResult o_result, Pagination o_paging, java.util.List<IUser> o_result_user_list) throws android.os.RemoteException;

    /**
     * Code 66. o_whichUserId may be null, and the list holds IRoomSnapshot elements.
     */
    public void onCanInviteRoomListResp(IResult o_result, java.lang.String o_whichUserId, java.util.List<IRoomSnapshot> o_result_room_list) throws android.os.RemoteException;

    /**
     * Code 67. The list holds IRoom elements and may be null.
     */
    public void onRoomListResp(IResult o_result, java.util.List<IRoom> o_result_room_list) throws android.os.RemoteException;

    /**
     * Code 68. o_notice_type is always present.
     */
    public void onSetNoticeResp(IResult o_result, java.lang.String o_roomId, java.lang.String o_notice_text, int o_notice_type) throws android.os.RemoteException;

    /**
     * Code 69. The only method here with a long argument, and one of the few without an IResult.
     */
    public void onPublishNoticeBcst(java.lang.String o_roomId, java.lang.String o_notice_text, int o_notice_type, long o_notice_timestamp) throws android.os.RemoteException;

    /**
     * Code 70. Both arguments may be null.
     */
    public void onParseNoticeFromRoomDetail(IResult o_result, IRoom o_room) throws android.os.RemoteException;

    /**
     * Code 71. o_code is always present.
     */
    public void onReqOwnerSpeakResp(IResult o_resp, int o_code) throws android.os.RemoteException;

    /**
     * Code 72. o_reason is always present; the Strings may be null.
     */
    public void onBreakSpeakingNtf(int o_reason, java.lang.String o_roomId, java.lang.String o_userId) throws android.os.RemoteException;

    /**
     * Code 73. o_days is a plain int, and the list may be null.
     */
    public void onLatestActiveUserListResp(IResult o_result, java.lang.String o_roomId, int o_days, java.util.List<IUser> o_user_list) throws android.os.RemoteException;

    /**
     * Code 74. o_interval is a float, so it holds about seven significant digits.
     */
    public void onSilencedResp(IResult o_result, java.lang.String o_roomId, java.lang.String o_userId, float o_interval) throws android.os.RemoteException;

    /**
     * Code 75. Has the same shape as onSilencedResp.
     */
    public void onCancelSilencedResp(IResult o_result, java.lang.String o_roomId, java.lang.String o_userId, float o_interval) throws android.os.RemoteException;

    /**
     * Code 76. The list holds IChannel elements.
     */
    public void publicRoomListResp(IResult o_result, java.util.List<IChannel> o_data) throws android.os.RemoteException;

    /**
     * Code 77. The list holds IRoomSnapshot elements.
     */
    public void privateRoomListResp(IResult o_result, java.util.List<IRoomSnapshot> o_data) throws android.os.RemoteException;

    /**
     * Code 78. o_data is a String and may be null.
     */
    public void imageUploadResp(IResult o_result, java.lang.String o_data) throws android.os.RemoteException;

    /**
     * Code 79. o_data is a String and may be null.
     */
    public void userFollowResp(IResult o_result, java.lang.String o_data) throws android.os.RemoteException;

    /**
     * Code 80. o_data is a String and may be null.
     */
    public void userUnFollowResp(IResult o_result, java.lang.String o_data) throws android.os.RemoteException;

    /**
     * Code 81. The list holds IUserFollow elements.
     */
    public void meFollowUserListResp(IResult o_result, java.util.List<IUserFollow> o_data) throws android.os.RemoteException;

    /**
     * Code 82. The list holds IUserFollow elements.
     */
    public void followMeUserListResp(IResult o_result, java.util.List<IUserFollow> o_data) throws android.os.RemoteException;

    /**
     * Code 83. o_data is an int and is always present.
     */
    public void followMeUserCountResp(IResult o_result, int o_data) throws android.os.RemoteException;

    /**
     * Code 84. o_data is an int and is always present.
     */
    public void meFollowUserCountResp(IResult o_result, int o_data) throws android.os.RemoteException;

    /**
     * Default no-op implementation of IImCallback.
     */
    public static class Default implements IImCallback {
        /**
         * A Default is a plain local object with no binder behind it, so asBinder returns null. It
         * can be called directly, for instance as the fallback installed with setDefaultImpl.
         */
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }

        /**
         * Ignores code 1. As the fallback, it lets the proxy call return normally.
         */
        @Override
        public void onRoomAroundResp(IResult o_resp, IRoomAroundInfo o_info) {
        }

        /**
         * Ignores code 2 and returns at once.
         */
        @Override
        public void onUserInfoResp(IResult o_resp, IUser o_user) {
        }

        /**
         * Ignores code 3 and returns at once.
         */
        @Override
        public void onPicResp(IResult o_resp, ITalkieMessage o_message) {
        }

        /**
         * Ignores code 4, including the list and paging arguments.
         */
        @Override
        public void onRoomUserListResp(IResult o_resp, java.util.List<IUser> o_userList, Pagination o_paginiation) {
        }

        /**
         * Ignores code 5 and returns at once.
         */
        @Override
        public void onActiveRankingResp(IResult o_resp, java.util.List<IUser> o_userList) {
        }

        /**
         * Ignores code 6 and returns at once.
         */
        @Override
        public void onRoomListNewResp(IResult o_resp, java.util.List<IRoom> o_roomList) {
        }

        /**
         * Ignores code 7 and returns at once.
         */
        @Override
        public void onCanInviteUserListResp(IResult o_resp, IRoom o_room) {
        }

        /**
         * Ignores code 8 and returns at once.
         */
        @Override
        public void onRefreshRoomInfoResp(IResult o_resp, IRoom o_room) {
        }

        /**
         * Ignores code 9 and returns at once.
         */
        @Override
        public void onNetworkState(int o_state) {
        }

        /**
         * Ignores code 10 and returns at once.
         */
        @Override
        public void onReqConnect(IResult o_resp, java.lang.String o_roomSocketAddr) {
        }

        /**
         * Ignores code 11 and returns at once.
         */
        @Override
        public void onCreateRoom(IResult o_resp, IRoom o_ircRoom) {
        }

        /**
         * Ignores code 12 and returns at once.
         */
        @Override
        public void onDismissRoom(IResult o_resp, java.lang.String o_roomId) {
        }

        /**
         * Ignores code 13 and returns at once.
         */
        @Override
        public void onJoinChannelResp(IResult o_result, IChannel o_channel, int o_role) {
        }

        /**
         * Ignores code 14 and returns at once.
         */
        @Override
        public void onLeaveRoom(IResult o_result, java.lang.String o_socketAddress, java.lang.String o_userId) {
        }

        /**
         * Ignores code 15 and returns at once.
         */
        @Override
        public void onTextResp(IResult o_resp, ITalkieMessage o_message) {
        }

        /**
         * Ignores code 16 and returns at once.
         */
        @Override
        public void onPreReqSpeak(int o_type, int o_way) {
        }

        /**
         * Ignores code 17 with all eight of its arguments.
         */
        @Override
        public void onReqSpeakResp(IResult o_resp, int o_way, boolean o_success, java.lang.String o_roomId, java.lang.String o_speaker, int o_excutionId, int o_socketAddr, int o_userId) {
        }

        /**
         * Ignores code 18 and returns at once.
         */
        @Override
        public void onPreStopSpeak() {
        }

        /**
         * Ignores code 19 and returns at once.
         */
        @Override
        public void onStopSpeak(IResult o_resp) {
        }

        /**
         * Ignores code 20 and returns at once.
         */
        @Override
        public void onMemberTextBcst(ITalkieMessage o_message) {
        }

        /**
         * Ignores code 21 and returns at once.
         */
        @Override
        public void onMemberStartSpeak(IUser o_user) {
        }

        /**
         * Ignores code 22 and drops the byte payload.
         */
        @Override
        public void onMemberSpeaking(java.lang.String o_userId, byte[] o_data, int o_sampleRate, int o_channel) {
        }

        /**
         * Ignores code 23 and returns at once.
         */
        @Override
        public void onMemberStopSpeak() {
        }

        /**
         * Ignores code 24 and returns at once.
         */
        @Override
        public void onMemberJoined(IUser o_user, int o_state, int o_role, IRoom o_room) {
        }

        /**
         * Ignores code 25 and returns at once.
         */
        @Override
        public void onMemberLeft(IUser o_user, int o_state, int o_role, IRoom o_room) {
        }

        /**
         * Ignores code 26 and returns at once.
         */
        @Override
        public void onSelfOnline(IResult o_resp, IRoom o_room, int o_code) {
        }

        /**
         * Ignores code 27 and returns at once.
         */
        @Override
        public void onSelfOffline(IResult o_resp, boolean o_abnormal) {
        }

        /**
         * Ignores code 28 and returns at once.
         */
        @Override
        public void onMemberOnline(IUser o_user, int o_state, int o_role, IRoom o_room) {
        }

        /**
         * Ignores code 29 and returns at once.
         */
        @Override
        public void onMemberOffline(IUser o_user, int o_state, int o_role, IRoom o_room) {
        }

        /**
         * Ignores code 30 and returns at once.
         */
        @Override
        public void onRoomNameChanged(IResult o_resp, IRoom o_room, java.lang.String o_roomName, IUser o_owner) {
        }

        /**
         * Ignores code 31 and returns at once.
         */
        @Override
        public void onChangeRoomNameResp(IResult o_resp, java.lang.String o_roomId, java.lang.String o_roomName) {
        }

        /**
         * Ignores code 32 and returns at once.
         */
        @Override
        public void onRoomDestinationChanged(IResult o_resp, IRoom o_room, java.lang.String o_province, java.lang.String o_city, java.lang.String o_address, IUser o_owner) {
        }

        /**
         * Ignores code 33 and returns at once.
         */
        @Override
        public void onMemberKickedBcst(IUser o_user, int o_code, int o_role) {
        }

        /**
         * Ignores code 34 and returns at once.
         */
        @Override
        public void onSelfKickedNtf() {
        }

        /**
         * Ignores code 35 and returns at once.
         */
        @Override
        public void onMemberPicBcst(ITalkieMessage o_message) {
        }

        /**
         * Ignores code 36 and returns at once.
         */
        @Override
        public void onSilenceNtf(int o_code, java.lang.String o_roomId, java.lang.String o_userId) {
        }

        /**
         * Ignores code 37 and returns at once.
         */
        @Override
        public void onCancelSilenceNtf(int o_code, java.lang.String o_roomId, java.lang.String o_userId) {
        }

        /**
         * Ignores code 38 and returns at once.
         */
        @Override
        public void onChangeRoomDestinationFinish(IResult o_resp) {
        }

        /**
         * Ignores code 39 and drops the coordinates.
         */
        @Override
        public void onLocation(IUser o_user, java.lang.String o_address, double o_latitude, double o_longitude) {
        }

        /**
         * Ignores code 40 and returns at once.
         */
        @Override
        public void onRoomInfo(IResult o_result, IRoom o_room, boolean o_notify) {
        }

        /**
         * Ignores code 41 and returns at once.
         */
        @Override
        public void onChannelInfo(IResult o_result, IChannel o_channel, boolean o_notify) {
        }

        /**
         * Ignores code 42 and returns at once.
         */
        @Override
        public void onRoomListInfo(IResult o_resp, java.util.List<IRoomSnapshot> o_roomList) {
        }

        /**
         * Ignores code 43 and returns at once.
         */
        @Override
        public void onMemberCloseLocationShare(IUser o_member) {
        }

        /**
         * Ignores code 44 and returns at once.
         */
        @Override
        public void onMemberOpenLocationShare(IUser o_member) {
        }

        /**
         * Ignores code 45 and returns at once.
         */
        @Override
        public void onSetAliasNameResp(IResult o_resp, java.lang.String o_userId, java.lang.String o_newAlias) {
        }

        /**
         * Ignores code 46 and returns at once.
         */
        @Override
        public void onAliasNameChanged(IUser o_user) {
        }

        /**
         * Ignores code 47 and returns at once.
         */
        @Override
        public void onSelfOpenLocationShare(IResult o_result, java.lang.String o_who) {
        }

        /**
         * Ignores code 48 and returns at once.
         */
        @Override
        public void onSelfCloseLocationShare(IResult o_result, java.lang.String o_who) {
        }

        /**
         * Ignores code 49 and returns at once.
         */
        @Override
        public void onMute() {
        }

        /**
         * Ignores code 50 and returns at once.
         */
        @Override
        public void onUnmute() {
        }

        /**
         * Ignores code 51, including the id array and list.
         */
        @Override
        public void onInviteUsersResp(IResult o_result, java.lang.String o_roomId, java.lang.String[] o_userIds, java.util.List<java.lang.String> o_failedUserIds, IFailureGroup o_failureGroups) {
        }

        /**
         * Ignores code 52 and returns at once.
         */
        @Override
        public void onGMuteResp(IResult o_result) {
        }

        /**
         * Ignores code 53 and returns at once.
         */
        @Override
        public void onGUnmuteResp(IResult o_result) {
        }

        /**
         * Ignores code 54 and returns at once.
         */
        @Override
        public void onSetGAllowToBeInvitedByStrangerResp(IResult o_result) {
        }

        /**
         * Ignores code 55 and returns at once.
         */
        @Override
        public void onSetGRefuseToBeInvitedByStrangerResp(IResult o_result) {
        }

        /**
         * Ignores code 56 and returns at once.
         */
        @Override
        public void onCreateRoomWithUsersResp(IResult o_result, IRoom o_room) {
        }

        /**
         * Ignores code 57 and returns at once.
         */
        @Override
        public void onCreateOfflineRoomWithUsersResp(IResult o_result, IRoom o_room) {
        }

        /**
         * Ignores code 58 and returns at once.
         */
        @Override
        public void onSetRoomOwnerResp(IResult o_result) {
        }

        /**
         * Ignores code 59 and returns at once.
         */
        @Override
        public void onAddRoomManagerResp(IResult o_result) {
        }

        /**
         * Ignores code 60 and returns at once.
         */
        @Override
        public void onRemoveRoomManagerResp(IResult o_result) {
        }

        /**
         * Ignores code 61 and returns at once.
         */
        @Override
        public void onSetLayerResp(IResult o_result) {
        }

        /**
         * Ignores code 62 and returns at once.
         */
        @Override
        public void onGetLayerResp(IResult o_result, int o_layer) {
        }

        /**
         * Ignores code 63 and returns at once.
         */
        @Override
        public void onKickUserResp(IResult o_result, java.lang.String o_roomId, java.lang.String o_userId, IRoom o_room) {
        }

        /**
         * Ignores code 64 and returns at once.
         */
        @Override
        public void onCancelKickUserSideEffectResp(IResult o_result) {
        }

        /**
         * Ignores code 65 and returns at once.
         */
        @Override
        public void onSearchUserResp(IResult o_result, Pagination o_paging, java.util.List<IUser> o_result_user_list) {
        }

        /**
         * Ignores code 66 and returns at once.
         */
        @Override
        public void onCanInviteRoomListResp(IResult o_result, java.lang.String o_whichUserId, java.util.List<IRoomSnapshot> o_result_room_list) {
        }

        /**
         * Ignores code 67 and returns at once.
         */
        @Override
        public void onRoomListResp(IResult o_result, java.util.List<IRoom> o_result_room_list) {
        }

        /**
         * Ignores code 68 and returns at once.
         */
        @Override
        public void onSetNoticeResp(IResult o_result, java.lang.String o_roomId, java.lang.String o_notice_text, int o_notice_type) {
        }

        /**
         * Ignores code 69 and returns at once.
         */
        @Override
        public void onPublishNoticeBcst(java.lang.String o_roomId, java.lang.String o_notice_text, int o_notice_type, long o_notice_timestamp) {
        }

        /**
         * Ignores code 70 and returns at once.
         */
        @Override
        public void onParseNoticeFromRoomDetail(IResult o_result, IRoom o_room) {
        }

        /**
         * Ignores code 71 and returns at once.
         */
        @Override
        public void onReqOwnerSpeakResp(IResult o_resp, int o_code) {
        }

        /**
         * Ignores code 72 and returns at once.
         */
        @Override
        public void onBreakSpeakingNtf(int o_reason, java.lang.String o_roomId, java.lang.String o_userId) {
        }

        /**
         * Ignores code 73 and returns at once.
         */
        @Override
        public void onLatestActiveUserListResp(IResult o_result, java.lang.String o_roomId, int o_days, java.util.List<IUser> o_user_list) {
        }

        /**
         * Ignores code 74 and returns at once.
         */
        @Override
        public void onSilencedResp(IResult o_result, java.lang.String o_roomId, java.lang.String o_userId, float o_interval) {
        }

        /**
         * Ignores code 75 and returns at once.
         */
        @Override
        public void onCancelSilencedResp(IResult o_result, java.lang.String o_roomId, java.lang.String o_userId, float o_interval) {
        }

        /**
         * Ignores code 76 and returns at once.
         */
        @Override
        public void publicRoomListResp(IResult o_result, java.util.List<IChannel> o_data) {
        }

        /**
         * Ignores code 77 and returns at once.
         */
        @Override
        public void privateRoomListResp(IResult o_result, java.util.List<IRoomSnapshot> o_data) {
        }

        /**
         * Ignores code 78 and returns at once.
         */
        @Override
        public void imageUploadResp(IResult o_result, java.lang.String o_data) {
        }

        /**
         * Ignores code 79 and returns at once.
         */
        @Override
        public void userFollowResp(IResult o_result, java.lang.String o_data) {
        }

        /**
         * Ignores code 80 and returns at once.
         */
        @Override
        public void userUnFollowResp(IResult o_result, java.lang.String o_data) {
        }

        /**
         * Ignores code 81 and returns at once.
         */
        @Override
        public void meFollowUserListResp(IResult o_result, java.util.List<IUserFollow> o_data) {
        }

        /**
         * Ignores code 82 and returns at once.
         */
        @Override
        public void followMeUserListResp(IResult o_result, java.util.List<IUserFollow> o_data) {
        }

        /**
         * Ignores code 83 and returns at once.
         */
        @Override
        public void followMeUserCountResp(IResult o_result, int o_data) {
        }

        /**
         * Ignores code 84, the last callback. Like every method in Default, it has no side effects
         * and throws nothing.
         */
        @Override
        public void meFollowUserCountResp(IResult o_result, int o_data) {
        }
    }

}
