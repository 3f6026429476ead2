/*
 * Pairs a search's AMap result code with the places it found. The list starts empty, so a result
 * whose places were never set still returns a non-null list. setAddresses can replace it with
 * null, which is why NearbyDriver checks for both null and empty.
 */
package net.fennora.sytaren.navi.driver.bean;

import java.util.ArrayList;

import net.fennora.sytaren.navi.database.model.SearchAddress;

/**
 * Places of a search with the AMap result code (1000 success).
 */
public class PoiResultData {
    private int code;
    private ArrayList<SearchAddress> addresses = new ArrayList<>();

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public ArrayList<SearchAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(ArrayList<SearchAddress> addresses) {
        this.addresses = addresses;
    }
}
