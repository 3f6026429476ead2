package net.fennora.sytaren.navi.layer.driver;

import android.app.Activity;
import android.view.View;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.theme.Theme;

/**
 * The map's menu on the car screen (setting button of the follow map): 导航设置 returns RESULT_OK
 * to the map, which then opens the navigation settings; 离线地图 opens the offline maps on the
 * phone. A tap outside the menu closes it.
 */
public class MirrorMapMenuLayer extends BaseLayer {
    private View menuLayout;

    @Override
    public String TAG() {
        return "MirrorMapMenuLayer";
    }

    @Override
    public int getLayoutId() {
        return R.layout.mirror_map_menu_layer;
    }

    @Override
    public void onCreate(View root) {
        super.onCreate(root);
        menuLayout = root.findViewById(R.id.ll_map_menu);
        // One listener serves both items and the root; every tap on them ends in finish().
        OnSingleClickListener clickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                int id = v.getId();
                if (id == R.id.tv_menu_navi_setting) {
                    // The map reads RESULT_OK after the layer closes and then opens the navigation
                    // settings.
                    setResult(Activity.RESULT_OK);
                } else if (id == R.id.tv_menu_offline_map) {
                    ActivityBridge.getImpl().toOfflineMapFragment(TAG());
                }
                finish();
            }
        };
        root.findViewById(R.id.tv_menu_navi_setting).setOnClickListener(clickListener);
        root.findViewById(R.id.tv_menu_offline_map).setOnClickListener(clickListener);
        // The root takes taps that no item consumes, which only close the menu.
        root.setOnClickListener(clickListener);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Null until onCreate() has run.
        if (menuLayout != null) {
            menuLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card6));
        }
    }
}
