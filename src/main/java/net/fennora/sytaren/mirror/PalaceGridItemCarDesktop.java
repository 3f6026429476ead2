/*
 * A grid tile whose icon tap asks the connected car unit to return to its own main page and
 * records a click event. On create it fetches custom logo info and picks an icon in a fixed order:
 * the extra desktop icon URL on a transparent background, then the desktop icon URL on a white
 * background, and otherwise a built-in drawable. URL icons are loaded on a worker thread with
 * Glide and applied on the main thread. A null bitmap or any exception during the load falls back
 * to the default icon.
 */
package net.fennora.sytaren.mirror;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.concurrent.TimeUnit;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.httpapi.model.LogoInfo;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.config.local.EcUiConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_SWITCH_TO_SYSTEM_MAIN_PAGE;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.custom.home.palace_grid.PalaceGrid;

/**
 * 宫格主页——车机桌面
 */

public class PalaceGridItemCarDesktop extends PalaceGridThemeItem {

    public static final String KEY_CAR_DESKTOP = "carDesktop";

    /**
     * Hands the command to addSendCmdIfConnected, then logs the click; the listener result is
     * always true.
     */
    private boolean switchToSystemMainPage() {
        ECP_P2C_SWITCH_TO_SYSTEM_MAIN_PAGE system_main_page = new ECP_P2C_SWITCH_TO_SYSTEM_MAIN_PAGE(getContext());
        PXCService.getInstance(getContext()).getPXCForCar().addSendCmdIfConnected(system_main_page);
        MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "退出应用");
        return true;
    }

    public PalaceGridItemCarDesktop(Context context, PalaceGrid palaceGrid) {
        super(context, palaceGrid);
    }

    /**
     * Posts to the main thread because the caller runs on a worker thread. allowEcBackground picks
     * a white background when true and a transparent one when false.
     */
    private void applyIcon(Bitmap bitmap, boolean allowEcBackground) {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            setIconBackgroundColor(allowEcBackground ? Color.WHITE : Color.TRANSPARENT);
            setIcon(bitmap);
        });
    }

    private void loadIconFromUrl(String url, boolean allowEcBackground) {
        // Computed before the thread hop as 200dp in pixels and used as both width and height, so
        // the decoded bitmap is bounded to that square.
        final int iconSize = DimenUtil.dp2PixelSize(getContext(), 200.0F);
        CBThreadPoolExecutor.runOnSubThread(() -> {
            try {
                RequestOptions options = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(iconSize, iconSize);
                // Blocks the worker thread for at most 5 seconds; a timeout or load failure throws
                // and lands in the catch below. The application context is used, so the request is
                // tied to the app's lifecycle rather than to this view's.
                Bitmap bitmap = Glide.with(MainApplication.getInstance())
                        .asBitmap()
                        .load(url)
                        .apply(options)
                        .submit()
                        .get(5, TimeUnit.SECONDS);
                if (bitmap != null) {
                    applyIcon(bitmap, allowEcBackground);
                } else {
                    setDefaultIcon();
                }
            } catch (Exception e) {
                L.e("PalaceGridItemCarDesktop", e);
                setDefaultIcon();
            }
        });
    }

    private void setDefaultIcon() {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            setIconBackgroundColor(Color.TRANSPARENT);
            EcUiConfig uiConfig = KeyConfig.sdkConfig().getUiConfig();
            // A config resource id greater than zero wins; otherwise the themed central icon is
            // used.
            Drawable drawable = uiConfig != null && uiConfig.getCarDesktopIconResId() > 0 ?
                    getResources().getDrawable(uiConfig.getCarDesktopIconResId()) :
                    ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_home_ic_central);
            setIcon(drawable);
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setIconClickListener(this::switchToSystemMainPage);
        // Both icon paths post their own view updates to the main thread, so this callback can run
        // on any thread.
        CustomMadeManager.get().getCustomMade(result -> {
            LogoInfo logoInfo = result.getLogo_info();
            L.d("PalaceGridItemCarDesktop", "onGetCustomMode() logoInfo: " + logoInfo);
            if (logoInfo == null) {
                setDefaultIcon();
                return;
            }
            String exIcon = logoInfo.getExtra_desktop_icon();
            // The extra icon takes precedence; if both URLs are set, only this one is loaded,
            // without the white background.
            if (exIcon != null && exIcon.length() > 0) {
                loadIconFromUrl(exIcon, false);
                return;
            }
            String icon = logoInfo.getDesktop_icon();
            if (icon != null && icon.length() > 0) {
                loadIconFromUrl(icon, true);
                return;
            }
            setDefaultIcon();
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
