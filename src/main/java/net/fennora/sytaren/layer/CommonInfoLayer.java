/*
 * Settings layer that embeds a CommonLayerSettingView and drives its lifecycle: onCreate sets it
 * up, onThemeChanged forwards themes to it, and onDestroy tears it down. When the arguments carry
 * editInfo "navi", matched without regard to case, the phone field is hidden and editing is turned
 * off.
 */
package net.fennora.sytaren.layer;

import android.os.Bundle;
import android.view.View;

import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.system.layer.SettingBaseLayer;
import net.fennora.sytaren.system.view.CommonLayerSettingView;
import net.fennora.sytaren.theme.Theme;

public class CommonInfoLayer extends SettingBaseLayer {
    private CommonLayerSettingView settingView;

    @Override
    public String TAG() {
        return "CommonInfoLayer";
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_common_settings;
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        settingView = view.findViewById(R.id.common_setting);
        // onCreate must run before onRepeatedly(true), since the view is set up first and then
        // configured.
        settingView.onCreate();
        settingView.onRepeatedly(true);
        Bundle bundle = getArguments();
        // A null bundle or any other editInfo value leaves the setting view with phone shown and
        // editing on.
        if (bundle != null && "navi".equalsIgnoreCase(bundle.getString("editInfo"))) {
            if (settingView instanceof CommonLayerSettingView) {
                settingView.hidePhoneOnly();
                settingView.disableEdit();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Relies on onCreate having assigned settingView. There is no null check here.
        settingView.onDestroy();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        settingView.onThemeChanged(theme);
    }

}
