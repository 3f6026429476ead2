/*
 * Carries a room's list entry between Android components as a Parcelable. The constructors or
 * setters fill it, writeToParcel flattens the fields in a fixed order, and the Parcel constructor
 * reads them back in that same order through CREATOR. The icon list holds IUser entries parcelled
 * with IUser.CREATOR. The check and selected flags are plain UI state that travels with the entry.
 */
package net.fennora.sytaren.im.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The short form of a room shown in room lists: id, name, icon members and member counts.
 */
public class IRoomSnapshot implements Parcelable {
    private String id;
    private String name;
    private int type;
    /**
     * Starts empty, so a snapshot built with the no-argument constructor hands out a list rather
     * than null. The six-argument constructor stores the caller's list as given, so there it may
     * be null.
     */
    private List<IUser> roomIcon = new ArrayList<>();
    private int onlineSize;
    private int totalSize;
    private boolean check;
    private boolean selected;

    public IRoomSnapshot() {
    }

    public IRoomSnapshot(String id, String name, int type, List<IUser> roomIcon, int onlineSize, int totalSize) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.roomIcon = roomIcon;
        this.onlineSize = onlineSize;
        this.totalSize = totalSize;
    }

    /**
     * Must read in exactly the order writeToParcel writes: id, name, type, icon list, online and
     * total counts, then check and selected as 1/0 ints. Changing one side alone shifts every
     * later field.
     */
    protected IRoomSnapshot(Parcel in) {
        id = in.readString();
        name = in.readString();
        type = in.readInt();
        roomIcon = in.createTypedArrayList(IUser.CREATOR);
        onlineSize = in.readInt();
        totalSize = in.readInt();
        check = in.readInt() == 1;
        selected = in.readInt() == 1;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The stored int type is compared with IRoom.TYPE_PRIVATE; any other value counts as not
     * private.
     */
    public boolean isPrivateType() {
        return type == IRoom.TYPE_PRIVATE;
    }

    public boolean isPrivateRoom() {
        return isPrivateType();
    }

    public List<IUser> getRoomIcon() {
        return roomIcon;
    }

    public int getOnlineMember() {
        return onlineSize;
    }

    public void setOnlineSize(int onlineSize) {
        this.onlineSize = onlineSize;
    }

    public int getTotalMember() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * Builds the count label from the two sizes; for example, 3 online of 10 members gives
     * "(3/10)". toString reuses it.
     */
    public String getFormatMemberSize() {
        return "(" + onlineSize + "/" + totalSize + ")";
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return "IRoomSnapshot{id=" + id + ", name=" + name + ", " + getFormatMemberSize() + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeTypedList(roomIcon);
        dest.writeInt(onlineSize);
        dest.writeInt(totalSize);
        // Booleans travel as ints, 1 for true and 0 for false, which the Parcel constructor turns
        // back with == 1.
        dest.writeInt(check ? 1 : 0);
        dest.writeInt(selected ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IRoomSnapshot> CREATOR = new Creator<IRoomSnapshot>() {
        @Override
        public IRoomSnapshot createFromParcel(Parcel in) {
            return new IRoomSnapshot(in);
        }

        @Override
        public IRoomSnapshot[] newArray(int size) {
            return new IRoomSnapshot[size];
        }
    };
}
