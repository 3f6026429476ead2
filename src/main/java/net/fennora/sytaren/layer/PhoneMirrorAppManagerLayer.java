/*
 * Layer that hosts a ThirdAppManagerView under a LayerTextTitleView. The title depends on where
 * the layer runs. Destroy and theme events are forwarded to the app manager view when it was
 * found.
 */
package net.fennora.sytaren.layer;

import android.app.Activity;
import android.view.View;

import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.LayerTextTitleView;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.view.ThirdAppManagerView;

public class PhoneMirrorAppManagerLayer extends BaseLayer {

    private ThirdAppManagerView appManagerView;

    @Override
    public String TAG() {
        return "PhoneMirrorAppManagerLayer";
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_phone_mirror_app_manager;
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        // Example: a non-Activity context with split mirror supported gives split_mirror_setting.
        // An Activity context, or no split mirror support, gives phone_app_manager.
        boolean isNotApp = (!(getContext() instanceof Activity) && SplitMirrorManager.getInstance().supportSplitMirror());
        int rid = isNotApp ? R.string.split_mirror_setting : R.string.phone_app_manager;

        LayerTextTitleView titleView = view.findViewById(R.id.title_view);
        titleView.setTitle(rid);
        appManagerView = view.findViewById(R.id.third_app_manager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view is null-checked because it comes from findViewById and is only set once
        // onCreate has run.
        if (null != appManagerView) {
            appManagerView.onDestroy();
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        if (null != appManagerView) {
            appManagerView.onThemeChanged(theme);
        }
    }
}
