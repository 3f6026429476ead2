/*
 * An image button holding an on/off traffic flag: a tap flips the flag, redraws the icon and then
 * reports the new value to the listener. onThemeChanged picks the icon from the flag. Both theme
 * changes and setTrafficEnabled call it, so the state and the picture stay in step.
 */
package net.fennora.sytaren.navi.driver.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

/**
 * Map button for real-time traffic: a tap flips the state and tells the listener; the icon shows
 * on/off in the map theme.
 */
public class MapTrafficView extends AppCompatImageView {
    private boolean trafficEnabled;
    private OnActionListener actionListener;

    public MapTrafficView(Context context) {
        this(context, null);
    }

    public MapTrafficView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapTrafficView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Flipped before the callback, so the listener receives the new value: tapping
                // while off calls onTrafficClick(true).
                setTrafficEnabled(!trafficEnabled);
                if (actionListener != null) {
                    actionListener.onTrafficClick(trafficEnabled);
                }
            }
        });
    }

    /**
     * Does not call the listener; only taps do.
     */
    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
        // With no map theme yet, the flag changes but the icon waits for the next onThemeChanged.
        Theme theme = ThemeManager.get().getMapTheme();
        if (theme != null) {
            onThemeChanged(theme);
        }
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void onThemeChanged(Theme theme) {
        setImageDrawable(theme.drawable(getContext(), trafficEnabled ? R.drawable.theme_ic_map_traffic_on : R.drawable.theme_ic_map_traffic_off));
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public interface OnActionListener {
        void onTrafficClick(boolean enabled);
    }
}
