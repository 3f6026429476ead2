/*
 * Holds the views for one forecast item, fills them from a Forecasts entry and recolours them for
 * a theme. setModelAndPosition stores the forecast and writes the day label, the month/day date,
 * the icon, the temperature range and the weather text. onThemeChanged, which the adapter calls
 * right after binding, sets the text colours and reloads the icon as a themed drawable from that
 * stored forecast.
 */
package net.fennora.sytaren.navi.layer.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.layer.WeatherLayer;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.weather.entity.Forecasts;

public class MirroWeatherItemHolder extends RecyclerView.ViewHolder implements OnThemeChangedListener {

    /**
     * One formatter shared by all holders, used both to render the current day and to parse
     * forecast dates in year-month-day form, so times of day never enter the comparison.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private TextView weekView;
    private TextView dateView;
    private ImageView iconView;
    private TextView temperatureView;
    private TextView weatherView;
    private Forecasts forecast;
    private int position;

    /**
     * Inflates without attaching to the parent, as RecyclerView expects, and wraps the view in a
     * new holder.
     */
    public static MirroWeatherItemHolder createHolder(ViewGroup parent, int layoutId) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new MirroWeatherItemHolder(v);
    }

    private View itemBgView;

    private MirroWeatherItemHolder(View itemView) {
        super(itemView);
        weekView = itemView.findViewById(R.id.week);
        dateView = itemView.findViewById(R.id.date);
        iconView = itemView.findViewById(R.id.icon_weather);
        temperatureView = itemView.findViewById(R.id.temperature);
        weatherView = itemView.findViewById(R.id.tv_weather);
        itemBgView = itemView.findViewById(R.id.item_bg);
    }

    /**
     * Returns the localized "today" label when the forecast date equals the current day,
     * "tomorrow" when it is one day later, and the forecast's own week text otherwise. The current
     * day is formatted and reparsed so that both calendars sit at midnight and equals can match. A
     * date that fails to parse is logged and falls back to the week text.
     */
    public String getFormatDayForPublic(int position, Forecasts forecasts) {
        Context mContext = MainApplication.getInstance();
        String curDayStr = dateFormat.format(new Date());
        Calendar curCal = Calendar.getInstance();
        try {
            Date curDate = dateFormat.parse(curDayStr);
            if (curDate != null) {
                curCal.setTime(curDate);
            }
            String dateStr = forecasts.getDate();
            Date date = dateFormat.parse(dateStr);
            Calendar cal = Calendar.getInstance();
            if (date != null) {
                cal.setTime(date);
            }
            if (curCal.equals(cal)) {
                return mContext.getString(R.string.today);
            }
            // Moving the current calendar forward one day lets the same equality test detect
            // tomorrow; Calendar carries month and year rollovers.
            curCal.add(Calendar.DATE, 1);
            if (curCal.equals(cal)) {
                return mContext.getString(R.string.easy_conn_tomorrow);
            }
        } catch (Exception e) {
            L.e("MirroWeatherItemHolder", e);
        }
        return forecasts.getShowWeek();
    }

    /**
     * The icon is reloaded only once a forecast has been bound, because the drawable depends on
     * that day's weather. All texts take c_t1 except the weather text, which takes c_t2.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        L.d("MirroWeatherItemHolder", "onThemeChanged-vWeek.isDark " + theme.isDark());

        if (weekView != null) {
            weekView.setTextColor(theme.color(R.color.c_t1));
        }
        if (dateView != null) {
            dateView.setTextColor(theme.color(R.color.c_t1));
        }
        if (weekView != null && forecast != null) {
            iconView.setImageDrawable(theme.drawable(itemView.getContext(), WeatherLayer.getWeatherIcon(forecast.getDayWeather())));
        }
        if (temperatureView != null){
            temperatureView.setTextColor(theme.color(R.color.c_t1));
        }
        if (weatherView != null){
            weatherView.setTextColor(theme.color(R.color.c_t2));
        }
    }

    public void setModelAndPosition(Forecasts forecast, int position) {
        this.forecast = forecast;
        this.position = position;
        // The model is stored before this check, so a null forecast clears what onThemeChanged
        // sees but leaves the views showing their previous content.
        if (forecast == null || dateView == null) {
            return;
        }
        weekView.setText(getFormatDayForPublic(position, forecast));
        String covertTime = "N/A";
        String Time = this.forecast.getDate();
        if (!TextUtils.isEmpty(Time)) {
            // Keeps the second and third hyphen-separated parts as month/day, e.g. parts [Y, 05,
            // 11] give 05/11. Fewer than three parts keep N/A.
            String[] time = Time.split("-");
            if (time != null && time.length >= 3) {
                covertTime = time[1] + "/" + time[2];
            }
        }
        dateView.setText(covertTime);
        iconView.setImageResource(WeatherLayer.getWeatherIcon(this.forecast.getDayWeather()));
        // Shows the night temperature, then the day temperature, as a range: 12 and 25 become
        // 12-25℃. The next call lets this text shrink uniformly from 16 dp down to 10 dp in 1 dp
        // steps, converted to pixels.
        temperatureView.setText(String.format("%s-%s℃", this.forecast.getNightTemp(), this.forecast.getDayTemp()));
        //自动适配字体大小
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(temperatureView, DimenUtil.dp2PixelSize(itemView.getContext(), 10), DimenUtil.dp2PixelSize(itemView.getContext(), 16), DimenUtil.dp2PixelSize(itemView.getContext(), 1), TypedValue.COMPLEX_UNIT_PX);
        weatherView.setText(this.forecast.getDayWeather());
    }
}
