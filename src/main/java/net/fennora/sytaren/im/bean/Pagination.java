/*
 * Holds one page's index, size and total count. It is built from a server JSON object by fromJson
 * or rebuilt from a Parcel, with the three ints written and read in the order page, size, total.
 */
package net.fennora.sytaren.im.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One page of a paged IM list: page index, page size and the total count.
 */
public class Pagination implements Parcelable {
    private int page;
    private int size;
    private int total;

    public Pagination(int page, int size, int total) {
        this.page = page;
        this.size = size;
        this.total = total;
    }

    protected Pagination(Parcel in) {
        // Arguments are evaluated left to right, so the ints are taken as page, size, total, just
        // as writeToParcel wrote them.
        this(in.readInt(), in.readInt(), in.readInt());
    }

    public static Pagination fromJson(JSONObject json) {
        // A null object gives null. Missing keys read as 0 through optInt, so {"page":2} gives
        // page 2, size 0, total 0.
        return json == null ? null : new Pagination(json.optInt("page"), json.optInt("size"), json.optInt("total"));
    }

    public int getPage() {
        return page;
    }

    public int getSize() {
        return size;
    }

    public int getTotal() {
        return total;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(page);
        dest.writeInt(size);
        dest.writeInt(total);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Pagination> CREATOR = new Creator<Pagination>() {
        @Override
        public Pagination createFromParcel(Parcel in) {
            return new Pagination(in);
        }

        @Override
        public Pagination[] newArray(int size) {
            return new Pagination[size];
        }
    };
}
