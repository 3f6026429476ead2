/*
 * A map point-picking overlay that inflates its layout, binds its controls in initView and
 * forwards every tap to one host-supplied OnActionListener. onAddToMap sets the button label,
 * input hint and favorite visibility from the order id. updateAddress and updateFavoriteAddress
 * fill the texts that the action and favorite callbacks later read back. startDownAnimation and
 * startUpAnimation animate the pin icon. onThemeChanged restyles this view and hands the theme to
 * the three map control children. Each constructor calls initView, so all view fields are bound
 * before any public method can run.
 */
package net.fennora.sytaren.navi.driver.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.bean.DriverData;
import net.fennora.sytaren.navi.driver.view.common.MapSingleLocationView;
import net.fennora.sytaren.navi.driver.view.common.MapTrafficView;
import net.fennora.sytaren.navi.driver.view.common.MapZoomControllerView;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;

/**
 * 点选界面
 */
public class ClickSelectDriverView extends FrameLayout implements OnThemeChangedListener {
    /**
     * Bound to rl_back. It is the clickable back control: backClickListener is attached to it, and
     * onThemeChanged gives it the back-button background.
     */
    private View rootLayout;
    private ImageView backIcon;
    private TextView inputHintView;
    private RelativeLayout searchLayout;
    private ImageView searchIcon;
    /**
     * Hidden in initView but still given a click listener, so voice callbacks only arrive if
     * something makes it visible again.
     */
    private ImageView voiceIcon;
    private MapSingleLocationView locationView;
    private MapTrafficView trafficView;

    private MapZoomControllerView zoomControllerView;
    private TextView addressView;
    private LinearLayout actionContainer;
    private RelativeLayout actionLayout;
    private TextView actionView;
    private RelativeLayout favoriteLayout;
    private TextView favoriteView;
    /**
     * The only target of startDownAnimation and startUpAnimation.
     */
    private ImageView clickSelectIcon;
    /**
     * Listens for raw touches rather than clicks; see touchListener.
     */
    private RelativeLayout inputLayout;
    /**
     * Null until setActionListener is called. Every forwarding listener checks for null, so taps
     * made before registration are dropped silently.
     */
    private OnActionListener actionListener;

    public ClickSelectDriverView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Chooses the screen mode from the order id. For example, orderId 1 hides the favorite button,
     * labels the action "set company" and shows the company hint. Only -1 shows the favorite
     * button. Ids other than -1, 0, 1 and 8 match no case and leave labels and visibility as the
     * layout or an earlier call left them. data must be non-null.
     */
    public void onAddToMap(DriverData data) {
        int orderId = data.getOrderId();
        switch (orderId) {
            case -1:
                favoriteLayout.setVisibility(View.VISIBLE);
                actionView.setText(R.string.go_here);
                inputHintView.setText(R.string.please_input_destination);
                break;
            case 0:
                favoriteLayout.setVisibility(View.GONE);
                actionView.setText(R.string.set_home);
                inputHintView.setText(R.string.top_please_input_home);
                break;
            case 1:
                favoriteLayout.setVisibility(View.GONE);
                actionView.setText(R.string.set_company);
                inputHintView.setText(R.string.top_please_input_company);
                break;
            case 8:
                favoriteLayout.setVisibility(View.GONE);
                actionView.setText(R.string.set_end_point);
                inputHintView.setText(R.string.please_input_destination);
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Every drawable is resolved through the theme with this view's context. addressView and
        // actionContainer share the same background resource.
        rootLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_follow_map_back));
        backIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ic_follow_map_back));
        searchLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_follow_map_search));
        searchIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ic_follow_map_search));
        addressView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_click_select_map_address));
        actionContainer.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_click_select_map_address));
        // The map control children restyle themselves from the same theme.
        locationView.onThemeChanged(theme);
        trafficView.onThemeChanged(theme);
        zoomControllerView.onThemeChanged(theme);
        inputHintView.setTextColor(theme.color(R.color.C_Text_Scend));
        addressView.setTextColor(theme.color(R.color.C_Text_Main));
        actionView.setTextColor(theme.color(R.color.C_Text_Focus));
    }

    public void onTrafficEnabled(boolean enabled) {
        // Only changes the traffic child's displayed state; this class keeps no copy of it.
        trafficView.setTrafficEnabled(enabled);
    }

    /**
     * Host callbacks. onActionClick receives the trimmed address text. onFavoriteClick receives
     * the trimmed address and favorite label texts, as shown at the moment of the tap.
     */
    public interface OnActionListener {
        void onBackClick();

        void onTopInputClick();

        void onVoiceClick();

        void onLocationClick();

        void onTrafficClick(boolean enabled);

        void onZoomInClick();

        void onZoomOutClick();

        void onActionClick(String content);

        void onFavoriteClick(String address, String favoriteAddress);
    }

    public ClickSelectDriverView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ClickSelectDriverView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Attached to rootLayout in initView. These listener fields are initialised after super()
     * returns and before the constructor body runs, so they are non-null when initView attaches
     * them.
     */
    private OnSingleClickListener backClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (actionListener != null) {
                actionListener.onBackClick();
            }
        }
    };

    /**
     * Fires onTopInputClick on ACTION_DOWN, so the input opens as soon as the finger touches.
     * Returning true claims the gesture: the following MOVE and UP events also reach this
     * listener, which returns false for them. Every event action is logged.
     */
    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            L.e("onTouch", "action: " + event.getAction());
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (actionListener != null) {
                    actionListener.onTopInputClick();
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Reads addressView when tapped, so it sends whatever updateAddress or updateFavoriteAddress
     * last set, or an empty string if nothing was set.
     */
    private OnSingleClickListener actionClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (actionListener != null) {
                String address = addressView.getText().toString().trim();
                actionListener.onActionClick(address);
            }
        }
    };

    /**
     * The favorite label text comes from the string resource passed to updateFavoriteAddress;
     * before that call it is whatever the layout holds.
     */
    private OnSingleClickListener favoriteClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (actionListener != null) {
                String address = addressView.getText().toString().trim();
                String favoriteAddress = favoriteView.getText().toString().trim();
                actionListener.onFavoriteClick(address, favoriteAddress);
            }
        }
    };

    private OnSingleClickListener voiceClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (actionListener != null) {
                actionListener.onVoiceClick();
            }
        }
    };

    /**
     * Bridges the location child's listener to the host listener, which may change later through
     * setActionListener.
     */
    private MapSingleLocationView.OnActionListener locationClickListener = new MapSingleLocationView.OnActionListener() {
        @Override
        public void onLocationClick() {
            if (actionListener != null) {
                actionListener.onLocationClick();
            }
        }
    };

    /**
     * Passes on the toggle state reported by the traffic child unchanged.
     */
    private MapTrafficView.OnActionListener trafficClickListener = new MapTrafficView.OnActionListener() {
        @Override
        public void onTrafficClick(boolean isOpen) {
            if (actionListener != null) {
                actionListener.onTrafficClick(isOpen);
            }
        }
    };

    /**
     * One adapter covers both zoom directions of the zoom controller child.
     */
    private MapZoomControllerView.OnActionListener zoomClickListener = new MapZoomControllerView.OnActionListener() {
        @Override
        public void onZoomInClick() {
            if (actionListener != null) {
                actionListener.onZoomInClick();
            }
        }

        @Override
        public void onZoomOutClick() {
            if (actionListener != null) {
                actionListener.onZoomOutClick();
            }
        }
    };

    /**
     * Both animation methods drive the same icon, so starting one replaces whichever animation is
     * running on it.
     */
    public void startDownAnimation(Animation downAnimation) {
        clickSelectIcon.startAnimation(downAnimation);
    }

    public void startUpAnimation(Animation upAnimation) {
        clickSelectIcon.startAnimation(upAnimation);
    }

    public void updateAddress(String address) {
        addressView.setText(address);
    }

    /**
     * Sets both texts together so the favorite callback sends a matching pair; resId must be a
     * string resource.
     */
    public void updateFavoriteAddress(String address, @StringRes int resId) {
        addressView.setText(address);
        favoriteView.setText(resId);
    }

    /**
     * Inflates the layout into this FrameLayout and binds every view before attaching any
     * listener, because the listeners are set on the bound views.
     */
    private void initView(Context context) {
        inflate(context, R.layout.driver_click_select_view, this);
        rootLayout = findViewById(R.id.rl_back);
        backIcon = findViewById(R.id.iv_back);
        inputHintView = findViewById(R.id.tv_input_hint);
        searchLayout = findViewById(R.id.rl_search);
        searchIcon = findViewById(R.id.iv_search);
        voiceIcon = findViewById(R.id.iv_voice);
        voiceIcon.setVisibility(View.GONE);
        locationView = findViewById(R.id.location_view);
        trafficView = findViewById(R.id.traffic_view);
        zoomControllerView = findViewById(R.id.zoom_controller_view);
        addressView = findViewById(R.id.tv_address);
        actionContainer = findViewById(R.id.ll_action);
        actionLayout = findViewById(R.id.rl_action);
        actionView = findViewById(R.id.tv_action);
        favoriteLayout = findViewById(R.id.rl_favorite);
        favoriteView = findViewById(R.id.tv_favorite);
        clickSelectIcon = findViewById(R.id.iv_click_select);
        inputLayout = findViewById(R.id.rl_input);
        locationView.setActionListener(locationClickListener);
        trafficView.setActionListener(trafficClickListener);
        zoomControllerView.setActionListener(zoomClickListener);
        rootLayout.setOnClickListener(backClickListener);
        // A touch listener instead of a click listener; see touchListener.
        inputLayout.setOnTouchListener(touchListener);
        actionLayout.setOnClickListener(actionClickListener);
        favoriteLayout.setOnClickListener(favoriteClickListener);
        voiceIcon.setOnClickListener(voiceClickListener);
    }
}
