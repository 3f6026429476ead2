/*
 * Hosts the screen-rotation settings page for mirrored or VM apps: onCreate builds a
 * ThirdAppSettingOrientationView, fills the layout's container with it, and later destroy and
 * theme-change events are forwarded to that view. The listener given to the constructor is passed
 * straight through to the view.
 */
package net.fennora.sytaren.layer;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.inter.ThirdAppOrientationChangeListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.view.ThirdAppSettingOrientationView;

/**
 * 映射投屏/VM設置的屏幕旋轉Layer 暱稱：應用方向設置頁
 */

public class SettingAppOrientationLayer extends BaseLayer {

    /**
     * Kept only so it can be handed to the orientation view in onCreate, so the constructor must
     * set it before the layer is created.
     */
    ThirdAppOrientationChangeListener orientationChangeListener;
    private ThirdAppSettingOrientationView orientationView;

    public SettingAppOrientationLayer(ThirdAppOrientationChangeListener orientationChangeListener) {
        this.orientationChangeListener = orientationChangeListener;
    }

    @Override
    public String TAG() {
        return "SettingAppOrientationLayer";
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_setting_app_orientation;
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        ConstraintLayout container = view.findViewById(R.id.container);
        orientationView = new ThirdAppSettingOrientationView(getContext(), getArguments(), orientationChangeListener);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(orientationView, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view is null until onCreate has run, so destroy and theme events that arrive earlier
        // are not forwarded.
        if (orientationView != null) {
            orientationView.onDestroy();
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        if (orientationView != null) {
            orientationView.onThemeChanged(theme);
        }
    }
}
