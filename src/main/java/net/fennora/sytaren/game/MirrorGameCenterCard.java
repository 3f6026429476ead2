/*
 * Home-mirror card of type GAME that starts the game flow when tapped. onCreate inflates the
 * portrait or landscape layout into the card itself, sets the title and icon, wires the click, and
 * applies the current theme once its views exist. performTopClick is static and works from the
 * application instance, so it needs no card instance. It picks the next layer from the stored
 * disclaimer flag and the account token.
 */
package net.fennora.sytaren.game;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.view.IMirrorCard;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.game.layer.DisclaimersLayer;
import net.fennora.sytaren.game.layer.GameCenterLayer;
import net.fennora.sytaren.system.layer.MirrorLoginLayer;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.SpUtil;

public class MirrorGameCenterCard extends IMirrorCard {

    private View block;
    private TextView titleView;
    private ImageView iconView;

    public MirrorGameCenterCard(Context context) {
        super(context);
    }

    @Override
    public IHomeType getCardType() {
        return IHomeType.GAME;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        inflate(getContext(), OrientationManager.get().isPort(getContext()) ? R.layout.mirror_full_fill_card_port : R.layout.mirror_full_fill_card_land, this);
        block = findViewById(R.id.v_block);
        titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.game);
        iconView = findViewById(R.id.iv_icon);
        iconView.setImageResource(R.drawable.theme_ivi_cardhome_ic_game);
        // From here on the block is reachable by R.id.v_game_center instead of R.id.v_block.
        block.setId(R.id.v_game_center);
        block.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                performTopClick();
            }
        });
        // Called last because onThemeChanged colours titleView and block, which are null until the
        // lookups above.
        onThemeChanged(ThemeManager.get().getTheme());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        titleView.setTextColor(theme.color(R.color.c_t1));
        block.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card));
    }


    public static void performTopClick() {
        Application app = MainApplication.getInstance();
        // The flag is false until the disclaimer page stores true, and while it is false the
        // disclaimer layer is shown first. Once it is set, an empty token leads to the login layer
        // carrying KEY_LOGIN_ACTION 12, and a present token opens the game center directly. Layers
        // are added on top here, whereas DisclaimersLayer replaces itself.
        boolean isNotShowAgain = SpUtil.getBoolean(app, GameCenterLayer.NOT_SHOW_AGAIN, false);
        if (isNotShowAgain) {
            String token = Accounts.getToken(app);
            if (TextUtils.isEmpty(token)) {
                Bundle bundle = new Bundle();
                bundle.putInt("KEY_LOGIN_ACTION", 12);
                LayerManager.get().add(new MirrorLoginLayer(), bundle);
            } else {
                GameCenterLayer gameCenterLayer = new GameCenterLayer();
                LayerManager.get().add(gameCenterLayer);
            }
        } else {
            DisclaimersLayer disclaimersLayer = new DisclaimersLayer();
            LayerManager.get().add(disclaimersLayer);
        }
    }
}
