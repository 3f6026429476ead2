/*
 * Starts one MakerServer for the class and posts a canned report for district 310115 to its
 * /weather/v1/ endpoint. Before each test WeatherSDK is set to the BMap platform. The tests then
 * ask it for live or forecast data and check how the report is mapped into WeatherInfo. ask
 * bridges the asynchronous callback by polling a flag while draining the main looper. The last
 * test feeds MirrorWeatherCard two live results directly, without the server.
 */
package net.fennora.sytaren.weather;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import net.fennora.server.MakerServer;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.MirrorWeatherCard;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.weather.entity.Lives;
import net.fennora.sytaren.weather.entity.WeatherInfo;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Weather card and layer, the car's weather answers: WeatherSDK on the Baidu platform
 * answers current weather and the forecast of a district (as the weather layer and the car's
 * weather query ask for them) from the weather service on the loopback server; a district the
 * service does not know gives null.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherSDKTest {
    /**
     * Shared by all tests: started once in start and stopped once in stop.
     */
    private static MakerServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = MakerServer.start();
        // Location, current conditions and five days of forecasts; currentWeather and
        // forecastKeepsFourDays check fields mapped from this one report.
        String report = "{\"location\":{\"id\":\"310115\",\"country\":\"中国\",\"province\":\"上海市\",\"city\":\"上海市\",\"name\":\"浦东新区\"},"
                + "\"now\":{\"text\":\"晴\",\"temp\":22,\"rh\":55,\"wind_dir\":\"东风\",\"wind_class\":\"3级\",\"uptime\":\"20240601080000\"},"
                + "\"forecasts\":["
                + "{\"date\":\"2024-06-01\",\"week\":\"星期六\",\"text_day\":\"晴\",\"text_night\":\"多云\",\"high\":28,\"low\":20},"
                + "{\"date\":\"2024-06-02\",\"week\":\"星期日\",\"text_day\":\"小雨\",\"text_night\":\"阴\",\"high\":25,\"low\":19},"
                + "{\"date\":\"2024-06-03\",\"week\":\"星期一\",\"text_day\":\"阴\",\"text_night\":\"阴\",\"high\":24,\"low\":18},"
                + "{\"date\":\"2024-06-04\",\"week\":\"星期二\",\"text_day\":\"多云\",\"text_night\":\"晴\",\"high\":26,\"low\":19},"
                + "{\"date\":\"2024-06-05\",\"week\":\"星期三\",\"text_day\":\"晴\",\"text_night\":\"晴\",\"high\":29,\"low\":21}]}";
        // Posting the report first is what lets later queries for 310115 find it; a district never
        // posted, such as 000000, stays unknown.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/weather/v1/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(report.getBytes(StandardCharsets.UTF_8));
        }
        // Any other status fails start, so no test runs against a server without the report.
        assertEquals(200, c.getResponseCode());
    }

    @AfterClass
    public static void stop() {
        MakerServer.stop();
    }

    @Before
    public void setUp() {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        // WeatherSDK.INSTANCE is one shared object, so the platform is set again before every
        // test; BMap selects the platform these answers are expected from.
        WeatherSDK.INSTANCE.setType(WeatherPlatformType.BMap);
    }

    /** Asks and waits for the one answer (the search runs on its own thread, the answer comes on the main thread). */
    private static AtomicReference<WeatherInfo> ask(boolean live, String district) throws Exception {
        AtomicReference<WeatherInfo> answer = new AtomicReference<>();
        // A one-element array because the lambda may only capture effectively final locals; a flag
        // separate from the answer is needed because a null answer, as for an unknown district,
        // still counts as an answer.
        boolean[] called = new boolean[1];
        WeatherSDK.INSTANCE.getWeatherInfo(live, district, info -> {
            called[0] = true;
            answer.set(info);
        });
        // Up to 10 s of wall time: each 20 ms sleep gives the search thread time, and each idle
        // runs the callback once it has been posted to the main looper.
        long end = System.currentTimeMillis() + 10000;
        while (!called[0] && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The holder is returned rather than its value so callers can assert a null answer with
        // get().
        assertTrue("no weather answer", called[0]);
        return answer;
    }

    @Test
    public void currentWeather() throws Exception {
        WeatherInfo info = ask(true, "310115").get();
        assertNotNull(info);
        assertEquals("上海市", info.getProvince());
        assertEquals("浦东新区", info.getCity());
        assertEquals("310115", info.getAdCode());
        assertEquals("晴", info.getLives().getWeather());
        // The number 22 in the JSON comes back as the string "22".
        assertEquals("22", info.getLives().getTemperature());
        // A live query fills only lives; forecasts stays null.
        assertNull(info.getForecasts());
    }

    @Test
    public void forecastKeepsFourDays() throws Exception {
        WeatherInfo info = ask(false, "310115").get();
        assertNotNull(info);
        // The report has five days but only four are kept, starting with the first date.
        assertEquals(4, info.getForecasts().size());
        assertEquals("2024-06-01", info.getForecasts().get(0).getDate());
        assertEquals("晴", info.getForecasts().get(0).getDayWeather());
        assertEquals("28", info.getForecasts().get(0).getDayTemp());
        assertEquals("20", info.getForecasts().get(0).getNightTemp());
        // the weekday as a number, Sunday = 7
        assertEquals("6", info.getForecasts().get(0).getWeek());
        assertEquals("7", info.getForecasts().get(1).getWeek());
        // A forecast query leaves lives null, the mirror of currentWeather.
        assertNull(info.getLives());
    }

    @Test
    public void unknownDistrictGivesNull() throws Exception {
        assertNull(ask(true, "000000").get());
    }

    @Test
    public void landscapeCardShowsTheWeatherAgainAfterAResultWithoutIt() {
        // Orientation and theme are set up before the card is constructed, matching the landscape
        // case the test name describes.
        OrientationManager.get().setMirrorOrientation(1, "test");
        ThemeManager.get().init(RuntimeEnvironment.getApplication(), null);
        MirrorWeatherCard card = new MirrorWeatherCard(RuntimeEnvironment.getApplication());
        // An empty WeatherInfo carries no lives; only the second result has a weather text the
        // card can show.
        card.onLocalWeatherLiveResult(new WeatherInfo());
        WeatherInfo info = new WeatherInfo();
        // Only weather and temperature are given; the other four fields are empty strings.
        info.setLives(new Lives("晴", "22", "", "", "", ""));
        card.onLocalWeatherLiveResult(info);
        TextView weather = card.findViewById(R.id.tv_weather);
        assertEquals(View.VISIBLE, weather.getVisibility());
        assertEquals("晴", weather.getText().toString());
    }
}
