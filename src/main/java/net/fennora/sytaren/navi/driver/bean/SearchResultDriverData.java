/*
 * Carries a search keyword and its place list between screens by writing both to an Android Parcel
 * and rebuilding them from it. writeToParcel and the Parcel constructor must handle the same
 * fields in the same order: the keyword string first, then the typed SearchAddress list. CREATOR
 * is the entry point Android uses to rebuild the object.
 */
package net.fennora.sytaren.navi.driver.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.navi.database.model.SearchAddress;

/**
 * The keyword and the places found for it, shown by the search result scene (handed between
 * screens in a Bundle).
 */
public class SearchResultDriverData implements Parcelable {
    private String keyWord;
    private List<SearchAddress> poiItems = new ArrayList<>();

    public SearchResultDriverData() {
    }

    /**
     * Reads back in exactly the order writeToParcel wrote: string, then list. Swapping the two
     * reads would misparse the parcel. createTypedArrayList builds a new list, so the rebuilt
     * object does not share the sender's list.
     */
    protected SearchResultDriverData(Parcel in) {
        keyWord = in.readString();
        poiItems = in.createTypedArrayList(SearchAddress.CREATOR);
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public List<SearchAddress> getPoiItems() {
        return poiItems;
    }

    public void setPoiItems(List<SearchAddress> poiItems) {
        this.poiItems = poiItems;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(keyWord);
        // Relies on SearchAddress being Parcelable with a CREATOR, which the constructor uses to
        // rebuild each element.
        dest.writeTypedList(poiItems);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Android looks up this static field to unparcel the object, for example when it is read out
     * of a Bundle.
     */
    public static final Creator<SearchResultDriverData> CREATOR = new Creator<SearchResultDriverData>() {
        @Override
        public SearchResultDriverData createFromParcel(Parcel in) {
            return new SearchResultDriverData(in);
        }

        @Override
        public SearchResultDriverData[] newArray(int size) {
            return new SearchResultDriverData[size];
        }
    };
}
