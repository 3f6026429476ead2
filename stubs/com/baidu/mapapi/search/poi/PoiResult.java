// Stand-in for the Baidu search SDK (not served): the places of a POI search.
package com.baidu.mapapi.search.poi;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class PoiResult extends SearchResult implements Parcelable {
    private List<PoiInfo> poiInfos = new ArrayList<>();

    public PoiResult() {
    }

    public PoiResult(ERRORNO error) {
        this.error = error;
    }

    protected PoiResult(Parcel in) {
        poiInfos = in.createTypedArrayList(PoiInfo.CREATOR);
        error = ERRORNO.values()[in.readInt()];
    }

    public static final Creator<PoiResult> CREATOR = new Creator<PoiResult>() {
        @Override
        public PoiResult createFromParcel(Parcel in) {
            return new PoiResult(in);
        }

        @Override
        public PoiResult[] newArray(int size) {
            return new PoiResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(poiInfos);
        dest.writeInt(error.ordinal());
    }

    /**
     * Never null here; the SDK's result gives null when it holds no places.
     */
    public List<PoiInfo> getAllPoi() {
        return poiInfos;
    }

    public void setPoiInfo(List<PoiInfo> poiInfos) {
        this.poiInfos = poiInfos == null ? new ArrayList<>() : poiInfos;
    }
}
