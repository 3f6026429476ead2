/*
 * Models one talkie chat message that moves between components as a Parcelable, is built from a
 * server JSON object by fromJson, and sorts and identifies itself for lists. Identity rests on the
 * uuid: each new object gets a random one, fromJson swaps in the server's when it parses, and
 * equals and hashCode use only that uuid. compareTo orders by timestamp instead. The room and user
 * are parcelled inline, each preceded by a presence flag.
 */
package net.fennora.sytaren.im.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

import org.json.JSONObject;

/**
 * One chat message of a talkie room: type 0 is text, 101 a picture (data holds the picture's URL
 * once uploaded, urlPath the local file before). progress: 1 sending, 2 sent, 0 failed.
 */
public class ITalkieMessage implements Parcelable, Comparable<ITalkieMessage> {
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_PICTURE = 101;

    /**
     * Random for each new object, so a message composed locally has an identity before any server
     * reply. The Parcel constructor and fromJson may replace it.
     */
    private UUID uuid = UUID.randomUUID();
    private int type;
    private String data;
    private String urlPath;
    private IRoom room;
    private IUser user;
    private int progress;
    private long timestamp;

    public ITalkieMessage() {
    }

    public ITalkieMessage(int type, String data, IRoom room, IUser user) {
        this.type = type;
        this.data = data;
        this.room = room;
        this.user = user;
        // Stamps the wall-clock time in milliseconds at construction; fromJson overwrites it when
        // the JSON carries a time.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Mirrors writeToParcel field by field. Room and user are read only when their flag int is 1,
     * otherwise they stay null.
     */
    protected ITalkieMessage(Parcel in) {
        uuid = UUID.fromString(in.readString());
        type = in.readInt();
        data = in.readString();
        urlPath = in.readString();
        room = in.readInt() == 1 ? IRoom.CREATOR.createFromParcel(in) : null;
        user = in.readInt() == 1 ? IUser.CREATOR.createFromParcel(in) : null;
        progress = in.readInt();
        timestamp = in.readLong();
    }

    /** A "message" object of the protocol: {uuid, type, data, time, user}. */
    public static ITalkieMessage fromJson(JSONObject json, IRoom room, String selfId) {
        if (json == null) return null;
        ITalkieMessage message = new ITalkieMessage(json.optInt("type"), json.optString("data"), room,
                IUser.fromJson(json.optJSONObject("user"), selfId));
        // optString yields an empty string when "uuid" is absent, so the length check keeps the
        // random uuid in that case.
        String uuid = json.optString("uuid");
        if (uuid.length() > 0) {
            try {
                // UUID.fromString throws IllegalArgumentException for text that is not in UUID
                // form, which the catch below absorbs.
                message.uuid = UUID.fromString(uuid);
            } catch (IllegalArgumentException ignored) {
                // a foreign id keeps the local one
            }
        }
        // Falls back to the construction time when the JSON has no "time" key.
        message.timestamp = json.optLong("time", message.timestamp);
        // A message read from the server is marked as sent (2), never as sending or failed.
        message.progress = 2;
        return message;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public IRoom getRoom() {
        return room;
    }

    public void setRoom(IRoom room) {
        this.room = room;
    }

    public IUser getUser() {
        return user;
    }

    public void setUser(IUser user) {
        this.user = user;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "ITalkieMessage{type=" + type + ", data=" + data + ", progress=" + progress + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid.toString());
        dest.writeInt(type);
        dest.writeString(data);
        dest.writeString(urlPath);
        dest.writeInt(room == null ? 0 : 1);
        // The room writes itself through its own writeToParcel only when present, matching the
        // flag written just before.
        if (room != null) room.writeToParcel(dest, flags);
        dest.writeInt(user == null ? 0 : 1);
        if (user != null) user.writeToParcel(dest, flags);
        dest.writeInt(progress);
        dest.writeLong(timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ITalkieMessage> CREATOR = new Creator<ITalkieMessage>() {
        @Override
        public ITalkieMessage createFromParcel(Parcel in) {
            return new ITalkieMessage(in);
        }

        @Override
        public ITalkieMessage[] newArray(int size) {
            return new ITalkieMessage[size];
        }
    };

    /** Older messages first. */
    @Override
    public int compareTo(ITalkieMessage other) {
        // Long.compare avoids the overflow a subtraction cast to int could give. Sorting ascending
        // puts a message with time 1000 before one with time 2000.
        return Long.compare(timestamp, other.timestamp);
    }

    /** The same message (by its uuid), e.g. a message being sent again. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ITalkieMessage)) return false;
        // Only the uuid decides equality, so a resent copy with a different progress or timestamp
        // still equals the original.
        return uuid.equals(((ITalkieMessage) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
