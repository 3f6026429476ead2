/*
 * Converts a weather report into a flat JSONObject of current conditions. The two-argument variant
 * adds a "dateDetail" array with one object per forecast day. Each weather text is also mapped to
 * an icon type through WeatherDataFormatter. Any error is printed and swallowed, so callers always
 * get an object, possibly partly filled.
 */
package net.fennora.sytaren.utils;

import java.util.List;

import net.fennora.sytaren.weather.WeatherDataFormatter;
import net.fennora.sytaren.weather.entity.Forecasts;
import net.fennora.sytaren.weather.entity.Lives;
import net.fennora.sytaren.weather.entity.WeatherInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class DAWeatherManager {

    /**
     * If the live conditions are null, returns an empty object with no keys. If a put throws
     * partway through, the keys added before the failure are kept.
     */
    public static JSONObject getWeatherJson(WeatherInfo weatherInfo) {
        JSONObject weatherJson = new JSONObject();
        try {
            Lives liveResult = weatherInfo.getLives();
            if (liveResult == null) {
                L.w("DAWeatherManager", "getWeatherJson liveResult is null");
                return weatherJson;
            }
            weatherJson.put("adCode", weatherInfo.getAdCode());
            weatherJson.put("city", weatherInfo.getCity());
            weatherJson.put("humidity", liveResult.getHumidity());
            weatherJson.put("province", weatherInfo.getProvince());
            weatherJson.put("reportTime", liveResult.getReportTime());
            weatherJson.put("temperature", liveResult.getTemperature());
            weatherJson.put("windDirection", liveResult.getWindDirection());
            weatherJson.put("windPower", liveResult.getWindPower());
            String weather = liveResult.getWeather();
            weatherJson.put("weather", weather);
            weatherJson.put("weatherIcon", WeatherDataFormatter.INSTANCE.getWeatherType(weather));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return weatherJson;
    }

    /**
     * Builds on the single-argument result, so "dateDetail" is still added even when the live
     * block was missing. Each day reports only the daytime wind direction and power.
     */
    public static JSONObject getWeatherJson(WeatherInfo weatherInfo, List<Forecasts> forecastsInfos) {
        JSONObject weatherJson = getWeatherJson(weatherInfo);
        try {
            JSONArray weatherArray = new JSONArray();
            for (Forecasts forecastsInfo : forecastsInfos) {
                JSONObject weatherDetail = new JSONObject();
                weatherDetail.put("temperatureDay", forecastsInfo.getDayTemp());
                weatherDetail.put("temperatureNight",  forecastsInfo.getNightTemp());
                weatherDetail.put("windDirection",  forecastsInfo.getDayWindDirection());
                weatherDetail.put("windPower", forecastsInfo.getDayWindPower());
                weatherDetail.put("date", forecastsInfo.getDate());
                weatherDetail.put("week", forecastsInfo.getWeek());
                String dayWeather = forecastsInfo.getDayWeather();
                weatherDetail.put("weatherDay", dayWeather);
                weatherDetail.put("weatherDayIcon", WeatherDataFormatter.INSTANCE.getWeatherType(dayWeather));
                String nightWeather = forecastsInfo.getNightWeather();
                weatherDetail.put("weatherNight", nightWeather);
                weatherDetail.put("weatherNightIcon", WeatherDataFormatter.INSTANCE.getWeatherType(nightWeather));
                weatherArray.put(weatherDetail);
            }
            // Attached only after the whole loop finishes. If any day throws, or forecastsInfos is
            // null, the entire array is dropped and only the current-conditions keys remain.
            weatherJson.put("dateDetail", weatherArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return weatherJson;
    }

}
