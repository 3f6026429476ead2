/*
 * Keeps one talkie room: its identity and type, the member list, the signed-in user's own entry
 * held separately, the notice and the shared destination. fromJson builds it from server JSON, and
 * the member, notice and destination setters edit it in place. It crosses the binder as a Parcel,
 * and clone makes an independent copy by writing to a Parcel and reading it back. onlines, the
 * online and total counts, and the room icon are all computed from the single members list on each
 * call.
 */
package net.fennora.sytaren.im.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A talkie room with its members, notice and shared destination, as the IM server sends it
 * ("room" objects of the protocol). Type 0 is a private group, type 1 a public channel.
 */
public class IRoom implements Parcelable, Cloneable {
    public static final int TYPE_PRIVATE = 0;
    public static final int TYPE_PUBLIC = 1;

    private String id;
    private String name;
    private int type;
    private int maxSize;
    private List<IUser> members = new ArrayList<>();
    /**
     * After fromJson or addMember this points at an entry of members. After parcelling it is read
     * as its own IUser, so it becomes a separate object from the matching list entry.
     */
    private IUser self;
    private String noticeContent;
    private long noticeUpdateTime;
    private String destLocation;
    private String destName;
    private String destDistrict;
    private int locationReportFreq;
    private boolean music;
    /**
     * Never read from JSON: it stays false until setCheck, and Parcel and clone carry it along.
     */
    private boolean check;

    public IRoom() {
    }

    protected IRoom(Parcel in) {
        id = in.readString();
        name = in.readString();
        type = in.readInt();
        maxSize = in.readInt();
        members = in.createTypedArrayList(IUser.CREATOR);
        // A 1 flag means an IUser follows; 0 means no self entry was written.
        self = in.readInt() == 1 ? IUser.CREATOR.createFromParcel(in) : null;
        noticeContent = in.readString();
        noticeUpdateTime = in.readLong();
        destLocation = in.readString();
        destName = in.readString();
        destDistrict = in.readString();
        locationReportFreq = in.readInt();
        music = in.readInt() == 1;
        check = in.readInt() == 1;
    }

    public static IRoom fromJson(JSONObject json, String selfId) {
        if (json == null) return null;
        IRoom room = new IRoom();
        // Falls back to "id" when "roomId" is missing. maxSize defaults to 50 and
        // locationReportFreq to 5 when absent.
        room.id = json.optString("roomId", json.optString("id"));
        room.name = json.optString("name");
        room.type = json.optInt("type");
        room.maxSize = json.optInt("maxSize", 50);
        room.locationReportFreq = json.optInt("locationReportFreq", 5);
        room.music = json.optBoolean("music");
        JSONArray array = json.optJSONArray("members");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                IUser user = IUser.fromJson(array.optJSONObject(i), selfId);
                // Entries for which IUser.fromJson returns null are skipped. An entry marked as
                // self becomes self and is still added to members, so both refer to the same
                // object; with several, the last one wins.
                if (user == null) continue;
                if (user.isSelf()) {
                    room.self = user;
                }
                room.members.add(user);
            }
        }
        // Notice and destination fields stay null, with time 0, when their objects are missing.
        JSONObject notice = json.optJSONObject("notice");
        if (notice != null) {
            room.noticeContent = notice.optString("content");
            room.noticeUpdateTime = notice.optLong("time");
        }
        JSONObject dest = json.optJSONObject("destination");
        if (dest != null) {
            room.destLocation = dest.optString("location");
            room.destName = dest.optString("name");
            room.destDistrict = dest.optString("district");
        }
        return room;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public boolean isPrivateType() {
        return type == TYPE_PRIVATE;
    }

    public boolean isPrivateRoom() {
        return isPrivateType();
    }

    public boolean isPublicType() {
        return type == TYPE_PUBLIC;
    }

    public boolean isPublicRoom() {
        return isPublicType();
    }

    public int getMaxSize() {
        return maxSize;
    }

    public boolean isMusic() {
        return music;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public int getLocationReportFreq() {
        return locationReportFreq;
    }

    /** The signed-in user's own member entry, or null when not a member. */
    public IUser getSelf() {
        return self;
    }

    public void setSelf(IUser self) {
        this.self = self;
    }

    public Permission getPermission() {
        // Without a self entry the permission falls back to the member layer; the room's public
        // flag is passed along either way.
        return new Permission(self == null ? Permission.LAYER_MEMBER : self.getLayer(), isPublicType());
    }

    public List<IUser> getAllMember() {
        // Returns the live list, so a caller that changes it changes the room.
        return members;
    }

    public IUser findMember(String userId) {
        for (IUser user : members) {
            // Compares with equals on the given id: a null userId never matches, and the first
            // match wins.
            if (user.getId() != null && user.getId().equals(userId)) return user;
        }
        return null;
    }

    public void addMember(IUser user) {
        // Replaces any entry with the same id by removing it and appending the new one, so that
        // member moves to the end of the list. A self user also becomes self.
        IUser old = findMember(user.getId());
        if (old != null) members.remove(old);
        members.add(user);
        if (user.isSelf()) self = user;
    }

    public void removeMember(String userId) {
        IUser old = findMember(userId);
        // Removes only the first entry with that id. An unknown id changes nothing, and self is
        // left as it was.
        if (old != null) members.remove(old);
    }

    public List<IUser> onlines() {
        List<IUser> list = new ArrayList<>();
        for (IUser user : members) {
            if (user.isOnline()) list.add(user);
        }
        return list;
    }

    public List<IUser> getOnlineUsers() {
        return onlines();
    }

    public List<IUser> offlines() {
        List<IUser> list = new ArrayList<>();
        for (IUser user : members) {
            if (!user.isOnline()) list.add(user);
        }
        return list;
    }

    /** Replaces the online part of the member list (members keep their order: online first). */
    public void setOnlines(List<IUser> onlines) {
        // Offline members are taken before members is replaced, so they survive and follow the new
        // online list; null clears the online part.
        List<IUser> offlines = offlines();
        members = new ArrayList<>(onlines == null ? new ArrayList<IUser>() : onlines);
        members.addAll(offlines);
    }

    public void setOfflines(List<IUser> offlines) {
        // Keeps the current online members and appends the given ones; null leaves only the online
        // part.
        members = onlines();
        if (offlines != null) members.addAll(offlines);
    }

    public int getOnlineMember() {
        return onlines().size();
    }

    public int getTotalMember() {
        return members.size();
    }

    /** "(online/total)", the member count shown beside a room name. */
    public String getFormatMemberSize() {
        // Example: 3 online members out of 8 give "(3/8)".
        return "(" + getOnlineMember() + "/" + getTotalMember() + ")";
    }

    /** Members whose avatars make up the room icon (at most nine). */
    public List<IUser> getRoomIcon() {
        // A room of 12 members yields its first 9 in list order. The copy keeps later member
        // changes from altering the returned list.
        return new ArrayList<>(members.subList(0, Math.min(9, members.size())));
    }

    public String getNoticeContent() {
        return noticeContent;
    }

    public long getNoticeUpdateTime() {
        return noticeUpdateTime;
    }

    public void setNotice(String content, long time) {
        this.noticeContent = content;
        this.noticeUpdateTime = time;
    }

    public boolean isLocationSharing() {
        return self != null && self.isLocationSharing();
    }

    public String getDestLocation() {
        return destLocation;
    }

    public String getDestName() {
        return destName;
    }

    public String getDestDistrict() {
        return destDistrict;
    }

    public void setDestination(String location, String name, String district) {
        this.destLocation = location;
        this.destName = name;
        this.destDistrict = district;
    }

    public IRoomSnapshot toSnapshot() {
        // The snapshot fixes the icon, online count and total as they are at this call.
        return new IRoomSnapshot(id, name, type, getRoomIcon(), getOnlineMember(), getTotalMember());
    }

    @Override
    public IRoom clone() {
        // Round-trips through a Parcel to get a deep copy, so members and self come back as new
        // objects. The parcel is recycled even if reading throws.
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public String toString() {
        return "IRoom{id=" + id + ", name=" + name + ", type=" + type + ", members=" + members.size() + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly, so a new field has to go at
        // the same position in both.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(maxSize);
        dest.writeTypedList(members);
        // self follows members with a presence flag, so a null self is written as a single 0.
        dest.writeInt(self == null ? 0 : 1);
        if (self != null) self.writeToParcel(dest, flags);
        dest.writeString(noticeContent);
        dest.writeLong(noticeUpdateTime);
        dest.writeString(destLocation);
        dest.writeString(destName);
        dest.writeString(destDistrict);
        dest.writeInt(locationReportFreq);
        dest.writeInt(music ? 1 : 0);
        dest.writeInt(check ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IRoom> CREATOR = new Creator<IRoom>() {
        @Override
        public IRoom createFromParcel(Parcel in) {
            return new IRoom(in);
        }

        @Override
        public IRoom[] newArray(int size) {
            return new IRoom[size];
        }
    };
}
