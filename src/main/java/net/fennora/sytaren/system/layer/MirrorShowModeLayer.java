/*
 * Lets the user choose light, dark or automatic theme mode from three rows, stores the choice
 * through ThemeSetting and marks the chosen row with a tinted background and a visible check icon.
 * Clicks and the initial load both end in setChecked, which sets every row so that exactly one is
 * marked. The marked row's colour and icon come from the current theme, so onThemeChanged
 * recolours the text and reapplies setChecked from the stored mode.
 */
package net.fennora.sytaren.system.layer;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.theme.ThemeMode;
import net.fennora.sytaren.theme.ThemeSetting;
import net.fennora.sytaren.utils.L;

public class MirrorShowModeLayer extends SettingBaseLayer {
    private TextView tv_info;
    private LinearLayout ll_root;
    private RelativeLayout rl_mode_1;
    private RelativeLayout rl_mode_2;
    private RelativeLayout rl_mode_3;
    private TextView tv_mode_1;
    private TextView tv_mode_2;
    private TextView tv_mode_3;

    @Override
    public int getLayoutId() {
        return R.layout.layer_theme_mode;
    }

    @Override
    public void onCreate(View rootView) {
        super.onCreate(rootView);
        initView(rootView);
        initData();
        registListener();
    }

    private void registListener() {
        rl_mode_1.setOnClickListener(clickListener);
        rl_mode_2.setOnClickListener(clickListener);
        rl_mode_3.setOnClickListener(clickListener);
    }

    /**
     * All three rows share this listener, which switches on the clicked view's id, and any other
     * id falls back to AUTO. The mode is stored before the rows are redrawn.
     */
    private OnSingleClickListener clickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            ThemeMode themeMode;
            if(view.getId() == R.id.rl_mode_1){
                themeMode = ThemeMode.LIGHT;
            } else if(view.getId() == R.id.rl_mode_2){
                themeMode = ThemeMode.DARK;
            } else if(view.getId() == R.id.rl_mode_3){
                themeMode = ThemeMode.AUTO;
            } else {
                themeMode = ThemeMode.AUTO;
            }
            ThemeSetting.setThemeMode(getContext(), themeMode);
            setChecked(themeMode);
        }
    };

    private void initData() {
        ThemeMode themeMode = ThemeSetting.getThemeMode(getContext());
        setChecked(themeMode);
    }

    private void setChecked(ThemeMode themeMode) {
        switch (themeMode){
            case LIGHT:
                setIsActivated(rl_mode_1, true);
                setIsActivated(rl_mode_2, false);
                setIsActivated(rl_mode_3, false);
                break;
            case DARK:
                setIsActivated(rl_mode_1, false);
                setIsActivated(rl_mode_2, true);
                setIsActivated(rl_mode_3, false);
                break;
            case AUTO:
            // Any mode other than LIGHT or DARK is shown as AUTO, which matches the click
            // listener's fallback.
            default:
                setIsActivated(rl_mode_1, false);
                setIsActivated(rl_mode_2, false);
                setIsActivated(rl_mode_3, true);
                break;
        }
    }

    /**
     * Expects the check icon to be the row's child at index 1. getChildAt returns null when the
     * row has fewer than two children, and in that case, as with missing application info, it only
     * logs a warning and leaves the row unchanged. The theme is read from ThemeManager rather than
     * passed in.
     */
    private void setIsActivated(RelativeLayout rl, boolean isActivated) {
        final Theme theme = ThemeManager.get().getTheme();
        ImageView ivCheck = (ImageView) rl.getChildAt(1);
        if(ivCheck != null && getContext().getApplicationInfo() != null) {
            if (isActivated) {
                rl.setBackgroundColor(theme.color(R.color.c_navy_bg));
                ivCheck.setVisibility(View.VISIBLE);
            } else {
                rl.setBackgroundResource(R.color.transparent);
                ivCheck.setVisibility(View.GONE);
            }
            // Set in both branches so that a hidden icon already carries the current theme's
            // drawable when the row is next marked.
            ivCheck.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_personal_list_checked));
        } else {
            L.w(TAG(), "setIsActivated : 异常" + (ivCheck == null) + " " + (getContext().getApplicationInfo() == null));
        }
    }

    private void initView(View rootView) {
        ll_root = rootView.findViewById(R.id.ll_root);
        tv_info = rootView.findViewById(R.id.tv_info);
        rl_mode_1 = rootView.findViewById(R.id.rl_mode_1);
        rl_mode_2 = rootView.findViewById(R.id.rl_mode_2);
        rl_mode_3 = rootView.findViewById(R.id.rl_mode_3);
        tv_mode_1 = rootView.findViewById(R.id.tv_mode_1);
        tv_mode_2 = rootView.findViewById(R.id.tv_mode_2);
        tv_mode_3 = rootView.findViewById(R.id.tv_mode_3);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        tv_info.setTextColor(theme.color(R.color.c_t13));
        tv_mode_1.setTextColor(theme.color(R.color.c_t12));
        tv_mode_2.setTextColor(theme.color(R.color.c_t12));
        tv_mode_3.setTextColor(theme.color(R.color.c_t12));
        // Reapplied here because the marked row's background colour and check drawable were taken
        // from the previous theme.
        ThemeMode themeMode = ThemeSetting.getThemeMode(getContext());
        setChecked(themeMode);
    }

    @Override
    public String TAG() {
        return "MirrorShowModeLayer";
    }
}
