/*
 * A full-screen layer in the mirror container that lists the permissions the user still has to
 * grant. The source list comes from initData, or from PermissionRequestManager in resetDisplay.
 * updatePermissionLists splits it into the permissions shown in CheckPermissionView and those
 * actually requested. onCreate sizes the view once, on its first global layout pass.
 * PermissionCheck callbacks update the view and take the layer off through LayerManager. onDestroy
 * reports the stored result to PermissionRequestManager and schedules the mirror-only dialog check
 * on the main thread.
 */
package net.fennora.sytaren.permission;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.anim.Anim;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.PermissionRequestManager;
import net.fennora.sytaren.view.CheckPermissionView;

public class MirrorPermissionLayer extends BaseLayer implements PermissionCheck.RequestResultListener {

    /**
     * This is the source list that the other two lists are derived from; initData and resetDisplay
     * replace its contents as a whole.
     */
    private final ArrayList<CheckingPermission> checkingPermissions = new ArrayList<>();//待检查的权限集合
    private final ArrayList<CheckingPermission> displayPermissions = new ArrayList<>();//用来展示的权限集合
    private final ArrayList<CheckingPermission> requestPermissions = new ArrayList<>();//需要真正申请的权限集合
    private CheckPermissionView permissionView;//显示权限申请的view
    private ConstraintLayout containerLayout;
    private ViewGroup checkingRootView;
    /**
     * This is the value passed to PermissionRequestManager.onPermissionResult in onDestroy.
     * onResult sets it, and so does firstFont when PermissionCheck.isAllPermissionOk reports the
     * request list as granted.
     */
    private boolean requestOk = false;
    /**
     * Lets the layout listener do its sizing work only once per instance; it is set to false at
     * the end of that pass.
     */
    private boolean isFirstCreate = true;

    /**
     * Every STATE_DENY permission goes into both lists, so it is shown and requested.
     * STATE_GRANT_AND_REQUEST goes only into the request list and is never shown. Any other state
     * is dropped from both. Only the display list is cleared before the loop.
     */
    private void updatePermissionLists() {
        displayPermissions.clear();
        for (CheckingPermission checkingPermission : checkingPermissions) {
            CheckingPermission.PermissionState permissionState = checkingPermission.checkPermission();
            if (permissionState == CheckingPermission.PermissionState.STATE_DENY) {//需要手动授权的
                requestPermissions.add(checkingPermission);
                displayPermissions.add(checkingPermission);
            } else if (permissionState == CheckingPermission.PermissionState.STATE_GRANT_AND_REQUEST) {//需要静默申请的
                requestPermissions.add(checkingPermission);
            }
        }
        permissionView.setResources(displayPermissions);
        L.d(TAG(), "displayPermissions = " + displayPermissions + ", requestPermissions = " + requestPermissions);
    }

    @Override
    public void requestedPermissionResult(CheckingPermission checkingPermission, boolean isSuccess) {
        // The permission is removed whether or not the request succeeded. When nothing is left,
        // setCurrentDisplayImg is skipped, so index 0 is never asked of an empty list.
        displayPermissions.remove(checkingPermission);
        if (displayPermissions.size() > 0) {
            permissionView.setCurrentDisplayImg(0);
        }
        L.d(TAG(), "requestedPermissionResult result = " + isSuccess + ", permission = " + checkingPermission);
    }

    @Override
    public void onCreate(View rootView) {
        super.onCreate(rootView);
        permissionView = rootView.findViewById(R.id.view_dpv);
        checkingRootView = rootView.findViewById(R.id.checking_permission_root);
        containerLayout = rootView.findViewById(R.id.csl_container);
        updatePermissionLists();
        // The view stays hidden while it still has its inflated size, and the posted runnable at
        // the end of the first layout pass shows it.
        permissionView.setVisibility(View.INVISIBLE);
        permissionView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                L.d(TAG(), "width = " + getView().getWidth() + ", height = " + getView().getHeight() + ", 600dp = " + DimenUtil.dp2Pixel(getContext(), 600f) + ", isFistCreate = " + isFirstCreate);
                // The listener is removed only after a first pass, so on this path it stays
                // registered and returns here on each later layout.
                if (!isFirstCreate) {
                    L.d(TAG(), "skip when not first create layer = " + MirrorPermissionLayer.this);
                    return;
                }
                permissionView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The new params are copied from the current ones, and all four sides are tied to
                // the parent, so a capped width or height stays centred.
                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams((ConstraintLayout.LayoutParams) permissionView.getLayoutParams());
                layoutParams.leftToLeft = ConstraintSet.PARENT_ID;
                layoutParams.topToTop = ConstraintSet.PARENT_ID;
                layoutParams.rightToRight = ConstraintSet.PARENT_ID;
                layoutParams.bottomToBottom = ConstraintSet.PARENT_ID;
                // In landscape, the width is capped at 600dp only when 85% of (layer width − 60dp)
                // is larger than 600dp. For example, if dp2Pixel gives 120 for 60 and 1200 for
                // 600, a 1600-wide layer yields (1600−120)×0.85 = 1258 > 1200, so the width
                // becomes 1200. If neither test passes, the inflated size is kept.
                if (OrientationManager.get().isLand(getContext())) {
                    if ((getView().getWidth() - DimenUtil.dp2Pixel(getContext(), 60f)) * 0.85f > DimenUtil.dp2Pixel(getContext(), 600f)) {
                        L.d(TAG(), "change width layout");
                        layoutParams.width = (int) DimenUtil.dp2Pixel(getContext(), 600f);
                    }

                    if (getView().getHeight() * 0.85f > DimenUtil.dp2Pixel(getContext(), 360f)) {
                        L.d(TAG(), "change height layout");
                        layoutParams.height = (int) DimenUtil.dp2Pixel(getContext(), 360f);
                    }
                } else {
                    // In portrait, the width is capped at 520dp only when the layer is wider than
                    // 520dp + 80dp. The height is capped at 400dp when 85% of the layer height
                    // exceeds it.
                    if (getView().getWidth() > DimenUtil.dp2Pixel(getContext(), 520f) + DimenUtil.dp2Pixel(getContext(), 80f)) {
                        L.d(TAG(), "change width layout");
                        layoutParams.width = (int) DimenUtil.dp2Pixel(getContext(), 520f);
                    }

                    if (getView().getHeight() * 0.85f > DimenUtil.dp2Pixel(getContext(), 400f)) {
                        L.d(TAG(), "change height layout");
                        layoutParams.height = (int) DimenUtil.dp2Pixel(getContext(), 400f);
                    }

                }
                permissionView.setLayoutParams(layoutParams);

                // The container's left margin is dropped when the product check says so or when
                // the side bar is configured off.
                if (PXCService.getInstance(MirrorPermissionLayer.this.getContext()).getPXCForCar().isDAProduct() || !CustomMadeManager.config().showSideBar(getContext())) {
                    ConstraintLayout.LayoutParams containerLp = (ConstraintLayout.LayoutParams) containerLayout.getLayoutParams();
                    containerLp.leftMargin = 0;
                    containerLayout.setLayoutParams(containerLp);
                }
                permissionView.setCurrentDisplayImg(0);
                // Showing the view is deferred to a posted runnable, so the view becomes visible
                // only after the new layout params have been handed to it.
                getView().post(() -> permissionView.setVisibility(View.VISIBLE));
                isFirstCreate = false;
            }
        });
    }

    public void resetDisplay() {
        // The manager's list replaces the current one only when it is non-empty. An empty list
        // keeps the previous permissions, and they are then re-checked and redisplayed.
        ArrayList<CheckingPermission> checkingPermissionList = PermissionRequestManager.getManager().getCheckingPermissionList();
        if (!checkingPermissionList.isEmpty()) {
            checkingPermissions.clear();
            checkingPermissions.addAll(checkingPermissionList);
            L.d(TAG(), "resetDisplay checkingPermissions = " + checkingPermissions);
        }
        updatePermissionLists();
        permissionView.setCurrentDisplayImg(0);
    }

    public void initData(List<CheckingPermission> checkingPermissions) {
        // The elements are copied into this layer's own list. A null argument is only logged, and
        // the earlier contents stay.
        if (checkingPermissions != null) {
            this.checkingPermissions.clear();
            this.checkingPermissions.addAll(checkingPermissions);
            L.d(TAG(), "initDataAndListener1 checkingPermissions = " + checkingPermissions);
        } else {
            L.e(TAG(), "setResultListener  checkingPermissions = null");
        }
    }

    @Override
    public String TAG() {
        return "MirrorPermissionLayer";
    }

    @Override
    public Anim createEnterAnim() {
        return null;
    }

    @Override
    public Anim createExitAnim() {
        return null;
    }

    @Override
    public int getLayoutId() {
        // The layout is chosen from the orientation at inflation time, so both layouts must
        // contain the view ids that onCreate looks up.
        if (OrientationManager.get().isLand(getContext())) {
            return R.layout.layer_mirror_permission_land;
        } else {
            return R.layout.layer_mirror_permission_port;
        }
    }

    @Override
    public boolean onBackPressed() {
        L.d(TAG(), "onBackPressed");
        return false;
    }

    /**
     * This does nothing unless every permission in the request list is already granted. The layer
     * is looked up by tag through LayerManager rather than used directly.
     */
    public void firstFont() {
        L.d(TAG(), "showPermissionWhenFront: isAllPermissionOk");
        if (PermissionCheck.isAllPermissionOk(requestPermissions)) {
            requestOk = true;
            Layer layer = LayerManager.get().findLayerByTag(TAG());
            if (layer instanceof MirrorPermissionLayer) {
                LayerManager.get().removeBackground(layer);
            }
        }
    }

    @Override
    public void onResult(boolean isRequestOk) {
        requestOk = isRequestOk;
        L.d(TAG(), "initPermission isRequestOk = " + isRequestOk);
        Layer layer = LayerManager.get().findLayerByTag(TAG());
        if (layer instanceof MirrorPermissionLayer) {
            LayerManager.get().removeBackground(layer);
        }
    }

    @Override
    public void onReadyRequest(String[] permissionList) {
        permissionView.updateFrontDisplayTips();
    }

    /**
     * A single instance is kept so that onDestroy can cancel a pending run before posting it
     * again, which folds repeated destroys into one delayed call.
     */
    private final Runnable mRunnable = () -> {
        L.d(TAG(), "mRunnable run:");
        PermissionCheck.onlySupportMirrorShowDialog("MirrorPermissionLayer onDestroy");
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!(LayerManager.get().getTop() instanceof MirrorPermissionLayer)) {
            PermissionRequestManager.getManager().onPermissionResult(requestOk);
            PermissionRequestManager.getManager().removeRequest(this);
        }
        CBThreadPoolExecutor.removeOnMainDelayRunnable(mRunnable);
        CBThreadPoolExecutor.runOnMainThread(mRunnable, 100L);
    }

    @Override
    public boolean goneTop() {
        return false;
    }

    @Override
    public int containerId() {
        return R.id.mirror_full_container;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        permissionView.onThemeChanged(theme);
        checkingRootView.setBackgroundColor(theme.color(R.color.c_s));
    }
}
