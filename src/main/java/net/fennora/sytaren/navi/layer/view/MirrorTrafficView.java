/*
 * Shows the traffic button's on/off state as a themed image. setTrafficEnabled records the state,
 * marks the view selected to match and redraws the icon from the current map theme. onThemeChanged
 * redraws it with the icon the stored state picks, so a theme switch keeps the state.
 */
package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

/**
 * Traffic button of the car's map: shows whether real-time traffic is on. The driver handles the
 * tap and reports the new state through setTrafficEnabled.
 */
public class MirrorTrafficView extends AppCompatImageView {
    private boolean trafficEnabled;

    public MirrorTrafficView(Context context) {
        this(context, null);
    }

    public MirrorTrafficView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorTrafficView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
        setSelected(enabled);
        // When no map theme is set yet, only the flag and the selection change; the icon waits for
        // the next onThemeChanged.
        Theme theme = ThemeManager.get().getMapTheme();
        if (theme != null) {
            onThemeChanged(theme);
        }
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void onThemeChanged(Theme theme) {
        setImageDrawable(theme.drawable(getContext(), trafficEnabled ? R.drawable.theme_ivi_map_ic_traffic_on : R.drawable.theme_ivi_map_ic_traffic_off));
    }
}
