/*
 * Shows one VM app in a management list, with an action button whose label follows the app's
 * vmInstallState. setAppInfo stores the entry and callback, loads the icon on a worker thread and
 * refreshes the button through updateAppAction. updateAppAction first reconciles states 0 and 2
 * with whether the VM reports an installed path. Tapping the button runs onClickAction, which asks
 * the ICallback to install, uninstall (after a confirm dialog), download or pause, then refreshes
 * the label. onCreate must run first, because updateAppAction writes to actionText without a null
 * check.
 */
package net.fennora.sytaren.mirror.vm;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.view.IMirrorCard;
import net.fennora.sytaren.ec.EcManager;
import net.fennora.sytaren.ec.twinspace.TwinSpaceApp;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.thirdapp.R;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.OutlineProvider;

/**
 * VM第三方应用管理卡片
 */
public class VmMirrorAppManagerCard extends IMirrorCard {
    private static final String TAG = "VmMirrorAppManagerCard";
    /**
     * Shared by all cards and set only through setRatio, which keeps it at 1.8 or above.
     */
    private static float ratio;
    private ConstraintLayout blockLayout;
    private TextView appNameText;
    private ImageView appIcon;
    private TextView actionText;
    private VMBridge.InstallAppInfo appInfo;
    /**
     * Receives the button's actions; when it is null, a click only refreshes the label.
     */
    private ICallback callback;

    /**
     * Hooks that onClickAction calls; the card itself does not change vmInstallState for these
     * actions.
     */
    public interface ICallback {
        void installApk(VMBridge.InstallAppInfo appInfo);

        void unInstallApk(VMBridge.InstallAppInfo appInfo);

        void downloadApp(VMBridge.InstallAppInfo appInfo);

        void pauseDownloadApp(VMBridge.InstallAppInfo appInfo);
    }

    public VmMirrorAppManagerCard(Context context) {
        super(context);
    }

    public void updateAppAction() {
        L.d(TAG, "updateAppAction: " + appInfo);
        // Reconciliation: a state-0 entry for which the VM reports an installed path becomes 2,
        // and a state-2 entry with an empty path falls back to 0. Other states are left as they
        // are.
        if (null != appInfo) {
            if (appInfo.vmInstallState == 0) {
                if (!TextUtils.isEmpty(VMBridge.getImpl().getInstalledAppPath(appInfo.packageName))) {
                    appInfo.vmInstallState = 2;
                    L.d(TAG, "checkAppInstallState set install state to STATUS_INSTALL_ED");
                }
            } else if (2 == appInfo.vmInstallState) {
                if (TextUtils.isEmpty(VMBridge.getImpl().getInstalledAppPath(appInfo.packageName))) {
                    appInfo.vmInstallState = 0;
                    L.d(TAG, "checkAppInstallState set install state to STATUS_UNINSTALL_ED");
                }
            }

            // Labels: state 0 shows install and state 4 shows has-update, both in blue; every
            // other listed state uses white text. States 1 and 6 choose install or update wording
            // by whether the app already has an installed path, e.g. state 6 with an empty path
            // shows to_install. Values not listed leave the previous label untouched.
            int lastStatus = appInfo.vmInstallState;
            if (lastStatus == 0) {
                actionText.setText(R.string.vm_app_manager_install);
                actionText.setTextColor(getResources().getColor(R.color.blue));
            } else if (1 == lastStatus) {
                if (TextUtils.isEmpty(VMBridge.getImpl().getInstalledAppPath(appInfo.packageName))) {
                    actionText.setText(R.string.vm_app_manager_installing);
                } else {
                    actionText.setText(R.string.vm_app_manager_updating);
                }
                actionText.setTextColor(getResources().getColor(R.color.white));
            } else if (7 == lastStatus) {
                // State 7 gets a label only while the helper still lists the package for
                // uninstall; otherwise the method returns and the earlier label stays.
                if (!VmMirrorAppHelper.getInstance().isToUnInstall(appInfo.packageName)) {
                    return;
                }
                actionText.setText(R.string.vm_app_manager_to_uninstall);
                actionText.setTextColor(getResources().getColor(R.color.white));
            } else if (3 == lastStatus) {
                actionText.setText(R.string.vm_app_manager_uninstalling);
                actionText.setTextColor(getResources().getColor(R.color.white));
            } else {
                if (6 == lastStatus) {
                    if (TextUtils.isEmpty(VMBridge.getImpl().getInstalledAppPath(appInfo.packageName))) {
                        actionText.setText(R.string.vm_app_manager_to_install);
                    } else {
                        actionText.setText(R.string.vm_app_manager_to_update);
                    }
                    actionText.setTextColor(getResources().getColor(R.color.white));
                } else if (2 == lastStatus) {
                    actionText.setText(R.string.vm_app_manager_uninstall);
                    actionText.setTextColor(getResources().getColor(R.color.white));
                } else if (4 == lastStatus) {
                    actionText.setText(R.string.vm_app_manager_has_update);
                    actionText.setTextColor(getResources().getColor(R.color.blue));
                } else if (5 == lastStatus) {
                    actionText.setText(R.string.vm_app_manager_download);
                    actionText.setTextColor(getResources().getColor(R.color.white));
                } else if (8 == lastStatus) {
                    actionText.setText(R.string.vm_app_manager_downloading);
                    actionText.setTextColor(getResources().getColor(R.color.white));
                } else if (9 == lastStatus) {
                    actionText.setText(R.string.vm_app_manager_download_paused);
                    actionText.setTextColor(getResources().getColor(R.color.white));
                } else if (5 == lastStatus) {
                    actionText.setText(R.string.vm_app_manager_not_install_on_phone);
                    actionText.setTextColor(getResources().getColor(R.color.white));
                }
            }
        }
    }

    private void onClickAction() {
        L.d(TAG, "onClickAction: " + appInfo);
        if (null != appInfo) {
            // The install path is taken only when the state is 0 or 4 and the helper does not
            // already list the package for install. For example, state 4 not queued calls
            // installApk, while state 0 already queued falls into this branch and triggers no
            // callback.
            if ((appInfo.vmInstallState != 0 && 4 != appInfo.vmInstallState)
                    || VmMirrorAppHelper.getInstance().isToInstall(appInfo.packageName)) {
                // 卸载应用弹出弹窗
                if (2 == appInfo.vmInstallState && !VmMirrorAppHelper.getInstance().isToUnInstall(appInfo.packageName)) {
                    MirrorStandardDialog dialog = DialogFactory.createDialog(MirrorStandardDialog.class);
                    if (dialog != null) {
                        dialog.setTitle(null);
                        dialog.setContent("确认卸载此应用？");
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setEnterText(R.string.vm_app_manager_uninstall);
                        dialog.setActionListener(new MirrorStandardDialog.OnActionListener() {

                            @Override
                            public void onEnterClick() {
                                if (null != callback) {
                                    callback.unInstallApk(appInfo);
                                }
                            }
                        });
                        dialog.show();
                    }
                } else {
                    // States 5 and 9 (labelled paused) both call downloadApp, and 8 calls
                    // pauseDownloadApp. States 1, 3, 6, 7 and a queued state 2 trigger no
                    // callback.
                    if (5 == appInfo.vmInstallState) {
                        if (null != callback) {
                            callback.downloadApp(appInfo);
                        }
                    } else if (8 == appInfo.vmInstallState) {
                        if (null != callback) {
                            callback.pauseDownloadApp(appInfo);
                        }
                    } else if (9 == appInfo.vmInstallState) {
                        if (null != callback) {
                            callback.downloadApp(appInfo);
                        }
                    }

                }

            } else {
                if ((null != callback)) {
                    callback.installApk(appInfo);
                }
            }
            // Refreshes the label at once, so any state change the callback made synchronously is
            // shown.
            updateAppAction();
        }
    }

    public static void setRatio(float ratio) {
        // Clamps to a minimum of 1.8: 2.1 is kept, while 1.5 or 1.8 store 1.8. The log prints both
        // the requested and the stored value.
        if (ratio > 1.8) {
            VmMirrorAppManagerCard.ratio = ratio;
        } else {
            VmMirrorAppManagerCard.ratio = 1.8f;
        }
        L.d(TAG, "setRatio: ratio=" + ratio + " ,mRatio=" + VmMirrorAppManagerCard.ratio);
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
    public void onCreate() {
        super.onCreate();
        int layoutId = R.layout.vm_mirror_app_manager_card;
        // The landscape layout is the default; the portrait variant is used only when the mirror
        // is not landscape.
        if (!OrientationManager.get().isMirrorLand()) {
            layoutId = R.layout.vm_mirror_app_manager_card_port;
        }
        inflate(getContext(), layoutId, VmMirrorAppManagerCard.this);
        ConstraintLayout cl = findViewById(R.id.layout_root);
        blockLayout = findViewById(R.id.layout_block);
        appIcon = findViewById(R.id.iv_app);
        appNameText = findViewById(R.id.tv_app);
        actionText = findViewById(R.id.tv_action);
        OutlineProvider.clipRoundRect(appIcon, R.dimen.r_2);
        OutlineProvider.clipRoundRect(blockLayout, R.dimen.r_3);
        OutlineProvider.clipRoundRect(actionText, R.dimen.r_3);

        // Only the action button gets a click listener in this card.
        actionText.setOnClickListener((OnClickListener) v -> onClickAction());
        onThemeChanged(ThemeManager.get().getTheme());
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
    }

    public void setAppInfo(VMBridge.InstallAppInfo newAppInfo, ICallback callback) {
        L.d(TAG, "setAppInfo: " + newAppInfo);
        this.appInfo = newAppInfo;
        this.callback = callback;
        // Name and icon are skipped while the views are not inflated, but updateAppAction below
        // still needs actionText.
        if (appNameText != null) {
            appNameText.setText(this.appInfo.appName);
        }
        if (appIcon != null) {
            // The icon lookup runs on a worker thread, and the result is posted back through
            // appIcon to the UI thread. A null bitmap from the twin-space manager falls back to
            // Glide loading iconPath.
            CBThreadPoolExecutor.runOnSubThread(() -> {
                Bitmap icon = EcManager.getTwinSpaceManager().getAppIcon(new TwinSpaceApp(newAppInfo));
                appIcon.post(() -> {
                    if (null != icon) {
                        appIcon.setImageBitmap(icon);
                    } else {
                        Glide.with(getContext()).load(newAppInfo.iconPath).into(appIcon);
                    }
                });
            });

        }
        updateAppAction();
    }


}
