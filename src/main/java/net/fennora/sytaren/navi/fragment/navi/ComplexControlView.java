/*
 * Builds the portrait navigation control panel from one layout and forwards each control's tap to
 * a single OnActionListener set by the owner. Button taps go through OnSingleClickListener, while
 * the traffic toggle is handled by the embedded MapTrafficView, whose callback supplies the
 * enabled flag. State flows the other way through public calls from the host: theme, orientation,
 * car mode, traffic state and replan visibility. carMode is the only state kept here, and both
 * onUpdateCarMode and onThemeChanged redraw the car-mode icon from it.
 */
package net.fennora.sytaren.navi.fragment.navi;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.view.common.MapTrafficView;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

public class ComplexControlView extends RelativeLayout implements OnThemeChangedListener {
    private ImageView backHomeButton;
    private View spaceView;
    private MapTrafficView trafficView;
    private ImageView carModeButton;
    private ImageView replanButton;
    private ImageView zoomInButton;
    private ImageView zoomOutButton;
    private OnActionListener actionListener;

    /**
     * Kept so a theme change can redraw the car-mode icon for the current mode; it starts false,
     * so the north-up icon shows until onUpdateCarMode is called.
     */
    private boolean carMode;

    public ComplexControlView(Context context) {
        this(context, null);
    }

    public ComplexControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComplexControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is inflated into this view before the lookups, so each findViewById below
        // searches the new children; a missing id would leave a field null and its
        // setOnClickListener call would throw.
        inflate(context, R.layout.view_complex_control_port, this);
        backHomeButton = findViewById(R.id.iv_back_home);
        spaceView = findViewById(R.id.v_space);
        trafficView = findViewById(R.id.traffic_view);
        carModeButton = findViewById(R.id.iv_car_mode);
        replanButton = findViewById(R.id.iv_replan_view);
        zoomInButton = findViewById(R.id.iv_zoom_in);
        zoomOutButton = findViewById(R.id.iv_zoom_out);

        backHomeButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Each tap handler checks for a listener because setActionListener may not have
                // been called yet or may have been given null; the tap is then ignored.
                if (actionListener != null) {
                    actionListener.onBackHomeClick();
                }
            }
        });
        // The traffic view keeps its own on/off state and reports the new value, which is passed
        // on unchanged.
        trafficView.setActionListener(new MapTrafficView.OnActionListener() {
            @Override
            public void onTrafficClick(boolean enabled) {
                if (actionListener != null) {
                    actionListener.onTrafficClick(enabled);
                }
            }
        });
        carModeButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onCarModeClick();
                }
            }
        });
        replanButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onReplanClick();
                }
            }
        });
        zoomInButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onZoominClick();
                }
            }
        });
        zoomOutButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onZoomoutClick();
                }
            }
        });
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // The back-home icon is set as the background while the other buttons get image drawables,
        // so the back-home button's image slot is not touched here.
        backHomeButton.setBackground(theme.drawable(getContext(), R.drawable.theme_ic_navi_back_home));
        trafficView.onThemeChanged(theme);
        replanButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ic_navi_replan));
        zoomInButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ic_navi_zoom_in));
        zoomOutButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ic_navi_zoom_out));

        // The car-mode icon comes from ThemeManager's map theme rather than the theme passed in,
        // so it is refreshed through updateCarModeIcon.
        updateCarModeIcon();
    }

    public void onOrientationChanged(int orientation) {
        // Only the spacer's weight changes: landscape gives weight 1 so it takes spare room,
        // portrait gives 0 so it takes none, and any other value leaves it as it was. The cast
        // requires a LinearLayout parent, and because the params object is changed in place
        // without requestLayout, the change shows on the next layout pass.
        LinearLayout.LayoutParams sl = (LinearLayout.LayoutParams) spaceView.getLayoutParams();
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                sl.weight = 1;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                sl.weight = 0;
                break;
            default:
                break;
        }
    }

    public void onUpdateCarMode(boolean carMode) {
        this.carMode = carMode;
        updateCarModeIcon();
    }

    /**
     * Picks the head-up icon when carMode is true and north-up otherwise, fetching the drawable
     * from the current map theme each time.
     */
    private void updateCarModeIcon() {
        Theme mapTheme = ThemeManager.get().getMapTheme();
        if (carMode) {
            carModeButton.setImageDrawable(mapTheme.drawable(getContext(), R.drawable.theme_ic_map_head_up));
        } else {
            carModeButton.setImageDrawable(mapTheme.drawable(getContext(), R.drawable.theme_ic_map_north_up));
        }
    }

    public void onTrafficEnabled(boolean enabled) {
        trafficView.setTrafficEnabled(enabled);
    }

    public void showReplanView() {
        replanButton.setVisibility(VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the rest of the panel does not shift
     * when replanning is hidden.
     */
    public void hideReplanView() {
        replanButton.setVisibility(INVISIBLE);
    }

    public interface OnActionListener {
        void onBackHomeClick();

        void onTrafficClick(boolean enabled);

        void onCarModeClick();

        /**
         * 重新规划
         */
        void onReplanClick();

        void onZoominClick();

        void onZoomoutClick();
    }
}
