/*
 * Carries one map marker through the binder, with an optional member. A null user is written as a
 * 0 flag with nothing after it.
 */
package net.fennora.sytaren.im.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One marker of the "around" view of a room: a position and how many members stand there (the
 * member itself when number is 1).
 */
public class IRoomAroundData implements Parcelable {
    private double latitude;
    private double longitude;
    private int number;
    private IUser user;

    public IRoomAroundData(double latitude, double longitude, int number, IUser user) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.number = number;
        this.user = user;
    }

    protected IRoomAroundData(Parcel in) {
        // Reads latitude, longitude and number, then the presence flag and, only when it is 1, the
        // IUser. Java evaluates these arguments left to right, so they match the write order
        // exactly.
        this(in.readDouble(), in.readDouble(), in.readInt(), in.readInt() == 1 ? IUser.CREATOR.createFromParcel(in) : null);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getNumber() {
        return number;
    }

    public IUser getUser() {
        return user;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(number);
        // The flag must come before the user's own fields so the reader knows whether to parse an
        // IUser; without it the following values would be misread.
        dest.writeInt(user == null ? 0 : 1);
        if (user != null) user.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IRoomAroundData> CREATOR = new Creator<IRoomAroundData>() {
        @Override
        public IRoomAroundData createFromParcel(Parcel in) {
            return new IRoomAroundData(in);
        }

        @Override
        public IRoomAroundData[] newArray(int size) {
            return new IRoomAroundData[size];
        }
    };
}
