/*
 * Shows the apps of the twin-space virtual machine as a paged grid and lets the user install,
 * download, pause, resume or remove each one by tapping its tile. A worker thread fetches and
 * sorts the app list into appInfoList. notifyPage then splits that list into pages using the
 * column and row counts that the first layout pass stores in pageInfo. The main thread refills
 * pageList and notifies the pager adapter, which builds one GridPageView and ItemAdapter per page.
 * Install and uninstall callbacks update one app's vmInstallState and either redraw that tile
 * through notifyPageItem or re-sort the list. Theme changes recolor the background and rebuild the
 * pages.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.LayerTextTitleView;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.ec.twinspace.TwinSpaceMoreAppUtils;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.thirdapp.util.AppCommonUtils;
import net.fennora.sytaren.utils.AppIconCacheContainer;
import net.fennora.sytaren.utils.AppIconLoadListener;
import net.fennora.sytaren.utils.AppInfoUtil;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.custom.home.palace_grid.PalaceGridUtil;

/**
 * Registers itself as a theme listener only while attached to a window, so theme callbacks stop
 * after detach.
 */
public class TwinSpaceMoreAppView extends ConstraintLayout implements OnThemeChangedListener {

    /**
     * Kept in a field so the same instance can be removed from appLayout in onDetachedFromWindow.
     */
    private final OnPageChangeAdapter pageChangeListener;
    private final PageAdapter pageAdapter;
    /**
     * Holds the sorted apps in display order. It is read and written from worker threads and from
     * the main thread, which is why it is a synchronized wrapper. getAppList replaces the
     * reference rather than filling it, so code that needs a stable list copies the reference
     * first.
     */
    private List<VMBridge.InstallAppInfo> appInfoList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds one inner list per pager page. It is cleared and refilled only inside the main-thread
     * block of notifyPage, and every ItemAdapter indexes into it by its pageIndex.
     */
    private final List<List<VMBridge.InstallAppInfo>> pageList = new ArrayList<>();
    /**
     * Stays null until the first global layout computes it, and notifyPage and notifyPageItem do
     * nothing while it is null.
     */
    private ManagerAppLayout.PageInfo pageInfo;
    private final PalaceGridIndicatorView indicatorView;
    private final ManagerAppLayout appLayout;
    /**
     * Holds the remove-confirmation dialog from the last tap so onDestroy can dismiss it if it is
     * still showing.
     */
    private MirrorStandardDialog dialog;
    MirrorLoadingView loadingView;
    private ViewGroup rootView;
    private LayerTextTitleView titleView;
    Context context;

    /**
     * Pager adapter with one GridPageView per entry of pageList. It remembers the page that the
     * pager last made primary so single-tile refreshes can be applied only to the visible page.
     */
    private class PageAdapter extends PagerAdapter {

        /**
         * These three fields are refreshed in setPrimaryItem. notifyItemChanged relies on them to
         * reach the visible page's grid and adapter.
         */
        private int currentPage = 0;
        private ItemAdapter currentAdapter;
        private GridPageView gridPage;
        /**
         * Indexed by page position, one ItemAdapter per instantiated page, and also walked by
         * onThemeChanged.
         */
        private ArrayList<ItemAdapter> itemAdapters = new ArrayList<>();

        /**
         * Returning POSITION_NONE makes ViewPager treat every live page as gone on each
         * notifyDataSetChanged. As a result, a change in pageList or a theme switch destroys and
         * re-instantiates all visible pages instead of reusing them.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return pageList.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            L.d("TwinSpaceMoreAppView", "PageAdapter  instantiateItem position:" + position);
            // Grid spacing and size come from pageInfo. If pageInfo is still null, the page keeps
            // GridPageView's own defaults.
            GridPageView gridPage = new GridPageView(container.getContext());
            if (pageInfo != null) {
                gridPage.setParams(pageInfo.colCount, pageInfo.rowCount, pageInfo.horizontalSpace, pageInfo.verticalSpace);
            }
            // Also assigned in setPrimaryItem. This assignment only matters until the pager picks
            // its primary item.
            currentAdapter = new ItemAdapter(position);
            gridPage.setAdapter(currentAdapter);
            // Stored by position so setPrimaryItem can later look up the adapter for whichever
            // page becomes primary.
            itemAdapters.add(position, currentAdapter);

            // The grid itself is the key object returned to ViewPager, which matches the identity
            // check in isViewFromObject.
            container.addView(gridPage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return gridPage;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            L.d("TwinSpaceMoreAppView", "PageAdapter  destroyItem: position=" + position + ", object:" + object);
            container.removeView((View) object);
        }

        /**
         * ViewPager calls this when a page becomes the shown one. Recording the grid, the index
         * and the adapter here is what lets notifyItemChanged target the right page.
         */
        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            L.d("TwinSpaceMoreAppView", "PageAdapter  setPrimaryItem: " + position);
            super.setPrimaryItem(container, position, object);
            gridPage = (GridPageView) object;
            currentPage = position;
            currentAdapter = itemAdapters.get(position);
            // Keeps the adapter's page index in line with the position ViewPager reports, so
            // getCount and getView read the matching slice of pageList.
            currentAdapter.pageIndex = position;
        }

        /**
         * Rebinds a single tile in place. pageIndex and position come from the flat index that
         * notifyPageItem splits by the items per page.
         */
        public void notifyItemChanged(int pageIndex, int position) {
            L.d("TwinSpaceMoreAppView", "PageAdapter  notifyItemChanged: item=" + pageIndex + " currentPage=" + currentPage + " position=" + position);
            // Tiles on other pages are not touched here. They show the new state when their page
            // is next instantiated and getView binds it from appInfoList's shared objects.
            if (pageIndex != currentPage) {
                L.d("TwinSpaceMoreAppView", "notifyItemChanged: item != currentPage -> return");
                return;
            }
            currentAdapter.notifyItemChanged(position, gridPage);
        }

        /**
         * Passes the theme change to every adapter created so far, skipping null slots.
         */
        public void onThemeChanged() {
            for (int i = 0; i < itemAdapters.size(); i++) {
                ItemAdapter adapter = itemAdapters.get(i);
                if (adapter != null) {
                    adapter.onThemeChanged();
                }
            }
        }
    }

    /**
     * Rebuilds the page split from appInfoList and refreshes the pager and indicator. It is called
     * from the loading worker, from the first layout pass, after removals and from the sort
     * helper. Nothing happens until both the list has items and pageInfo is known, so whichever of
     * loading and layout finishes last triggers the first display.
     */
    public void notifyPage() {
        L.d("TwinSpaceMoreAppView", String.format("notifyPage() appInfoList:%s, mPageInfo:%s", appInfoList.size(), pageInfo));
        // With an empty list the loading view stays up and the old pages remain shown.
        if (appInfoList.size() > 0 && pageInfo != null) {
            // Hiding and stopping the loading animation is posted to the view's own thread because
            // this method can run on a worker thread.
            if (loadingView.getVisibility() == View.VISIBLE && loadingView != null) {
                loadingView.post(() -> {
                    loadingView.setVisibility(GONE);
                    loadingView.stop();
                });
            }
            // The split is computed on the calling thread into a new list. Only the swap into
            // pageList happens on the main thread below.
            final List<List<VMBridge.InstallAppInfo>> list = appLayout.convertPageList(appInfoList, pageInfo.colCount, pageInfo.rowCount);
            L.d("TwinSpaceMoreAppView", String.format("notifyPage() pageList.size=%s", list.size()));
            // pageList is refilled on the main thread right before the adapter is notified, so the
            // pager never reads new content ahead of notifyDataSetChanged.
            // The indicator and the pager adapter must be touched on the main thread because
            // notifyPage is also called from loadAppData's worker thread.
            CBThreadPoolExecutor.runOnMainThread(() -> {
                pageList.clear();
                pageList.addAll(list);
                indicatorView.createIndicators(pageList.size(), appLayout.getCurrentItem());
                pageAdapter.notifyDataSetChanged();
            });

        }
    }

    /**
     * Code-only constructor. It delegates with no attributes and style 0, so all setup lives in
     * the three-argument constructor.
     */
    public TwinSpaceMoreAppView(Context context) {
        this(context, null);
    }

    public TwinSpaceMoreAppView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Setup order matters here. The layout is inflated and child views are found before the
     * adapter is attached. Data loading starts only after the adapter exists, and page geometry is
     * measured on the first layout pass.
     */
    public TwinSpaceMoreAppView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        new Handler(Looper.getMainLooper());
        this.context= context;

        // Inflates into this ConstraintLayout itself, so the findViewById calls below search this
        // view's own children.
        inflate(context, R.layout.view_twin_space_more_app, this);
        loadingView = findViewById(R.id.mirrorLoadingView);
        rootView = findViewById(R.id.ll_root);
        titleView = findViewById(R.id.title_view);
        titleView.setTitle(AppCommonUtils.getMoreAppTitle());
        appLayout = findViewById(R.id.manager_app_layout);
        indicatorView = findViewById(R.id.indicator_view);
        // Only page selection is of interest. It moves the indicator's highlight to match the
        // pager.
        pageChangeListener = new OnPageChangeAdapter() {
            @Override
            public void onPageSelected(int position) {
                indicatorView.onPageSelected(position);
                L.d("TwinSpaceMoreAppView", "onPageSelected: position=" + position);
            }
        };
        appLayout.addOnPageChangeListener(pageChangeListener);
        // The adapter is attached before loadAppData starts, so notifyPage from the worker always
        // finds a pager adapter to notify.
        pageAdapter = new PageAdapter();
        appLayout.setAdapter(pageAdapter);
        // Loads asynchronously. The list may arrive before or after pageInfo exists, and
        // notifyPage covers both orders.
        loadAppData();
        // Page geometry depends on the measured size of appLayout, so it can only be computed once
        // layout has happened.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the page geometry is calculated only for the first layout,
                // not for every later layout pass.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ManagerAppLayout.PageInfo currentPageInfo = appLayout.calculatePageInfo();
                // A null result leaves pageInfo unset, and notifyPage keeps waiting. A new object
                // replaces pageInfo and redraws if data is already loaded.
                if (currentPageInfo != null && currentPageInfo != pageInfo) {
                    L.d("TwinSpaceMoreAppView", String.format("onSizeChanged() mAppInfoList.size()=%d, mPageInfo:%s", appInfoList.size(), pageInfo));
                    pageInfo = currentPageInfo;
                    if (appInfoList.size() > 0) {
                        notifyPage();
                    }
                }
            }
        });
    }

    /**
     * 推荐应用按序号升序排在前面，其余应用按名称升序并接续序号
     */
    private List<VMBridge.InstallAppInfo> sortAppList(List<VMBridge.InstallAppInfo> vmAppList) {
        // 把应用列表按照推荐应用和非推荐应用分开
        List<VMBridge.InstallAppInfo> appRecommendList = new ArrayList<>();
        // The non-recommended group is later given sort indexes that continue after the
        // recommended group.
        List<VMBridge.InstallAppInfo> appExperienceList = new ArrayList<>();
        for (VMBridge.InstallAppInfo installAppInfo : vmAppList) {
            // Only bit 0x80 of type decides the group. For example, a type of 0x81 goes to the
            // recommended list and 0x01 goes to the other list.
            if ((installAppInfo.type & 0x80) == 0x80) {
                appRecommendList.add(installAppInfo);
            } else {
                appExperienceList.add(installAppInfo);
            }
        }

        // Each group is sorted on its own before numbering, so the last recommended item holds the
        // starting point for the rest.
        TwinSpaceMoreAppUtils.sortAppsWithIndexAscending(appRecommendList);
        TwinSpaceMoreAppUtils.sortAppsWithNameAscending(appExperienceList);

        // Starts at 0 when there is no recommended app, so the first non-recommended app gets
        // sortIndex 1.
        int setIndex = 0;
        if (appRecommendList.size() > 0) {
            // For example, if the recommended apps end with sortIndex 5, the non-recommended apps
            // become 6, 7, 8 and so on, in name order.
            setIndex = appRecommendList.get(appRecommendList.size() - 1).sortIndex;
        }

        for (VMBridge.InstallAppInfo installAppInfo : appExperienceList) {
            // Writes the new index onto the passed-in objects themselves, so the caller's app
            // entries are renumbered as a side effect.
            installAppInfo.sortIndex = (++setIndex);
        }

        // 把它们合起来
        List<VMBridge.InstallAppInfo> result = new ArrayList<>();
        // The final order is the recommended apps by index, followed by the others by name.
        result.addAll(appRecommendList);
        result.addAll(appExperienceList);

        L.d("TwinSpaceMoreAppView", "setSortIndex: sort app done mPageInfo=" + pageInfo
                + "\n" + "appRecommendList=" + appRecommendList
                + "\n" + "appExperienceList=" + appExperienceList);
        return result;
    }

    /**
     * Fetches the VM app list on a worker thread, replaces appInfoList with the sorted result and
     * rebuilds the pages. It is used at construction and again on VM power-on.
     */
    private void loadAppData() {

        L.d("TwinSpaceMoreAppView", "initDataAndRegistListeners");
        CBThreadPoolExecutor.runOnSubThread(() -> {
            // The helper is called off the main thread, so it may block without freezing the UI.
            List<VMBridge.InstallAppInfo> vmAppList = VmMirrorAppHelper.getInstance().getVmAppList();
            getAppList(vmAppList);
            // It has no effect if the first layout has not yet produced pageInfo. In that case the
            // layout listener calls notifyPage instead.
            notifyPage();
        });
    }


    /**
     * Binds one page's tiles: name, icon, status badge and a click action that depends on the
     * app's vmInstallState. Its pageIndex must stay a valid index into pageList, because every
     * read goes through pageList.get(pageIndex).
     */
    private class ItemAdapter extends BaseAdapter {

        /**
         * Built once per adapter with the r_6 dimension as the corner size, and applied to every
         * icon on the page.
         */
        private final ShapeAppearanceModel shapeModel;
        public int pageIndex;

        public ItemAdapter(int index) {
            pageIndex = index;
            L.d("TwinSpaceMoreAppView", "ItemAdapter  pageIndex:" + pageIndex);
            int pix6 = DimenUtil.getDimensionPixelSize(getContext(), R.dimen.r_6);
            shapeModel = new ShapeAppearanceModel.Builder().setAllCorners(CornerFamily.ROUNDED, pix6).build();
        }

        @Override
        public int getCount() {
            // Each page has its own item count. For example, with 8 apps per page and 13 apps in
            // total, page 0 has 8 tiles and page 1 has 5.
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
            L.d("TwinSpaceMoreAppView", "ItemAdapter  getView: this.pageIndex = " + pageIndex + " position = " + position);
            ViewHolder holder;
            // This is the classic holder pattern. The holder is created once per inflated tile and
            // stored as the tag, so a reused convertView skips the findViewById calls.
            if (convertView == null) {
                L.d("TwinSpaceMoreAppView", "getView() convertView == null");

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_twin_space_more_app, parent, false);
                holder = new ViewHolder();
                holder.iconView = view.findViewById(R.id.iv_icon);
                holder.statusView = view.findViewById(R.id.iv_status);
                holder.clickView = view.findViewById(R.id.v_click);
                holder.titleView = view.findViewById(R.id.tv_title);
                view.setTag(holder);
                convertView = view;
            } else {
                L.d("TwinSpaceMoreAppView", "getView() convertView != null");
                holder = (ViewHolder) convertView.getTag();
            }

            // The tile reads a shared InstallAppInfo object from pageList. State changes written
            // to the same object in appInfoList show up when the tile is rebound.
            VMBridge.InstallAppInfo appInfo = pageList.get(pageIndex).get(position);

            holder.titleView.setText(appInfo.appName);
            // Text color is read from the current theme on every bind, which is how a pager
            // rebuild after a theme change recolors the titles.
            holder.titleView.setTextColor(ThemeManager.get().getTheme().color(R.color.c_t1));
            holder.iconView.setShapeAppearanceModel(shapeModel);
            // The tint and SRC_ATOP mode color the icon bitmap together. They are set again on
            // every bind because views are reused.
            holder.iconView.setImageTintList(PalaceGridUtil.getImageTintList(getResources()));
            holder.iconView.setImageTintMode(PorterDuff.Mode.SRC_ATOP);
            // Apps with an empty package name keep whatever icon the tile already shows.
            if (!TextUtils.isEmpty(appInfo.packageName)) {
                ViewHolder finalHolder1 = holder;
                // The listener captures this bind's holder and sets the bitmap once the cache
                // returns it. The trailing arguments pass the app's iconPath to the loader.
                AppIconCacheContainer.getInstance().getLocalAppIconWithBitmap(getContext(), appInfo.packageName, new AppIconLoadListener() {
                    @Override
                    public void onAppIconLoad(Bitmap bitmap) {
                        finalHolder1.iconView.setImageBitmap(bitmap);
                    }
                }, true, appInfo.iconPath);
            }

            // Applied after the title is set, because several states replace the app name with a
            // progress label.
            updateAppStatus(holder, appInfo);
            // A new listener is set on every bind so it captures the current appInfo.
            // OnSingleClickListener is used to filter repeated taps.
            holder.clickView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    L.d("TwinSpaceMoreAppView", "onSingleClick: " + appInfo);
                    // State 0 installs only when the helper does not already have this package
                    // queued, so repeated taps do not start a second install.
                    if (appInfo.vmInstallState == 0
                            && !VmMirrorAppHelper.getInstance().isToInstall(appInfo.packageName)) {
                        L.d("TwinSpaceMoreAppView", appInfo.appName + " 安装");
                        // The install call runs on a worker thread. The UI learns of its progress
                        // through onInstallAppStatusChanged.
                        CBThreadPoolExecutor.runOnSubThread(() -> VmMirrorAppHelper.getInstance().installApk(appInfo.packageName));
                    } else if (2 == appInfo.vmInstallState
                            && !VmMirrorAppHelper.getInstance().isToUnInstall(appInfo.packageName)) {
                        // The dialog goes into the outer dialog field so onDestroy can dismiss it.
                        // If the factory returns null, nothing happens.
                        dialog = DialogFactory.createDialog(MirrorStandardDialog.class);
                        if (dialog != null) {
                            dialog.setTitle(null);
                            dialog.setContent("确认移除此应用？");
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setEnterText("移除");
                            dialog.setActionListener(new MirrorStandardDialog.OnActionListener() {
                                @Override
                                public void onEnterClick() {
                                    L.d("TwinSpaceMoreAppView", appInfo.appName + " 卸载");
                                    CBThreadPoolExecutor.runOnSubThread(() -> VmMirrorAppHelper.getInstance().unInstallApk(appInfo.packageName));
                                }
                            });
                            // The dialog has no cancel action of its own, and removal starts on a
                            // worker only when the enter button is pressed.
                            dialog.show();
                        }
                    } else if (5 == appInfo.vmInstallState) {
                        // States 5 and 9 both go through startItemInstall, so they share the same
                        // market-versus-download decision.
                        startItemInstall(appInfo);
                    } else if (8 == appInfo.vmInstallState) {
                        L.d("TwinSpaceMoreAppView", appInfo.appName + " 暂停下载");
                        // State 8 pauses the download directly on the calling thread. Any state
                        // not listed in this chain does nothing on tap.
                        VmMirrorAppHelper.getInstance().pauseDownloadVmApp(appInfo);
                    } else if (9 == appInfo.vmInstallState) {
                        L.d("TwinSpaceMoreAppView", appInfo.appName + " 继续下载");
                        startItemInstall(appInfo);
                    }
                }
            });
            return convertView;
        }

        /**
         * Rebinds an already shown tile by handing its existing child view to getView as
         * convertView. The same view object is updated in place, and nothing is added to the grid.
         */
        public void notifyItemChanged(int position, GridPageView gridPage) {

            L.d("TwinSpaceMoreAppView", "ItemAdapter  notifyItemChanged: position = " + position);
            // The grid's child index equals the item position because the grid lays out one child
            // per adapter item, in order.
            View childView = gridPage.getChildAt(position);
            getView(position, childView, gridPage);
        }

        public void onThemeChanged() {
            for (int i = 0; i < getCount(); i++) {
                View finalChild = getChildAt(i);
                if (finalChild == null) {
                    continue;
                }
                ViewHolder holder = (ViewHolder) finalChild.getTag();
                holder.onThemeChanged();
            }
        }

        /**
         * Apps whose type has bit 0x4000 set go through the market path, and all others download
         * directly.
         */
        private void startItemInstall(VMBridge.InstallAppInfo appInfo) {
            if (0x4000 == (appInfo.type & 0x4000)) {
                // Read once, before the checks, and used only when the screen check does not
                // already apply.
                boolean isAppForground = ActivityStackManager.getInstance().isAppStarted();
                // 允许白名单应用跳转应用市场时，需解锁手机并保持应用在前台
                if (ScreenBrightnessUtils.isScreenOffOrLocked() && KeyConfig.sdkConfig().isSupportWhiteAppToMarket()) {
                    // When the market path is enabled for whitelisted apps but the screen is off
                    // or locked, the user only gets a toast asking them to unlock and open the
                    // app.
                    MToast.show(outerView().getContext()
                            , String.format(outerView().context.getString(R.string.unlock_phone_and_open_app), AppInfoUtil.getSelfAppName(outerView().context)));
                } else if (!isAppForground && KeyConfig.sdkConfig().isSupportWhiteAppToMarket()) {
                    MToast.show(outerView().getContext(), String.format(outerView().context.getString(R.string.please_keep_app_open),
                            AppInfoUtil.getSelfAppName(outerView().context)));
                } else {
                    // Reached when the market path is not enabled, or when the screen is unlocked
                    // and the app is in the foreground.
                    installAppByMarker(appInfo);
                }
            } else {
                L.d("TwinSpaceMoreAppView", "appName: " + appInfo.appName + " downloadPath: " + appInfo.downloadPath);
                // Download install for apps without bit 0x4000. Progress comes back through the
                // install status callbacks.
                VmMirrorAppHelper.getInstance().installAppByDownload(appInfo);
            }
        }

        /**
         * Tries the market first, then the browser, and reports the outcome by toast. Whitelisted
         * apps in the checked configurations get an informational dialog instead of any install
         * attempt.
         */
        public void installAppByMarker(VMBridge.InstallAppInfo appInfo){
            L.d("TwinSpaceMoreAppView", "installAppByMarker: " +appInfo);
            // The same bit is checked again here so a direct call with another app type returns
            // without doing anything.
            if (0x4000 != (appInfo.type & 0x4000)) {
                return;
            }
            List<VMBridge.VmAppLimitInfo> vmAppLimitInfoList = VMBridge.getImpl().getVmLimitWhiteList();

            for (VMBridge.VmAppLimitInfo item : vmAppLimitInfoList) {
                String appName = item.appName;
                L.d("TwinSpaceMoreAppView", "whitelist app:" + appName);

                // A whitelist match blocks the install only when the market path is not enabled or
                // the build is neutral. Otherwise the loop continues and the app is installed from
                // the market.
                if (item.packageName.equals(appInfo.packageName)
                        && (!KeyConfig.sdkConfig().isSupportWhiteAppToMarket() || Config.isNeutral())) {
                    // A local dialog is used here rather than the outer field, so onDestroy will
                    // not dismiss this one.
                    MirrorStandardDialog dialog = DialogFactory.createDialog(MirrorStandardDialog.class);
                    if (dialog != null) {
                        dialog.setTitle(null);
                        // Falls back to an empty name in the message when appName is empty.
                        String nickName = "";
                        if (!appInfo.appName.isEmpty()) {
                            nickName = appInfo.appName;
                        }
                        dialog.setContent(context.getString(R.string.down_app_name, nickName));
                        dialog.setCenterEnterText(R.string.i_know);
                        dialog.setActionListener(new StandardDialog.OnActionListener() {
                            @Override
                            public void onEnterClick() {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                    // Returns after the first matching whitelist entry, so duplicate entries
                    // cannot show a second dialog.
                    return;
                }
            }
            // Only if the market call returns false is the app's officialWeb address tried in a
            // browser. The failure toast shows only when both fail.
            boolean ret = VmMirrorAppHelper.getInstance().installByMarker(appInfo.packageName, appInfo.appName);
            if (ret) {
                MToast.show(getContext(), getContext().getString(
                        R.string.vm_app_manager_download_goto_market_toast));
            } else if (VmMirrorAppHelper.getInstance().installByBrowser(appInfo.officialWeb)) {
                MToast.show(getContext(), getContext().getString(
                        R.string.vm_app_manager_download_goto_browser_toast));
            } else {
                MToast.show(getContext(), getContext().getString(R.string.vm_app_manager_download_failed));
            }
        }

        /**
         * Gives the inner adapter explicit access to the outer view, for its context field and its
         * getContext.
         */
        private TwinSpaceMoreAppView outerView() {
            return TwinSpaceMoreAppView.this;
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal in onDetachedFromWindow, so a view that is attached again
        // registers again.
        ThemeManager.get().addThemeChangeListener(this);
    }

    /**
     * Must be called by the owner. Detaching alone does not dismiss the remove-confirmation
     * dialog.
     */
    public void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Both the page listener and the theme listener are removed before super runs, so no
        // callback reaches a view that is being detached.
        appLayout.removeOnPageChangeListener(pageChangeListener);
        ThemeManager.get().removeThemeChangeListener(this);
        super.onDetachedFromWindow();
    }


    /**
     * Maps install status codes to UI updates. Code 2 re-sorts the whole list, codes 6 and 1
     * refresh one tile, and code 3 shows a toast and refreshes the tile. Any other code is only
     * logged. All list work runs on worker threads.
     */
    public void onInstallAppStatusChanged(List<VMBridge.InstallAppInfo> appInfoList, VMBridge.InstallAppInfo appInfo, int installStatus) {
        if (installStatus == 2) {
            L.d("TwinSpaceMoreAppView", "onInstallAppStatusChanged: INSTALL_STATUS_SUCCESS sortIndex=" + appInfo.sortIndex + ", appInfo=" + appInfo);
            // Re-sorting uses the view's own appInfoList and this view as the target, not the list
            // passed in as a parameter.
            CBThreadPoolExecutor.runOnSubThread(() -> TwinSpaceMoreAppUtils.sortAppsWithAppInstallState(this, this.appInfoList, appInfo));
        } else if (installStatus == 6
                || installStatus == 1) {
            L.d("TwinSpaceMoreAppView", "onInstallAppStatusChanged: INSTALL_STATUS_START sortIndex=" + appInfo.sortIndex + ", appInfo=" + appInfo);
            CBThreadPoolExecutor.runOnSubThread(() -> notifyPageItem(appInfo));
        } else if (installStatus == 3) {
            L.d("TwinSpaceMoreAppView", "onInstallAppStatusChanged: INSTALL_STATUS_FAILED sortIndex=" + appInfo.sortIndex + ", appInfo=" + appInfo);
            // The toast is shown on the calling thread, before the tile refresh is scheduled.
            MToast.show(getContext(), appInfo.appName + getContext().getString(net.fennora.sytaren.thirdapp.R.string.vm_app_install_failed));
            CBThreadPoolExecutor.runOnSubThread(() -> notifyPageItem(appInfo));
        } else {
            L.d("TwinSpaceMoreAppView", "onInstallAppStatusChanged: installStatus=" + installStatus);
        }
    }

    /**
     * Code 2 runs the full removal handling. Code 3 toasts and any other code marks the start of
     * removal. Every code except 2 ends with a single-tile refresh.
     */
    public void onUnInstallAppStatusChanged(List<VMBridge.InstallAppInfo> appInfoList, VMBridge.InstallAppInfo appInfo, int uninstallStatus) {

        if (uninstallStatus == 2) {
            L.d("TwinSpaceMoreAppView", "onUnInstallAppStatusChanged: list size equal -> INSTALL_STATUS_SUCCESS sortIndex=" + appInfo.sortIndex + " ,appInfo=" + appInfo);
            CBThreadPoolExecutor.runOnSubThread(() -> handleUninstallStatus(appInfo, appInfoList));
        } else {
            // Both the failure and start branches fall through to the same tile refresh below.
            if (uninstallStatus == 3) {
                L.d("TwinSpaceMoreAppView", "onUnInstallAppStatusChanged: INSTALL_STATUS_FAILED sortIndex=" + appInfo.sortIndex + " ,appInfo=" + appInfo);
                MToast.show(getContext(), appInfo.appName + getContext().getString(net.fennora.sytaren.thirdapp.R.string.vm_app_uninstall_failed));
            } else {
                // 卸载开始
                if (appInfo.vmInstallState == 0) {
                    // An app still in state 0 is moved to state 3 so its tile shows the exporting
                    // label. notifyPageItem then copies this state to the matching list entry.
                    appInfo.vmInstallState = 3;
                }
                L.d("TwinSpaceMoreAppView", "onUnInstallAppStatusChanged: INSTALL_STATUS_START sortIndex=" + appInfo.sortIndex + " ,appInfo=" + appInfo);
            }
            CBThreadPoolExecutor.runOnSubThread(() -> notifyPageItem(appInfo));
        }
    }

    /**
     * Reloads the full list from the helper. The passed list is only logged.
     */
    public void onVmPowerOn(List<VMBridge.InstallAppInfo> appList) {
        L.d("TwinSpaceMoreAppView", "onVmPowerOn: appList.size()=" + appList.size());
        for (VMBridge.InstallAppInfo item : appList) {
            L.d("TwinSpaceMoreAppView", "appInfo" + item);
        }
        loadAppData();
    }


    /**
     * Caches one tile's child views. Only the title color depends on the theme, so it is the only
     * thing onThemeChanged updates.
     */
    private static class ViewHolder {
        ShapeableImageView iconView;
        ImageView statusView;
        TextView titleView;
        View clickView;

        public void onThemeChanged() {
            titleView.setTextColor(ThemeManager.get().getTheme().color(R.color.c_t1));
        }
    }

    /**
     * Sets the badge, title and selected look of a tile from vmInstallState. States not handled
     * below leave the tile as it was, which for a reused view means it keeps the looks of its last
     * bind.
     */
    public void updateAppStatus(ViewHolder holder, VMBridge.InstallAppInfo appInfo) {
        L.d("TwinSpaceMoreAppView", "updateAppStatus: " + appInfo);
        if (appInfo == null) {
            return;
        }
        // States 5, 0, 2 and 4 show a badge next to the app name. States 1, 6 and 3 hide the
        // badge, show a progress label and select the icon.
        if (5 == appInfo.vmInstallState) {
            // 没有安装
            holder.statusView.setVisibility(VISIBLE);
            holder.statusView.setBackground(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_third_ic_download));
            holder.titleView.setText(appInfo.appName);
            holder.iconView.setSelected(false);
        } else if (0 == appInfo.vmInstallState) {
            // 虚拟机需要安装
            holder.statusView.setVisibility(VISIBLE);
            holder.statusView.setBackground(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_third_ic_install));
            holder.titleView.setText(appInfo.appName);
            holder.iconView.setSelected(false);
        } else if (1 == appInfo.vmInstallState) {
            // 更新中
            if (TextUtils.isEmpty(VMBridge.getImpl().getInstalledAppPath(appInfo.packageName))) {
                // The label depends on whether the VM reports an installed path for the package.
                // An empty path gets the importing text and any path gets the updating text.
                holder.titleView.setText(R.string.vm_app_manager_importing_);
            } else {
                holder.titleView.setText(R.string.vm_app_manager_updating_);
            }
            holder.statusView.setVisibility(GONE);
            holder.iconView.setSelected(true);
        } else if (6 == appInfo.vmInstallState) {
            // 更新 或安装
            holder.statusView.setVisibility(GONE);
            // 虚拟机中不存在该应用
            if (TextUtils.isEmpty(VMBridge.getImpl().getInstalledAppPath(appInfo.packageName))) {
                // Follows the same path test as state 1, using the pending import and update
                // labels.
                holder.titleView.setText(R.string.vm_app_manager_to_import_);
            } else {
                holder.titleView.setText(R.string.vm_app_manager_to_update_);
            }
            holder.iconView.setSelected(true);
        } else if (3 == appInfo.vmInstallState) {
            // 卸载中
            holder.statusView.setVisibility(GONE);
            holder.titleView.setText(R.string.vm_app_manager_exporting_);
            holder.iconView.setSelected(true);
        } else if (7 == appInfo.vmInstallState) {
            // State 7 shows the badge and keeps its previous background. Only when an uninstall is
            // queued for the package is the badge hidden and the export-pending label shown.
            holder.statusView.setVisibility(VISIBLE);
            if (VmMirrorAppHelper.getInstance().isToUnInstall(appInfo.packageName)) {
                holder.statusView.setVisibility(GONE);
                holder.titleView.setText(R.string.vm_app_manager_to_export_);
                holder.iconView.setSelected(true);
            }
        } else if (2 == appInfo.vmInstallState || 4 == appInfo.vmInstallState) {
            // States 2 and 4 share the delete badge, which matches the tap handler offering
            // removal for state 2.
            holder.statusView.setVisibility(VISIBLE);
            holder.statusView.setBackground(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_third_ic_delete));
            holder.titleView.setText(appInfo.appName);
            holder.iconView.setSelected(false);
        }
    }

    /**
     * Replaces appInfoList with a sorted copy of the VM list. This runs on the loading worker
     * thread before notifyPage.
     */
    public void getAppList(List<VMBridge.InstallAppInfo> vmAppList) {
        L.d("TwinSpaceMoreAppView", "getAppList: vmAppList=" + vmAppList.size());
        // Clears the current list before the new one is built, so concurrent readers briefly see
        // it empty.
        appInfoList.clear();
        List<VMBridge.InstallAppInfo> sortedApps;
        // When only the whitelist is used, apps keep whitelist index order and the recommended and
        // name split is skipped.
        if (VmMirrorAppHelper.getInstance().vmAppListOnlyFromWhiteList()) {
            //仅使用白名单，按序号从小到大顺序显示
            ArrayList<VMBridge.InstallAppInfo> result = new ArrayList<>();
            // The caller's list is passed directly, so any reordering done here also affects that
            // list.
            TwinSpaceMoreAppUtils.sortAppsWithIndexAscending(vmAppList);
            result.addAll(vmAppList);
            sortedApps = TwinSpaceMoreAppUtils.sortApps(result);
        } else {
            //默认推荐应用在前，其余按名称排序
            List<VMBridge.InstallAppInfo> vmAppSortedList = sortAppList(vmAppList);
            // sortAppList also renumbers sortIndex on the non-recommended entries before the final
            // sort.
            sortedApps = TwinSpaceMoreAppUtils.sortApps(vmAppSortedList);
        }
        // The new list from sortApps is wrapped so it stays synchronized like the one created in
        // the field initializer.
        this.appInfoList = Collections.synchronizedList(sortedApps);
    }

    /**
     * Runs on a worker thread after a successful removal. It either drops the app from the list,
     * or adds it back as a new entry with a shifted sortIndex, and then re-sorts and refreshes.
     * The appInfoList parameter is the callback's list, and this.appInfoList is the displayed one.
     */
    private void handleUninstallStatus(VMBridge.InstallAppInfo appInfo, List<VMBridge.InstallAppInfo> appInfoList) {
        // State 5 takes the removal branch, so the tile is taken out of the grid.
        if (appInfo.vmInstallState == 5) {
            L.d("TwinSpaceMoreAppView", "onUnInstallAppStatusChanged: 真机没有安装app，虚拟机卸载app成功");
            // Searches by package name and acts only on the first match.
            for (int index = 0; index < this.appInfoList.size(); index++) {
                VMBridge.InstallAppInfo temp = this.appInfoList.get(index);
                if (TextUtils.equals(temp.packageName, appInfo.packageName)) {
                    // In whitelist-only mode the entry is kept and the loop stops, so the final
                    // re-sort below still runs.
                    if (!VmMirrorAppHelper.getInstance().vmAppListOnlyFromWhiteList()) {
                        // Removes the entry and rebuilds the pages immediately. The early return
                        // skips the re-sort at the end.
                        this.appInfoList.remove(index);
                        notifyPage();
                        return;
                    }
                    break;
                }
            }
        } else {
            // State 2 skips both lookups and goes straight to the final re-sort.
            if (appInfo.vmInstallState != 2) {
                // Set when the app is already displayed, in which case nothing is added.
                boolean isExistInVmAppList = false;
                for (int i = 0; i < this.appInfoList.size(); i++) {
                    VMBridge.InstallAppInfo installAppInfo = this.appInfoList.get(i);
                    if (installAppInfo.packageName.equals(appInfo.packageName)) {
                        L.d("TwinSpaceMoreAppView", "onUnInstallAppStatusChanged: 虚拟机未安装,真机没有安装");
                        isExistInVmAppList = true;
                        break;
                    }
                }
                if (!isExistInVmAppList) {
                    L.d("TwinSpaceMoreAppView", "onUnInstallAppStatusChanged: 虚拟机未安装,真机已安装");
                    // Whitelist-only mode never adds apps that are missing from the list.
                    if (VmMirrorAppHelper.getInstance().vmAppListOnlyFromWhiteList()) {
                        L.d("TwinSpaceMoreAppView", "addNewAppAndResetSortIndex: return");
                    } else {
                        // Builds from the callback's list plus this app, so the sort can work out
                        // where the app would land.
                        List<VMBridge.InstallAppInfo> result = new ArrayList<>(appInfoList);
                        result.add(appInfo);
                        // This call also renumbers sortIndex on the non-recommended objects inside
                        // result.
                        List<VMBridge.InstallAppInfo> sortedInstallAppInfo = sortAppList(result);

                        // Stays -1 only if the app cannot be found in the sorted result, and in
                        // that case nothing is inserted.
                        int setSortIndex = -1;
                        for (VMBridge.InstallAppInfo it : sortedInstallAppInfo) {
                            if (TextUtils.equals(it.packageName, appInfo.packageName)) {
                                setSortIndex = it.sortIndex;
                                L.d("TwinSpaceMoreAppView", "setSortIndex=" + setSortIndex);
                                break;
                            }
                        }

                        // Makes room for the new index. For example, if the app lands at 4,
                        // displayed entries at 4, 5 and 6 move to 5, 6 and 7, and the new entry
                        // takes 4.
                        if (setSortIndex != -1) {
                            for (VMBridge.InstallAppInfo it : this.appInfoList) {
                                if (it.sortIndex >= setSortIndex) {
                                    it.sortIndex = it.sortIndex + 1;
                                }
                            }
                            // The copy keeps the caller's object unchanged while the displayed
                            // entry gets its own sortIndex and state.
                            VMBridge.InstallAppInfo tempInstallAppInfo = new VMBridge.InstallAppInfo(appInfo);
                            L.d("TwinSpaceMoreAppView", "addNewAppAndResetSortIndex: " + tempInstallAppInfo);
                            tempInstallAppInfo.sortIndex = setSortIndex;
                            // State 3 makes the new tile show the exporting label.
                            tempInstallAppInfo.vmInstallState = 3;
                            // Inserted at the front, and the re-sort call below is given the list
                            // to work on.
                            this.appInfoList.add(0, tempInstallAppInfo);
                        }
                    }
                }
            }
        }
        // The helper gets this view as an argument, along with the displayed list and the changed
        // app.
        TwinSpaceMoreAppUtils.sortAppsWithAppInstallState(this, this.appInfoList, appInfo);
    }

    /**
     * Copies the reported state onto the matching displayed entry and redraws that one tile. It
     * works out the tile's page and slot from its position in the list.
     */
    private void notifyPageItem(final VMBridge.InstallAppInfo appInfo) {
        L.d("TwinSpaceMoreAppView", "notifyPageItem: " + appInfo);
        // Without page geometry there is no grid to update.
        if (pageInfo == null) {
            return;
        }
        // Runs on the main thread, with 80 passed to the executor as the delay argument.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            // The current list reference is copied so a concurrent getAppList replacement cannot
            // switch lists in the middle of the loop. The lock on the wrapper keeps writers out
            // while scanning.
            final List<VMBridge.InstallAppInfo> list = appInfoList;
            synchronized (list) {
                for (int index = 0; index < list.size(); index++) {
                    VMBridge.InstallAppInfo temp = list.get(index);
                    if (temp.packageName.equals(appInfo.packageName)) {
                        // Skips the case where the stored entry is in state 0 and the reported
                        // state is 3. Every other combination is copied across.
                        if (temp.vmInstallState != 0 || appInfo.vmInstallState != 3) {
                            temp.vmInstallState = appInfo.vmInstallState;
                            // For example, with 2 rows and 4 columns, itemsPerPage is 8. Index 13
                            // then maps to page 1, slot 5.
                            int itemsPerPage = pageInfo.rowCount * pageInfo.colCount;
                            int pageIndex = index / itemsPerPage;
                            int itemIndex = index % itemsPerPage;
                            L.d("TwinSpaceMoreAppView", "notifyPageItem: " + temp.appName + " vmInstallState=" + temp.vmInstallState);
                            // Redraws only when that page is the one currently shown.
                            pageAdapter.notifyItemChanged(pageIndex, itemIndex);
                        }
                        // Returns after the first package match, whether or not the state was
                        // copied.
                        return;
                    }
                }
            }
        }, 80);
    }

    /**
     * Recolors the indicator, the background and the loading view, and rebuilds the pages so their
     * titles take the new theme colors.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        indicatorView.onThemeChanged(theme);
        // The YQHQ02 channel and one named host package use a horizontal background image. All
        // others use the plain c_bg color.
        if (ChannelUtil.isYQHQ02Channel() || TextUtils.equals("com.sunao.qm.qm_android", AppUtil.getPackageName())) {
            rootView.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_virhome_img_horizontalbg));
        } else {
            rootView.setBackgroundColor(theme.color(R.color.c_bg));
        }
        L.d("TwinSpaceMoreAppView", "onThemeChanged: notifyDataSetChanged()");
        // Because getItemPosition returns POSITION_NONE, this re-instantiates every live page, and
        // getView applies the new title color.
        pageAdapter.notifyDataSetChanged();
        // The loading view gets the same background color as the default root, so it blends in
        // while shown.
        loadingView.setBackgroundColor(theme.color(R.color.c_bg));
        loadingView.onThemeChanged(theme);
    }
}
