package net.fennora.sytaren.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A talkie room the voice assistant was asked to join, passed to the login page so the join can
 * go on after login; type is where it came from (1 phone, 4 split screen).
 */
public class SpeechJoinRoom implements Parcelable {
    private int type;
    private String roomId;

    /**
     * Leaves type at 0 and roomId null until the setters run.
     */
    public SpeechJoinRoom() {
    }

    /**
     * Reads in the same order writeToParcel writes, type first and then roomId. Changing one side
     * alone breaks unparcelling.
     */
    protected SpeechJoinRoom(Parcel in) {
        type = in.readInt();
        roomId = in.readString();
    }

    public static final Creator<SpeechJoinRoom> CREATOR = new Creator<SpeechJoinRoom>() {
        @Override
        public SpeechJoinRoom createFromParcel(Parcel in) {
            return new SpeechJoinRoom(in);
        }

        @Override
        public SpeechJoinRoom[] newArray(int size) {
            return new SpeechJoinRoom[size];
        }
    };

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(roomId);
    }
}
