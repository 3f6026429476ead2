/*
 * Shows one VM-installed app as a tappable card and opens that app inside the VM. onCreate
 * inflates a layout chosen by orientation and wires the block click to onClickBlock. setAppInfo
 * must come after onCreate, because it posts through blockLayout and fills views looked up there.
 * A click first goes to the ADB guide or the ROM loading layer when one is needed. Otherwise it
 * goes to the static openApp, which checks VM support, context, running state and the app's
 * vmInstallState before handing the package to MirrorVMCard.
 */
package net.fennora.sytaren.mirror.vm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.view.IMirrorCard;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.layer.VmLoadingLayer;
import net.fennora.sytaren.mirror.MirrorVMCard;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.AdbGuideManager;
import net.fennora.sytaren.utils.AppIconCacheContainer;
import net.fennora.sytaren.utils.AppIconLoadListener;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OutlineProvider;

/**
 * VM第三方应用卡片
 */
public class VmMirrorAppCard extends IVmMirrorCard {
    private static final String TAG = "VmMirrorAppCard";

    private TextView appNameText;
    private ImageView appIcon;
    private ConstraintLayout blockLayout;
    /**
     * Current app entry, null until setAppInfo; while null, getRecordedString reports "blank" and
     * getPackageName returns null.
     */
    protected VMBridge.InstallAppInfo appInfo;

    public VmMirrorAppCard(Context context) {
        super(context);
    }

    /**
     * Does nothing unless the VM is supported. From an Activity context, with phone-only use
     * disallowed, it only shows a hint toast; if the VM is not running it shows the initializing
     * toast. Otherwise state 2 records the package and triggers MirrorVMCard's top click. State 1,
     * or any state while the helper's first import is in progress, shows the importing toast;
     * other states stay silent.
     */
    public static void openApp(Context context, VMBridge.InstallAppInfo appInfo) {
        if ( VMBridge.getImpl().supportVM()) {
            String tips = "";
            if (context instanceof Activity && !VMBridge.getImpl().isAllowUseVmPhoneOnly()) {
                tips = "请投屏后使用此功能";
                MToast.show(tips);
            } else {
                if (!VMBridge.getImpl().isRunning()) {
                    tips = MainApplication.getInstance().getString(R.string.vm_initializing);
                    MToast.show(tips);
                } else {
                    L.d(TAG, "appInfo.vmInstallState == " + appInfo.vmInstallState);
                    if (appInfo.vmInstallState == 2) {
                        MirrorVMCard.setToClickApp(appInfo.packageName);
                        MirrorVMCard.topClick();
                    } else if (appInfo.vmInstallState == 1
                            || VmMirrorAppHelper.getInstance().ismFirstImportingApp()) {
                        tips = MainApplication.getInstance().getString(R.string.vm_app_importing);
                        MToast.show(tips);
                    }
                }
            }
        }
    }

    public VMBridge.InstallAppInfo getAppInfo() {
        return appInfo;
    }

    @Override
    public IHomeType getCardType() {
        return IHomeType.APP;
    }

    @Override
    public String getRecordedString() {
        return null != appInfo ? appInfo.packageName : "blank";
    }

    @Override
    public String getPackageName() {
        return null != appInfo ? appInfo.packageName : null;
    }

    @Override
    public void onClickBlock() {
        super.onClickBlock();

        // Checks run in priority order: a pending ADB guide wins over a missing ROM. Only when
        // neither applies is the app opened and the click reported with this view's path plus the
        // package name.
        if (AdbGuideManager.getInstance().getNeedShowAdbGuide()) {
            LayerManager.get().replaceAll(new AdbGuideLayer());
        } else if (VmFlowManager.getInstance().isRomNotDownloaded()) {
            LayerManager.get().replaceAll(new VmLoadingLayer());
        } else {
            openApp(getContext(), appInfo);
            L.d(TAG, String.format("third app:%s click", appInfo.packageName));
            MobclickAgent.onAction(NewMotion.GLOBAL_CLICK, OnSingleClickListener.getViewPath(this) + appInfo.packageName);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The layout is picked once from IVmMirrorCard.isLand(); the three views looked up below
        // come from whichever layout was inflated.
        if (IVmMirrorCard.isLand()) {
            inflate(getContext(), R.layout.vm_mirror_app_card_land, this);
        }else {
            inflate(getContext(), R.layout.vm_mirror_app_card_port, this);
        }
        blockLayout = findViewById(R.id.layout_block);
        appNameText = findViewById(R.id.tv_app);
        appIcon = findViewById(R.id.iv_app);
        OutlineProvider.clipRoundRect(appIcon, R.dimen.r_2);
        OutlineProvider.clipRoundRect(appNameText, R.dimen.r_3);
        blockLayout.setOnClickListener((OnClickListener) v -> onClickBlock());
        // Applies the current theme at once so the name color is right before any theme event; it
        // needs appNameText, so it runs after the lookups.
        onThemeChanged(ThemeManager.get().getTheme());
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        appNameText.setTextColor(theme.color(R.color.c_t1));
    }

    public void setAppInfo(VMBridge.InstallAppInfo newAppInfo) {
        this.appInfo = newAppInfo;
        L.d(TAG, "appInfo = " + newAppInfo);
        // The runnable reads the captured newAppInfo rather than the field, so posted updates
        // apply in call order and the last call wins.
        blockLayout.post(new Runnable() {
            @Override
            public void run() {
                if (appNameText != null) {
                    // State 1 replaces the name with the importing label; every other state shows
                    // appName.
                    if (newAppInfo.vmInstallState == 1) {
                        appNameText.setText(getResources().getString(R.string.vm_app_importing2));
                    } else {
                        appNameText.setText(newAppInfo.appName);
                    }
                }
                if (appIcon != null) {
                    // Any state other than 2 gets a flat color placeholder; only state 2 asks the
                    // icon cache for the package's bitmap, passing iconPath, and the listener
                    // shows whatever bitmap comes back.
                    if (newAppInfo.vmInstallState != 2) {
                        appIcon.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.white_0_8)));
                    } else {
                        //获取第三方应用图标
                        AppIconCacheContainer.getInstance().getLocalAppIconWithBitmap(getContext(), newAppInfo.packageName,new AppIconLoadListener() {
                            @Override
                            public void onAppIconLoad(Bitmap bitmap) {
                                appIcon.setImageBitmap(bitmap);
                            }
                        }, true, newAppInfo.iconPath);
                    }
                }
            }
        });
    }

    @Override
    public String toString() {
        return "VmMirrorAppCard{" +
                "appInfo=" + appInfo +
                '}';
    }
}
