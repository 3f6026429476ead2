// Stand-in for the Baidu weather search (not served): the weather search. It asks the weather service at
// the address in the system property "fennora.server.url" (the loopback server stand-in, see
// stubs/net/fennora/server/routes/NaviRoutes.java) with the web API's query
// "/weather/v1/?district_id=..&data_type=now|fc|all" and reads its JSON answer. Without the
// setting, or when the service fails, the answer has error NETWORK_ERROR.
package com.baidu.mapapi.search.weather;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class WeatherSearch {
    public static final String SERVER_PROPERTY = "fennora.server.url";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetWeatherResultListener listener;
    private volatile boolean destroyed;

    private WeatherSearch() {
    }

    public static WeatherSearch newInstance() {
        return new WeatherSearch();
    }

    public void setWeatherSearchResultListener(OnGetWeatherResultListener listener) {
        this.listener = listener;
    }

    public boolean request(WeatherSearchOption option) {
        if (destroyed || option == null || option.districtID == null) {
            return false;
        }
        final OnGetWeatherResultListener target = listener;
        Thread thread = new Thread(() -> {
            WeatherResult result = query(option);
            handler.post(() -> {
                if (!destroyed && target != null) {
                    target.onGetWeatherResultListener(result);
                }
            });
        }, "BaiduWeatherSearch");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    static WeatherResult query(WeatherSearchOption option) {
        WeatherResult result = new WeatherResult();
        // This is read again on every call. Baidu's SDK has no such property and sends its
        // requests to Baidu's own weather service instead.
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            result.error = SearchResult.ERRORNO.NETWORK_ERROR;
            return result;
        }
        try {
            URL url = new URL(server + "/weather/v1/?district_id=" + URLEncoder.encode(option.districtID, "UTF-8")
                    + "&data_type=" + option.dataType.query);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            if (code != 200) {
                result.error = code == 404 ? SearchResult.ERRORNO.RESULT_NOT_FOUND : SearchResult.ERRORNO.SEARCH_SERVER_INTERNAL_ERROR;
                return result;
            }
            String text;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
            parse(new JSONObject(text), result);
        } catch (Exception e) {
            result.error = SearchResult.ERRORNO.NETWORK_ERROR;
        }
        return result;
    }

    static void parse(JSONObject json, WeatherResult result) {
        if (json.optInt("status", -1) != 0) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
            return;
        }
        JSONObject body = json.optJSONObject("result");
        if (body == null) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
            return;
        }
        JSONObject location = body.optJSONObject("location");
        if (location != null) {
            WeatherSearchLocation l = new WeatherSearchLocation();
            l.country = location.optString("country");
            l.province = location.optString("province");
            l.city = location.optString("city");
            l.districtName = location.optString("name");
            l.districtID = location.optString("id");
            result.location = l;
        }
        JSONObject now = body.optJSONObject("now");
        if (now != null) {
            WeatherSearchRealTime r = new WeatherSearchRealTime();
            r.phenomenon = now.optString("text");
            r.temperature = now.optInt("temp");
            r.relativeHumidity = now.optInt("rh");
            r.windDirection = now.optString("wind_dir");
            r.windPower = now.optString("wind_class");
            r.updateTime = now.optString("uptime");
            result.realTimeWeather = r;
        }
        JSONArray forecasts = body.optJSONArray("forecasts");
        if (forecasts != null) {
            List<WeatherSearchForecasts> list = new ArrayList<>();
            for (int i = 0; i < forecasts.length(); i++) {
                JSONObject f = forecasts.optJSONObject(i);
                if (f == null) {
                    continue;
                }
                WeatherSearchForecasts day = new WeatherSearchForecasts();
                day.date = f.optString("date");
                day.week = f.optString("week");
                day.phenomenonDay = f.optString("text_day");
                day.phenomenonNight = f.optString("text_night");
                day.highestTemp = f.optInt("high");
                day.lowestTemp = f.optInt("low");
                day.windDirectionDay = f.optString("wd_day");
                day.windPowerDay = f.optString("wc_day");
                day.windDirectionNight = f.optString("wd_night");
                day.windPowerNight = f.optString("wc_night");
                list.add(day);
            }
            result.forecasts = list;
        }
    }
}
