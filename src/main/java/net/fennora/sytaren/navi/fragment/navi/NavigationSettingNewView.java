/*
 * A slide-up settings panel with two tabs, navigation settings and talkie settings, shown over the
 * map with a shaded space area that closes it when tapped. The constructor inflates the layout,
 * wires the tab and space clicks, and collapses the panel at once, so callers open it with
 * display() and close it with dismiss() or onProcessBack(). An expanded flag, changed only when a
 * slide animation ends, decides whether those calls do anything. Closing through dismiss() reports
 * the navigation layer's changed path strategy to the listener given to setActionListener(), which
 * also hands that listener to both layers. The panel subscribes to map theme changes on
 * construction, and onDestroy() must be called to unsubscribe it.
 */
package net.fennora.sytaren.navi.fragment.navi;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.entity.PathStrategy;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.utils.AnimatorUtil;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

/**
 * 地图导航设置横竖屏布局
 */
public class NavigationSettingNewView extends RelativeLayout implements OnThemeChangedListener {

    /**
     * Kept for the BaseActivity cast in setActionListener(), so the view must be created with a
     * BaseActivity context.
     */
    private Context context;

    private OnActionListener actionListener;

    private View spaceView;
    private LinearLayout settingContainer;
    private CheckedTextView navigationTitle;
    private CheckedTextView talkieTitle;
    private View titleLine;
    private View titleDivider;
    private NavigationSettingLayer navigationSettingLayer;
    private TalkieSettingLayer talkieSettingLayer;
    /**
     * Starts true so that the constructor's dismissWithAnimation(false) call passes its guard and
     * hides the panel; it changes only in animation end callbacks, not when an animation starts.
     */
    private boolean expanded = true;

    public NavigationSettingNewView(Context context) {
        this(context, null);
    }

    public NavigationSettingNewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationSettingNewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_layer_navigate_setting_port, this);
        this.context = context;
        spaceView = findViewById(R.id.rl_space);
        settingContainer = findViewById(R.id.ll_setting);
        navigationTitle = findViewById(R.id.ct_navigation_title);
        talkieTitle = findViewById(R.id.ct_talkie_title);
        titleLine = findViewById(R.id.v_title_line);
        titleDivider = findViewById(R.id.v_title_divider);
        navigationSettingLayer = findViewById(R.id.layer_navigation_setting);
        talkieSettingLayer = findViewById(R.id.layer_talkie_setting);
        spaceView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });
        navigationTitle.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showNavigationLayer();
            }
        });
        talkieTitle.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showTalkieLayer();
            }
        });
        // Collapses the panel with a zero-length animation and no callback, so a newly built view
        // starts hidden without reporting a dismissal.
        dismissWithAnimation(false);
        // This registration stays in place until onDestroy() removes it.
        ThemeManager.get().addMapThemeChangeListener(this);
    }

    public NavigationSettingLayer navigationLayer() {
        return navigationSettingLayer;
    }

    public TalkieSettingLayer talkieLayer() {
        return talkieSettingLayer;
    }

    /**
     * Selecting the navigation tab unchecks the talkie tab and hides its layer, and the guard
     * makes a repeat selection a no-op. INVISIBLE keeps the hidden layer's layout space.
     */
    private void showNavigationLayer() {
        if (!navigationTitle.isChecked()) {
            talkieTitle.setChecked(false);
            talkieSettingLayer.setVisibility(INVISIBLE);
            navigationTitle.setChecked(true);
            navigationSettingLayer.setVisibility(VISIBLE);
        }
    }

    private void showTalkieLayer() {
        if (!talkieTitle.isChecked()) {
            navigationTitle.setChecked(false);
            navigationSettingLayer.setVisibility(INVISIBLE);
            talkieTitle.setChecked(true);
            talkieSettingLayer.setVisibility(VISIBLE);
        }
    }

    /**
     * Makes the talkie tab and its line visible but does not switch tabs.
     */
    public void showRoomSetting() {
        titleLine.setVisibility(View.VISIBLE);
        talkieTitle.setVisibility(View.VISIBLE);
    }

    public void hideRoomSetting() {
        titleLine.setVisibility(View.GONE);
        talkieTitle.setVisibility(View.GONE);
        // Forces the navigation tab so the talkie layer is not left showing behind a hidden tab.
        showNavigationLayer();
    }

    /**
     * Slides the panel up from one portrait panel height below its rest position over 200 ms, and
     * enables the shadow and the tappable space only once the slide ends. The navigation tab is
     * selected each time the panel opens.
     */
    public void display() {
        if (!expanded) {
            final float offset = getResources().getDimension(R.dimen.driver_navigation_setting_view_main_port_height);
            settingContainer.setVisibility(VISIBLE);
            AnimatorUtil.getTranslationAnimator(0.0f, 0.0f, offset, 0.0f, 200, this, () -> {
                expanded = true;
                spaceView.setBackgroundResource(R.drawable.map_layer_shadow);
                spaceView.setClickable(true);
            }).start();
            showNavigationLayer();
        }
    }

    public void dismiss() {
        dismissWithAnimation(true);
    }

    /**
     * The collapse animation has a duration of 0, so the panel jumps out of view, and its end
     * callback hides the container and disables the space area. Only dismiss() passes true, so
     * only a user dismissal calls onDismiss with the navigation layer's changed path strategy.
     */
    private void dismissWithAnimation(final boolean needCallback) {
        if (expanded) {
            final float offset = getResources().getDimension(R.dimen.driver_navigation_setting_view_main_port_height);
            AnimatorUtil.getTranslationAnimator(0.0f, 0.0f, 0.0f, offset, 0, this, () -> {
                expanded = false;
                spaceView.setBackgroundResource(R.drawable.transparent);
                spaceView.setClickable(false);
                settingContainer.setVisibility(GONE);
                if (needCallback && actionListener != null && navigationSettingLayer != null) {
                    actionListener.onDismiss(navigationSettingLayer.getChangedPathStrategy());
                }
            }).start();
        }
    }

    public void onEasyConnect(boolean connected) {
        if (talkieSettingLayer != null) {
            talkieSettingLayer.onEasyConnect(connected);
        }
    }

    /**
     * Passes the same listener to both layers and seeds the talkie layer with the activity's
     * current connection state, which makes a BaseActivity context a precondition.
     */
    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
        if (navigationSettingLayer != null) {
            navigationSettingLayer.setActionListener(actionListener);
        }
        if (talkieSettingLayer != null) {
            talkieSettingLayer.setActionListener(actionListener);
            talkieSettingLayer.onEasyConnect(((BaseActivity) context).notVirtualMapModeConnected());
        }
    }

    /**
     * Landscape docks the container to the right at a fixed width with the space area to its left.
     * Portrait docks it to the bottom at a fixed height with the space area above it. Passing 0 as
     * an anchor clears the rule set for the other orientation, and any other orientation value
     * changes nothing.
     */
    public void onOrientationChanged(int orientation) {
        RelativeLayout.LayoutParams spaceParams = ((LayoutParams) spaceView.getLayoutParams());
        LayoutParams settingContainerParams = (android.widget.RelativeLayout.LayoutParams) settingContainer.getLayoutParams();
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                settingContainerParams.width = (int) getResources().getDimension(R.dimen.general_map_im_setting_main_land_width);
                settingContainerParams.height = LayoutParams.MATCH_PARENT;
                settingContainerParams.addRule(ALIGN_PARENT_RIGHT);
                spaceParams.addRule(LEFT_OF, R.id.ll_setting);
                spaceParams.addRule(ABOVE, 0);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                settingContainerParams.width = LayoutParams.MATCH_PARENT;
                settingContainerParams.height = (int) getResources().getDimension(R.dimen.general_map_im_setting_main_port_height);
                settingContainerParams.addRule(ALIGN_PARENT_BOTTOM);
                spaceParams.addRule(LEFT_OF, 0);
                spaceParams.addRule(ABOVE, R.id.ll_setting);
                break;
        }
    }

    /**
     * Returns true when the back press closed an open panel, so the caller should not handle it
     * further.
     */
    public boolean onProcessBack() {
        if (expanded) {
            dismiss();
            return true;
        }
        return false;
    }

    public void onDestroy() {
        ThemeManager.get().removeMapThemeChangeListener(this);
    }

    /**
     * Recolors the panel background, the tab titles and the lines from the theme, then lets each
     * layer recolor itself.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        settingContainer.setBackgroundColor(theme.color(R.color.C_Sysmode_Bg));
        navigationTitle.setTextColor(theme.colorStateList(R.color.color_navi_setting_layer_title));
        talkieTitle.setTextColor(theme.colorStateList(R.color.color_navi_setting_layer_title));
        titleLine.setBackgroundColor(theme.color(R.color.C_Sysmode_Line));
        titleDivider.setBackgroundColor(theme.color(R.color.C_Sysmode_Line));
        navigationSettingLayer.onThemeChanged(theme);
        talkieSettingLayer.onThemeChanged(theme);
    }

    /**
     * Combines both layers' listener interfaces so that one object can be handed to the panel and
     * to both layers.
     */
    public interface OnActionListener extends NavigationSettingLayer.OnActionListener,
            TalkieSettingLayer.OnActionListener {
        /**
         * 导航设置面板关闭回调
         *
         * @param changedPathStrategy 路径策略
         */
        @Override
        void onDismiss(PathStrategy changedPathStrategy);
    }

}
