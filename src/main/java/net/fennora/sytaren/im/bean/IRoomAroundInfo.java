/*
 * Builds the map view of a room from a list of markers, and the constructor derives the latitude
 * and longitude box that encloses them. The box is never parcelled: reading from a Parcel goes
 * through the same constructor and recomputes it.
 */
package net.fennora.sytaren.im.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The members of a room placed on the map ("around" reply): markers plus, for the all-members
 * view, the box that holds them.
 */
public class IRoomAroundInfo implements Parcelable {
    private String roomId;
    private boolean all;
    private List<IRoomAroundData> data = new ArrayList<>();
    private double minLat;
    private double minLon;
    private double maxLat;
    private double maxLon;

    public IRoomAroundInfo(String roomId, boolean all, List<IRoomAroundData> data) {
        this.roomId = roomId;
        this.all = all;
        // data must be non-null, because the loop and isEmpty read it directly; the list is kept,
        // not copied.
        this.data = data;
        // Starting at the extremes lets the first marker set all four bounds. Example: markers at
        // (30.1, 120.2) and (30.3, 120.0) give min 30.1/120.0 and max 30.3/120.2.
        minLat = minLon = Double.MAX_VALUE;
        maxLat = maxLon = -Double.MAX_VALUE;
        for (IRoomAroundData item : data) {
            minLat = Math.min(minLat, item.getLatitude());
            minLon = Math.min(minLon, item.getLongitude());
            maxLat = Math.max(maxLat, item.getLatitude());
            maxLon = Math.max(maxLon, item.getLongitude());
        }
        // With no markers the bounds would stay at ±Double.MAX_VALUE, so all four are reset to 0.
        if (data.isEmpty()) {
            minLat = minLon = maxLat = maxLon = 0;
        }
    }

    protected IRoomAroundInfo(Parcel in) {
        this(in.readString(), in.readInt() == 1, in.createTypedArrayList(IRoomAroundData.CREATOR));
    }

    public String getRoomId() {
        return roomId;
    }

    public boolean isAll() {
        return all;
    }

    public List<IRoomAroundData> getData() {
        return data;
    }

    public double getMinLat() {
        return minLat;
    }

    public double getMinLon() {
        return minLon;
    }

    public double getMaxLat() {
        return maxLat;
    }

    public double getMaxLon() {
        return maxLon;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(roomId);
        dest.writeInt(all ? 1 : 0);
        // Only roomId, all and the markers are written. The Parcel constructor hands them to the
        // main constructor, which rebuilds the bounds.
        dest.writeTypedList(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IRoomAroundInfo> CREATOR = new Creator<IRoomAroundInfo>() {
        @Override
        public IRoomAroundInfo createFromParcel(Parcel in) {
            return new IRoomAroundInfo(in);
        }

        @Override
        public IRoomAroundInfo[] newArray(int size) {
            return new IRoomAroundInfo[size];
        }
    };
}
