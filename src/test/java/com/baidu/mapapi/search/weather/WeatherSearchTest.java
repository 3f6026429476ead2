/*
 * Checks the Baidu weather query against a local MakerServer. Setup posts one district's report,
 * holding current conditions and a two-day forecast, to the server's weather path. Each test then
 * queries by district ID and data type. Start and stop run once for the class, so the posted
 * report is state that every test shares. The tests only read it, so their order does not matter.
 * One test reads the current values, one reads the forecast list and checks that the current part
 * stays null, and one asks for an ID that was never posted.
 */
package com.baidu.mapapi.search.weather;

import com.baidu.mapapi.search.core.SearchResult;

import net.fennora.server.MakerServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Weather card, layer and the car's weather answers on the Baidu path: the Baidu weather
 * search stand-in asks the weather service on the loopback server (part navi's route) and reads
 * the district's current weather and forecast; an unknown district is "not found".
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherSearchTest {
    /**
     * Set once in start before any test runs; the setup uses it only for its base URL.
     */
    private static MakerServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = MakerServer.start();
        // The second forecast entry has no wind fields, so it checks that a partial day still
        // parses: the forecast test counts two entries but reads values only from the first.
        String report = "{\"location\":{\"id\":\"440305\",\"country\":\"中国\",\"province\":\"广东省\",\"city\":\"深圳市\",\"name\":\"南山区\"},"
                + "\"now\":{\"text\":\"多云\",\"temp\":27,\"rh\":70,\"wind_dir\":\"东南风\",\"wind_class\":\"2级\",\"uptime\":\"20240601120000\"},"
                + "\"forecasts\":[{\"date\":\"2024-06-01\",\"week\":\"星期六\",\"text_day\":\"多云\",\"text_night\":\"小雨\",\"high\":31,\"low\":25,"
                + "\"wd_day\":\"东南风\",\"wc_day\":\"2级\",\"wd_night\":\"南风\",\"wc_night\":\"1级\"},"
                + "{\"date\":\"2024-06-02\",\"week\":\"星期日\",\"text_day\":\"晴\",\"text_night\":\"晴\",\"high\":32,\"low\":26}]}";
        // The query tests rely on the server answering for the district ID inside this posted
        // report, so this upload must succeed before any test runs.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/weather/v1/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(report.getBytes(StandardCharsets.UTF_8));
        }
        // Stops the whole class at once if the server did not accept the report, rather than
        // letting each query fail later with a less clear error.
        assertEquals(200, c.getResponseCode());
    }

    @AfterClass
    public static void stop() {
        MakerServer.stop();
    }

    @Test
    public void realTimeWeatherOfTheDistrict() {
        // Real-time type with the posted ID: the getters must map the JSON fields, for example
        // temp 27 to getTemperature and rh 70 to getRelativeHumidity.
        WeatherResult result = WeatherSearch.query(new WeatherSearchOption()
                .weatherDataType(WeatherDataType.WEATHER_DATA_TYPE_REAL_TIME).districtID("440305"));
        assertEquals(SearchResult.ERRORNO.NO_ERROR, result.error);
        assertEquals("南山区", result.getLocation().getDistrictName());
        assertEquals("广东省", result.getLocation().getProvince());
        WeatherSearchRealTime now = result.getRealTimeWeather();
        assertNotNull(now);
        assertEquals("多云", now.getPhenomenon());
        assertEquals(27, now.getTemperature());
        assertEquals(70, now.getRelativeHumidity());
        assertEquals("东南风", now.getWindDirection());
    }

    @Test
    public void forecastOfTheDistrict() {
        WeatherResult result = WeatherSearch.query(new WeatherSearchOption()
                .weatherDataType(WeatherDataType.WEATHER_DATA_TYPE_FORECASTS_FOR_DAY).districtID("440305"));
        // Both posted forecast days come back in their posted order, so index 0 is the day with
        // high 31 and low 25.
        assertNotNull(result.getForecasts());
        assertEquals(2, result.getForecasts().size());
        WeatherSearchForecasts first = result.getForecasts().get(0);
        assertEquals("2024-06-01", first.getDate());
        assertEquals("多云", first.getPhenomenonDay());
        assertEquals("小雨", first.getPhenomenonNight());
        assertEquals(31, first.getHighestTemp());
        assertEquals(25, first.getLowestTemp());
        // forecasts only: the current weather is not asked for
        assertNull(result.getRealTimeWeather());
    }

    @Test
    public void unknownDistrictIsNotFound() {
        // An ID with no posted report yields RESULT_NOT_FOUND and no real-time part, rather than
        // an empty object.
        WeatherResult result = WeatherSearch.query(new WeatherSearchOption()
                .weatherDataType(WeatherDataType.WEATHER_DATA_TYPE_REAL_TIME).districtID("999999"));
        assertEquals(SearchResult.ERRORNO.RESULT_NOT_FOUND, result.error);
        assertNull(result.getRealTimeWeather());
    }
}
