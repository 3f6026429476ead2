/*
 * Shows the route-selection screen in a frame that fills its parent, in one of three states:
 * planning, failure, or a row of route items. The caller drives the states: onPrePlan when
 * planning starts, then onPlanFailure or onRouteSuccess; onOrientationChanged replays the address
 * and the last state after a rotation. Back, settings, start, route-item and map-control taps all
 * go to one OnActionListener. Until setActionListener is called, those taps are dropped. The
 * caller also moves the start button's label between the countdown and the plain text, and
 * fromSpeech, fixed at construction, decides whether the voice hint and the spoken prompt appear.
 */
package net.fennora.sytaren.navi.driver.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.bean.DriverData;
import net.fennora.sytaren.navi.driver.bean.RouteData;
import net.fennora.sytaren.navi.driver.bean.RouteSelectDriverData;
import net.fennora.sytaren.navi.driver.view.common.MapSingleLocationView;
import net.fennora.sytaren.navi.driver.view.common.MapTrafficView;
import net.fennora.sytaren.navi.driver.view.common.MapZoomControllerView;
import net.fennora.sytaren.theme.Theme;

/**
 * Route choice on the phone map (RouteSelectDriver): the destination, the planned routes (the
 * recommended one checked), "开始导航" with the auto-start countdown, planning / failure states,
 * the voice hint when the plan came from speech, and the way-point guide.
 */
public class RouteSelectDriverView extends FrameLayout {
    /**
     * Set once; it gates showSpeechView and the broadcast in speechStart, but not
     * speechStartNavigation.
     */
    private final boolean fromSpeech;
    /**
     * May be null; every forwarding path checks it when the event arrives, so a listener set after
     * construction still receives later taps.
     */
    private OnActionListener actionListener;
    private final TextView addressText;
    private final TextView planingText;
    private final TextView failureText;
    private final LinearLayout routeContainer;
    private final TextView startNavigationText;
    private final TextView speechText;
    private final View wayPointGuideView;
    private final MapTrafficView trafficView;
    private final MapZoomControllerView zoomControllerView;
    private final MapSingleLocationView locationView;
    /**
     * Its own list, cleared and refilled on each onNotifyRouteAdapter, so adding to or removing
     * from the caller's list afterwards does not change it.
     */
    private final List<RouteData> routeDatas = new ArrayList<>();
    /**
     * Set by speechStart, cleared by speechStop, and read only through isSpeeching.
     */
    private boolean speeching;

    public RouteSelectDriverView(Context context, boolean fromSpeech) {
        super(context);
        this.fromSpeech = fromSpeech;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // attachToRoot is true, so the layout's views become children of this frame and the
        // findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(R.layout.driver_route_select_view, this, true);
        addressText = findViewById(R.id.tv_route_address);
        planingText = findViewById(R.id.tv_route_planing);
        failureText = findViewById(R.id.tv_route_failure);
        routeContainer = findViewById(R.id.ll_route_container);
        startNavigationText = findViewById(R.id.tv_start_navigation);
        speechText = findViewById(R.id.tv_route_speech);
        wayPointGuideView = findViewById(R.id.tv_way_point_guide);
        trafficView = findViewById(R.id.traffic_view);
        zoomControllerView = findViewById(R.id.zoom_controller_view);
        locationView = findViewById(R.id.location_view);
        // One listener serves the three buttons and picks the callback by the clicked view's id.
        OnSingleClickListener clickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener == null) return;
                int id = v.getId();
                if (id == R.id.iv_route_back) {
                    actionListener.onBackClick();
                } else if (id == R.id.iv_route_setting) {
                    actionListener.onSettingClick();
                } else if (id == R.id.tv_start_navigation) {
                    // The button passes false, false, the same arguments as speechStartNavigation.
                    actionListener.onStartNavigationClick(false, false);
                }
            }
        };
        findViewById(R.id.iv_route_back).setOnClickListener(clickListener);
        findViewById(R.id.iv_route_setting).setOnClickListener(clickListener);
        startNavigationText.setOnClickListener(clickListener);
        // The map controls forward through lambdas that read actionListener when they fire, not
        // when they are created.
        trafficView.setActionListener(enabled -> {
            if (actionListener != null) actionListener.onTrafficClick(enabled);
        });
        locationView.setActionListener(() -> {
            if (actionListener != null) actionListener.onLocationClick();
        });
        zoomControllerView.setActionListener(new MapZoomControllerView.OnActionListener() {
            @Override
            public void onZoomInClick() {
                if (actionListener != null) actionListener.onZoomInClick();
            }

            @Override
            public void onZoomOutClick() {
                if (actionListener != null) actionListener.onZoomOutClick();
            }
        });
        // The speech hint and the way-point guide start hidden whatever the layout says;
        // showSpeechView and onDisplayWayPointGuide reveal them.
        speechText.setVisibility(GONE);
        wayPointGuideView.setVisibility(GONE);
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public void onAddToMap(DriverData data) {
        // Null driver data or null route data gives an empty address instead of an exception.
        RouteSelectDriverData routeData = data != null ? data.getRouteSelectDriverData() : null;
        addressText.setText(routeData != null && routeData.getAddress() != null ? routeData.getAddress() : "");
    }

    public void onOrientationChanged(DriverData data, boolean planing, List<RouteData> routes) {
        onAddToMap(data);
        // Planning takes precedence over routes; with planing false and routes null, the state
        // views keep whatever they last showed.
        if (planing) {
            onPrePlan();
        } else if (routes != null) {
            onRouteSuccess(routes);
        }
    }

    public void onPrePlan() {
        planingText.setVisibility(VISIBLE);
        failureText.setVisibility(GONE);
        routeContainer.setVisibility(GONE);
        // The start button is disabled while planning and after a failure; only onRouteSuccess
        // enables it.
        startNavigationText.setEnabled(false);
    }

    public void onPlanFailure(String desc) {
        planingText.setVisibility(GONE);
        failureText.setVisibility(VISIBLE);
        // A null description falls back to the generic failure string.
        failureText.setText(desc != null ? desc : getContext().getString(R.string.route_plan_failure));
        routeContainer.setVisibility(GONE);
        startNavigationText.setEnabled(false);
    }

    public void onRouteSuccess(List<RouteData> routes) {
        planingText.setVisibility(GONE);
        failureText.setVisibility(GONE);
        routeContainer.setVisibility(VISIBLE);
        startNavigationText.setEnabled(true);
        onNotifyRouteAdapter(routes);
    }

    /** Redraws the route list (the recommended route is the checked one). */
    public void onNotifyRouteAdapter(List<RouteData> routes) {
        // Rebuilt from scratch on each call; a null or empty list leaves the container with no
        // items.
        routeDatas.clear();
        if (routes != null) routeDatas.addAll(routes);
        routeContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (RouteData data : routeDatas) {
            View item = inflater.inflate(R.layout.driver_route_select_item, routeContainer, false);
            ((TextView) item.findViewById(R.id.tv_strategy)).setText(data.getStrategyText());
            ((TextView) item.findViewById(R.id.tv_time)).setText(data.getFormatTime());
            ((TextView) item.findViewById(R.id.tv_distance)).setText(data.getFormatDistance());
            // Each item's selected state follows its own recommend flag, so the item marked
            // recommended appears checked.
            item.setSelected(data.isRecommend());
            item.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // data is this iteration's route, so each item reports its own route.
                    if (actionListener != null) actionListener.onRouteItemClick(data);
                }
            });
            // Zero size plus weight 1 gives every item an equal share of the container along its
            // orientation; for example, three routes take a third each.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            routeContainer.addView(item, lp);
        }
    }

    public void onUpdateCountDownTime(long seconds) {
        // seconds fills the placeholder in the countdown string; the caller calls this on each
        // tick.
        startNavigationText.setText(getContext().getString(R.string.start_navigation_count_down, seconds));
    }

    public void onStopCountDownTime() {
        // Restores the plain label once the countdown stops.
        startNavigationText.setText(R.string.start_navigation);
    }

    /** The wheel's centre key while planning: leave the route choice. */
    public void onPlaningBackWrcCenter() {
        // Reports the same event as the back button.
        if (actionListener != null) actionListener.onBackClick();
    }

    public void onTrafficEnabled(boolean enabled) {
        trafficView.setTrafficEnabled(enabled);
    }

    public void onDisplayWayPointGuide(View anchorView) {
        wayPointGuideView.setVisibility(VISIBLE);
    }

    public void onDismissWayPointGuide() {
        wayPointGuideView.setVisibility(GONE);
    }

    /** Voice hint shown while the route choice came from speech. */
    public void showSpeechView() {
        // Does nothing when the screen was not opened by voice.
        if (!fromSpeech) return;
        speechText.setVisibility(VISIBLE);
    }

    public void hiddenSpeechView() {
        speechText.setVisibility(GONE);
    }

    public void speechStart() {
        // The flag is set even when no prompt is broadcast; the prompt needs both a listener and
        // fromSpeech.
        speeching = true;
        if (actionListener != null && fromSpeech) {
            actionListener.onBroadcastText(getContext().getString(R.string.route_select_speech_hint));
        }
    }

    public void speechStop() {
        speeching = false;
    }

    public boolean isSpeeching() {
        return speeching;
    }

    /** "开始导航" said by voice. */
    public void speechStartNavigation() {
        if (actionListener != null) actionListener.onStartNavigationClick(false, false);
    }

    /**
     * The three map controls recolour themselves; the text views here take their colours from the
     * theme by resource id.
     */
    public void onThemeChanged(Theme theme) {
        trafficView.onThemeChanged(theme);
        zoomControllerView.onThemeChanged(theme);
        locationView.onThemeChanged(theme);
        addressText.setTextColor(theme.color(R.color.C_Text_Main));
        planingText.setTextColor(theme.color(R.color.C_Text_Scend));
        failureText.setTextColor(theme.color(R.color.C_Text_Scend));
        speechText.setTextColor(theme.color(R.color.C_Text_Focus));
    }

    public interface OnActionListener {
        boolean isPlaning();

        void onBackClick();

        void onBroadcastText(String text);

        void onCenter(boolean isPlaning);

        void onLeftDown(boolean countDown);

        void onLeftUp(boolean countDown, RouteData routeData);

        void onLocationClick();

        void onRightDown(boolean countDown);

        void onRightUp(boolean countDown, RouteData routeData);

        void onRouteItemClick(RouteData item);

        void onSettingClick();

        void onStartNavigationClick(boolean autoNavigation, boolean changeAddress);

        void onTrafficClick(boolean enabled);

        void onZoomInClick();

        void onZoomOutClick();
    }
}
