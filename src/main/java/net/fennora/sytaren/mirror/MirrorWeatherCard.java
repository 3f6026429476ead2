/*
 * Home card that shows the live local weather and opens the weather layer when tapped. Unlike the
 * other cards, it inflates and themes itself in the constructor. While attached to a window it is
 * registered as a listener on the shared WeatherPresenter. Results set the text, the icon and the
 * hasWeather flag, and onThemeChanged reads that flag to decide which labels get which colour, so
 * each result ends by reapplying the theme.
 */
package net.fennora.sytaren.mirror;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.view.IMirrorCard;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.navi.layer.WeatherLayer;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.WeatherPresenter;
import net.fennora.sytaren.weather.entity.Lives;
import net.fennora.sytaren.weather.entity.WeatherInfo;

public class MirrorWeatherCard extends IMirrorCard implements WeatherPresenter.OnWeatherListener {

    private ImageView weatherIcon;
    private final View blockView;
    private final TextView weatherText;
    private final TextView temperatureText;
    /**
     * True only after a result that carries live data; false until the first result arrives.
     */
    private boolean hasWeather;

    public MirrorWeatherCard(Context context) {
        this(context, null);
    }

    public MirrorWeatherCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorWeatherCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, OrientationManager.get().isLand(getContext()) ? R.layout.mirror_weather_card_land : R.layout.mirror_weather_card_port, this);
        weatherIcon = (ImageView) findViewById(R.id.iv_weather);
        blockView = findViewById(R.id.v_block);
        weatherText = (TextView) findViewById(R.id.tv_weather);
        blockView.setId(R.id.v_weather);
        temperatureText = (TextView) findViewById(R.id.tv_temperature);

        blockView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // An Activity context selects the phone layer stack; any other context selects the
                // car stack.
                performTopClick(getContext() instanceof Activity);
            }
        });
        // Before any result, the placeholder title goes in the leading label of each layout:
        // temperature in landscape, weather in portrait.
        if (OrientationManager.get().isLand(getContext())) {
            temperatureText.setText(R.string.weather_titel);
        } else {
            weatherText.setText(R.string.weather_titel);
        }
        Theme theme = ThemeManager.get().getTheme();
        weatherIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_weather));
        onThemeChanged(theme);
    }

    public static void performTopClick() {
        performTopClick(false);
    }

    /**
     * Does nothing when the chosen layer manager is absent or already shows WeatherLayer. On the
     * phone side, motoHome support (read from sdkConfig, not get) pushes the layer on top.
     * Otherwise, and always on the car side, the whole stack is replaced. The checks read the
     * phone or car manager's top, while add and replaceAll go through LayerManager.get().
     */
    public static void performTopClick(boolean android) {
        if (android) {
            LayerManagerImpl phoneLayer = LayerManager.get().getPhoneImpl();
            if (phoneLayer == null) return;
            Layer top = phoneLayer.getTop();
            if (top instanceof WeatherLayer) return;
            if (KeyConfig.sdkConfig().supportMotoHome()) {
                LayerManager.get().add(new WeatherLayer());
            } else {
                LayerManager.get().replaceAll(new WeatherLayer());
            }
        } else {
            LayerManagerImpl carLayerManager = LayerManager.get().getCarImpl();
            if (carLayerManager == null) return;
            Layer top = carLayerManager.getTop();
            if (top instanceof WeatherLayer) return;
            LayerManager.get().replaceAll(new WeatherLayer());
        }
    }

    @Override
    public IHomeType getCardType() {
        return IHomeType.WEATHER;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        WeatherPresenter.getPresenter().registerLiveWeatherLooper(this);
        // The looper is started on every attach. Detaching removes the registration, but the
        // looper is not stopped here.
        WeatherPresenter.getPresenter().startWeatherLooper();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        WeatherPresenter.getPresenter().unRegisterLiveWeatherLooper(this);
    }

    @Override
    public void onLocalWeatherLiveResult(WeatherInfo data) {
        Theme theme = ThemeManager.get().getTheme();
        // A null result changes nothing. When live data is missing, the placeholder title goes in
        // the orientation's leading label, the other label is hidden and the default icon is
        // restored.
        if (data != null) {
            Lives weatherLive = data.getLives();
            if (weatherLive == null) {
                if (OrientationManager.get().isLand(getContext())) {
                    temperatureText.setText(R.string.weather_titel);
                    weatherText.setVisibility(View.GONE);
                } else {
                    weatherText.setText(R.string.weather_titel);
                    temperatureText.setVisibility(View.GONE);
                }
                weatherIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_weather));
                hasWeather = false;
            } else {
                weatherText.setVisibility(View.VISIBLE);
                weatherText.setText(weatherLive.getWeather());
                temperatureText.setVisibility(View.VISIBLE);
                // For example, temperature "23" is shown as "23℃", and the icon is chosen by
                // WeatherLayer from the weather text.
                temperatureText.setText(String.format("%s℃", weatherLive.getTemperature()));
                weatherIcon.setImageDrawable(theme.drawable(getContext(), WeatherLayer.getWeatherIcon(weatherLive.getWeather())));
                hasWeather = true;
            }
            // hasWeather may have just changed, so the colours are reapplied to match.
            onThemeChanged(ThemeManager.get().getTheme());
        }
    }


    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // With weather, temperature gets c_t1 and the weather text gets c_t5. Without weather,
        // only the label holding the placeholder is coloured, matching the orientation choice made
        // in the constructor and in onLocalWeatherLiveResult.
        if (hasWeather) {
            if (temperatureText != null) {
                temperatureText.setTextColor(theme.color(R.color.c_t1));
            }
            if (weatherText != null) {
                weatherText.setTextColor(theme.color(R.color.c_t5));
            }
        } else {
            if (OrientationManager.get().isLand(getContext())) {
                if (temperatureText != null) {
                    temperatureText.setTextColor(theme.color(R.color.c_t1));
                }
            } else {
                if (weatherText != null) {
                    weatherText.setTextColor(theme.color(R.color.c_t1));
                }
            }
        }
        blockView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card));
    }
}
