/*
 * Shows mirrored content on a secondary Display as a presentation, hosting a VirtualScreenRoot
 * inside a FrameLayout sized from the service's view-area rectangle. onCreate reuses the root
 * cached for this displayId when it still has a content view; otherwise it builds one, attaches it
 * and registers it. It then runs executePage, which consumes pending layer and dialog page
 * requests held in inherited static fields. Key, IM-playback, page and dialog calls are forwarded
 * to the root or its content view when that view implements the matching interface, with fallback
 * values otherwise. onDismiss releases the root and the layout, leaving both fields null until the
 * next onCreate.
 */
package net.fennora.sytaren.mirror;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.reflect.AMapReflectUtil;

import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.inter.OnImPlayingListener;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.base.mirror.MirrorDialog;
import net.fennora.sytaren.common.base.mirror.VirtualScreenRoot;
import net.fennora.sytaren.common.base.mirror.VirtualScreenRootManager;
import net.fennora.sytaren.common.base.mirror.VirtualScreenRootView;
import net.fennora.sytaren.common.base.mirror.VirtualWrcAction;
import net.fennora.sytaren.common.bluetoothpair.BluetoothAutoLinkHelper;
import net.fennora.sytaren.common.ftp.OtaManager;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.config.local.EcUiConfig;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.FrameClockUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.Protocol;

public class MirrorPresentation extends MirrorBasePresentation implements OnImPlayingListener, VirtualWrcAction {
    /**
     * Either a root reused from VirtualScreenRootManager or one built in onCreate. It is null
     * before onCreate and after onDismiss, so every use checks for null.
     */
    private VirtualScreenRoot virtualScreenRoot;
    /**
     * Container the root attaches to. Key handlers and getRootView read it, and onDismiss sets it
     * to null.
     */
    private FrameLayout contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentLayout = new FrameLayout(getContext());
        // Starts as full screen and is narrowed to the display rect when one exists. For example,
        // rect (100, 50, 1380, 770) gives a width of 1280, a height of 720 and margins of 100 and
        // 50.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Protocol.ViewAreaConfig config = MediaProjectService.getInstance().getViewAreaConfig();
        if (config != null) {
            Rect rect = config.getDisplayRect();
            if (rect != null) {
                params.width = rect.right - rect.left;
                params.height = rect.bottom - rect.top;
                params.leftMargin = rect.left;
                params.topMargin = rect.top;
            }
        }
        // Sets the content view before the root is attached, because onAttach is handed this
        // layout.
        setContentView(contentLayout, params);
        // Looks for a root left by an earlier presentation on the same display.
        virtualScreenRoot = VirtualScreenRootManager.get().getVirtualScreenRoot(displayId);
        L.d(TAG(), "mVirtualScreenRoot:" + virtualScreenRoot);
        if (virtualScreenRoot != null) {
            View contentView = virtualScreenRoot.getContentView();
            L.d(TAG(), "contentView:" + contentView);
            if (contentView != null) {
                // Only these two root view types have their open page reset; other content views
                // are reused as they are.
                if (contentView instanceof VirtualScreenRootDA) {
                    ((VirtualScreenRootDA) contentView).resetOpenPage();
                } else if (contentView instanceof VirtualScreenRootFWNCC) {
                    ((VirtualScreenRootFWNCC) contentView).resetOpenPage();
                }
            } else {
                // A cached root without a content view is destroyed and dropped, so the block
                // below builds a fresh one.
                virtualScreenRoot.onDestroy();
                virtualScreenRoot = null;
            }
        }
        if (virtualScreenRoot == null) {
            Bundle bundle = new Bundle();
            // Only a newly built root receives this bundle; a reused root gets reCreate with no
            // arguments.
            bundle.putBoolean("KEY_support_twinspace", VMBridge.getImpl().supportVM());
            // This local shadows the field until the field is assigned below.
            VirtualScreenRoot virtualScreenRoot;
            if (Config.isSdk()) {
                EcUiConfig config1 = KeyConfig.sdkConfig().getUiConfig();
                if (config1 != null) {
                    String className = config1.getVirtualScreenRootClass();
                    if (!TextUtils.isEmpty(className)) {
                        try {
                            // Needs a public no-argument constructor. Any failure, including a
                            // class that is not a VirtualScreenRoot, is caught by the cast inside
                            // the try, logged, and replaced by the split root.
                            virtualScreenRoot = (VirtualScreenRoot) Class.forName(className).newInstance();
                        } catch (Exception e) {
                            L.e(TAG(), e);
                            virtualScreenRoot = new VirtualScreenRootSplit();
                        }
                    } else {
                        virtualScreenRoot = new VirtualScreenRootSplit();
                    }
                } else {
                    virtualScreenRoot = new VirtualScreenRootSplit();
                }
            } else {
                virtualScreenRoot = new VirtualScreenRootSplit();
            }
            this.virtualScreenRoot = virtualScreenRoot;
            // Attaches, then creates, then registers, so a root stored in the manager has already
            // been set up.
            this.virtualScreenRoot.onAttach(getContext(), contentLayout);
            this.virtualScreenRoot.onCreate(bundle);
            VirtualScreenRootManager.get().addVirtualScreenRoot(displayId, this.virtualScreenRoot);
        } else {
            // A reused root is attached to the new layout and rebuilt, not created a second time.
            virtualScreenRoot.onAttach(getContext(), contentLayout);
            virtualScreenRoot.reCreate();
        }
        // Paired with removeFrameClock in onDismiss.
        FrameClockUtil.addFrameClock(contentLayout);
        // Runs last because opening a page goes through the root's content view, which must
        // already exist.
        executePage();
    }

    public MirrorPresentation(Context outerContext, Display display, int displayId, int rotate) {
        super(outerContext, display, displayId, rotate);
        // Paired with change2AppContext in onDismiss.
        AMapReflectUtil.change2PresentationContext(getContext(), "MirrorPresentation constructor new instance");
    }

    /**
     * 执行各Layer、Dialog
     */
    private void executePage() {
        L.d(TAG(), "executePage() launchLayerPage: " + sLayerPage + " launchDialogPage: " + sDialogPage + " sLaunchArguments: " + sLaunchArguments + ", voiceSelectPage" + voiceSelectPage);
        // A pending voice selection consumes this call and resets the flag, so the next call runs
        // normally. Pending layer and dialog requests are kept, not cleared.
        if (voiceSelectPage != -1) {
            voiceSelectPage = -1;
            L.d(TAG(), "skip when exe voice mul select");
            return;
        }
        // 没有上层页面且支持导航时，默认打开导航页
        if (sLayerPage == -1 && MediaProjectService.getInstance().isDAProduct() && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Layer top = LayerManager.get().getTop();
            if (top == null && CustomMadeManager.config().supportNavi()) {
                // The log line below names this value as the navigation page.
                sLayerPage = 1;
                L.d(TAG(), "onCreate()-> sLayerPage set default ECP_C2P_SWITCH_TO_APP_PAGE.ECP_APP_PAGE_NAVIGATION");
            } else {
                L.d(TAG(), "onCreate()-> top layer: " + top);
            }
        }
        if (sLayerPage != -1) {
            // The value -2 skips opening a page but still goes through the reset rules below.
            if (sLayerPage != -2) {
                // Defaults to -1 when there are no launch arguments or the key is missing.
                int openRealPage = sLaunchArguments != null ? sLaunchArguments.getInt("KEY_REAL_PAGE", -1) : -1;
                shortCutStartSpecialFragment(sLayerPage, openRealPage);
            }
            // Non-DA products clear the request after one use. DA products keep it, except for
            // values 3 and 101.
            if (!MediaProjectService.getInstance().isDAProduct()) {
                sLayerPage = -1;
            }
            if (sLayerPage == 3 || sLayerPage == 101) {
                sLayerPage = -1;
            }
        }
        // The dialog request is cleared whether or not a dialog was shown. Value 2 shows the OTA
        // dialog only on standard products.
        if (sDialogPage != -1) {
            if (sDialogPage == 1) {
                BluetoothAutoLinkHelper.getInstance().showMirrorAutoPairDialog();
            } else if (sDialogPage == 2 && MediaProjectService.getInstance().isStandardProduct()) {
                // Closing the OTA dialog pops every layer.
                OtaManager.get().showMirrorOtaTransferFinishDialog(() -> LayerManager.get().popAll());
            }
            sDialogPage = -1;
        }
    }

    /**
     * Returns null when there is no root, so every instanceof check on the result fails and
     * callers fall back.
     */
    private View currentContentView() {
        if (virtualScreenRoot != null) {
            return virtualScreenRoot.getContentView();
        }
        return null;
    }

    @Override
    public String TAG() {
        return "MirrorPresentation";
    }

    @Override
    public MirrorDialog getCurrentDialog() {
        // Returns null unless the presentation is showing and the content view is a
        // VirtualScreenRootView.
        if (isShowing()) {
            View contentView = currentContentView();
            if (contentView instanceof VirtualScreenRootView) {
                return ((VirtualScreenRootView) contentView).getCurrentDialog();
            }
        }
        return null;
    }

    @Override
    public int getPageIndex() {
        if (isShowing()) {
            View contentView = currentContentView();
            if (contentView instanceof VirtualScreenRootView) {
                return ((VirtualScreenRootView) contentView).getPageIndex();
            }
        }
        // -100 means the presentation is not showing or has no page view.
        return -100;
    }

    @Override
    public int getPageSize() {
        if (isShowing()) {
            View contentView = currentContentView();
            if (contentView instanceof VirtualScreenRootView) {
                return ((VirtualScreenRootView) contentView).getPageSize();
            }
        }
        // Reports zero pages when nothing can be asked.
        return 0;
    }

    @Override
    public View getRootView() {
        // Returns null after onDismiss.
        return contentLayout;
    }

    @Override
    public void onCarBackPressed() {
        L.d(TAG(), "onCarBackPressed()");
        // Back and Home go to the root itself, not its content view, and are not gated on
        // isShowing.
        if (virtualScreenRoot != null) {
            virtualScreenRoot.onCarBackPressed();
        }
    }

    @Override
    public void onCarHomePressed() {
        L.d(TAG(), "onCarHomePressed()");
        if (virtualScreenRoot != null) {
            virtualScreenRoot.onCarHomePressed();
        }
    }

    @Override
    public boolean onCenterKey(int keyCode) {
        // Returning false tells the caller the key was not handled here.
        if (isShowing()) {
            View contentView = currentContentView();
            if (contentView instanceof VirtualWrcAction) {
                return ((VirtualWrcAction) contentView).onCenterKey(keyCode);
            }
        }
        return false;
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        // The root gets onDismiss, not onDestroy, before the field is dropped.
        if (virtualScreenRoot != null) {
            virtualScreenRoot.onDismiss();
            virtualScreenRoot = null;
        }
        // Runs before the layout is set to null so it still receives the layout reference.
        FrameClockUtil.removeFrameClock(contentLayout);
        if (contentLayout != null) {
            contentLayout.removeAllViews();
            contentLayout = null;
        }
        // Called with the application instance as the last step of release.
        AMapReflectUtil.change2AppContext(MainApplication.getInstance(), "MirrorPresentation release");
    }

    @Override
    public boolean onLeftDownKey(int keyCode) {
        if (isShowing()) {
            View contentView = currentContentView();
            if (contentView instanceof VirtualWrcAction) {
                return ((VirtualWrcAction) contentView).onLeftDownKey(keyCode);
            }
        }
        return false;
    }

    @Override
    public boolean onLeftUpKey(int keyCode) {
        if (isShowing()) {
            View contentView = currentContentView();
            if (contentView instanceof VirtualWrcAction) {
                return ((VirtualWrcAction) contentView).onLeftUpKey(keyCode);
            }
        }
        return false;
    }

    @Override
    public void onPlayImEnd() {
        // IM playback callbacks are forwarded even when the presentation is not showing.
        View contentView = currentContentView();
        if (contentView instanceof OnImPlayingListener) {
            ((OnImPlayingListener) contentView).onPlayImEnd();
        }
    }

    @Override
    public void onPlayImPause() {
        View contentView = currentContentView();
        if (contentView instanceof OnImPlayingListener) {
            ((OnImPlayingListener) contentView).onPlayImPause();
        }
    }

    @Override
    public void onPlayImStart(String userId) {
        View contentView = currentContentView();
        if (contentView instanceof OnImPlayingListener) {
            ((OnImPlayingListener) contentView).onPlayImStart(userId);
        }
    }

    @Override
    public boolean onRightDownKey(int keyCode) {
        if (isShowing()) {
            View contentView = currentContentView();
            if (contentView instanceof VirtualWrcAction) {
                return ((VirtualWrcAction) contentView).onRightDownKey(keyCode);
            }
        }
        return false;
    }

    @Override
    public boolean onRightUpKey(int keyCode) {
        if (isShowing()) {
            View contentView = currentContentView();
            if (contentView instanceof VirtualWrcAction) {
                return ((VirtualWrcAction) contentView).onRightUpKey(keyCode);
            }
        }
        return false;
    }

    @Override
    public void onShow() {
        super.onShow();
        if (virtualScreenRoot != null) {
            // Forwards the show event to the root before any pending page is opened.
            virtualScreenRoot.onShow();
        }
        // 不是DA模式成了显示模式才去自动打开，多屏页面。
        if (!MediaProjectService.getInstance().isDAProduct()) {
            // On non-DA products, a request value of -100 runs executePage again on each show.
            if (sLayerPage == -100) {
                executePage();
            }
        }
    }

    @Override
    public boolean shortCutStartSpecialFragment(int startSpecialPage, int startRealPage) {
        // Returns true only when the request was handed to a VirtualScreenRootView. executePage
        // ignores this result.
        L.d(TAG(), "shortCutStartSpecialFragment: " + startSpecialPage + ", realPage:" + startRealPage);
        View contentView = currentContentView();
        if (contentView instanceof VirtualScreenRootView) {
            ((VirtualScreenRootView) contentView).onExecuteAppPage(startSpecialPage, startRealPage);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean toSlaverPage(int slave_id) {
        // Uses the same delegation rule as shortCutStartSpecialFragment, but for slave pages.
        L.d(TAG(), "toSlaverPage: " + slave_id);
        View contentView = currentContentView();
        if (contentView instanceof VirtualScreenRootView) {
            ((VirtualScreenRootView) contentView).onExecuteSlaverPage(slave_id);
            return true;
        } else {
            return false;
        }
    }

}
