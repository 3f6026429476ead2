/*
 * Full-fill home card that, when tapped, hands the screen over to the phone's own virtual-display
 * mirroring. The tap does nothing unless MediaProjectService reports that the system virtual
 * display can be used. It then enables true mirroring, asks the connected car link for Bluetooth
 * A2DP if phone music audio is not yet routed to the car, and moves the task to the back.
 */
package net.fennora.sytaren.mirror;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.view.IMirrorCard;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.OrientationManager;

public class MirrorVivoCard extends IMirrorCard {

    private View blockView;
    private TextView titleText;
    private ImageView iconView;

    public MirrorVivoCard(Context context) {
        super(context);
    }

    @Override
    public IHomeType getCardType() {
        return IHomeType.CAR_VIVO;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        inflate(getContext(), OrientationManager.get().isLand(getContext()) ?
                R.layout.mirror_full_fill_card_land : R.layout.mirror_full_fill_card_port, this);

        blockView = findViewById(R.id.v_block);
        // The view's id changes from v_block to v_vivo, so later lookups of v_block in this card
        // will not find it.
        blockView.setId(R.id.v_vivo);
        blockView.setOnClickListener(new OnSingleClickListener() {
            public void onSingleClick(View v) {
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "Jovi卡片");
                if (MediaProjectService.getInstance().canUseSystemVirtualDisplay()) {
                    MediaProjectService.getInstance().setTrueMirror(true);
                    PXCForCar mPXCForCar = PXCService.getInstance(MirrorVivoCard.this.getContext()).getPXCForCar();
                    if (mPXCForCar.isConnecting()) {
                        if (!mPXCForCar.isPhoneMusicAudioDownload2Car()) {
                            // The request carries whether music is playing now. It is skipped when
                            // the link is not connecting or audio already goes to the car.
                            mPXCForCar.sendAcquireBtA2dpCommand("open vivo card", MusicPlayerStatusManager.isOriginalPlaying());
                        }
                    }
                    ActivityBridge.getImpl().moveTaskToBack("v_exit_fennora_block", true);
                }
            }
        });
        titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setText(R.string.phone_app_manager_vivo);
        iconView = (ImageView) findViewById(R.id.iv_icon);
        onThemeChanged(ThemeManager.get().getTheme());
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // The icon is a fixed resource, unlike the themed text colour and background.
        iconView.setImageResource(R.drawable.theme_ivi_cardhome_ic_vivo);
        titleText.setTextColor(theme.color(R.color.c_t1));
        blockView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card));
    }
}
