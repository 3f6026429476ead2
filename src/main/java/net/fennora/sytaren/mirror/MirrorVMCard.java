package net.fennora.sytaren.mirror;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.view.IMirrorCard;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.layer.VirtualMachineLayer;
import net.fennora.sytaren.layer.VmLoadingLayer;
import net.fennora.sytaren.mirror.vm.VmBackgroundPresenter;
import net.fennora.sytaren.mirror.vm.VmFlowManager;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;

/**
 * Card of the twin space (the Android VM shown on the car): a click opens the VM screen, or the
 * ROM download when the ROM is not there yet. setToClickApp names an app the VM opens with.
 */
public class MirrorVMCard extends IMirrorCard {

    /**
     * Kept so every exit below can clear toClickApp, which makes a pending app start on one VM
     * opening at most.
     */
    private static final String TAG = "MirrorVMCard";

    /**
     * App to open in the VM on the next topClick, consumed by it.
     */
    private static String toClickApp;

    private View block;
    private TextView titleText;
    private ImageView iconView;

    public MirrorVMCard(Context context) {
        super(context);
    }

    @Override
    public IHomeType getCardType() {
        return IHomeType.VM;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The layout is picked once, by the orientation at onCreate; a later orientation change
        // does not swap it here.
        inflate(getContext(), OrientationManager.get().isLand(getContext()) ? R.layout.mirror_full_fill_card_land : R.layout.mirror_full_fill_card_port, this);
        block = findViewById(R.id.v_block);
        titleText = findViewById(R.id.tv_title);
        iconView = findViewById(R.id.iv_icon);
        titleText.setText(R.string.vm_home);
        block.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                topClick();
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "平行世界");
            }
        });
        // Called after the findViewById calls because onThemeChanged uses all three views. Icons
        // and backgrounds are set only there.
        onThemeChanged(ThemeManager.get().getTheme());
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        iconView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_home_ic_virhome));
        titleText.setTextColor(theme.color(R.color.c_t1));
        block.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card));
    }

    public static void setToClickApp(String packageName) {
        toClickApp = packageName;
    }

    public static void topClick() {
        topClick(-1);
    }

    /**
     * Opens the VM screen (page: the car's page number, -1 from the phone); without a ROM the
     * download layer opens instead.
     */
    public static void topClick(int page) {
        L.d(TAG, "topClick() page:" + page + ", toClickApp:" + toClickApp);
        if (!VMBridge.getImpl().supportVM()) {
            // The pending app is dropped on every early exit too, so it cannot start on some
            // later, unrelated click.
            toClickApp = null;
            MToast.show(R.string.not_support_operation);
            return;
        }
        if (VmFlowManager.getInstance().isRomNotDownloaded()) {
            toClickApp = null;
            // Without a ROM the download layer replaces every layer, and the VM screen is not
            // opened.
            LayerManager.get().replaceAll(new VmLoadingLayer());
            return;
        }
        VirtualMachineLayer layer = new VirtualMachineLayer();
        // A null or empty name opens the VM without starting an app.
        if (!TextUtils.isEmpty(toClickApp)) {
            layer.setAppStartLoading(toClickApp);
        }
        toClickApp = null;
        LayerManager.get().replaceAll(layer);
        // Runs after the VM layer is in place, so the background notice is hidden only once the VM
        // is shown.
        showVmBackGroundLayer();
    }

    /**
     * The VM is in front again: the notice that it runs in the background goes away and a pending
     * notice toast is dropped.
     */
    public static void showVmBackGroundLayer() {
        VmBackgroundPresenter.get().hideBackgroundLayer(TAG);
        VmBackgroundPresenter.get().setSkipToast(true);
    }
}
