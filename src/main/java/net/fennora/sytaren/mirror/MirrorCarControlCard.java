/*
 * Car-control home card: it inflates an orientation-specific layout, routes single clicks on its
 * block to performTopClick, and redraws the background, title and icon on each theme change.
 */
package net.fennora.sytaren.mirror;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.view.IMirrorCard;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.OrientationManager;

public class MirrorCarControlCard extends IMirrorCard {

    private View block;
    private TextView titleText;
    private ImageView iconView;

    public MirrorCarControlCard(Context context) {
        super(context);
    }

    @Override
    public IHomeType getCardType() {
        return IHomeType.CAR_CONTROL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        inflate(getContext(), OrientationManager.get().isLand(getContext()) ? R.layout.card_car_control_land : R.layout.card_car_control_port, this);
        block = findViewById(R.id.v_block);
        titleText = findViewById(R.id.tv_title);
        iconView = findViewById(R.id.iv_icon);
        // Replaces the layout's v_block id with v_car_control, so lookups by v_block no longer
        // find this view.
        block.setId(R.id.v_car_control);
        block.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                performTopClick();
            }
        });
        onThemeChanged(ThemeManager.get().getTheme());
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        block.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card));
        titleText.setTextColor(theme.color(R.color.c_t1));
        // The icon comes from ThemeManager's current theme, while the background and title use the
        // theme passed in.
        iconView.setImageDrawable(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_carcontrol));
    }

    public static void performTopClick() {

    }

}
