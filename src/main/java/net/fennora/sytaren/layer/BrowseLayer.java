/*
 * Hosts a BrowserViewContainer that fills ll_container, and registers this layer with
 * WebviewContainManager as its web-view lifecycle listener. The title bar's keyboard button opens
 * BrowserWebViewActivity through openBrowser. If the overlay-window permission is missing, it
 * first asks for it through PermissionCheck. Registration happens in onCreate and again in
 * onResume, and onPause removes it, so callbacks only reach a resumed layer. onResume and onPause
 * also show and dismiss the container's safe dialog as a pair. onDestroy tells the manager's card
 * click listener, if one is set, that the layer is gone.
 */
package net.fennora.sytaren.layer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.WebviewContainManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.LayerBorwseTitleView;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.OnTitleBackClickListener;
import net.fennora.sytaren.common.base.mirror.OnTitleHomePageClickListener;
import net.fennora.sytaren.common.base.mirror.OnTitleKeyBoardClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.inter.OnWebViewLifeCycleListener;
import net.fennora.sytaren.permission.CheckingPermission;
import net.fennora.sytaren.permission.CheckingPermissionEntityUtils;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.AppInfoUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.sytaren.utils.SettingsCompat;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.view.BrowserViewContainer;
import net.fennora.sytaren.view.BrowserWebViewActivity;

public class BrowseLayer extends BaseLayer implements OnWebViewLifeCycleListener {

    private BrowserViewContainer viewContainer;
    private LinearLayout containerLayout;
    private LayerBorwseTitleView titleView;

    @Override
    public String TAG() {
        return "BrowseLayer";
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_browse;
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        titleView = view.findViewById(R.id.ll_title);
        titleView.setTitleBackClickListener(new OnTitleBackClickListener() {

            @Override
            public void onBackClick() {
            }
        });
        titleView.setTitleKeyBoardClickListener(new OnTitleKeyBoardClickListener() {

            @Override
            public void onKeyBoardClick() {
                // The top activity is cast to FragmentActivity here and used only to build the
                // permission entry below.
                FragmentActivity topActivity = (FragmentActivity) ActivityStackManager.getInstance().getTopActivity();
                // 如果当前在前台应用
                boolean inForeground = ActivityStackManager.getInstance().isAppStarted();
                // The overlay permission is checked against the current top activity. When it is
                // granted, the browser opens at once with no permission flow.
                boolean hasSystemAlertWindowPermission = SettingsCompat.hasSystemAlertWindowPermission(ActivityStackManager.getInstance().getTopActivity());
                L.d(TAG(), "topClick: isForeground:" + inForeground
                        + ", hasSystemAlertWindowPermission:" + hasSystemAlertWindowPermission);
                if (hasSystemAlertWindowPermission) {
                    openBrowser(BrowseLayer.this);
                } else {
                    // Only a permission that checkPermission reports as not STATE_GRANT goes into
                    // the list handed to PermissionCheck.
                    ArrayList<CheckingPermission> permissionList = new ArrayList<>();
                    CheckingPermission floatingWindowPermission = CheckingPermissionEntityUtils.getCheckingPermissionFromType(topActivity, 17);
                    if (floatingWindowPermission.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT) {
                        permissionList.add(floatingWindowPermission);
                    }
                    // The callback opens the browser only when isRequestOk is true. A refused
                    // request leaves the layer as it was.
                    PermissionCheck.checkFennoRaPermissions((permissionList), (isRequestOk) -> {
                        L.d(TAG(), "topClick: isRequestOk=" + isRequestOk);
                        if (isRequestOk) {
                            openBrowser(BrowseLayer.this);
                        }
                    });
                }
            }
        });
        titleView.setTitleHomePageClickListener(new OnTitleHomePageClickListener() {
            @Override
            public void onHomePageClick() {
            }
        });
        containerLayout = (LinearLayout) view.findViewById(R.id.ll_container);
        viewContainer = new BrowserViewContainer(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        containerLayout.addView(viewContainer, params);
        // Registers as listener right after the container is built, so lifecycle events can reach
        // this layer from creation onward.
        WebviewContainManager.getInstance().setOnWebViewLifeCycleListener(this);
    }

    /**
     * Static and given the layer explicitly, so both the direct path and the permission callback
     * can call it with BrowseLayer.this. When the screen is off or locked, it shows a
     * please_keep_app_open toast formatted with the app's own name instead of opening anything.
     */
    static void openBrowser(BrowseLayer browseLayer) {
        if (!(ScreenBrightnessUtils.isScreenOffOrLocked())) {
            Activity lastActivity = ActivityStackManager.getInstance().getLastRemainActivity();
            Intent intent = new Intent(browseLayer.getContext(), BrowserWebViewActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is set, and come_from carries "BrowseLayer" so the started
            // activity can tell where the request came from.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("come_from", "BrowseLayer");
            // With no remaining activity, no activity is started, but showDialog below still runs.
            if (lastActivity != null) {
                lastActivity.startActivity(intent);
            }
            WebviewContainManager.getInstance().showDialog(browseLayer.getContext());
        } else {
            MToast.show(browseLayer.getContext(), String.format(browseLayer.getContext().getString(R.string.please_keep_app_open), AppInfoUtil.getSelfAppName(MainApplication.getInstance())));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The safe dialog shows unless the stored flag is true. The default is false, so a flag
        // that was never written means the dialog is shown.
        if (!SpUtil.getBoolean(getContext(), "sp_browse_remain_dialog_show", false)) {
            if (viewContainer != null) {
                viewContainer.showSafeDialog();
            }
        }
        // Re-registers because onPause removes this listener, so every resume restores it.
        WebviewContainManager.getInstance().setOnWebViewLifeCycleListener(this);
        if (titleView != null) {
            titleView.setIv_forwardImage(R.drawable.theme_ivi_common_title_ic_forward_invalid);
        }
        if (viewContainer != null) {
            viewContainer.onNotifyChange();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here pairs with the showSafeDialog call in onResume, so the dialog does not
        // outlive the paused layer.
        if (viewContainer != null) {
            viewContainer.dismissSafeDialog();
        }
        onCardClick();
        WebviewContainManager.getInstance().removeOnWebViewLifeCycleListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The card click listener is optional and is only told of the destroy when the manager
        // holds one.
        if (WebviewContainManager.getInstance().getOnCardClickListener() != null) {
            WebviewContainManager.getInstance().getOnCardClickListener().onLayerDestroy();
        }
    }

    @Override
    public void onFinishLayer() {

    }

    @Override
    public void onCardClick() {
        L.d(TAG(), "onCardClick");
    }

    @Override
    public void onLifeCycleDestroy() {
        L.d(TAG(), "onLifeCycleDestroy");
        // The manager's dialog is dismissed only while the manager still holds a browser
        // container.
        if (WebviewContainManager.getInstance().getBrowserViewContainer() != null) {
            WebviewContainManager.getInstance().disMissDialog();
        }
    }

    @Override
    public void onScaleChange(float oldScale, float newScale, boolean canZoomIn, boolean canZoomOut) {

    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // The theme is forwarded to the container, and the title icons are reset to fixed
        // drawables: forward and home use the invalid variants, back uses the pressed one.
        if (viewContainer != null) {
            viewContainer.onThemeChanged(theme);
        }
        if (titleView != null) {
            titleView.setIv_forwardImage(R.drawable.theme_ivi_common_title_ic_forward_invalid);
            titleView.setIv_homeImage(R.drawable.theme_ivi_common_title_ic_homepage_invalid);
            titleView.setIv_backImage(R.drawable.theme_ivi_common_title_ic_back_pressed);
        }
    }


}
