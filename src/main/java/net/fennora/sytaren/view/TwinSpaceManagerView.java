/*
 * Shows the apps available to a virtual machine as paged icon grids, labelling and badging each
 * icon by its vmInstallState; tapping an icon installs, uninstalls, downloads, pauses or resumes
 * it. The app list comes from VmMirrorAppHelper and is sorted by TwinSpaceMoreAppUtils. It is
 * split into pages only once the view knows its grid size, and PageAdapter then builds one
 * GridPageView per page, each backed by an ItemAdapter. Status and download callbacks either
 * rebuild every page or rebind a single item in place through refreshItem. A loading view covers
 * the grid while the VM has not finished booting or is updating, and the listeners registered here
 * are removed on detach.
 */
package net.fennora.sytaren.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.ec.twinspace.TwinSpaceLoadingView;
import net.fennora.sytaren.ec.twinspace.TwinSpaceMoreAppUtils;
import net.fennora.sytaren.mirror.PalaceGridItemTwinSpaceUpdate;
import net.fennora.sytaren.mirror.vm.VmAppListStatusCallback;
import net.fennora.sytaren.mirror.vm.VmFlowManager;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.inter.InstallPackageAction;
import net.fennora.sytaren.thirdapp.receiver.InstallAppBroadcastReceiver;
import net.fennora.sytaren.utils.AppIconCacheContainer;
import net.fennora.sytaren.utils.AppIconLoadListener;
import net.fennora.sytaren.utils.AppInfoUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.custom.home.palace_grid.PalaceGridUtil;

@Deprecated
public class TwinSpaceManagerView extends ConstraintLayout implements OnThemeChangedListener {

    private static final String TAG = "TwinSpaceManagerView";

    /**
     * Kept from the constructor and used for string lookups and for creating the loading view
     * inside callbacks.
     */
    Context context;

    private final ManagerAppLayout appLayout;

    private final PalaceGridIndicatorView indicatorView;

    /**
     * Stays null until the first debounced size calculation in onSizeChanged. While it is null,
     * notifyPages builds no pages and refreshItem does nothing.
     */
    private ManagerAppLayout.PageInfo pageInfo;

    private final OnPageChangeAdapter pageChangeAdapter;

    /**
     * Sorted list that is the source of truth for the grid. It is replaced in initData and
     * reordered in place by the install and uninstall callbacks. Its order must match the order of
     * pageList, because refreshItem turns an index in this list into a page and slot.
     */
    private List<VMBridge.InstallAppInfo> appList = new ArrayList<>();

    /**
     * Derived from appList by convertPageList and read by both adapters. It is cleared and
     * refilled in place, so the adapters always see the latest split.
     */
    private final List<List<VMBridge.InstallAppInfo>> pageList = new ArrayList<>();

    private final PageAdapter pageAdapter;

    /**
     * Bound to the main looper so the delayed page recalculation in onSizeChanged runs on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final VmAppListStatusCallback appListStatusCallback = new VmAppListStatusCallback() {
        @Override
        public void onUnInstallAppStatusChanged(List<VMBridge.InstallAppInfo> appInfos, VMBridge.InstallAppInfo info, int installStatus) {
            L.d(TAG, "onUnInstallAppStatusChanged: appInfos.size()=" + appInfos.size() + " installStatus=" + installStatus + " ," + info);
            // 2: 成功, 3: 失败
            if (installStatus == 2) {
                // State 2 shows the delete badge (see updateAppStatus). After a successful
                // uninstall it is reset to 0, the state that shows the install badge, before the
                // list is re-sorted.
                if (info.vmInstallState == 2)
                    info.vmInstallState = 0;
                TwinSpaceMoreAppUtils.sortAppsWithAppUninstalled(appList, info);
                notifyPages();
                return;
            } else if (installStatus == 3) {
                MToast.show(getContext(), info.appName + getContext().getString(R.string.vm_app_uninstall_failed));
            }
            // Reached for failure and for any intermediate status; the failure toast has already
            // been shown by this point.
            refreshItem(TwinSpaceManagerView.this, info);
        }

        @Override
        public void onInstallAppStatusChanged(List<VMBridge.InstallAppInfo> appInfos, VMBridge.InstallAppInfo info, int installStatus) {
            L.d(TAG, "onInstallAppStatusChanged: appInfos.size()=" + appInfos.size() + " installStatus=" + installStatus + " ," + info);
            // Mirrors the uninstall path. Success re-sorts and rebuilds all pages, while failure
            // (3) toasts and then rebinds the item, like any other status.
            if (installStatus == 2) {
                TwinSpaceMoreAppUtils.sortAppsWithAppInstalled(appList, info);
                notifyPages();
                return;
            } else if (installStatus == 3) {
                MToast.show(getContext(), info.appName + getContext().getString(R.string.vm_app_install_failed));
            }
            refreshItem(TwinSpaceManagerView.this, info);
        }

        @Override
        public void onVmPowerOn(List<VMBridge.InstallAppInfo> appInfos) {
            L.d(TAG, "onVmPowerOn: appList.size()=" + appInfos.size());
            for (VMBridge.InstallAppInfo appInfo : appInfos) {
                L.d(TAG, "appInfo" + appInfo);
            }
            // The VM is now usable, so the list is loaded and the data listeners are registered
            // before the loading cover is removed. The appInfos passed in are only logged, because
            // initData reads the list again from VmMirrorAppHelper.
            initData();
            if (loadingView != null) {
                removeView(loadingView);
                loadingView = null;
            }
        }


        @Override
        public void onVmPowerOff(List<VMBridge.InstallAppInfo> appInfos) {
            L.d(TAG, "onVmPowerOff");
            // The null check stops a repeated power-off from stacking a second loading view.
            if (loadingView == null) {
                loadingView = new TwinSpaceLoadingView(context);
                addView(loadingView);
            }
        }

        @Override
        public void onReceiveChannel(List<VMBridge.InstallAppInfo> appInfos) {
            L.d(TAG, "onReceiveChannel:" + appInfos.size());
            for (VMBridge.InstallAppInfo appInfo : appInfos) {
                L.d(TAG, "appInfo" + appInfo);
            }
            for (VMBridge.InstallAppInfo appInfo : appInfos) {
                L.d("onReceiveChannel:", appInfo.appName + " " + appInfo.vmInstallState);
            }
        }
    };

    private VMBridge.VmAppDownloadListener downloadListener = new VMBridge.VmAppDownloadListener() {
        @Override
        public void onAppDownloadError(VMBridge.InstallAppInfo info, Throwable throwable) {
            L.d(TAG, "onAppDownloadError: " + info);
            refreshItem(TwinSpaceManagerView.this, info);
            // Error message choice: with no open network a generic network toast is shown,
            // otherwise the app name is prefixed to the download-error text.
            if (!NetUtils.isOpenNetWork(getContext())) {
                MToast.show(R.string.stander_network_avoid);
            } else {
                MToast.show(getContext(), info.appName + getResources().getString(R.string.down_load_error));
            }
        }

        // Pause and progress both rebind the item so its title and progress number follow the
        // latest state. Begin and success only log.
        @Override
        public void onAppDownloadPaused(VMBridge.InstallAppInfo info, int progress) {
            L.d(TAG, "onAppDownloadPaused: " + info);
            refreshItem(TwinSpaceManagerView.this, info);
        }

        @Override
        public void onAppDownloadBegin(VMBridge.InstallAppInfo info) {
            L.d(TAG, "onAppDownloadBegin: " + info);
        }

        @Override
        public void onAppDownloadProgress(VMBridge.InstallAppInfo info, int progress) {
            L.d(TAG, "onAppDownloadProgress: " + info);
            refreshItem(TwinSpaceManagerView.this, info);
        }

        @Override
        public void onAppDownloadSuccess(VMBridge.InstallAppInfo info) {
            L.d(TAG, "onAppDownloadSuccess: " + info);
        }
    };

    /**
     * Registered with InstallAppBroadcastReceiver in initData. Its callbacks only log, so
     * host-side package changes do not alter the grid.
     */
    private final InstallPackageAction installPackageAction = new InstallPackageAction() {
        @Override
        public int getInstallActionOrder() {
            return 0;
        }

        @Override
        public void onPackageAdd(AppInfo appInfo) {
            L.d(TAG, ">>onPackageAdd() appInfo:" + appInfo);
        }

        @Override
        public void onPackageRemove(AppInfo appInfo) {
            L.d(TAG, ">>onPackageRemove() appInfo:" + appInfo);
        }
    };

    /**
     * Static, with the view passed in explicitly, so the anonymous listeners can share it. It
     * copies the new state into the matching appList entry and rebinds that entry's cell when its
     * page is the one on screen.
     */
    private static void refreshItem(TwinSpaceManagerView managerView, VMBridge.InstallAppInfo info) {
        L.d(TAG, "updateItems: " + info);
        // Without page geometry there is no way to map a list index to a page, so nothing is
        // updated.
        if (managerView.pageInfo == null) {
            return;
        }
        for (int i = 0; i < managerView.appList.size(); i++) {
            VMBridge.InstallAppInfo appInfo = managerView.appList.get(i);
            // Matches by package name and stops at the first hit, so when a package appears twice
            // only the earlier entry is updated.
            if (appInfo.packageName.equals(info.packageName)) {
                appInfo.vmInstallState = info.vmInstallState;
                int pageItemCount = managerView.pageInfo.rowCount * managerView.pageInfo.colCount;
                // Index to grid coordinates. With 2 rows and 4 columns there are 8 slots per page,
                // so index 13 maps to page 1 (13 / 8) and slot 5 (13 % 8).
                int page = i / pageItemCount;
                int position = i % pageItemCount;
                L.d(TAG, "updateItem: index = " + i + "  x*y = " + (managerView.pageInfo.rowCount * managerView.pageInfo.colCount));
                L.d(TAG, "updateItem: index = " + i + "  item = " + page + "  position = " + position);
                // PageAdapter ignores this call unless page equals the page currently shown. Other
                // pages pick up the state copied above when they are next instantiated.
                managerView.pageAdapter.notifyItemChanged(page, position);
                break;
            }
        }
    }

    public TwinSpaceManagerView(Context context) {
        this(context, null);
    }

    public TwinSpaceManagerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwinSpaceManagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(context, R.layout.view_twin_space_manager, this);
        appLayout = findViewById(R.id.manager_app_layout);
        indicatorView = findViewById(R.id.indicator_view);
        // Together with the page-change listener below, this keeps indicator and pager in sync
        // both ways: tapping an indicator moves the pager, and swiping moves the indicator.
        indicatorView.setOnSelectedIndexChanged(appLayout::setCurrentItem);
        pageChangeAdapter = new OnPageChangeAdapter() {
            @Override
            public void onPageSelected(int position) {
                indicatorView.onPageSelected(position);
            }
        };
        appLayout.addOnPageChangeListener(pageChangeAdapter);
        pageAdapter = new PageAdapter();
        appLayout.setAdapter(pageAdapter);
        // Registered before the loading check so the power-on callback can later fill the grid
        // even when the VM is not ready yet.
        VmMirrorAppHelper.getInstance().registerVmAppListStatusCallback(appListStatusCallback);
        if (needsVmSetup()) {
            loadingView = new TwinSpaceLoadingView(context);
            addView(loadingView);
        } else {
            initData();
        }

        // An Activity context means the view is hosted directly in UI; this is one of the two
        // conditions that allow starting the VM below.
        boolean isUIContext = getContext() instanceof Activity;

        // The VM is started only when it is supported, allowed for this context or by config, has
        // its ROM installed, and is neither running nor already launching, so it is never started
        // twice.
        if (VMBridge.getImpl().supportVM() && (Config.onlyStartupVmWhenShowIn() || isUIContext) &&
                VmFlowManager.getInstance().isRomInstalled() && !VMBridge.getImpl().isRunning() &&
                !VMBridge.getImpl().isLaunching()) {
            L.d(TAG, "TwinSpaceManagerView: start VM");
            VmFlowManager.getInstance().startVMWithLastSize();
        }
    }

    /**
     * Called from the constructor when the VM is ready, and from onVmPowerOn otherwise. Each call
     * reloads the list and registers the download and package listeners again.
     */
    private void initData() {
        L.d(TAG, "initDataAndRegistListeners");
        List<VMBridge.InstallAppInfo> sourceList = VmMirrorAppHelper.getInstance().getVmAppList();
        L.d(TAG, "initDataAndRegistListeners 列表原始值 list：" + sourceList);
        this.appList = TwinSpaceMoreAppUtils.sortApps(sourceList);
        notifyPages();
        VmMirrorAppHelper.getInstance().registerDownloadVmAppListener(downloadListener);
        InstallAppBroadcastReceiver.registInstallPackageListener(installPackageAction);
    }


    private void notifyPages() {
        L.d(TAG, String.format("notifyPage() appInfoList:%s, mPageInfo:%s",
                appList.size(), pageInfo));
        // An empty list returns before pageList is touched, so pages already built stay on screen.
        if (appList.size() <= 0) return;
        if (pageInfo != null) {
            List<List<VMBridge.InstallAppInfo>> lists =
                    appLayout.convertPageList(appList, pageInfo.colCount, pageInfo.rowCount);
            L.d(TAG, String.format("notifyPage() pageList.size=:%s", lists.size()));
            pageList.clear();
            pageList.addAll(lists);
            // Indicators are rebuilt for the new page count while the pager's current item is
            // kept. notifyDataSetChanged then recreates every page because getItemPosition returns
            // POSITION_NONE.
            indicatorView.createIndicators(pageList.size(), appLayout.getCurrentItem());
            pageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 是否需要显示加载界面（虚拟机未启动完成或正在更新）
     *
     * @return 是否需要显示加载界面
     */
    private boolean needsVmSetup() {
        boolean isBootCompleted = VmFlowManager.getInstance().isBootCompleted();
        boolean isVmUpdate = PalaceGridItemTwinSpaceUpdate.isVmUpdate();
        L.d(TAG, "isBootCompleted:" + isBootCompleted + " isVmUpdate:" + isVmUpdate);
        return !isBootCompleted || isVmUpdate;
    }

    /**
     * Used for states 5 (download) and 9 (resume). When bit 14 of type is set, the app is sent to
     * a market or browser after the screen and foreground checks. Otherwise it is downloaded
     * through VmMirrorAppHelper.
     */
    void startInstall(VMBridge.InstallAppInfo info) {

        if ((info.type & 1 << 14) == 1 << 14) {
            boolean appStart = ActivityStackManager.getInstance().isAppStarted();
            String warnings = null;
            // A screen that is off or locked is checked first, so its warning takes precedence
            // over the not-in-foreground one. Both warnings apply only when white apps may be sent
            // to a market.
            if (ScreenBrightnessUtils.isScreenOffOrLocked() && KeyConfig.sdkConfig().isSupportWhiteAppToMarket()) {
                warnings = String.format(context.getString(R.string.unlock_phone_and_open_app), AppInfoUtil.getSelfAppName(context));
            } else if (!appStart && KeyConfig.sdkConfig().isSupportWhiteAppToMarket()) {
                warnings = String.format(context.getString(R.string.please_keep_app_open), AppInfoUtil.getSelfAppName(context));
            }
            if (warnings != null) {
                MToast.show(getContext(), warnings);
                return;
            }
            installAppByMarker(info);
        } else {
            L.d(TAG, "appName: " + info.appName + " downloadPath: " + info.downloadPath);
            VmMirrorAppHelper.getInstance().installAppByDownload(info);
        }
    }

    /**
     * Maps vmInstallState to badge, title, icon selection and progress visibility. A state not
     * handled here leaves the holder as it was last bound, which matters because views are
     * recycled.
     */
    public void updateAppStatus(ViewHolder holder, VMBridge.InstallAppInfo appInfo) {
        L.d(TAG, "updateAppAction: " + appInfo);
        if (appInfo == null) return;
        int installState = appInfo.vmInstallState;
        if (0 == installState) {
            holder.statusImage.setVisibility(View.VISIBLE);
            holder.statusImage.setImageResource(R.drawable.theme_ivi_third_ic_install);
            holder.titleText.setText(appInfo.appName);
            holder.icon.setSelected(false);
            holder.progressText.setVisibility(View.GONE);
        } else if (1 == installState) {
            // States 1 and 6 choose between import and update wording, depending on whether the VM
            // already reports an installed path for the package.
            if (TextUtils.isEmpty(VMBridge.getImpl().getInstalledAppPath(appInfo.packageName))) {
                holder.titleText.setText(R.string.vm_app_manager_importing_);
            } else {
                holder.titleText.setText(R.string.vm_app_manager_updating_);
            }
            holder.statusImage.setVisibility(View.GONE);
            holder.icon.setSelected(true);
        } else if (2 == installState) {
            holder.statusImage.setVisibility(View.VISIBLE);
            holder.statusImage.setImageResource(R.drawable.theme_ivi_third_ic_delete);
            holder.titleText.setText(appInfo.appName);
            holder.icon.setSelected(false);
            holder.progressText.setVisibility(View.GONE);
        } else if (3 == installState) {
            holder.statusImage.setVisibility(View.GONE);
            holder.titleText.setText(R.string.vm_app_manager_exporting_);
            holder.icon.setSelected(true);
            holder.progressText.setVisibility(View.GONE);
        } else if (6 == installState) {
            holder.statusImage.setVisibility(View.GONE);
            if (TextUtils.isEmpty(VMBridge.getImpl().getInstalledAppPath(appInfo.packageName))) {
                holder.titleText.setText(R.string.vm_app_manager_to_import_);
            } else {
                holder.titleText.setText(R.string.vm_app_manager_to_update_);
            }
            holder.icon.setSelected(true);
            holder.progressText.setVisibility(View.GONE);
        } else if (4 == installState) {
            holder.statusImage.setVisibility(View.GONE);
            holder.titleText.setText(R.string.vm_app_manager_has_update);
            holder.icon.setSelected(false);
            holder.progressText.setVisibility(View.GONE);
        } else if (7 == installState) {
            holder.statusImage.setVisibility(View.VISIBLE);
            if (VmMirrorAppHelper.getInstance().isToUnInstall(appInfo.packageName)) {
                holder.statusImage.setVisibility(View.GONE);
                holder.titleText.setText(R.string.vm_app_manager_to_export_);
                holder.icon.setSelected(true);
                holder.progressText.setVisibility(View.GONE);
            }
        } else if (8 == installState) {
            holder.statusImage.setVisibility(View.GONE);
            holder.titleText.setText(R.string.vm_app_manager_downloading_);
            holder.icon.setSelected(true);
            holder.progressText.setVisibility(View.VISIBLE);

            // Progress is read from the helper rather than from appInfo, then shown as a bare
            // number.
            int progress = VmMirrorAppHelper.getInstance().getDownloadVmAppProgress(appInfo);
            holder.progressText.setText(String.valueOf(progress));
        } else if (5 == installState) {
            holder.statusImage.setVisibility(View.VISIBLE);
            holder.statusImage.setImageResource(R.drawable.theme_ivi_third_ic_download);
            holder.titleText.setText(appInfo.appName);
            holder.icon.setSelected(false);
            holder.progressText.setVisibility(View.GONE);
        } else if (9 == installState) {
            holder.statusImage.setVisibility(View.GONE);
            holder.titleText.setText(R.string.vm_app_manager_download_paused_);
            holder.icon.setSelected(true);
            // INVISIBLE rather than GONE keeps the progress text's space in the layout while
            // paused.
            holder.progressText.setVisibility(View.INVISIBLE);

            int progress = VmMirrorAppHelper.getInstance().getDownloadVmAppProgress(appInfo);
            holder.progressText.setText(String.valueOf(progress));
        }
    }

    /**
     * Does nothing unless bit 14 of type is set. Apps on the VM white list get an explanatory
     * dialog instead of a market redirect, when white apps may not go to a market or the build is
     * neutral.
     */
    public void installAppByMarker(VMBridge.InstallAppInfo appInfo) {
        L.d(TAG, "installAppByMarker: " + appInfo);
        if ((appInfo.type & 1 << 14) == 1 << 14) {
            boolean isInWhiteList = false;
            for (VMBridge.VmAppLimitInfo limitInfo : VMBridge.getImpl().getVmLimitWhiteList()) {
                String whiteAppName = limitInfo.appName;
                L.d(TAG, "whitelist app:" + whiteAppName);

                if (limitInfo.packageName.equals(appInfo.packageName)) {
                    // A package match alone is not enough: white apps that may go to a market fall
                    // through to the market and browser attempts below.
                    if (!KeyConfig.sdkConfig().isSupportWhiteAppToMarket() || Config.isNeutral()) {
                        isInWhiteList = true;
                        break;
                    }
                }
            }
            if (isInWhiteList) {
                MirrorStandardDialog dialog = DialogFactory.createDialog(MirrorStandardDialog.class);
                if (dialog != null) {
                    dialog.setTitle(null);
                    dialog.setContent(context.getString(R.string.down_app_name, appInfo.appName.isEmpty() ? "" : appInfo.appName));
                    dialog.setCenterEnterText(R.string.i_know);
                    dialog.setActionListener(new StandardDialog.OnActionListener() {
                        @Override
                        public void onEnterClick() {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                return;
            }


            // Fallback order: app market first, then the app's official web page in a browser,
            // then a failure toast if neither could be opened.
            if (VmMirrorAppHelper.getInstance().installByMarker(appInfo.packageName, appInfo.appName)) {
                MToast.show(getContext(), getContext().getString(R.string.vm_app_manager_download_goto_market_toast));
            } else if (VmMirrorAppHelper.getInstance().installByBrowser(appInfo.officialWeb)) {
                MToast.show(getContext(), getContext().getString(R.string.vm_app_manager_download_goto_browser_toast));
            } else {
                MToast.show(getContext(), getContext().getString(R.string.vm_app_manager_download_failed));
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void onDestroy() {

    }

    /**
     * Non-null exactly while the loading cover is attached; both VM power callbacks use the null
     * check to add or remove it only once.
     */
    private TwinSpaceLoadingView loadingView;

    @Override
    protected void onDetachedFromWindow() {
        // Undoes every registration made in the constructor and initData, so the singletons stop
        // calling back into a detached view.
        appLayout.removeOnPageChangeListener(pageChangeAdapter);
        VmMirrorAppHelper.getInstance().unRegisterDownloadVmAppListener(downloadListener);
        VmMirrorAppHelper.getInstance().unregisterVmAppListStatusCallback(appListStatusCallback);
        InstallAppBroadcastReceiver.unRegistInstallPackageListener(installPackageAction);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Debounces bursts of size changes: each change cancels the pending task and schedules a
        // new one 60 ms later, so only the last size is measured.
        final int delay = 60;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            ManagerAppLayout.PageInfo pageInfo = appLayout.calculatePageInfo();
            // Compared by identity, so any newly returned PageInfo object causes a full page
            // rebuild, even with equal values.
            if (pageInfo != this.pageInfo) {
                L.d(TAG, String.format("onSizeChanged() pageInfo:%s, mPageInfo:%s",
                        pageInfo, this.pageInfo));
                this.pageInfo = pageInfo;
                notifyPages();
            }
        }, delay);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        indicatorView.onThemeChanged(theme);
        if (null != loadingView) loadingView.onThemeChanged(theme);
    }

    /**
     * Binds the cells of one grid page. It reads pageList at pageIndex on every call, so the index
     * must stay within pageList.
     */
    private class ItemAdapter extends BaseAdapter {
        private final ShapeAppearanceModel shapeModel;
        /**
         * Public and mutable because setPrimaryItem overwrites it with the current page position.
         */
        public int pageIndex;

        public ItemAdapter(int pageIndex) {
            this.pageIndex = pageIndex;
            L.d(TAG, "ItemAdapter  pageIndex:" + pageIndex);
            int iconRadius = DimenUtil.getDimensionPixelSize(getContext(), R.dimen.r_2);
            shapeModel = new ShapeAppearanceModel.Builder()
                    .setAllCorners(CornerFamily.ROUNDED, iconRadius)
                    .build();
        }

        @Override
        public int getCount() {
            return pageList.get(pageIndex).size();
        }

        @Override
        public Object getItem(int position) {
            return pageList.get(pageIndex).get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            L.d(TAG, "ItemAdapter  getView: this.pageIndex = " +
                    ItemAdapter.this.pageIndex + " position = " + position);
            ViewHolder viewHolder;
            // Standard holder reuse: a cell is inflated and its views are looked up once, then the
            // holder is read back from the tag when the view is recycled.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_item_manager_twin_space_app, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.icon = convertView.findViewById(R.id.iv_icon);
                viewHolder.subscript = convertView.findViewById(R.id.iv_subscript);
                viewHolder.progressText = convertView.findViewById(R.id.tv_progress);
                viewHolder.statusImage = convertView.findViewById(R.id.iv_status);
                viewHolder.clickArea = convertView.findViewById(R.id.v_click);
                viewHolder.titleText = convertView.findViewById(R.id.tv_title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final VMBridge.InstallAppInfo info = pageList.get(pageIndex).get(position);
            viewHolder.titleText.setText(info.appName);
            // The title colour and badge background are read from the theme each time the view
            // binds, which is how cells follow theme changes.
            viewHolder.titleText.setTextColor(ThemeManager.get().getTheme().color(R.color.c_t1));
            viewHolder.icon.setShapeAppearanceModel(shapeModel);
            viewHolder.icon.setImageTintList(PalaceGridUtil.getImageTintList(getResources()));
            viewHolder.icon.setImageTintMode(PorterDuff.Mode.SRC_ATOP);
            viewHolder.subscript.setShapeAppearanceModel(shapeModel);
            viewHolder.statusImage.setBackground(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_third_ic_select));
            // Icons come from the icon path through Glide when one is set. Otherwise the local
            // icon cache is asked by package name, and the bitmap is applied asynchronously in
            // either case.
            if (!TextUtils.isEmpty(info.iconPath)) {
                Glide.with(getContext()).asBitmap().load(info.iconPath).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        viewHolder.icon.setImageBitmap(resource);
                    }
                });
            } else {
                AppIconCacheContainer.getInstance().getLocalAppIconWithBitmap(getContext(), info.packageName, new AppIconLoadListener() {
                    @Override
                    public void onAppIconLoad(Bitmap appIcon) {
                        viewHolder.icon.setImageBitmap(appIcon);
                    }
                }, true, info.iconPath);
            }
            updateAppStatus(viewHolder, info);

            // Tap behaviour depends on the state at tap time. States 0 and 4 install, 2 asks to
            // uninstall, 5 and 9 go through startInstall, and 8 pauses. Any other state ignores
            // the tap.
            viewHolder.clickArea.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    L.d(TAG, "onClick: " + info);
                    int installState = info.vmInstallState;
                    if (0 == installState || 4 == installState) {
                        // The queue checks skip a tap when an install or uninstall for the package
                        // is already pending, so repeated taps do not queue duplicates.
                        if (!VmMirrorAppHelper.getInstance().isToInstall(info.packageName)) {
                            L.d(TAG, info.appName + " 安装");
                            VmMirrorAppHelper.getInstance().installApk(info.packageName);
                        }
                    } else if (2 == installState) {
                        if (!VmMirrorAppHelper.getInstance().isToUnInstall(info.packageName)) {
                            MirrorStandardDialog dialog = DialogFactory.createDialog(MirrorStandardDialog.class);
                            if (dialog != null) {
                                dialog.setTitle(null);
                                dialog.setContent("确认卸载此应用？");
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.setEnterText(R.string.vm_app_manager_uninstall);
                                dialog.setActionListener(new MirrorStandardDialog.OnActionListener() {
                                    @Override
                                    public void onEnterClick() {
                                        L.d(TAG, info.appName + " 卸载");
                                        VmMirrorAppHelper.getInstance().unInstallApk(info.packageName);
                                    }
                                });
                                dialog.show();
                            }
                            return;
                        }
                    } else if (5 == info.vmInstallState) {
                        startInstall(info);
                    } else if (8 == info.vmInstallState) {
                        L.d(TAG, info.appName + " 暂停下载");
                        VmMirrorAppHelper.getInstance().pauseDownloadVmApp(info);
                    } else if (9 == info.vmInstallState) {
                        L.d(TAG, info.appName + " 继续下载");
                        startInstall(info);
                    }
                }
            });
            return convertView;
        }

        /**
         * Rebinds one cell in place by passing its existing child view to getView as the recycled
         * view. If the grid has no child at that position, getView inflates a new view that is
         * never attached.
         */
        public void notifyItemChanged(int position, GridPageView mGridView) {
            L.d(TAG, "ItemAdapter  notifyItemChanged: position = " + position);
            final View view = mGridView.getChildAt(position);
            getView(position, view, mGridView);
        }
    }

    private static class ViewHolder {
        ShapeableImageView icon;
        ShapeableImageView subscript;
        TextView progressText;
        ImageView statusImage;
        View clickArea;
        TextView titleText;
    }

    private class PageAdapter extends PagerAdapter {

        private GridPageView gridPage;

        private int currentPage = 0;

        private ItemAdapter itemAdapter;

        private ArrayList<ItemAdapter> itemAdapters = new ArrayList<>();

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so a new
            // page split always takes effect.
            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            L.d(TAG, "PageAdapter  setPrimaryItem: " + position);
            super.setPrimaryItem(container, position, object);
            // Caches the visible page and its adapter; notifyItemChanged can only reach cells
            // through these two fields.
            gridPage = (GridPageView) object;
            currentPage = position;

            itemAdapter = itemAdapters.get(currentPage);
            itemAdapter.pageIndex = currentPage;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            L.d(TAG, "PageAdapter  instantiateItem position:" + position);
            // Geometry is applied only when pageInfo is known; the first pages are built after it
            // is set, because pageList stays empty until then.
            GridPageView gridPager = new GridPageView(container.getContext());
            if (pageInfo != null) {
                gridPager.setParams(pageInfo.colCount, pageInfo.rowCount,
                        pageInfo.horizontalSpace, pageInfo.verticalSpace);
            }
            itemAdapter = new ItemAdapter(position);
            gridPager.setAdapter(itemAdapter);
            // itemAdapters is indexed by page position; a rebuilt page replaces the adapter stored
            // at its position, and setPrimaryItem reads by position and then forces pageIndex back
            // to the current page.
            while (itemAdapters.size() <= position) {
                itemAdapters.add(null);
            }
            itemAdapters.set(position, itemAdapter);
            container.addView(gridPager, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return gridPager;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            L.d(TAG, "PageAdapter  destroyItem: position=" + position + ", object:" + object);
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pageList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public void notifyItemChanged(int item, int position) {
            L.d(TAG, "PageAdapter  notifyItemChanged: item=" + item +
                    " currentPage=" + currentPage + " position=" + position);
            // Only the page on screen is rebound. Updates to other pages reach the screen when
            // those pages are recreated.
            if (item != currentPage) {
                return;
            }
            itemAdapter.notifyItemChanged(position, gridPage);
        }
    }
}
