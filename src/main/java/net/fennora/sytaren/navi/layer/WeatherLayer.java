/*
 * Shows a weather popup with today's conditions and a horizontally snapping forecast list, and
 * swaps both for a loading view or an error view when data cannot be had. onCreate binds the
 * views, links the pager indicator to the list's scroll offset, and then either checks location
 * permission or shows the no-network view. checkPermission leads to startQuery, which finds a
 * district code (waiting for one location fix if none is cached) and calls queryWeather.
 * queryWeather sends a live-conditions request and a forecast request, and a failed request is
 * retried after two seconds. showNetErrorView switches between the error content and the weather
 * containers, and forecastLoaded keeps the loading view hidden once forecasts have arrived.
 */
package net.fennora.sytaren.navi.layer;

import android.Manifest;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.fennora.sytaren.baidumap.BMapLocationController;
import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.layer.adapter.MirroWeatherAdapter;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OpenAndSafeDriveAppState;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.OutlineProvider;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.view.MirrorCommonEmptyView;
import net.fennora.sytaren.view.MirrorWeatherLoadingView;
import net.fennora.sytaren.view.PagerIndicatorView;
import net.fennora.sytaren.weather.OnWeatherResultListener;
import net.fennora.sytaren.weather.WeatherDataFormatter;
import net.fennora.sytaren.weather.WeatherSDK;
import net.fennora.sytaren.weather.entity.Forecasts;
import net.fennora.sytaren.weather.entity.WeatherInfo;

/**
 * description : 天气弹框
 */
public class WeatherLayer extends BaseLayer implements MirrorCommonEmptyView.NoNetWorkListener {
	/**
	 * Returned by TAG() and used as the log tag, including by the static getWeatherIcon.
	 */
	public final static String TAG = "WeatherLayer";

	private ImageView todayIcon;
	private TextView locationText;
	private ImageView locationIcon;
	private TextView temperatureText;
	private TextView weatherText;

	private PagerIndicatorView indicator;

	private RecyclerView contentList;
	private View forecastContainer;//预测天气容器
	private View locationContainer;//实时天气容器
	private View todayContainer;//今日天气总容器

	private View bottomView;
	private ConstraintLayout contentLayout;
	private TextView nowTemperatureText;
	private TextView unitText;

	private MirrorCommonEmptyView emptyView;
	private MirrorWeatherLoadingView loadingView;

	private PagerSnapHelper snapHelper;
	private MirroWeatherAdapter forecastAdapter;
	/**
	 * Measured width of the forecast container, set by a runnable posted after the first layout.
	 * Until that runs it stays 0, so the scroll listener's threshold (containerWidth / 4) is also
	 * 0.
	 */
	private int containerWidth;
	/**
	 * Last live weather text, kept so onThemeChanged can reload the today icon from the new
	 * theme's drawables.
	 */
	private String currentWeather;
	/**
	 * Once true, showNetErrorView(false) no longer brings back the loading view.
	 */
	private boolean forecastLoaded = false;//预测天气信息是否已加载

	/**
	 * Retry callback from the empty view, which was registered with setClickListener(this). It
	 * only queries again when fine location is already granted; otherwise nothing on screen
	 * changes.
	 */
	@Override
	public void clickCallBack() {
		if (PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION)) {
			startQuery();
		}
		Log.e(TAG, "clickCallBackclickCallBack");
	}

	@Override
	public String TAG() {
		return TAG;
	}

	@Override
	public int getLayoutId() {
		// The layout is chosen by orientation at inflation time, so the land and port layouts must
		// define the same view ids.
		return OrientationManager.get().isLand(getContext()) ? R.layout.layer_weather_land : R.layout.layer_weather_port;
	}

	@Override
	public void onCreate(@NonNull View view) {
		super.onCreate(view);
		todayIcon = (ImageView) view.findViewById(R.id.iv_icon_today);
		locationText = (TextView) view.findViewById(R.id.tv_location);
		locationIcon = (ImageView) view.findViewById(R.id.iv_location);
		temperatureText = (TextView) view.findViewById(R.id.temperature);
		weatherText = (TextView) view.findViewById(R.id.weather);

		indicator = (PagerIndicatorView) view.findViewById(R.id.indicator);

		contentList = (RecyclerView) view.findViewById(R.id.rv_content);
		forecastContainer = view.findViewById(R.id.rv_container);
		contentLayout = view.findViewById(R.id.content_all);
		nowTemperatureText = view.findViewById(R.id.tv_now);
		unitText = view.findViewById(R.id.tv_c);
		bottomView = view.findViewById(R.id.v_bottom);

		locationContainer = view.findViewById(R.id.current_location_container);
		todayContainer = view.findViewById(R.id.today_container);

		// Two indicator dots, the first one selected, matching the two pages the scroll listener
		// tells apart.
		indicator.createIndicators(2, 0);
		emptyView = (MirrorCommonEmptyView) view.findViewById(R.id.empty_view);
		emptyView.setClickListener(this);
		loadingView = (MirrorWeatherLoadingView) view.findViewById(R.id.loading_view);
		// The snap helper makes a fling settle on a single item instead of stopping part way.
		snapHelper = new PagerSnapHelper();
		snapHelper.attachToRecyclerView(contentList);

		OutlineProvider.clipRoundRect(contentLayout, R.dimen.r_2);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false) {

			@Override
			public boolean canScrollHorizontally() {
				// Horizontal scrolling is turned off only when the mirror screen type is 1 and the
				// layer is not hosted in an Activity.
				return OrientationManager.get().getMirrorScreenType() != 1 || WeatherLayer.this.getContext() instanceof Activity;
			}
		};
		contentList.setLayoutManager(linearLayoutManager);
		// The measured width is 0 before layout, so it is read in a runnable posted to the view.
		getView().post(() -> containerWidth = forecastContainer.getMeasuredWidth());
		forecastAdapter = new MirroWeatherAdapter();
		contentList.setAdapter(forecastAdapter);
		contentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}

			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// The page is judged only when scrolling goes idle, after the snap has settled.
				// For example, with containerWidth 800 the threshold is 200, so scrollX 250
				// selects page 1 and scrollX 150 selects page 0.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					int scrollX = getScrollXDistance(recyclerView);
					L.d(TAG, "onScrollStateChanged() scrollX:" + scrollX);
					if (scrollX >= containerWidth / 4) {
						indicator.onPageSelected(1);
					} else {
						indicator.onPageSelected(0);
					}
				}
			}
		});

		// With network, the code goes through permission checking and querying. Without network,
		// permission is still requested (code 13) but with no listener, so no query follows, and
		// the error view is shown.
		OpenAndSafeDriveAppState.getInstance().runOnEasyConnect(() -> {
			if (NetUtils.isOpenNetWork(getContext())) {
				checkPermission();
			} else {
				if (!PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION)) {
					PermissionCheck.startCheckPermission(13);
				}
				showNetErrorView(true);
			}
		});
	}

	@Override
	public void onSplitMirrorStart() {
		super.onSplitMirrorStart();
		// The list width changes when split mirroring starts, so the adapter gets the current
		// width and rebinds every item.
		int containerWidth = contentList.getWidth();
		forecastAdapter.setParentWidth(containerWidth);
		forecastAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSplitMirrorStop() {
		super.onSplitMirrorStop();
		// Same as on start: the adapter receives the list width as it is after split mirroring
		// stops.
		int containerWidth = contentList.getWidth();
		forecastAdapter.setParentWidth(containerWidth);
		forecastAdapter.notifyDataSetChanged();
	}

	@Override
	public void onThemeChanged(@NonNull Theme theme) {
		super.onThemeChanged(theme);
		L.d(TAG, "onThemeChanged.isDark " + theme.isDark());

		if (todayIcon != null && currentWeather != null) {
			todayIcon.setImageDrawable(theme.drawable(getContext(), getWeatherIcon(currentWeather)));
		}

		nowTemperatureText.setTextColor(theme.color(R.color.c_t1));
		unitText.setTextColor(theme.color(R.color.c_t1));

		if (locationText != null) {
			locationText.setTextColor(theme.color(R.color.c_t2));
		}
		if (temperatureText != null) {
			temperatureText.setTextColor(theme.color(R.color.c_t1));
		}
		if (weatherText != null) {
			weatherText.setTextColor(theme.color(R.color.c_t2));
		}
		if (locationIcon != null) {
			Drawable positionDrawable = theme.drawable(getContext(), R.drawable.theme_ivi_weather_ic_position);
			locationIcon.setImageDrawable(positionDrawable);
		}
		if (indicator != null) {
			indicator.onThemeChanged(theme);
		}
		if (loadingView != null) {
			loadingView.onThemeChanged(theme);
		}
		if (emptyView != null) {
			emptyView.onThemeChanged(theme);
		}
		if (loadingView != null) {
			loadingView.onThemeChanged(theme);
		}
		if (locationContainer != null){
			locationContainer.setBackgroundColor(theme.color(R.color.c_card_we));
		}
		if (forecastContainer != null){
			forecastContainer.setBackgroundColor(theme.color(R.color.c_popup_btn));
		}
		forecastAdapter.notifyDataSetChanged();
	}


	/**
	 * Item decoration that sets zero offsets on every item.
	 */
	public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
		@Override
		public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);
			outRect.set(0, 0, 0, 0);
		}

		@Override
		public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
			super.onDraw(c, parent, state);
			// The vertical drawing bounds lie inside the list's top and bottom padding.
			int top = parent.getPaddingTop();
			int bottom = parent.getHeight() - parent.getPaddingBottom();

			int childCount = parent.getChildCount();
			if (childCount <= 0) {
				return;
			}
			View child = parent.getChildAt(0);
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			int left = child.getRight() + params.rightMargin;
			throw new NullPointerException();
		}
	}


	/**
	 * Guard order: location permission first, then location services or a cached district code,
	 * then hide the error view and show loading. If location services are off but a district code
	 * is cached, the query still goes ahead.
	 */
	private void startQuery() {
		if (!PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION)) {
			//这里是无权限
			L.e(TAG(), "startQuery no permission");
			showNetErrorView(true);
			return;
		}
		final String districtCode = getDistrictCode2();
		if (!NetUtils.isLocationEnabled(getContext()) && districtCode == null){
			L.e(TAG(), "startQuery no districtCode");
			showNetErrorView(true);
			return;
		}
		if (emptyView != null) {
			showNetErrorView(false);
		}
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		}
		if (emptyView != null) {
			showNetErrorView(false);
		}

		// With no cached code, waits for one location fix and removes the listener so it fires
		// only once. queryWeather reads the district code again itself, so the fix only has to
		// fill the provider's cache.
		if (districtCode == null) {
			LocationProviderProxy.get().startLbsOnce(new LocationProviderProxy.ILocationListener() {
				@Override
				public void onLbsLocationProvider(LocationInfo locationInfo) {
					LocationProviderProxy.get().removeLbsLocationProviderListener(this);
					queryWeather(2);
				}
			});
		} else {
			// Two attempts in total are allowed for the weather query.
			queryWeather(2);
		}
	}

	/**
	 * The district code source depends on configuration: LocationProviderProxy when navigation is
	 * supported, otherwise Baidu's city code if Baidu is enabled, otherwise null.
	 */
	private String getDistrictCode2() {
		String districtCode = null;
		if (CustomMadeManager.config().supportNavi()) {
			districtCode = LocationProviderProxy.get().getDistrictCode();
		} else {
			if (NaviBridge.getImpl().enableBaidu()) {
				districtCode = BMapLocationController.get().getCityCode();
			} else {
				L.e(WeatherLayer.TAG, "cannot get location because not support amap and bmap");
			}
		}
		return districtCode;
	}

	private void checkPermission() {
		// Decides what happens once the permission result is known: query at once if a district
		// code exists, wait for one location fix if location services are on, otherwise show the
		// error view.
		PermissionCheck.RequestResultListener listener = isRequestOk -> {
			final boolean isLocationEnable = NetUtils.isLocationEnabled(getContext());
			final String districtCode = getDistrictCode2();
			if (isRequestOk && districtCode != null) {
				L.d(TAG(), "checkPermission: isRequestOk && cityCode != null");
				startQuery();
			} else if (isRequestOk && isLocationEnable) {
				// The listener removes itself on success so later fixes do not restart the query.
				// On error it only shows the error view, without removing itself.
				LocationProviderProxy.get().startLbsOnce(new LocationProviderProxy.ILocationListener() {

					@Override
					public void onLbsLocationProvider(LocationInfo locationInfo) {
						LocationProviderProxy.get().removeLbsLocationProviderListener(this);
						L.d(TAG(), "checkPermission: isRequestOk && isLocationEnable -> onLbsLocationProvider");
						startQuery();
					}

					@Override
					public void onLocationError(int errorCode, String errorInfo) {
						L.d(TAG(), "checkPermission: isRequestOk && isLocationEnable -> onLocationError: code=" + errorCode + " message" + errorInfo);
						showNetErrorView(true);
					}
				});

			} else {
				L.d(TAG(), "checkPermission: !isRequestOk");
				showNetErrorView(true);
			}
		};

		// The error view goes up before the request, so the permission message shows while the
		// request is pending. When permission is already granted, the listener runs right away
		// with true.
		if (!PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION)) {
			showNetErrorView(true);
			L.d(TAG(), "checkPermission: startCheckPermission");
			PermissionCheck.startCheckPermission(13, listener);
		} else {
			listener.onResult(true);
		}
	}

	/**
	 * On show, the message is picked in priority order: missing permission (type 3), location off
	 * (type 3), otherwise no network (type 1). On hide, the empty view is gone and loading shows
	 * only until forecasts have loaded.
	 */
	private void showNetErrorView(boolean show) {
		L.ps(TAG, "showNetErrorView show " + show);
		if (emptyView != null) {
			if (show) {
				boolean permission = PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION);
				boolean locOn = NetUtils.isLocationEnabled(getContext());
				if (!permission) {
					this.emptyView.setContent(R.string.please_open_location_permission, 3);
				} else if (!locOn) {
					this.emptyView.setContent(R.string.empty_location_disable, 3);
				} else {
					this.emptyView.setContent(R.string.empty_no_network, 1);
				}
				emptyView.setIgnoreErrorType(true);
			} else {
				emptyView.setVisible(View.GONE);
			}
		}
		if (show) {
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
		} else {
			if (!forecastLoaded) {
				if (loadingView != null) {
					loadingView.setVisibility(View.VISIBLE);
				}
			}
		}
		// INVISIBLE rather than GONE keeps the containers' space in the layout, so it does not
		// shift when the error view toggles.
		if (forecastContainer != null) {
			forecastContainer.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
		}
		if (locationContainer != null) {
			locationContainer.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
		}
		if (todayContainer != null) {
			todayContainer.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
		}
		// The indicator and the bottom view are hidden while an error shows, and also in
		// split-mirror mode (screen type 1).
		boolean isSplitMirror = OrientationManager.get().getMirrorScreenType(getContext()) == 1;
		if (indicator != null) {
			indicator.setVisibility(show || isSplitMirror ? View.GONE : View.VISIBLE);
			if (bottomView != null) {
				bottomView.setVisibility(indicator.getVisibility());
			}
		}
	}


	/**
	 * retryCount counts the attempts left, and each attempt sends both requests. Trace from 2: a
	 * failure schedules 1 after 2 s, and a second failure reaches 0 and shows the error view. Each
	 * failed callback schedules its own retry, which reissues both requests.
	 */
	private void queryWeather(final int retryCount) {
		L.d(TAG(), "queryWeather: " + retryCount);
		if (retryCount <= 0) {
			showNetErrorView(true);
			return;
		}
		String districtCode = getDistrictCode2();
		// A null or empty code sends no request and waits 2 s for the location provider to supply
		// one.
		if (districtCode != null && districtCode.length() > 0) {
			WeatherSDK.INSTANCE.getWeatherInfo(true, districtCode, new OnWeatherResultListener() {
						@Override
						public void onWeatherResult(WeatherInfo wetherInfo) {
							// A null result or missing live data counts as a failure and spends
							// one retry.
							if (wetherInfo == null || wetherInfo.getLives() == null) {
								L.d(TAG, "querWeather() getLives() failed, retry");
								getView().postDelayed(() -> queryWeather(retryCount - 1), 2000);
								return;
							}
							// Hides the error view and shows the containers before filling them.
							showNetErrorView(false);
							locationText.setText(wetherInfo.getCity());
							temperatureText.setText(wetherInfo.getLives().getTemperature());
							currentWeather = wetherInfo.getLives().getWeather();
							weatherText.setText(currentWeather);
							// The icon comes from the current theme, and currentWeather is kept
							// for later theme changes.
							Drawable icon = ThemeManager.get().getTheme().drawable(getContext(), getWeatherIcon(currentWeather));
							todayIcon.setImageDrawable(icon);
						}
					}
			);
			WeatherSDK.INSTANCE.getWeatherInfo(false, districtCode, new OnWeatherResultListener() {
				@Override
				public void onWeatherResult(WeatherInfo wetherInfo) {
					if (wetherInfo == null || wetherInfo.getForecasts() == null) {
						L.d(TAG, "querWeather() getForecasts failed, retry");
						getView().postDelayed(() -> queryWeather(retryCount - 1), 2000);
						return;
					}
					showNetErrorView(false);
					List<Forecasts> forecasts = wetherInfo.getForecasts();
					// An empty forecast list leaves the adapter's earlier data in place, but the
					// load still counts as complete below.
					if (forecasts == null || forecasts.isEmpty()) {
						L.d(TAG, "weatherForecast is null or is empty");
					} else {
						L.d(TAG, "adapter.setWeatherForecast");
						forecastAdapter.setWeatherForecast(forecasts);
					}
					// The first successful forecast hides the loading view and sets the flag,
					// which stays set.
					if (!forecastLoaded) {
						if (loadingView != null) {
							loadingView.setVisibility(View.GONE);
						}
						forecastLoaded = true;
					}
				}
			});
		} else {
			L.d(TAG, "onReceiveQueryWeather() districtCode: " + districtCode);
			getView().postDelayed(() -> queryWeather(retryCount - 1), 2000);
		}
	}


	/**
	 * Estimates the horizontal offset as position * itemWidth - left of the first visible item.
	 * For example, position 0, width 400, left -150 gives 150; position 1, width 400, left 0 gives
	 * 400. The estimate assumes all items have the same width. It returns 0 when the view is not
	 * found or the manager is not linear.
	 */
	private int getScrollXDistance(@NonNull RecyclerView recyclerView) {
		int position = 0;
		int itemWidth = 0;
		int firstVisiableChildView = 0;
		int lastVisiableChildView = 0;
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		if (layoutManager instanceof LinearLayoutManager) {
			LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;
			position = linearManager.findFirstVisibleItemPosition();
			View firstVisiableChildView1 = layoutManager.findViewByPosition(position);
			if (firstVisiableChildView1 != null) {
				itemWidth = firstVisiableChildView1.getWidth();
				firstVisiableChildView = firstVisiableChildView1.getLeft();
			}
		}
		// Subtracting the left edge adds back how far the first item has scrolled past the list's
		// start.
		return (position) * itemWidth - firstVisiableChildView;
	}


	/**
	 * Maps the type number from WeatherDataFormatter to a themed drawable resource id, which
	 * callers resolve through Theme.drawable. Types 16 and 26 share one icon, and any unmapped
	 * type falls back to the unknown icon.
	 */
	public static int getWeatherIcon(final String oldText) {
		int type = WeatherDataFormatter.INSTANCE.getWeatherType(oldText);
		L.d(TAG, "getWeatherIcon.weather " + oldText + ", type: " + type);

		switch (type) {
			case 7: // 重度雾霾
				return R.drawable.theme_ivi_weather_ic_severehaze;
			case 6: // 雾霾
				return R.drawable.theme_ivi_weather_ic_haze;
			case 5: //大风
				return R.drawable.theme_ivi_weather_ic_gale;
			case 4: //微风
				return R.drawable.theme_ivi_weather_ic_breeze;
			case 30: //炎热
				return R.drawable.theme_ivi_weather_ic_heat;
			case 3: //阴
				return R.drawable.theme_ivi_weather_ic_cloudy;
			case 2: //多云
				return R.drawable.theme_ivi_weather_ic_partlycloudy;
			case 1: //晴
				return R.drawable.theme_ivi_weather_ic_sunny;
			case 8: //阵雨
				return R.drawable.theme_ivi_weather_ic_shower;
			case 9: //雷阵雨
				return R.drawable.theme_ivi_weather_ic_thundershower;
			case 10: //雷阵雨伴有冰雹
				return R.drawable.theme_ivi_weather_ic_thundershowerorhail;
			case 18: //雨夹雪
				return R.drawable.theme_ivi_weather_ic_sleet;
			case 11: //小雨
				return R.drawable.theme_ivi_weather_ic_lightrain;
			case 12: //中雨
				return R.drawable.theme_ivi_weather_ic_moderaterain;
			case 13: //大雨
				return R.drawable.theme_ivi_weather_ic_heavyrain;
			case 14: //暴雨
				return R.drawable.theme_ivi_weather_ic_rainstorm;
			case 15: //大暴雨
				return R.drawable.theme_ivi_weather_ic_heavyrainstorm;
			case 16:
			case 26: //特大暴雨
				return R.drawable.theme_ivi_weather_ic_bigheavyrainstorm;
			case 17: //极端降雨
				return R.drawable.theme_ivi_weather_ic_extremerainfall;
			case 21: //中雪
				return R.drawable.theme_ivi_weather_ic_mediumsnow;
			case 22: //大雪
				return R.drawable.theme_ivi_weather_ic_heavysnow;
			case 19: //雪
				return R.drawable.theme_ivi_weather_ic_snow;
			case 20: //阵雪
				return R.drawable.theme_ivi_weather_ic_snowshowers;
			case 23: //暴雪
				return R.drawable.theme_ivi_weather_ic_snowstorm;
			case 24: //浮尘
				return R.drawable.theme_ivi_weather_ic_floatingdust;
			case 25: //扬沙
				return R.drawable.theme_ivi_weather_ic_dust;
			case 27: //龙卷风
				return R.drawable.theme_ivi_weather_ic_tornado;
			case 28: //雾
				return R.drawable.theme_ivi_weather_ic_fog;
			case 29: //浓雾
				return R.drawable.theme_ivi_weather_ic_heavyfog;
			case 31: //严寒
				return R.drawable.theme_ivi_weather_ic_cold;
			default:
				return R.drawable.theme_ivi_weather_ic_unknown;

		}
	}

}
