/*
 * Card that takes the user to the car's own system page. A tap sends
 * ECP_P2C_SWITCH_TO_SYSTEM_MAIN_PAGE over the car connection, but only while connected, and
 * records an action event. Its icon comes from an asynchronous custom-made lookup: a non-empty
 * desktop icon is loaded with Glide and sets hasCustomLogo, and otherwise the theme's icon is
 * used. Theme changes then recolor the title and background, and replace the icon only when no
 * custom logo was applied.
 */
package net.fennora.sytaren.mirror;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.httpapi.model.LogoInfo;
import net.fennora.sytaren.common.view.IMirrorCard;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_SWITCH_TO_SYSTEM_MAIN_PAGE;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;

public class MirrorExitFennoraCard extends IMirrorCard {

    private static final String TAG = "MirrorExitFennoraCard";

    private View block;
    private TextView titleText;
    private ImageView iconView;

    public MirrorExitFennoraCard(Context context) {
        super(context);
    }

    @Override
    public IHomeType getCardType() {
        return IHomeType.CAR_DESKTOP;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        inflate(getContext(), OrientationManager.get().isLand(getContext()) ? R.layout.mirror_full_fill_card_land : R.layout.mirror_full_fill_card_port, this);
        block = findViewById(R.id.v_block);
        titleText = findViewById(R.id.tv_title);
        // The title is fixed from a string resource here rather than taken from the layout.
        titleText.setText(R.string.car_system);
        iconView = findViewById(R.id.iv_icon);
        // Replaces the layout's v_block id with v_exit_fennora, so lookups by v_block no longer
        // find this view.
        block.setId(R.id.v_exit_fennora);
        block.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                ECP_P2C_SWITCH_TO_SYSTEM_MAIN_PAGE cmd = new ECP_P2C_SWITCH_TO_SYSTEM_MAIN_PAGE(getContext());
                PXCService.getInstance(getContext()).getPXCForCar().addSendCmdIfConnected(cmd);
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "退出亿连");
            }
        });
        CustomMadeManager.get().getCustomMade(response -> {
            // post moves the response handling onto the view's thread, since Glide and
            // setImageDrawable change views.
            post(() -> {
                LogoInfo logoInfo = response.getLogo_info();
                L.d(TAG, "onGetCustomMode() logoInfo: " + logoInfo);
                // Example: a null logo_info, a null desktop icon or an empty string all fall back
                // to the theme's central icon; only a non-empty value is loaded.
                if (logoInfo != null && logoInfo.getDesktop_icon() != null && logoInfo.getDesktop_icon().length() > 0) {
                    hasCustomLogo = true;
                    Glide.with(getContext()).load(logoInfo.getDesktop_icon()).into(iconView);
                } else {
                    iconView.setImageDrawable(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_central));
                }
            });
        });
        // Shows the theme icon until the posted custom-made result, if any, replaces it.
        onThemeChanged(ThemeManager.get().getTheme());
    }

    /**
     * Once set it is never reset, so later theme changes leave a custom logo in place.
     */
    private boolean hasCustomLogo;

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        L.d(TAG, "onThemeChanged: " + hasCustomLogo);
        if (!hasCustomLogo) {
            iconView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_central));
        }
        titleText.setTextColor(theme.color(R.color.c_t1));
        block.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card));
    }

}
