// Stand-in for the Baidu search SDK (not served): the details of a POI.
package com.baidu.mapapi.search.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PoiDetailInfo implements Parcelable {
    private List<PoiChildrenInfo> poiChildrenInfoList = new ArrayList<>();

    public PoiDetailInfo() {
    }

    protected PoiDetailInfo(Parcel in) {
        poiChildrenInfoList = in.createTypedArrayList(PoiChildrenInfo.CREATOR);
    }

    public static final Creator<PoiDetailInfo> CREATOR = new Creator<PoiDetailInfo>() {
        @Override
        public PoiDetailInfo createFromParcel(Parcel in) {
            return new PoiDetailInfo(in);
        }

        @Override
        public PoiDetailInfo[] newArray(int size) {
            return new PoiDetailInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(poiChildrenInfoList);
    }

    public List<PoiChildrenInfo> getPoiChildrenInfoList() {
        return poiChildrenInfoList;
    }

    public void setPoiChildrenInfoList(List<PoiChildrenInfo> list) {
        poiChildrenInfoList = list;
    }
}
