// Stand-in for the Baidu search SDK (not served): the address of a point.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

    public static class AddressComponent {
        public String countryName;
        public String province;
        public String city;
        public String district;
        public String street;
        public String streetNumber;
    }

    /**
     * Never set in this stub, so always null; Baidu's SDK fills them on success.
     */
    private String address;
    private AddressComponent addressDetail;
    private LatLng location;

    public ReverseGeoCodeResult(ERRORNO error) {
        this.error = error;
    }

    public String getAddress() {
        return address;
    }

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }

    public LatLng getLocation() {
        return location;
    }
}
