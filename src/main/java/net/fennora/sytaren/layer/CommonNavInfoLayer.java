/*
 * Navigation variant of the common info settings: it hosts a CommonLayerSettingView and a
 * LayerStandardTitleView. In "navi" mode it hides the phone field, disables editing and retitles
 * the layer to the home and address setting. Because useThemeListenerBySelf returns true, the
 * layer registers itself with ThemeManager's map theme listeners in onCreate and removes itself in
 * onDestroy. Each theme change then repaints the background, settings view and title.
 */
package net.fennora.sytaren.layer;

import android.os.Bundle;
import android.view.View;

import net.fennora.sytaren.common.base.mirror.LayerStandardTitleView;
import net.fennora.sytaren.common.base.mirror.MapBaseLayer;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.system.view.CommonLayerSettingView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

public class CommonNavInfoLayer extends MapBaseLayer {
    private CommonLayerSettingView settingView;
    private LayerStandardTitleView titleView;

    @Override
    public String TAG() {
        return "CommonNavInfoLayer";
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_common_navi_info_settings;
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        settingView = view.findViewById(R.id.common_setting);
        titleView = view.findViewById(R.id.title_view);
        settingView.onCreate();
        settingView.onRepeatedly(true);
        Bundle bundle = getArguments();
        // editInfo is compared without case, so "NAVI" also switches to the read-only home and
        // address form. A null bundle keeps the default form.
        if (bundle != null && "navi".equalsIgnoreCase(bundle.getString("editInfo"))) {
            if (settingView instanceof CommonLayerSettingView) {
                settingView.hidePhoneOnly();
                settingView.disableEdit();
                titleView.setTitle(R.string.setting_home_and_address);
            }
        }

        // Registration must be paired with the removal in onDestroy, or ThemeManager keeps a
        // reference to this finished layer.
        ThemeManager.get().addMapThemeChangeListener(this);
    }

    @Override
    public boolean useThemeListenerBySelf() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        settingView.onDestroy();
        ThemeManager.get().removeMapThemeChangeListener(this);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // The root view's background is replaced with the theme's default phone layer drawable on
        // every theme change.
        getView().setBackground(theme.drawable(getContext(), R.drawable.theme_bg_layer_default_phone));
        settingView.onThemeChanged(theme);
        titleView.onThemeChanged(theme);
    }

}
