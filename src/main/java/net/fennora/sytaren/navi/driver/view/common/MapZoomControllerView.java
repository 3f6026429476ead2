/*
 * A vertical pair of zoom-in and zoom-out buttons that forwards each tap to one OnActionListener
 * and swaps both icons when given a theme. Both shorter constructors delegate to the
 * three-argument one, which inflates the layout and binds the taps. Clicks made before
 * setActionListener are dropped by the null checks. Nothing in this class registers with
 * ThemeManager, so onThemeChanged runs only when a caller invokes it.
 */
package net.fennora.sytaren.navi.driver.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;

public class MapZoomControllerView extends LinearLayout implements OnThemeChangedListener {
    private ImageView zoomInView;
    private ImageView zoomOutView;

    private OnActionListener actionListener;

    public MapZoomControllerView(Context context) {
        this(context, null);
    }

    /**
     * Loads both button icons from the given theme.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        zoomInView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ic_map_zoom_in));
        zoomOutView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ic_map_zoom_out));
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public MapZoomControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets the orientation before inflating so the two buttons stack vertically.
     */
    public MapZoomControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        inflate(context, R.layout.driver_common_zoom_controller_view, this);
        zoomInView = findViewById(R.id.iv_zoom_in);
        zoomOutView = findViewById(R.id.iv_zoom_out);
        zoomInView.setOnClickListener(new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View view) {
                if (actionListener != null) {
                    actionListener.onZoomInClick();
                }
            }
        });
        zoomOutView.setOnClickListener(new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View view) {
                if (actionListener != null) {
                    actionListener.onZoomOutClick();
                }
            }
        });
    }

    public interface OnActionListener {

        void onZoomInClick();

        void onZoomOutClick();
    }
}
