/*
 * Settings page where the user picks one of two launcher modes, the group option or the wallpaper
 * option. The layout is picked by orientation. setStatue reads the current mode from LauncherUtils
 * and marks exactly one option with the selected checkbox and stroke. Each click saves a change
 * flag, sets the mode and calls setStatue again, so the display always reflects what LauncherUtils
 * reports.
 */
package net.fennora.sytaren.system.layer;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.LauncherUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.SpUtil;

public class LauncherModeSetLayer extends SettingBaseLayer {
    private LinearLayout llWallpaper;
    private TextView tvWallpaper;
    private LinearLayout llGroup;
    private ImageView ivGroup;
    private TextView tvGroup;
    private ImageView ivWallpaper, ivWallpaperStroke, ivGroupStroke;

    @Override
    public int getLayoutId() {
        // Evaluated when the layout is requested, so the orientation at inflation decides which
        // layout is used.
        if (OrientationManager.get().isLand(getContext())) {
            return R.layout.layer_poly_mode;
        } else {
            return R.layout.layer_poly_mode_v;
        }
    }

    @Override
    public void onCreate(View contentView) {
        super.onCreate(contentView);
        initView(contentView);
        setStatue();
    }





    /**
     * When isLauncherWallpaper is false, the group option is marked, so every non-wallpaper mode
     * shows as group.
     */
    private void setStatue() {
        if (LauncherUtils.getInstance().isLauncherWallpaper(getContext())) {
            ivWallpaper.setImageResource(R.drawable.theme_ivi_third_ic_checkbox_selected);
            ivGroup.setImageResource(R.drawable.theme_ivi_third_ic_checkbox_unchecked);
            ivWallpaperStroke.setBackgroundResource(R.drawable.shape_launcher_mode_selected);
            ivGroupStroke.setBackground(null);
        } else {
            ivWallpaper.setImageResource(R.drawable.theme_ivi_third_ic_checkbox_unchecked);
            ivGroup.setImageResource(R.drawable.theme_ivi_third_ic_checkbox_selected);
            ivWallpaperStroke.setBackground(null);
            ivGroupStroke.setBackgroundResource(R.drawable.shape_launcher_mode_selected);
        }
    }

    private void initView(View contentView) {

        llWallpaper = (LinearLayout) contentView.findViewById(R.id.ll_wallpaper);
        tvWallpaper = (TextView) contentView.findViewById(R.id.tv_wallpaper);
        llGroup = (LinearLayout) contentView.findViewById(R.id.ll_group);
        ivGroup = (ImageView) contentView.findViewById(R.id.iv_group);
        tvGroup = (TextView) contentView.findViewById(R.id.tv_group);
        ivGroupStroke = (ImageView) contentView.findViewById(R.id.iv_group_stroke);
        ivWallpaperStroke = (ImageView) contentView.findViewById(R.id.iv_wallpaper_stroke);
        ivWallpaper = (ImageView) contentView.findViewById(R.id.iv_wallpaper);
        if (OrientationManager.get().isLand(getContext())) {
            ivGroup.setImageResource(R.drawable.theme_ivi_desktop_img_component_vertical);
            ivWallpaper.setImageResource(R.drawable.theme_ivi_desktop_img_wallpaper_vertical);
        }
        // Both options share one listener, which tells them apart by view id.
        llWallpaper.setOnClickListener(clickListener);
        llGroup.setOnClickListener(clickListener);
    }

    private OnSingleClickListener clickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.ll_group) {
                    // The change flag is written before the mode. The group option maps to mode 1
                    // and the wallpaper option to mode 2.
                    SpUtil.put(getContext(), "sp_setting_launcher_change", true);
                    LauncherUtils.getInstance().setLauncherMode(getContext(), 1);
                    // The indicators are refreshed from LauncherUtils, not from the click, so they
                    // show the mode that was actually stored.
                    setStatue();
            } else if (v.getId() == R.id.ll_wallpaper) {
                    SpUtil.put(getContext(), "sp_setting_launcher_change", true);
                LauncherUtils.getInstance().setLauncherMode(getContext(), 2);
                    setStatue();
            }
        }
    };



    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Only the two labels are recolored here. The checkbox and stroke drawables are set in
        // setStatue.
        tvGroup.setTextColor(theme.color(R.color.c_t1));
        tvWallpaper.setTextColor(theme.color(R.color.c_t1));
    }


    @Override
    public String TAG() {
        return "MirrorPolyLayer";
    }

}
