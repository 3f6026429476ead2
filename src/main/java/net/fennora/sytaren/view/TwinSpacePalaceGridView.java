/*
 * Shows a paged grid card of twin-space app tiles that sit in front of a fixed "twinSpace_more"
 * entry. The constructor inflates the layout, sets up the PalaceGridHolder and the page indicator,
 * adds the more entry, and then calls refreshVmAppList. That call inserts the app tiles and
 * registers the two VM listeners, but only when the phone and VM-support checks pass and the more
 * entry exists. Install-status and download callbacks then add, move, remove or message tiles
 * keyed by package name plus "-twin". getInsertPosition keeps the tile order in line with
 * TwinSpaceMoreAppUtils.getVmMainAppList. onDestroy unregisters those listeners and the theme
 * listener, then releases the holder.
 */
package net.fennora.sytaren.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.mirror.LayerTextTitleView;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.ec.twinspace.TwinSpaceMoreAppUtils;
import net.fennora.sytaren.mirror.AbstractHomeCardView;
import net.fennora.sytaren.mirror.PalaceGridItemTwinSpaceApp;
import net.fennora.sytaren.mirror.PalaceGridItemTwinSpaceMore;
import net.fennora.sytaren.mirror.vm.VmAppListStatusCallback;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.thirdapp.util.AppCommonUtils;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PalaceGridSizeUtil;
import net.fennora.custom.home.palace_grid.OnPageChangeAdapter;
import net.fennora.custom.home.palace_grid.OnPalaceGridClickListener;
import net.fennora.custom.home.palace_grid.PalaceGrid;
import net.fennora.custom.home.palace_grid.PalaceGridHolder;
import net.fennora.custom.home.palace_grid.PalaceGridLayout;

public class TwinSpacePalaceGridView extends AbstractHomeCardView implements OnThemeChangedListener {
    public static final String TAG = "TwinSpacePalaceGridView";
    private ViewGroup rootLayout;
    private LayerTextTitleView titleView;
    private PalaceGridIndicatorView indicatorView;
    private PalaceGridHolder palaceGridHolder;

    /**
     * Makes onDisplay and onHidden report page start and end once per visible span, however often
     * they are called.
     */
    private boolean displayed = false;

    /**
     * Receives list and install-state events from VmMirrorAppHelper, but only after
     * refreshVmAppList has registered it.
     */
    private final VmAppListStatusCallback vmAppListStatusCallback = new VmAppListStatusCallback() {

        @Override
        public void onInstallAppStatusChanged(List<VMBridge.InstallAppInfo> allCovertAppInfoList, VMBridge.InstallAppInfo appInfo, int state) {
            super.onInstallAppStatusChanged(allCovertAppInfoList, appInfo, state);
            L.d(TAG, "onInstallAppStatusChanged:" + appInfo + "  installStatus=" + state);
            // Switches on the app's own vmInstallState field; the state argument is only logged.
            switch (appInfo.vmInstallState) {
                case 1:
                case 6:
                case 2:
                    // A tile id is the package name plus "-twin", and that same key is used for
                    // every find, remove and message in this class.
                    final int targetPosition = getInsertPosition(appInfo);
                    final int currentPosition = palaceGridHolder.findPositionWithPalaceGrid(appInfo.packageName + "-twin");
                    L.d(TAG, "onInstallAppStatusChanged currentPosition=" + currentPosition + " , targetPosition=" + targetPosition);
                    if (targetPosition >= 0) {
                        // Moves or adds the tile only when it is missing or sits at or after its
                        // target. For example, current 5 and target 3 gives 6 > 3, so the tile is
                        // re-added at 3. Current 1 and target 3 gives 2 > 3, which is false, so
                        // the tile stays where it is.
                        if (currentPosition + 1 > targetPosition || currentPosition == -1) {
                            // Removing the tile before adding it avoids a second tile with the
                            // same id when an existing tile is moved.
                            palaceGridHolder.removePalaceGrid(appInfo.packageName + "-twin");
                            PalaceGrid palaceGrid = new PalaceGrid(appInfo.packageName + "-twin", appInfo.appName, PalaceGridItemTwinSpaceApp.class);
                            palaceGrid.setObject(appInfo);
                            palaceGridHolder.addPalaceGrid(targetPosition, palaceGrid);
                        }
                    }
                    break;
                // States 0 and 5 show a toast made of the app name and the install-failed string,
                // then drop the tile.
                case 0:
                case 5:
                    final String copywriting = appInfo.appName + getContext().getString(R.string.vm_app_install_failed);
                    MToast.show(getContext(), copywriting);
                    palaceGridHolder.removePalaceGrid(appInfo.packageName + "-twin");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onUnInstallAppStatusChanged(List<VMBridge.InstallAppInfo> allCovertAppInfoList, VMBridge.InstallAppInfo appInfo, int state) {
            super.onUnInstallAppStatusChanged(allCovertAppInfoList, appInfo, state);
            L.d(TAG, "onUnInstallAppStatusChanged:" + appInfo + "  installStatus=" + state);
            // Uninstall events act only for states 0 and 5, where they drop the tile; other states
            // are only logged.
            switch (appInfo.vmInstallState) {
                case 0:
                case 5:
                    palaceGridHolder.removePalaceGrid(appInfo.packageName + "-twin");
                    break;
            }
        }

        // Both list-init and channel events go through refreshVmAppList, which repeats the support
        // checks before inserting any tiles.
        @Override
        public void onVmListInited(List<VMBridge.InstallAppInfo> allCovertAppInfoList) {
            super.onVmListInited(allCovertAppInfoList);
            L.d(TAG, "onVmListInited: ");
            refreshVmAppList();
        }

        @Override
        public void onReceiveChannel(List<VMBridge.InstallAppInfo> allCovertAppInfoList) {
            super.onReceiveChannel(allCovertAppInfoList);
            L.d(TAG, "onReceiveChannel: ");
            refreshVmAppList();
        }

    };

    /**
     * Passes each download event to the app's tile as a Message via sendMessage2Item, and the tile
     * handles the what code.
     */
    private final VMBridge.VmAppDownloadListener vmAppDownloadListener = new VMBridge.VmAppDownloadListener() {

        @Override
        public void onAppDownloadError(VMBridge.InstallAppInfo appInfo, Throwable throwable) {
            L.e(TAG, "onAppDownloadError:" + appInfo + ", throwable:" + throwable);
            MToast.show(R.string.down_load_error);
            // State 5 drops the tile. Otherwise the tile gets what 4 for a SocketException or
            // UnknownHostException, and what 3 for any other error, which is the same code sent on
            // pause.
            if (appInfo.vmInstallState == 5) {
                palaceGridHolder.removePalaceGrid(appInfo.packageName + "-twin");
            } else {
                Message msg = new Message();
                boolean isOffline = throwable instanceof SocketException || throwable instanceof UnknownHostException;
                msg.what = isOffline ? 4 : 3;
                palaceGridHolder.sendMessage2Item(appInfo.packageName + "-twin", msg);
            }
        }

        @Override
        public void onAppDownloadBegin(VMBridge.InstallAppInfo appInfo) {
            L.d(TAG, "onAppDownloadBegin:" + appInfo);
            // Adds a tile only when none exists with this id, so repeated begin events for one
            // package never duplicate it.
            final int targetPosition = getInsertPosition(appInfo);
            if (targetPosition >= 0) {
                if (palaceGridHolder.findPositionWithPalaceGrid(appInfo.packageName + "-twin") < 0) {
                    PalaceGrid palaceGrid = new PalaceGrid(appInfo.packageName + "-twin", appInfo.appName, PalaceGridItemTwinSpaceApp.class);
                    palaceGrid.setObject(appInfo);
                    palaceGridHolder.addPalaceGrid(targetPosition, palaceGrid);
                }
            }
        }

        @Override
        public void onAppDownloadPaused(VMBridge.InstallAppInfo appInfo, int progress) {
            L.d(TAG, "onAppDownloadPaused:" + appInfo.appName);
            Message msg = new Message();
            msg.what = 3;
            palaceGridHolder.sendMessage2Item(appInfo.packageName + "-twin", msg);
        }

        @Override
        public void onAppDownloadProgress(VMBridge.InstallAppInfo appInfo, int progress) {
            L.d(TAG, "onAppDownloadProgress:" + appInfo.appName + "   progress=" + progress);
            Message msg = new Message();
            msg.what = 2;
            // The progress value travels in arg1 with what 2.
            msg.arg1 = progress;
            palaceGridHolder.sendMessage2Item(appInfo.packageName + "-twin", msg);
        }

        @Override
        public void onAppDownloadSuccess(VMBridge.InstallAppInfo appInfo) {
            L.d(TAG, "onAppDownloadSuccess:" + appInfo);
        }
    };

    /**
     * Builds one tile per entry of getVmMainAppList, in list order, and inserts them as a block at
     * the index of "twinSpace_more". It returns early, without registering any listener, when the
     * context is an Activity and phone-only use is not allowed, when VM is unsupported, or when
     * the more entry is missing. The listeners are registered only on the path that reaches the
     * end.
     */
    private void  refreshVmAppList() {
        boolean onPhone = getContext() instanceof Activity;
        boolean isSupportVm = VMBridge.getImpl().supportVM();
        L.d(TAG, "onPhone:" + onPhone + ",supportVM=" + isSupportVm);
        // An Activity context counts as the phone case here and in addMoreAppIcon.
        if (onPhone && !VMBridge.getImpl().isAllowUseVmPhoneOnly()) return;
        if (!isSupportVm) return;
        final List<VMBridge.InstallAppInfo> origin = TwinSpaceMoreAppUtils.getVmMainAppList();
        List<PalaceGrid> palaceGridList = new ArrayList<>();
        for (VMBridge.InstallAppInfo appInfo : origin) {
            String pkgName = appInfo.packageName;
            String name = appInfo.appName;
            PalaceGrid palaceGrid = new PalaceGrid(pkgName + "-twin", name, PalaceGridItemTwinSpaceApp.class);
            palaceGrid.setObject(appInfo);
            palaceGridList.add(palaceGrid);
        }

        // addMoreAppIcon adds this entry under the same two checks, so a missing entry here means
        // the checks changed between the two calls or nothing was added.
        final int index = palaceGridHolder.findPositionWithPalaceGrid("twinSpace_more");
        if (index < 0) {
            L.w(TAG, "twin manager app icon does not found, Cannot add twinSpace app icon");
            return;
        }
        // Inserting at the more entry's index places the app tiles before it.
        palaceGridHolder.addPalaceGridList(index, palaceGridList);
        PalaceGridItemTwinSpaceApp.setRomUpdateSkip(false);
        VmMirrorAppHelper.getInstance().registerVmAppListStatusCallback(vmAppListStatusCallback);
        VmMirrorAppHelper.getInstance().registerDownloadVmAppListener(vmAppDownloadListener);
        L.d(TAG, "refreshVmList: size:" + palaceGridList.size());
    }

    public TwinSpacePalaceGridView(Context context) {
        this(context, null);
    }

    public TwinSpacePalaceGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The holder must exist before bindIndicatorView's lambda and addMoreAppIcon use it. The title
     * string depends on the channel check.
     */
    public TwinSpacePalaceGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_twin_space_palace_grid, this);
        rootLayout = findViewById(R.id.cl_root);
        titleView = findViewById(R.id.title_view);
        titleView.setTitle( getResources().getString(ChannelUtil.isJSBD28Channel() ? R.string.vm_home_jsbd28 : R.string.vm_home));
        initPalaceGridHolder();
        bindIndicatorView();
        addMoreAppIcon();
    }

    /**
     * Adds the more entry under the phone and VM checks, then refreshes so that app tiles go
     * before it. When the checks fail, an empty list is added and refreshVmAppList returns early.
     * Registers for theme changes, which onDestroy removes.
     */
    private void addMoreAppIcon() {
        List<PalaceGrid> palaceGridList = new ArrayList<>();
        boolean onPhone = getContext() instanceof Activity;
        if (!onPhone || VMBridge.getImpl().isAllowUseVmPhoneOnly()) {
            if (VMBridge.getImpl().supportVM()) {
                palaceGridList.add(new PalaceGrid("twinSpace_more", AppCommonUtils.getMoreAppTitle(), R.drawable.theme_ivi_home_ic_add, PalaceGridItemTwinSpaceMore.class));
            }
        }
        palaceGridHolder.addPalaceGridList(palaceGridList);
        refreshVmAppList();
        ThemeManager.get().addThemeChangeListener(this);
    }

    private void bindIndicatorView() {
        indicatorView = findViewById(R.id.indicator_view);
        if (indicatorView != null) {
            // Tapping an indicator position selects the matching page in the holder; a layout
            // without the indicator view is tolerated.
            indicatorView.setOnSelectedIndexChanged(position -> palaceGridHolder.setCurrentItem(position));
        }
    }

    private void initPalaceGridHolder() {
        PalaceGridLayout palaceGridLayout = findViewById(R.id.view_pager);
        palaceGridHolder = palaceGridLayout.getHolder();
        // Tile size comes from PalaceGridSizeUtil for this context.
        Rect itemSize = PalaceGridSizeUtil.getPalaceGridSize(getContext());
        palaceGridHolder.setItemSize(itemSize.width(), itemSize.height());
        palaceGridHolder.setHorizontalMinPageOffset(0.01f);
        palaceGridHolder.setOnLayoutChangedListener((pageCount, currentItem) -> {
            L.d(TAG, "onLayoutChanged() pageCount:" + pageCount + " currentItem:" + currentItem);
            if (indicatorView != null) {
                // Rebuilds the indicator dots from the new page count on the indicator's own
                // message queue.
                indicatorView.post(() -> indicatorView.createIndicators(pageCount, currentItem));
            }
        });
        palaceGridHolder.setOnPageChangeListener(new OnPageChangeAdapter() {
            @Override
            public void onPageSelected(int position) {
                L.d(TAG, "onPageSelected() position:" + position);
                if (indicatorView != null) {
                    // Updates the indicator 50 ms after a page is selected.
                    indicatorView.postDelayed(() -> indicatorView.onPageSelected(position), 50L);
                }
            }
        });
    }

    @Override
    public int getCurrentItem() {
        return palaceGridHolder.getCurrentItem();
    }

    /**
     * Finds the app in the main list and takes the entry that follows it, so the tile goes in
     * front of that successor's tile. If the app is last, is not in the list, or its successor has
     * no tile, the position of "twinSpace_more" is used instead. Example: list A, B, C, with only
     * C's tile at 2 and the more entry at 3. B's successor C gives 2, while A's successor B has no
     * tile, so A gets 3. Returns -1 when neither lookup succeeds, and callers then skip the
     * insert.
     */
    public int getInsertPosition(VMBridge.InstallAppInfo appInfo) {
        final List<VMBridge.InstallAppInfo> origin = TwinSpaceMoreAppUtils.getVmMainAppList();
        VMBridge.InstallAppInfo targetApp = null;
        // The loop stops before the last index, so the last entry never gets a successor.
        for (int i = 0; i < origin.size() - 1; i++) {
            if (origin.get(i).packageName.equals(appInfo.packageName)) {
                targetApp = origin.get(i + 1);
            }
        }
        int result = -1;
        // The assignment runs only for a non-null targetApp, and a negative result there is
        // replaced by the more lookup.
        if (targetApp == null || (result = palaceGridHolder.findPositionWithPalaceGrid(targetApp.packageName + "-twin")) < 0) {
            result = palaceGridHolder.findPositionWithPalaceGrid("twinSpace_more");
        }
        L.d(TAG, "getInsertPosition: " + appInfo.appName + ",result=" + result + ", targetApp=" + targetApp);
        return result;
    }

    @Override
    public int getPageSize() {
        return palaceGridHolder.getPageCount();
    }

    /**
     * Reverses the registrations made in addMoreAppIcon and refreshVmAppList, and clears the
     * holder's listeners before releasing it.
     */
    @Override
    public void onDestroy() {
        L.d(TAG, "onDestroy()");
        ThemeManager.get().removeThemeChangeListener(this);
        VmMirrorAppHelper.getInstance().unregisterVmAppListStatusCallback(vmAppListStatusCallback);
        VmMirrorAppHelper.getInstance().unRegisterDownloadVmAppListener(vmAppDownloadListener);
        palaceGridHolder.setOnPageChangeListener(null);
        palaceGridHolder.setOnLayoutChangedListener(null);
        palaceGridHolder.setOnLayerActionListener(null);
        palaceGridHolder.release();
    }

    @Override
    public void onDisplay() {
        if (displayed) return;
        displayed = true;
        L.d(TAG, "onDisplay()");
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onHidden() {
        if (!displayed) return;
        displayed = false;
        L.d(TAG, "onHidden()");
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onPXCConnectStateChange(boolean connected) {

    }

    /**
     * onPause and onResume report page end and start without consulting or changing displayed.
     */
    @Override
    public void onPause() {
        L.d(TAG, "onPause()");
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onPlayImEnd() {

    }

    @Override
    public void onPlayImPause() {

    }

    @Override
    public void onPlayImStart(String userId) {

    }

    @Override
    public void onReceivePxcState(int pxcState) {

    }

    @Override
    public void onResume() {
        L.d(TAG, "onResume()");
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // The background drawable depends on whether the channel check matches.
        rootLayout.setBackground(ChannelUtil.isFordChannel(getContext())
                        ? theme.drawable(getContext(), R.drawable.theme_ivi_virhome_img_launcher_bg)
                        : theme.drawable(getContext(), R.drawable.theme_ivi_virhome_img_horizontalbg));
        if (indicatorView !=null){
            indicatorView.onThemeChanged(theme);
        }
        // Every tile receives a message whose what is 10960.
        Message msg = Message.obtain(null, 10960);
        palaceGridHolder.sendMessage2AllItem(msg);
    }

    @Override
    public void resetPosition() {
        // Changes the page only when the holder is not already on the first one.
        if (palaceGridHolder.getCurrentItem() != 0) {
            palaceGridHolder.setCurrentItem(0);
        }
    }

    @Override
    public void setOnPalaceGridClickListener(OnPalaceGridClickListener listener) {
        palaceGridHolder.setOnPalaceGridClickListener(listener);
    }
}
