/*
 * Relays app-list changes from the app-info manager and the package-install receiver to one
 * OnActionListener, filtered by whether third-party apps may be shown. onCreate stores the
 * caller's listener and registers three listeners: card reset, app notify and install package.
 * onDestroy unregisters those same field instances and clears the listener, so the two calls must
 * be paired on one helper. Insert and delete events pass through callbackOnInsertAppInfo and
 * callbackOnDeleteAppInfo. These forward only when the helper was built with
 * TYPE_SPLIT_MIRROR_MANAGER or when supportDisplayThirdApp holds for the stored context.
 */
package net.fennora.sytaren.mirror.presenter;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.List;

import net.fennora.sytaren.common.base.ConnectType;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.inter.OnCardResetListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ecsdk.DisplayService;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.inter.AppNotifyAction;
import net.fennora.sytaren.thirdapp.inter.InstallPackageAction;
import net.fennora.sytaren.thirdapp.present.AppInfoManager;
import net.fennora.sytaren.thirdapp.receiver.InstallAppBroadcastReceiver;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PageSetting;
import net.fennora.sytaren.utils.SpUtil;

public class PalaceGridThirdAppHelper {

    private static final String TAG = "PalaceGridThirdAppHelper";

    /**
     * Type value that makes the insert and delete callbacks forward regardless of
     * supportDisplayThirdApp; any other value, including the -1 default, leaves forwarding to that
     * check.
     */
    public static final int TYPE_SPLIT_MIRROR_MANAGER = 2;

    private final int type;

    private final Context context;

    /**
     * Set in onCreate and cleared in onDestroy; callbacks arriving outside that window are dropped
     * by the null checks below.
     */
    private OnActionListener actionListener;

    public PalaceGridThirdAppHelper(Context context) {
        // Uses -1 as the type, which never equals TYPE_SPLIT_MIRROR_MANAGER, so forwarding depends
        // only on the display-support check.
        this(context, -1);
    }

    public PalaceGridThirdAppHelper(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    /**
     * On any card reset, whatever the resetType, resends the page list using the application
     * instance rather than the helper's context.
     */
    private final OnCardResetListener cardResetListener = new OnCardResetListener() {
        @Override
        public void onResetCard(int resetType) {
            L.d(TAG, "onResetCard() resetType:" + resetType);
            DisplayService.sendPageList(MainApplication.getInstance());
        }
    };

    /**
     * Only the list-based insert and delete overloads reach the listener; the single-package,
     * move, login and clear callbacks only log.
     */
    private final AppNotifyAction appNotifyListener = new AppNotifyAction() {
        @Override
        public void onInsertAction(int appPosition, String packageName) {
            L.d(TAG, "onInsertAction() appPosition:" + appPosition + ", packageName:" + packageName);
        }

        @Override
        public void onInsertAction(int appPosition, List<AppInfo> appInfos) {
            L.d(TAG, "onInsertAction() appPosition:" + appPosition + ", appInfos:" + appInfos);
            callbackOnInsertAppInfo(appInfos);
        }

        @Override
        public void onDeleteAction(int appPosition, String packageName) {
            L.d(TAG, "onDeleteAction() appPosition:" + appPosition + ", packageName:" + packageName);
        }

        @Override
        public void onDeleteAction(int appPosition, List<AppInfo> appInfos) {
            L.d(TAG, "onDeleteAction() appPosition:" + appPosition + ", appInfos:" + appInfos);
            callbackOnDeleteAppInfo(appInfos);
        }

        @Override
        public void onMoveAction(int fromAppPosition, int endAppPosition) {
            L.d(TAG, "onMoveAction() fromAppPosition:" + fromAppPosition + ", endAppPosition:" + endAppPosition);
        }

        @Override
        public void onLoginAction(List<AppInfo> appInfoList) {
            L.d(TAG, "onLoginAction() appInfoList:" + appInfoList);
        }

        @Override
        public void onClearAction() {
            L.d(TAG, "onClearAction()");
        }
    };

    private final InstallPackageAction installPackageListener = new InstallPackageAction() {
        @Override
        public void onPackageAdd(AppInfo appInfo) {
            // Added packages are only logged; no insert is forwarded from here.
            L.d(TAG, "onPackageAdd() appInfo:" + appInfo);
        }

        @Override
        public void onPackageRemove(AppInfo appInfo) {
            L.d(TAG, "onPackageRemove() appInfo:" + appInfo);
            // A removed package is wrapped as a one-element list so it takes the same filtered
            // delete path as batch deletions, and the page list is resent afterwards even when the
            // filter drops the callback.
            callbackOnDeleteAppInfo(Collections.singletonList(appInfo));
            DisplayService.sendPageList(MainApplication.getInstance());
        }

        @Override
        public int getInstallActionOrder() {
            return 0;
        }
    };

    /**
     * Reads the connect type saved under KEY_RECORD_CONNECT_TYPE, defaulting to STANDARD's value
     * when nothing is stored, and reports whether it converts to NI.
     */
    public static boolean isNiConnectedRecord() {
        int connectType = SpUtil.getInt(MainApplication.getInstance(), "KEY_RECORD_CONNECT_TYPE", ConnectType.STANDARD.value());
        return ConnectType.convertType(connectType) == ConnectType.NI;
    }

    public static boolean supportDisplayThirdApp(Context context) {
        // An Activity context is passed as the in-car case; for example, a helper built with an
        // Activity needs an NI record, while one built with the application context does not.
        return supportDisplayThirdApp(context instanceof Activity);
    }

    /**
     * Checks run in order and the first failure returns false: the SDK third-app config,
     * supportThirdApp, car-side screen mirroring, then split-mirror support, which hides
     * third-party apps when present. Only after all of them pass does isInCar matter: true returns
     * the NI record result and false returns true.
     */
    public static boolean supportDisplayThirdApp(boolean isInCar) {
        if (!KeyConfig.sdkConfig().supportThirdApp()) {
            return false;
        }

        if (!supportThirdApp()) {
            return false;
        }

        if (!PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().supportScreenMirroring()) {
            return false;
        }

        // 支持分裂镜像时不显示三方应用
        if (SplitMirrorManager.getInstance().supportSplitMirror()) {
            return false;
        }

        boolean niConnectedRecord = isNiConnectedRecord();
        if (isInCar) {
            return niConnectedRecord;
        } else {
            return true;
        }
    }

    /**
     * True if either the car side reports third-party app support or the app-info manager does;
     * either one alone is enough.
     */
    public static boolean supportThirdApp() {
        return PXCService.getInstance(MainApplication.getInstance())
                .getPXCForCar().supportThirdPartyApp() ||
                AppInfoManager.getInstance().isSupportApp();
    }

    /**
     * The listener is stored first, then the three registrations follow; onDestroy undoes each one
     * with the same field instances.
     */
    public void onCreate(OnActionListener listener) {
        this.actionListener = listener;
        PageSetting.getInstance().addCardResetListener(cardResetListener);
        AppInfoManager.getInstance().addAppActions(appNotifyListener);
        InstallAppBroadcastReceiver.registInstallPackageListener(installPackageListener);
    }

    public void onDestroy() {
        this.actionListener = null;
        PageSetting.getInstance().removeCardResetListener(cardResetListener);
        AppInfoManager.getInstance().removeAppActions(appNotifyListener);
        InstallAppBroadcastReceiver.unRegistInstallPackageListener(installPackageListener);
    }

    private void callbackOnInsertAppInfo(List<AppInfo> appInfos) {
        // Support is re-evaluated on every event, so a change in config, connection or stored
        // connect type affects the next callback without re-creating the helper.
        boolean supportDisplayThirdApp = supportDisplayThirdApp(context);
        L.d(TAG, "callbackOnInsertAppInfo() type:" + type + ", supportDisplayThirdApp:" + supportDisplayThirdApp);
        // Example: a helper built with type 2 forwards even when split mirroring is supported,
        // while one built with the one-argument constructor forwards only if
        // supportDisplayThirdApp returns true.
        if (type == TYPE_SPLIT_MIRROR_MANAGER || supportDisplayThirdApp) {
            if (actionListener != null) {
                actionListener.onInsertAppInfo(appInfos);
            }
        }
    }

    private void callbackOnDeleteAppInfo(List<AppInfo> appInfos) {
        boolean supportDisplayThirdApp = supportDisplayThirdApp(context);
        L.d(TAG, "callbackOnDeleteAppInfo() type:" + type + ", supportDisplayThirdApp:" + supportDisplayThirdApp);
        // Same filter as the insert path, so inserts and deletes are always forwarded or dropped
        // together for a given state.
        if (type == TYPE_SPLIT_MIRROR_MANAGER || supportDisplayThirdApp) {
            if (actionListener != null) {
                actionListener.onDeleteAppInfo(appInfos);
            }
        }
    }

    /**
     * Receives filtered app-list changes: lists come straight from the app-info manager, or as a
     * single-element list for a removed package.
     */
    public interface OnActionListener {
        void onInsertAppInfo(List<AppInfo> appInfos);

        void onDeleteAppInfo(List<AppInfo> appInfos);
    }
}
