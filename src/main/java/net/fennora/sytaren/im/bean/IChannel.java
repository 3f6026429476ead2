/*
 * Holds one channel entry built either from a server JSON object or from a Parcel. It writes
 * itself back to a Parcel in the same five-field order, so it can cross the IM binder interface.
 */
package net.fennora.sytaren.im.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A public talkie channel in the channel list: name, picture, hot value and whether its anchor is
 * online.
 */
public class IChannel implements Parcelable {
    private String id;
    private String name;
    private String roomAvaror;
    private String hotValue;
    private boolean hasOnlineAnchor;

    public IChannel(String id, String name, String roomAvaror, String hotValue, boolean hasOnlineAnchor) {
        this.id = id;
        this.name = name;
        this.roomAvaror = roomAvaror;
        this.hotValue = hotValue;
        this.hasOnlineAnchor = hasOnlineAnchor;
    }

    protected IChannel(Parcel in) {
        // Reads in the exact order writeToParcel writes: four strings, then the anchor flag as an
        // int where 1 means true. Java evaluates arguments left to right, which keeps this order.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt() == 1);
    }

    public static IChannel fromJson(JSONObject json) {
        // roomId feeds id and avatar feeds roomAvaror. Missing keys become empty strings through
        // optString, except hot, which defaults to "0". A missing anchorOnline is false, and a
        // null object gives null instead of a channel.
        return json == null ? null : new IChannel(json.optString("roomId"), json.optString("name"),
                json.optString("avatar"), json.optString("hot", "0"), json.optBoolean("anchorOnline"));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRoomAvaror() {
        return roomAvaror;
    }

    public String getHotValue() {
        return hotValue;
    }

    public boolean isHasOnlineAnchor() {
        return hasOnlineAnchor;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(roomAvaror);
        dest.writeString(hotValue);
        dest.writeInt(hasOnlineAnchor ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IChannel> CREATOR = new Creator<IChannel>() {
        @Override
        public IChannel createFromParcel(Parcel in) {
            return new IChannel(in);
        }

        @Override
        public IChannel[] newArray(int size) {
            return new IChannel[size];
        }
    };
}
