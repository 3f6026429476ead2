// Stand-in for the Baidu search SDK (not served): a sub place of a POI (an entrance, a car park).
package com.baidu.mapapi.search.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.model.LatLng;

public class PoiChildrenInfo implements Parcelable {
    private String uid;
    private String name;
    private String showName;
    private String address;
    private LatLng location;

    public PoiChildrenInfo() {
    }

    protected PoiChildrenInfo(Parcel in) {
        uid = in.readString();
        name = in.readString();
        showName = in.readString();
        address = in.readString();
        location = in.readParcelable(LatLng.class.getClassLoader());
    }

    public static final Creator<PoiChildrenInfo> CREATOR = new Creator<PoiChildrenInfo>() {
        @Override
        public PoiChildrenInfo createFromParcel(Parcel in) {
            return new PoiChildrenInfo(in);
        }

        @Override
        public PoiChildrenInfo[] newArray(int size) {
            return new PoiChildrenInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeString(showName);
        dest.writeString(address);
        dest.writeParcelable(location, flags);
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }
}
