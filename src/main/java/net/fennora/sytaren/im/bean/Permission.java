package net.fennora.sytaren.im.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the signed-in user may do in a room, from the user's layer (role): 0 member, 1 manager,
 * 2 owner. In a public room (a channel) only the owner speaks first and edits.
 */
public class Permission implements Parcelable {
    public static final int LAYER_MEMBER = 0;
    public static final int LAYER_MANAGER = 1;
    public static final int LAYER_OWNER = 2;

    private final int layer;
    private final boolean publicRoom;

    public Permission(int layer, boolean publicRoom) {
        this.layer = layer;
        this.publicRoom = publicRoom;
    }

    protected Permission(Parcel in) {
        // layer is read first, then the 1/0 publicRoom flag, as writeToParcel writes them.
        this(in.readInt(), in.readInt() == 1);
    }

    public boolean allowEditRoomName() {
        // Managers and the owner may do this (layer 1 or above); members may not.
        return layer >= LAYER_MANAGER;
    }

    public boolean allowEditRoomDestination() {
        return layer >= LAYER_MANAGER;
    }

    public boolean allowEidtNotice() {
        return layer >= LAYER_MANAGER;
    }

    public boolean allowInviteUser() {
        // In a room that is not public, any member may invite. In a public room, only managers and
        // the owner may.
        return !publicRoom || layer >= LAYER_MANAGER;
    }

    public boolean allowKick() {
        return layer >= LAYER_MANAGER;
    }

    public boolean allowSilence() {
        return layer >= LAYER_MANAGER;
    }

    /** Speaking over a member who is talking (the owner's priority talk). */
    public boolean allowAdvancedSpeak() {
        // Only the owner may do this; unlike most checks here, a manager may not.
        return layer == LAYER_OWNER;
    }

    public boolean allowOnlineReminder() {
        return layer >= LAYER_MANAGER;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(layer);
        dest.writeInt(publicRoom ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Permission> CREATOR = new Creator<Permission>() {
        @Override
        public Permission createFromParcel(Parcel in) {
            return new Permission(in);
        }

        @Override
        public Permission[] newArray(int size) {
            return new Permission[size];
        }
    };
}
