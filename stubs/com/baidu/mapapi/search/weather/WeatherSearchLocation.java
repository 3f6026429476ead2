// Stand-in for the Baidu weather search (not served): the district an answer is for.
package com.baidu.mapapi.search.weather;

public class WeatherSearchLocation {
    String country;
    String province;
    String city;
    String districtName;
    String districtID;

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrictName() {
        return districtName;
    }

    public String getDistrictID() {
        return districtID;
    }
}
