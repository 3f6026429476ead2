/*
 * Runs as a self-rescheduling task on a main-looper handler: startWeatherLooper() posts query(),
 * and each query reposts itself after a retry or refresh delay. Listeners live in a copy-on-write
 * list, so they can register or unregister while results are being delivered. With no listener
 * left, the pending task is removed and query() returns early, which ends the loop.
 */
package net.fennora.sytaren.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.weather.OnWeatherResultListener;
import net.fennora.sytaren.weather.WeatherSDK;
import net.fennora.sytaren.weather.entity.WeatherInfo;

/**
 * 首页天气卡片的实况天气轮询：按当前定位的区县编码查询，结果发给已注册的监听者。
 * 有结果后每 30 分钟刷新一次，定位未就绪或查询失败时 1 分钟后重试。
 */
public class WeatherPresenter {
    private static final String TAG = "WeatherPresenter";
    private static final long REFRESH_MILLIS = 30 * 60 * 1000L;
    private static final long RETRY_MILLIS = 60 * 1000L;
    private static final WeatherPresenter INSTANCE = new WeatherPresenter();
    private final CopyOnWriteArrayList<OnWeatherListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mQueryRunnable = this::query;

    private WeatherPresenter() {
    }

    public static WeatherPresenter getPresenter() {
        return INSTANCE;
    }

    public void registerLiveWeatherLooper(OnWeatherListener listener) {
        if (listener != null) {
            mListeners.addIfAbsent(listener);
        }
    }

    public void unRegisterLiveWeatherLooper(OnWeatherListener listener) {
        mListeners.remove(listener);
        // Registering again later does not restart the loop; startWeatherLooper() must be called.
        if (mListeners.isEmpty()) {
            mHandler.removeCallbacks(mQueryRunnable);
        }
    }

    /**
     * Queries now; the loop goes on while listeners are registered.
     */
    public void startWeatherLooper() {
        // Removing first leaves a single pending query, so repeated starts do not stack queries.
        mHandler.removeCallbacks(mQueryRunnable);
        mHandler.post(mQueryRunnable);
    }

    private void query() {
        if (mListeners.isEmpty()) {
            return;
        }
        String districtCode = LocationProviderProxy.get().getDistrictCode();
        if (districtCode == null || districtCode.isEmpty()) {
            // No district code yet: try again in 60 s instead of querying with an empty code.
            mHandler.postDelayed(mQueryRunnable, RETRY_MILLIS);
            return;
        }
        WeatherSDK.INSTANCE.getWeatherInfo(true, districtCode, new OnWeatherResultListener() {
            @Override
            public void onWeatherResult(WeatherInfo weatherInfo) {
                // Results are delivered on the main thread, whatever thread the SDK calls back on.
                mHandler.post(() -> {
                    for (OnWeatherListener listener : mListeners) {
                        listener.onLocalWeatherLiveResult(weatherInfo);
                    }
                    // A null result counts as a failure: listeners still receive null, then the
                    // next query comes after 1 minute instead of 30.
                    mHandler.removeCallbacks(mQueryRunnable);
                    mHandler.postDelayed(mQueryRunnable, weatherInfo != null ? REFRESH_MILLIS : RETRY_MILLIS);
                });
            }
        });
    }

    public interface OnWeatherListener {
        void onLocalWeatherLiveResult(WeatherInfo data);
    }
}
