/*
 * Groups one keyword with a result code and the places found for it. addAll lets several lists be
 * appended into one result.
 */
package net.fennora.sytaren.navi.driver.model;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.navi.database.model.SearchAddress;

/**
 * Input tips of one keyword: the AMap result code (1000 success) and the places found.
 */
public class SearchResult {
    private String keyWord;
    /**
     * Stays 0 until setCode is called, so 0 means the code was never set, not a success.
     */
    private int code;
    /**
     * Starts empty so addAll can append right away.
     */
    private ArrayList<SearchAddress> addresses = new ArrayList<>();

    public SearchResult() {
    }

    public SearchResult(String keyWord) {
        this.keyWord = keyWord;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public ArrayList<SearchAddress> getAddresses() {
        return addresses;
    }

    /**
     * Replaces the list object itself, and later addAll calls append to the list passed in here.
     */
    public void setAddresses(ArrayList<SearchAddress> addresses) {
        this.addresses = addresses;
    }

    /**
     * A null list is ignored. Entries are appended in order with no duplicate check, so adding the
     * same list twice stores each place twice.
     */
    public void addAll(List<SearchAddress> list) {
        if (list != null) {
            addresses.addAll(list);
        }
    }
}
