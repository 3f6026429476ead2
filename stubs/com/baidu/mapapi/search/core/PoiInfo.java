// Stand-in for the Baidu search SDK (not served): one place found.
package com.baidu.mapapi.search.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.model.LatLng;

/**
 * Keeps only a few of the fields of Baidu's PoiInfo, which also carries others such as phoneNum
 * and postCode.
 */
public class PoiInfo implements Parcelable {
    public String uid;
    public String name;
    public String address;
    public String city;
    public LatLng location;
    private PoiDetailInfo poiDetailInfo;

    public PoiInfo() {
    }

    protected PoiInfo(Parcel in) {
        uid = in.readString();
        name = in.readString();
        address = in.readString();
        city = in.readString();
        location = in.readParcelable(LatLng.class.getClassLoader());
        poiDetailInfo = in.readParcelable(PoiDetailInfo.class.getClassLoader());
    }

    public static final Creator<PoiInfo> CREATOR = new Creator<PoiInfo>() {
        @Override
        public PoiInfo createFromParcel(Parcel in) {
            return new PoiInfo(in);
        }

        @Override
        public PoiInfo[] newArray(int size) {
            return new PoiInfo[size];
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
        dest.writeString(address);
        dest.writeString(city);
        dest.writeParcelable(location, flags);
        dest.writeParcelable(poiDetailInfo, flags);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public PoiDetailInfo getPoiDetailInfo() {
        return poiDetailInfo;
    }

    public void setPoiDetailInfo(PoiDetailInfo poiDetailInfo) {
        this.poiDetailInfo = poiDetailInfo;
    }
}
