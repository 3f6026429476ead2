/*
 * Home card that opens the settings or personal-center layer. onCreate inflates a landscape or
 * portrait layout, sets the title by product config and applies the current theme. A click calls
 * performTopClick, passing whether the card's context is an Activity, and logs an analytics event.
 * performTopClick creates a layer class by reflection on LHU. Otherwise it adds or replaces a
 * SettingsLayer depending on the current top layer.
 */
package net.fennora.sytaren.mirror;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Constructor;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.view.IMirrorCard;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.layer.MirrorHomeMotoLayer;
import net.fennora.sytaren.system.layer.SettingsLayer;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;

public class MirrorPersonalCenterCard extends IMirrorCard {

    private View blockView;
    private TextView titleView;
    private ImageView iconView;
    public MirrorPersonalCenterCard(Context context) {
        super(context);
    }

    @Override
    public IHomeType getCardType() {
        return IHomeType.PERSONAL_CENTRAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The orientation is read only once here, so the layout does not follow later rotation.
        IMirrorCard.inflate(getContext(), OrientationManager.get().isLand(getContext())
                ? R.layout.mirror_full_fill_card_land : R.layout.mirror_full_fill_card_port, this);
        blockView = findViewById(R.id.v_block);
        titleView = findViewById(R.id.tv_title);
        iconView = findViewById(R.id.iv_icon);
        // Ford is checked first, so if both config flags are true the Ford title wins.
        if (Config.isFord()) {
            titleView.setText(R.string.setting);
        } else if (Config.isLHU()) {
            titleView.setText(R.string.system_title);
        } else {
            titleView.setText(R.string.ec_setting);
        }
        blockView.setId(R.id.v_personal_center);
        blockView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // An Activity context lets performTopClick stack the settings layer when moto home
                // is supported.
                performTopClick(getContext() instanceof Activity);
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "个人中心");
            }
        });
        // Applies the current theme once so colours are set before any theme change arrives.
        onThemeChanged(ThemeManager.get().getTheme());
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        titleView.setTextColor(theme.color(R.color.c_t1));
        blockView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card));
        if (Config.isLHU()) {
            iconView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_personal));
        } else {
            iconView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_setting));
        }

    }

    /**
     * The no-argument form treats the caller as not being an Activity.
     */
    public static void performTopClick() {
        performTopClick(false);
    }
    public static void performTopClick(boolean isActivity) {
        if (Config.isLHU()) {
            try {
                // The class is found by name at runtime. Any exception, such as a missing class,
                // no no-argument constructor or a failed cast to Layer, is logged and no layer is
                // added.
                Class<?> logicBTManager = Class.forName("net.fennora.sytaren.lhu.view.PersonalCenterUseByLhuLayer");
                Constructor<?> creator = logicBTManager.getDeclaredConstructor();
                Layer layer = (Layer) creator.newInstance();
                LayerManager.get().add(layer);
            } catch (Exception e) {
                L.e("MirrorPersonalCenterCar", e);
            }
        } else {
            // Returns early so that a second SettingsLayer is never stacked on top of one.
            if (LayerManager.get().getTop() instanceof SettingsLayer) {
                L.e("MirrorPersonalCenterCar", "top is settingLayer");
                return;
            }
            // The settings layer is stacked with add when moto home is supported and the caller is
            // an Activity, or when the moto home layer is on top. In every other case replaceAll
            // clears the stack first.
            if (KeyConfig.sdkConfig().supportMotoHome() && isActivity) {
                LayerManager.get().add(new SettingsLayer());
            }else {
                if (LayerManager.get().getTop() instanceof MirrorHomeMotoLayer) {
                    LayerManager.get().add(new SettingsLayer());
                }else {
                    LayerManager.get().replaceAll(new SettingsLayer());
                }
            }
        }
    }
}
