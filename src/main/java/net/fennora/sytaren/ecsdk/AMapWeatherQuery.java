/*
 * Fetches weather for the device's current district code and sends the result to the connected car
 * as an ECP_P2C_WEATHER_RESULT command. initQuery2 must create the main-looper handler first,
 * because queryWeather2 only posts through an existing handler, and releaseQuery2 cancels
 * everything. A query first fetches live weather; when isDAProduct() is true it posts a second
 * step that fetches forecasts and sends both together, otherwise it sends the live result at once.
 * Failed fetches and a missing district code are retried every 2000 ms, but only while the shared
 * handler is non-null.
 */
package net.fennora.sytaren.ecsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_WEATHER_RESULT;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.DAWeatherManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.weather.OnWeatherResultListener;
import net.fennora.sytaren.weather.WeatherSDK;
import net.fennora.sytaren.weather.entity.Lives;
import net.fennora.sytaren.weather.entity.WeatherInfo;

/**
 * 天气查询
 */
public class AMapWeatherQuery {

    /**
     * Application context taken in the constructor, used to reach PXCService and to build the
     * result command.
     */
    private final Context context;
    /**
     * Main-looper handler that also serves as the run flag: null stops all retries and follow-up
     * steps, since every repost checks it first.
     */
    private Handler queryHandler;
    /**
     * First step: fetches live weather for the current district, retrying itself every 2000 ms
     * while no district code is known.
     */
    private final Runnable queryRunnable = new Runnable() {
        @Override
        public void run() {
            String districtCode = LocationProviderProxy.get().getDistrictCode();
            if (districtCode != null && districtCode.length() > 0) {
                WeatherSDK.INSTANCE.getWeatherInfo(true, districtCode, new OnWeatherResultListener() {
                    @Override
                    public void onWeatherResult(WeatherInfo weatherInfo) {
                        if (weatherInfo != null) {
                            if (queryHandler != null) {
                                // Drops pending retries so no duplicate query runs after a
                                // successful result.
                                queryHandler.removeCallbacksAndMessages(null);
                            }
                            Lives lives = weatherInfo.getLives();
                            L.d("AMapWeatherQuery", "onWeatherLiveSearched " + lives);
                            if (lives != null) {
                                PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
                                //DA车型
                                if (pxcForCar.isDAProduct()) {
                                    // Recreated if it was released meanwhile, so the forecast step
                                    // can still be posted.
                                    if (queryHandler == null) {
                                        queryHandler = new Handler(Looper.getMainLooper());
                                    }
                                    // The lives from this fetch are carried into the forecast
                                    // step, which sends them with the forecasts.
                                    queryHandler.post(new ForCastRunnable(lives));
                                } else {
                                    //除去DA车型以外的其他车型
                                    pxcForCar.addSendCmdIfConnected(new ECP_P2C_WEATHER_RESULT(context, DAWeatherManager.getWeatherJson(weatherInfo).toString()));
                                    // Ends the cycle; later queryWeather2 calls do nothing until
                                    // initQuery2 creates a handler again.
                                    queryHandler = null;
                                }
                            }
                        } else {
                            L.d("AMapWeatherQuery", "onReceiveQueryWeather() onWeatherLiveSearched() failed");
                            if (queryHandler != null) {
                                // Retries the whole live query after 2000 ms, unless the query was
                                // released.
                                queryHandler.postDelayed(queryRunnable, 2000);
                            }
                        }
                    }
                });
            } else {
                L.d("AMapWeatherQuery", "onReceiveQueryWeather() districtCode: " + districtCode);
                if (queryHandler != null) {
                    queryHandler.postDelayed(this, 2000);
                }
            }
        }
    };

    AMapWeatherQuery(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Replaces any previous handler, cancelling its pending tasks, but only when weather is
     * enabled; otherwise the handler is left as it was.
     */
    void initQuery2() {
        boolean enableWeather = NaviBridge.getImpl().enableWeather();
        L.d("AMapWeatherQuery", "initQuery() enableWeather: " + enableWeather);
        if (enableWeather) {
            if (queryHandler != null) {
                queryHandler.removeCallbacksAndMessages(null);
                queryHandler = null;
            }
            queryHandler = new Handler(Looper.getMainLooper());
        }
    }

    void queryWeather2() {
        boolean enableWeather = NaviBridge.getImpl().enableWeather();
        L.ps("AMapWeatherQuery", "queryWeather() enableWeather: " + enableWeather + ", mQueryWeatherHandler:" + queryHandler);
        if (enableWeather) {
            if (queryHandler != null) {
                // Clears pending retries and steps so repeated calls start one fresh query instead
                // of stacking several.
                queryHandler.removeCallbacksAndMessages(null);
                queryHandler.post(queryRunnable);
            }
        }
    }

    /**
     * Cancels pending work and nulls the handler, which stops retries; a callback already in
     * flight finds no handler and does not repost.
     */
    void releaseQuery2() {
        L.d("AMapWeatherQuery", "releaseQuery()");
        if (queryHandler != null) {
            queryHandler.removeCallbacksAndMessages(null);
            queryHandler = null;
        }
    }

    /**
     * Second step for cars where isDAProduct() is true: fetches forecasts and sends them together
     * with the lives captured by the first step.
     */
    private final class ForCastRunnable implements Runnable {

        private final Lives lives;

        public ForCastRunnable(Lives lives) {
            this.lives = lives;
        }

        @Override
        public void run() {
            String districtCode = LocationProviderProxy.get().getDistrictCode();
            if (districtCode != null && districtCode.length() > 0) {
                WeatherSDK.INSTANCE.getWeatherInfo(false, districtCode, new OnWeatherResultListener() {
                    @Override
                    public void onWeatherResult(WeatherInfo weatherInfo) {
                        if (weatherInfo != null) {
                            if (queryHandler != null) {
                                queryHandler.removeCallbacksAndMessages(null);
                                // A completed forecast ends the cycle, as with the non-isDAProduct
                                // path.
                                queryHandler = null;
                            }
                            // Puts the lives from the first fetch into this result so the sent
                            // JSON holds both live and forecast data.
                            weatherInfo.setLives(lives);
                            List forecastsList = weatherInfo.getForecasts();
                            L.d("AMapWeatherQuery", "onWeatherLiveSearched " + forecastsList);
                            if (forecastsList != null) {
                                PXCService.getInstance(context).getPXCForCar()
                                        .addSendCmdIfConnected(new ECP_P2C_WEATHER_RESULT(context, DAWeatherManager.getWeatherJson(weatherInfo, forecastsList).toString()));
                            }
                        } else {
                            L.d("AMapWeatherQuery", "onReceiveQueryWeather() onWeatherLiveSearched() failed");
                            if (queryHandler != null) {
                                // Restarts from the live query, not this step, so the lives are
                                // fetched again before the next forecast attempt.
                                queryHandler.postDelayed(queryRunnable, 2000);
                            }
                        }
                    }
                });
            } else {
                L.d("AMapWeatherQuery", "onReceiveQueryWeather() districtCode: " + districtCode);
                if (queryHandler != null) {
                    // Retries this step with the same captured lives after 2000 ms.
                    queryHandler.postDelayed(this, 2000);
                }
            }
        }
    }
}
