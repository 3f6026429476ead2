/*
 * A ConstraintLayout card that shows the current weather, location name and today's temperature
 * range for the device's district. refreshIfNull only does anything while the temperature still
 * shows the dash placeholder. It checks permission and location state, gets a single location fix
 * if no district code is cached, then calls queryWeather. queryWeather sends a live request and a
 * forecast request; any failure posts a delayed retry with a smaller count, and each posted
 * Runnable is kept in runnableList so onDestroy can cancel it. Failure paths restore the
 * placeholder through resetWeatherViews, so a later refreshIfNull can try again.
 */
package net.fennora.sytaren.mirror

import android.Manifest
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.amap.api.location.AMapLocation

import net.fennora.sytaren.ec.R
import net.fennora.sytaren.navi.layer.WeatherLayer
import net.fennora.sytaren.navi.location.LocationProviderProxy
import net.fennora.sytaren.theme.Theme
import net.fennora.sytaren.theme.ThemeManager
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.utils.NetUtils
import net.fennora.sytaren.utils.PermissionCheck
import net.fennora.sytaren.weather.OnWeatherResultListener
import net.fennora.sytaren.weather.WeatherSDK
import net.fennora.sytaren.weather.entity.Forecasts
import net.fennora.sytaren.weather.entity.WeatherInfo

open class MirrorWeatherBlockDefault @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Each view is looked up on first access and then cached, which works because init has already
     * inflated the layout into this view.
     */
    val tvAddress: TextView by lazy { findViewById<TextView>(R.id.tv_address) }
    val tvTemperature: TextView by lazy { findViewById<TextView>(R.id.tv_temperature) }
    val tvTemperatureUnit: TextView by lazy { findViewById<TextView>(R.id.tv_temperature_unit) }
    val tvTemperatureRang: TextView by lazy { findViewById<TextView>(R.id.tv_temperature_rang) }
    val tvWeather: TextView by lazy { findViewById<TextView>(R.id.tv_weather) }
    val ivWeather: ImageView by lazy { findViewById<ImageView>(R.id.iv_weather) }
    /**
     * Last live weather text, kept so onThemeChanged can redraw the icon; it stays null until a
     * live result arrives.
     */
    private var currentWeather: String? = null
    open val layoutId: Int get() = R.layout.widget_weather_default
    companion object

    /**
     * Holds every retry Runnable posted by queryWeather, so that onDestroy can remove the ones
     * still pending.
     */
    var runnableList : ArrayList<Runnable> = arrayListOf()

    init {
        // Passing this as the root attaches the inflated children directly to the card.
        inflate(
            context,
            layoutId,
            this
        )
    }

    /**
     * Runs a fresh query only when the card is showing no data, for example after a failed attempt
     * or a missing permission.
     */
    fun refreshIfNull() {
        val txt = tvTemperature.text.toString()
        // The dash is the placeholder written by resetWeatherViews; any other text means data is
        // already shown.
        if (txt == "—"){
            L.d("WeatherLayer", "生命周期  空所以再刷新一次")
            val query = fun() {
                if (!PermissionCheck.checkPermissionGrant(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                ) {
                    L.e("MirrorWeatherBlockDefault", "startQuery no permission")
                    resetWeatherViews(true)
                    return // 没有定位权限
                }
                // With location services off, a district code cached in the proxy still lets the
                // query go ahead.
                if (NetUtils.isLocationEnabled(context).not() && LocationProviderProxy.get().districtCode == null) {
                    L.e("MirrorWeatherBlockDefault", "startQuery no districtCode")
                    resetWeatherViews(true)
                    return // 定位开关没打开并且地址码为null
                }
                if (LocationProviderProxy.get().districtCode == null) {
                    // No cached code, so one location fix is requested. A null location does
                    // nothing, a null adCode resets the views, and otherwise the weather is
                    // queried.
                    LocationProviderProxy.get().startLbsOnce(object: LocationProviderProxy.LocationListener {
                        override fun onLocationChanged(location: AMapLocation?) {
                            if (location == null) return
                            if (location.adCode == null) {
                                resetWeatherViews(true)
                                return
                            }
                            // A count of 2 allows one retry: queryWeather(2) fails, then
                            // queryWeather(1) is posted, and if that fails too, queryWeather(0)
                            // resets the views.
                            queryWeather(2)
                        }
                    })
                    return
                }
                queryWeather(2)
            }
            query()
        }
    }

    /**
     * count is the number of attempts left; at zero or below the views are reset instead of
     * querying.
     */
    private fun queryWeather(count: Int) {
        if (count <= 0) {
            resetWeatherViews(true)
            return
        }

        // 按区县编码查询实时天气和天气预报，失败时延迟重试
        val districtCode = LocationProviderProxy.get().districtCode
        if (!districtCode.isNullOrEmpty()) {
            // The first argument true asks for live weather. This callback fills the address,
            // temperature, condition text and icon.
            WeatherSDK.getWeatherInfo(true, districtCode, object : OnWeatherResultListener {
                override fun onWeatherResult(weatherInfo: WeatherInfo?) {
                    if (weatherInfo == null) {
                        L.d("WeatherLayer", "querWeather() onWeatherLiveSearched() failed")
                        val run = Runnable {
                            queryWeather(count - 1)
                        }
                        // Live and forecast failures each post their own retry, and every retry
                        // sends both requests again.
                        this@MirrorWeatherBlockDefault.runnableList.add(run)
                        postDelayed(run, 2000)

                        return
                    }
                    // Missing live data ends the update with no retry and no reset.
                    val live = weatherInfo.lives ?: return
                    val _city = LocationProviderProxy.get().cityName
                    // The two names are joined only when they differ: proxy city "A" with weather
                    // city "B" gives "A-B", while "A" with "A" gives "A".
                    tvAddress.text = (if (_city == weatherInfo.city) "" else "$_city-") + weatherInfo.city
                    // 温度不加单位，已集成在单位里
                    tvTemperature.text = live.temperature
                    tvTemperature.visibility = View.VISIBLE
                    tvTemperatureUnit.visibility = View.VISIBLE
                    tvWeather.visibility = View.VISIBLE
                    currentWeather = live.weather
                    // An empty string stands in for a null condition, for both the text and the
                    // icon lookup; currentWeather itself stays null.
                    val weather = live.weather ?: ""
                    tvWeather.text = weather
                    ivWeather.setImageDrawable(
                        ThemeManager.get().theme.drawable(
                            context,
                            WeatherLayer.getWeatherIcon(weather)
                        )
                    )
                }
            })
            // The forecast request runs separately from the live request, so either callback may
            // arrive first.
            WeatherSDK.getWeatherInfo(false, districtCode, object : OnWeatherResultListener {
                override fun onWeatherResult(weatherInfo: WeatherInfo?) {
                    if (weatherInfo == null) {
                        L.d("WeatherLayer", "querWeather() onWeatherForecastSearched() failed")
                        val run = Runnable {
                            queryWeather(count - 1)
                        }
                        this@MirrorWeatherBlockDefault.runnableList.add(run)
                        postDelayed(run, 2000)
                        return
                    }
                    val forecasts = weatherInfo.forecasts
                    L.d("WeatherLayer", "forecastResult $forecasts")
                    // A null forecast list triggers a retry, but an empty list is only logged.
                    if (forecasts == null) {
                        L.d("WeatherLayer", "forecastResult is null$forecasts")
                        val run = Runnable {
                            queryWeather(count - 1)
                        }
                        this@MirrorWeatherBlockDefault.runnableList.add(run)
                        postDelayed(run, 2000)
                        return
                    }
                    if (!forecasts.isNullOrEmpty()) {
                        L.d("WeatherLayer", "adapter.setWeatherForecast")
                        // The first forecast entry gives today's range: night "12" and day "20"
                        // produce "12℃ / 20℃".
                        tvTemperatureRang.text =
                            forecasts[0].nightTemp + "℃ / " + forecasts[0].dayTemp + "℃"
                        setFeatureWeather(forecasts)
                    } else {
                        L.d(
                            "WeatherLayer",
                            "weatherForecast is null or is empty$forecasts"
                        )
                    }
                }
            })
        } else {
            // Without a district code the query is retried after 2 s; no new location fix is
            // requested here.
            L.d("WeatherLayer", "onReceiveQueryWeather() districtCode: $districtCode")
            val run = Runnable { queryWeather(count - 1) }
            runnableList.add(run)
            postDelayed(run, 2000)
        }
    }

    /**
     * Hook for subclasses, called with a non-empty forecast list after the range text has been
     * set; the default does nothing.
     */
    open fun setFeatureWeather(weatherForecast: List<Forecasts>) {

    }

    /**
     * Only the posted retries are removed; weather requests that were already sent are not
     * cancelled here.
     */
    fun onDestroy() {
        runnableList.forEach {
            this.removeCallbacks(it)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The whole card is clickable and forwards the click to MirrorWeatherCard.
        setOnClickListener { onCardClicked(it) }
    }

    private fun onCardClicked(v: View?) {
        Log.i("zmin", "普通模式  点击跳转")
        MirrorWeatherCard.performTopClick()
    }

    private fun resetWeatherViews(reset: Boolean) {
        // When reset is false nothing changes.
        if (tvTemperature == null || !reset) return
        PermissionCheck.checkPermissionGrant(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        NetUtils.isLocationEnabled(context)
        // The dash placeholder is what makes refreshIfNull query again. INVISIBLE keeps the unit's
        // layout space, and the address, range and condition text are left as they were.
        tvTemperature.text = "—"
        tvTemperatureUnit.visibility = View.INVISIBLE
        ivWeather.setImageDrawable(
            ThemeManager.get().theme.drawable(
                context,
                R.drawable.theme_ivi_weather_ic_unknown
            )
        )
    }

    /**
     * Colors come from the passed theme: c_t1 for the address, temperature and unit, c_t2 for the
     * range and condition. The icon is reloaded from ThemeManager's current theme.
     */
    fun onThemeChanged(theme: Theme) {
        val t1Color = theme.color(R.color.c_t1)
        val t2Color = theme.color(R.color.c_t2)
        tvAddress.setTextColor(t1Color)
        tvTemperature.setTextColor(t1Color)
        tvTemperatureUnit.setTextColor(t1Color)
        tvTemperatureRang.setTextColor(t2Color)
        tvWeather.setTextColor(t2Color)
        val w = currentWeather
        // With no live result yet, the unknown icon is used, the same one resetWeatherViews sets.
        if (w == null) {
            ivWeather.setImageDrawable(
                ThemeManager.get().theme.drawable(
                    context,
                    R.drawable.theme_ivi_weather_ic_unknown
                )
            )
        } else {
            ivWeather.setImageDrawable(
                ThemeManager.get().theme.drawable(
                    context,
                    WeatherLayer.getWeatherIcon(w)
                )
            )
        }
    }
}
