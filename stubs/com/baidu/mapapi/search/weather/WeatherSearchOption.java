// Stand-in for the Baidu weather search (not served): a weather request.
package com.baidu.mapapi.search.weather;

public class WeatherSearchOption {
    WeatherDataType dataType = WeatherDataType.WEATHER_DATA_TYPE_ALL;
    String districtID;

    public WeatherSearchOption weatherDataType(WeatherDataType dataType) {
        this.dataType = dataType;
        return this;
    }

    public WeatherSearchOption districtID(String districtID) {
        this.districtID = districtID;
        return this;
    }
}
