/*
 * Home-screen card that opens the phone app manager, plus static entry points that other code can
 * call to open it. onCreate binds the tile and applies the theme, and a tile click calls
 * topClick(true). topClick uses configuration to choose between two screens. One is
 * MirrorManagerAppNewLayer, pushed directly on moto-home builds or otherwise installed through a
 * DialogTips prompt. The other is TwinSpaceMoreAppLayer, which replaces the whole layer stack. In
 * both branches nothing is added when that layer is already on top.
 */
package net.fennora.sytaren.mirror;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.view.IMirrorCard;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.layer.TwinSpaceMoreAppLayer;
import net.fennora.sytaren.mirror.presenter.PalaceGridThirdAppHelper;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.thirdapp.ui.mirror.MirrorManagerAppNewLayer;
import net.fennora.sytaren.utils.DialogTips;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OpenAndSafeDriveAppState;
import net.fennora.sytaren.utils.OrientationManager;

public class MirrorManageAppCard extends IMirrorCard {
    private View blockView;
    private ImageView iconView;
    private TextView titleView;

    public MirrorManageAppCard(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IMirrorCard.inflate(getContext(), OrientationManager.get().isLand(getContext()) ? R.layout.mirror_full_fill_card_land : R.layout.mirror_full_fill_card_port, this);
        blockView = findViewById(R.id.v_block);
        titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.phone_app_manager);
        // Changes the tile's id, so from here on it is looked up as R.id.v_manager_app.
        blockView.setId(R.id.v_manager_app);
        blockView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                topClick(true);
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "应用管理");
            }
        });
        // The icon must be found before onThemeChanged below, which sets its drawable.
        iconView = findViewById(R.id.iv_icon);
        onThemeChanged(ThemeManager.get().getTheme());
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        iconView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_appmanage));
        titleView.setTextColor(theme.color(R.color.c_t1));
        blockView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card));
    }

    @Override
    public String getRecordedString() {
        return "blank";
    }

    @Override
    public IHomeType getCardType() {
        return IHomeType.APP;
    }

    /**
     * This overload passes false, so the moto-home flag alone does not select the new layer; a DA
     * product or PalaceGridThirdAppHelper returning true still can.
     */
    public static void topClick() {
        topClick(false);
    }

    public static void topClick(boolean isClickComponent) {
        // Example: take a moto-home build with isClickComponent false, no DA product, and the
        // helper returning false. The whole condition is false, so the else branch opens
        // TwinSpaceMoreAppLayer.
        if ((KeyConfig.sdkConfig().supportMotoHome() && isClickComponent) || MediaProjectService.getInstance().isDAProduct() || PalaceGridThirdAppHelper.supportDisplayThirdApp(isClickComponent)) {
            if (!(LayerManager.get().getTop() instanceof MirrorManagerAppNewLayer)) {
                L.d("MirrorManageAppCard", "topClick -> LayerManager.get().add(new MirrorManagerAppNewLayer())");
                if (KeyConfig.sdkConfig().supportMotoHome()) {
                    LayerManager.get().add(new MirrorManagerAppNewLayer());
                } else {
                    DialogTips dialogTips = new DialogTips();
                    dialogTips.setShowSafeDrive(true);
                    // The new layer replaces the whole stack, and only when DialogTips runs this
                    // runnable. The dialog is routed through OpenAndSafeDriveAppState with
                    // safe-drive display turned on.
                    dialogTips.setSureRunnable(() -> LayerManager.get().replaceAll(new MirrorManagerAppNewLayer()));
                    dialogTips.setOpenSource(1);
                    dialogTips.setOpenApp(false);
                    OpenAndSafeDriveAppState.getInstance().openSafe(ActivityStackManager.getInstance().getLastRemainActivity(), dialogTips);
                }
            } else {
                L.e("MirrorManageAppCard", "skip add when top is MirrorManagerAppNewLayer");
            }
        } else {
            if (!(LayerManager.get().getTop() instanceof TwinSpaceMoreAppLayer)) {
                L.d("MirrorManageAppCard", "topClick -> LayerManager.get().replaceAll(new TwinSpaceMoreAppLayer())");
                // replaceAll clears whatever was showing, and MirrorVMCard.showVmBackGroundLayer
                // is called right after the replacement.
                LayerManager.get().replaceAll(new TwinSpaceMoreAppLayer());
                MirrorVMCard.showVmBackGroundLayer();
            } else {
                L.e("MirrorManageAppCard", "skip add when top is TwinSpaceMoreAppLayer");
            }
        }
    }
}
