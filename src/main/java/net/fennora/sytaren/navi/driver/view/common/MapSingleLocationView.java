/*
 * An image button that forwards each tap to the listener's onLocationClick through an
 * OnSingleClickListener, and does nothing when no listener is set; it keeps no state of its own.
 * Only onThemeChanged sets the icon, so the view shows no image until the first theme is applied.
 */
package net.fennora.sytaren.navi.driver.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.theme.Theme;

/**
 * Map button that moves the map back to the current location.
 */
public class MapSingleLocationView extends AppCompatImageView {
    private OnActionListener actionListener;

    public MapSingleLocationView(Context context) {
        this(context, null);
    }

    public MapSingleLocationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapSingleLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (actionListener != null) {
                    actionListener.onLocationClick();
                }
            }
        });
    }

    public void onThemeChanged(Theme theme) {
        // Loads the location icon from the given theme, so a theme switch replaces the drawable.
        setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ic_map_location));
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public interface OnActionListener {
        void onLocationClick();
    }
}
