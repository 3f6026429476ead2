/*
 * A navigation settings panel that inflates its layout, finds its child views and binds its
 * listeners in the constructor. Clicks on preview, replan, map mode and traffic, and changes in
 * the broadcast radio group, are forwarded to an optional OnActionListener. The four path-strategy
 * switches edit a PathStrategy held by the view instead. They keep avoid-high-speed and avoid-cost
 * exclusive with priority-high-speed, then redraw all four switches from it. onUpdateNaviSetting
 * and onUpdatePathStrategy load outside settings into the controls, onThemeChanged recolors every
 * child, and getChangedPathStrategy returns the edited strategy.
 */
package net.fennora.sytaren.navi.fragment.navi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.fennora.sytaren.common.entity.PathStrategy;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.view.common.MapLayerActionItemView;
import net.fennora.sytaren.navi.driver.view.common.MapPathStrategyItemView;
import net.fennora.sytaren.navi.presenter.NavigationSetting;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.theme.ThemeMode;

public class NavigationSettingLayer extends LinearLayout implements OnThemeChangedListener {

    private MapLayerActionItemView previewItem;
    private MapLayerActionItemView replanItem;
    private MapLayerActionItemView mapModeItem;
    private MapLayerActionItemView trafficItem;
    private MapPathStrategyItemView avoidCongestionItem;
    private MapPathStrategyItemView avoidHighSpeedItem;
    private MapPathStrategyItemView avoidCostItem;
    private MapPathStrategyItemView priorityHighSpeedItem;
    private TextView broadcastTitle;
    private RadioGroup broadcastGroup;
    private RadioButton broadcastDetailButton;
    private RadioButton broadcastConciseButton;
    private RadioButton broadcastMuteButton;
    private View firstDivider;
    private View secondDivider;
    private View thirdDivider;

    /**
     * May be null; every forwarding listener checks it first, so clicks before setActionListener
     * only change local state.
     */
    private OnActionListener actionListener;
    /**
     * The traffic state is kept locally: a click toggles it and setTrafficEnabled overwrites it,
     * and both then redraw the icon.
     */
    private boolean trafficEnabled;
    /**
     * Final and changed in place; getChangedPathStrategy returns this same instance, so callers
     * holding it see later switch changes.
     */
    private final PathStrategy pathStrategy = new PathStrategy();

    public NavigationSettingLayer(Context context) {
        this(context, null);
    }

    private final OnSingleClickListener previewClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (actionListener != null) {
                actionListener.onPreviewClick();
            }
        }
    };

    private final OnSingleClickListener replanClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (actionListener != null) {
                actionListener.onRePlanClick();
            }
        }
    };

    private final OnSingleClickListener mapModeClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // Requests the opposite of the current map theme: a night map asks for LIGHT, any
            // other map asks for DARK.
            ThemeMode mode = ThemeManager.get().getMapTheme().isMapNight() ? ThemeMode.LIGHT : ThemeMode.DARK;
            if (actionListener != null) {
                actionListener.onMapModeClick(mode);
            }
        }
    };

    private final OnSingleClickListener trafficClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // The flag flips before the listener is called, so it receives the new value; the icon
            // is redrawn afterwards even with no listener.
            trafficEnabled = !trafficEnabled;
            if (actionListener != null) {
                actionListener.onTrafficClick(trafficEnabled);
            }
            updateTrafficIcon();
        }
    };

    /**
     * Each switch listener updates the strategy and then reapplies all four checked states, so a
     * partner cleared by the exclusivity rules also shows as unchecked.
     */
    private final MapPathStrategyItemView.OnCheckedChangeListener avoidCongestionListener = isChecked -> {
        pathStrategy.setAvoidCongestion(isChecked);
        onUpdatePathStrategy();
    };

    private final MapPathStrategyItemView.OnCheckedChangeListener avoidHighSpeedListener = isChecked -> {
        pathStrategy.setAvoidHighSpeed(isChecked);
        // For example, with priority-high-speed on, checking avoid-high-speed clears priority;
        // unchecking avoid-high-speed later does not restore it.
        if (isChecked) {
            pathStrategy.setPriorityHighSpeed(false);
        }
        onUpdatePathStrategy();
    };

    private final MapPathStrategyItemView.OnCheckedChangeListener avoidCostListener = isChecked -> {
        pathStrategy.setAvoidCost(isChecked);
        if (isChecked) {
            pathStrategy.setPriorityHighSpeed(false);
        }
        onUpdatePathStrategy();
    };

    private final MapPathStrategyItemView.OnCheckedChangeListener priorityHighSpeedListener = isChecked -> {
        // Checking priority clears both avoid-high-speed and avoid-cost; avoid-congestion is
        // independent and stays as it was.
        pathStrategy.setPriorityHighSpeed(isChecked);
        if (isChecked) {
            pathStrategy.setAvoidHighSpeed(false);
            pathStrategy.setAvoidCost(false);
        }
        onUpdatePathStrategy();
    };

    private final RadioGroup.OnCheckedChangeListener broadcastCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Maps the buttons to broadcast modes: detail to 1, concise to 2, mute to 0. Any other
            // checked id sends nothing.
            if (actionListener != null) {
                if (checkedId == R.id.rb_broadcast_detail) {
                    actionListener.onBroadcastClick(1);
                } else if (checkedId == R.id.rb_broadcast_concise) {
                    actionListener.onBroadcastClick(2);
                } else if (checkedId == R.id.rb_broadcast_mute) {
                    actionListener.onBroadcastClick(0);
                }
            }
        }
    };

    public NavigationSettingLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

   /**
    * Returns the live field rather than a copy.
    */
   public PathStrategy getChangedPathStrategy() {
        return pathStrategy;
    }


    @Override
    public void onThemeChanged(Theme theme) {
        // Three theme colors serve the whole panel: main for text, focus for checked strategy
        // items, line for the dividers.
        int mainColor = theme.color(R.color.C_SysmodeText_Main);
        int focusColor = theme.color(R.color.C_Text_Focus);
        int lineColor = theme.color(R.color.C_Sysmode_Line);

        previewItem.onUpdateTextColor(mainColor);
        replanItem.onUpdateTextColor(mainColor);
        mapModeItem.onUpdateTextColor(mainColor);
        trafficItem.onUpdateTextColor(mainColor);

        avoidCongestionItem.onUpdateColor(mainColor, focusColor);
        avoidHighSpeedItem.onUpdateColor(mainColor, focusColor);
        avoidCostItem.onUpdateColor(mainColor, focusColor);
        priorityHighSpeedItem.onUpdateColor(mainColor, focusColor);

        firstDivider.setBackgroundColor(lineColor);
        secondDivider.setBackgroundColor(lineColor);
        thirdDivider.setBackgroundColor(lineColor);

        broadcastTitle.setTextColor(mainColor);
        broadcastDetailButton.setTextColor(mainColor);
        broadcastConciseButton.setTextColor(mainColor);
        broadcastMuteButton.setTextColor(mainColor);

        // The map-mode icon matches the mode a click would request: a night map shows the light
        // icon.
        if (theme.isMapNight()) {
            mapModeItem.onUpdateDrawable(R.drawable.general_icon_navigation_setting_light);
        } else {
            mapModeItem.onUpdateDrawable(R.drawable.general_icon_navigation_setting_night);
        }
    }


    public void onUpdateNaviSetting(final NavigationSetting setting) {
        // The listener is detached so the setChecked calls below are not reported to
        // actionListener as user choices. It is reattached once the radio state is loaded.
        broadcastGroup.setOnCheckedChangeListener(null);

        int mode = setting.broadcastMode();
        // A mode other than 0, 1 or 2 leaves the current radio selection unchanged.
        switch (mode) {
            case 1:
                broadcastDetailButton.setChecked(true);
                break;
            case 2:
                broadcastConciseButton.setChecked(true);
                break;
            case 0:
                broadcastMuteButton.setChecked(true);
                break;
            default:
                break;
        }

        broadcastGroup.setOnCheckedChangeListener(broadcastCheckListener);
        onUpdatePathStrategy(setting.pathStrategy());
    }

    public void onUpdatePathStrategy(PathStrategy strategy) {
        // The final field keeps its identity while taking its values from strategy, so earlier
        // holders of getChangedPathStrategy's result see the new values.
        pathStrategy.set(strategy);
        onUpdatePathStrategy();
    }

    /**
     * Redraws the four switches from pathStrategy; it is also the redraw step after every switch
     * change.
     */
    public void onUpdatePathStrategy() {
        avoidCongestionItem.setChecked(pathStrategy.isAvoidCongestion());
        avoidHighSpeedItem.setChecked(pathStrategy.isAvoidHighSpeed());
        avoidCostItem.setChecked(pathStrategy.isAvoidCost());
        priorityHighSpeedItem.setChecked(pathStrategy.isPriorityHighSpeed());
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    private void updateTrafficIcon() {
        if (trafficEnabled) {
            trafficItem.onUpdateDrawable(R.drawable.general_icon_navigation_setting_traffic_on);
        } else {
            trafficItem.onUpdateDrawable(R.drawable.general_icon_navigation_setting_traffic_off);
        }
    }

    /**
     * Sets the state without calling actionListener, unlike a click on the traffic item.
     */
    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
        updateTrafficIcon();
    }

    /**
     * Must run after the layout is inflated, or every lookup returns null.
     */
    private void findViews() {
        previewItem = findViewById(R.id.ll_preview);
        replanItem = findViewById(R.id.ll_replan);
        mapModeItem = findViewById(R.id.ll_map_mode);
        trafficItem = findViewById(R.id.ll_traffic);
        avoidCongestionItem = findViewById(R.id.item_avoid_congestion);
        avoidHighSpeedItem = findViewById(R.id.item_avoid_high_speed);
        avoidCostItem = findViewById(R.id.item_avoid_cost);
        priorityHighSpeedItem = findViewById(R.id.item_priority_high_speed);
        broadcastTitle = findViewById(R.id.tv_broadcast_title);
        broadcastGroup = findViewById(R.id.rg_broadcast);
        broadcastDetailButton = findViewById(R.id.rb_broadcast_detail);
        broadcastConciseButton = findViewById(R.id.rb_broadcast_concise);
        broadcastMuteButton = findViewById(R.id.rb_broadcast_mute);
        firstDivider = findViewById(R.id.v_divider1);
        secondDivider = findViewById(R.id.v_divider2);
        thirdDivider = findViewById(R.id.v_divider3);
    }

    public NavigationSettingLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Order matters: inflate creates the children, findViews looks them up, and bindListeners
        // dereferences them, so any other order fails with a null view.
        LinearLayout.inflate(context, R.layout.setting_layer_navigation, this);

        findViews();
        bindListeners();
    }

    private void bindListeners() {
        previewItem.setOnClickListener(previewClickListener);
        replanItem.setOnClickListener(replanClickListener);
        mapModeItem.setOnClickListener(mapModeClickListener);
        trafficItem.setOnClickListener(trafficClickListener);
        avoidCongestionItem.setOnCheckedChangeListener(avoidCongestionListener);
        avoidHighSpeedItem.setOnCheckedChangeListener(avoidHighSpeedListener);
        avoidCostItem.setOnCheckedChangeListener(avoidCostListener);
        priorityHighSpeedItem.setOnCheckedChangeListener(priorityHighSpeedListener);
        broadcastGroup.setOnCheckedChangeListener(broadcastCheckListener);
    }

    /**
     * onBroadcastClick receives 1 for detail, 2 for concise and 0 for mute.
     */
    public interface OnActionListener {
        void onPreviewClick();

        void onRePlanClick();

        void onMapModeClick(ThemeMode mode);

        void onTrafficClick(boolean newTrafficState);

        void onBroadcastClick(int broadcast);

        void onContinueClick();

        void onDismiss(PathStrategy strategy);
    }
}
