/*
 * Carries a user id and a name between components as a Parcelable, writing and reading the two
 * strings in the same order.
 */
package net.fennora.sytaren.im.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A follow relation between two users (follower lists of the IM server).
 */
public class IUserFollow implements Parcelable {
    private String userId;
    private String name;

    public IUserFollow(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    protected IUserFollow(Parcel in) {
        // Java evaluates constructor arguments left to right. The first string read becomes userId
        // and the second name, matching the order in writeToParcel.
        this(in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IUserFollow> CREATOR = new Creator<IUserFollow>() {
        @Override
        public IUserFollow createFromParcel(Parcel in) {
            return new IUserFollow(in);
        }

        @Override
        public IUserFollow[] newArray(int size) {
            return new IUserFollow[size];
        }
    };
}
