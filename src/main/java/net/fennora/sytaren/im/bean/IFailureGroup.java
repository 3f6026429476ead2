/*
 * Carries the ids of invitees an invite failed for across the binder, and exposes only their
 * count.
 */
package net.fennora.sytaren.im.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Invitees that an invite could not reach, as the IM server lists them.
 */
public class IFailureGroup implements Parcelable {
    private List<String> userIds;

    public IFailureGroup(List<String> userIds) {
        // Null becomes an empty list, so getInviteFailureSize returns 0 instead of throwing. A
        // non-null list is kept as given, not copied.
        this.userIds = userIds == null ? new ArrayList<String>() : userIds;
    }

    protected IFailureGroup(Parcel in) {
        this(in.createStringArrayList());
    }

    public int getInviteFailureSize() {
        return userIds.size();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Read back by createStringArrayList in the Parcel constructor, and the constructor turns
        // a null result into an empty list.
        dest.writeStringList(userIds);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IFailureGroup> CREATOR = new Creator<IFailureGroup>() {
        @Override
        public IFailureGroup createFromParcel(Parcel in) {
            return new IFailureGroup(in);
        }

        @Override
        public IFailureGroup[] newArray(int size) {
            return new IFailureGroup[size];
        }
    };
}
