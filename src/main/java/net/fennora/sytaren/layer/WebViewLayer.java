/*
 * Embeds a web view that is shared through WebviewContainManager, under a title bar with back,
 * forward, home, favorite, keyboard and zoom controls. onCreate builds the WebViewContainer, puts
 * it in the wb_contain layout, and registers both the container and this layer with the manager.
 * The keyboard button calls openBrowser, which detaches and pauses the container and starts
 * BrowserWebViewActivity. When onLifeCycleDestroy later runs, the layer re-adds whatever container
 * the manager holds and resumes the web view. onPause and onResume pause and resume the web view
 * and unregister and re-register this layer as a listener. onDestroy saves the zoom for favourite
 * pages, clears the manager's state and destroys the web view.
 */
package net.fennora.sytaren.layer;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.WebviewContainManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.LayerBorwseTitleView;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.OnTitleBackClickListener;
import net.fennora.sytaren.common.base.mirror.OnTitleCollectClickListener;
import net.fennora.sytaren.common.base.mirror.OnTitleForwardClickListener;
import net.fennora.sytaren.common.base.mirror.OnTitleHomePageClickListener;
import net.fennora.sytaren.common.base.mirror.OnTitleKeyBoardClickListener;
import net.fennora.sytaren.common.base.mirror.OnTitleResolutionClickListener;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.inter.OnWebViewLifeCycleListener;
import net.fennora.sytaren.permission.CheckingPermission;
import net.fennora.sytaren.permission.CheckingPermissionEntityUtils;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.AppInfoUtil;
import net.fennora.sytaren.utils.ImageCacheUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OutlineProvider;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.sytaren.utils.SettingsCompat;
import net.fennora.sytaren.utils.WebViewCaseUtils;
import net.fennora.sytaren.view.BrowserWebViewActivity;
import net.fennora.sytaren.view.WebViewContainer;

public class WebViewLayer extends BaseLayer implements OnWebViewLifeCycleListener {

    /**
     * Created in onCreate and registered with the manager, then set to null in onDestroy;
     * onThemeChanged and onWebPageChange check it for null before use.
     */
    private WebViewContainer webViewContainer;
    /**
     * Read once from the container in onCreate and can be null, so the back, pause,
     * resume-from-destroy and destroy paths check it first.
     */
    private WebView webView;
    private LayerBorwseTitleView titleView;
    /**
     * Whether the current page is a favourite: re-read from the container in onWebPageChange,
     * flipped by the collect button, and read in onDestroy to decide whether to store the page's
     * zoom.
     */
    private boolean collected;
    private TextView scaleText, sizeText;

    private ImageView addButton, reduceButton;
    /**
     * Zoom popup holding the add and reduce buttons and the scale text; the resolution button
     * toggles it and any touch on the web view hides it.
     */
    private ConstraintLayout resolutionLayout;

    /**
     * Parent of the web view container; onCardClick and openBrowser take the container out, and
     * onLifeCycleDestroy puts the manager's container back.
     */
    private LinearLayout containerLayout;

    @Override
    public String TAG() {
        return "WebViewLayer";
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_webview1;
    }

    @Override
    public void onCardClick() {
        L.d("WebViewLayer", "onCardClick");
        containerLayout.removeView(webViewContainer);
        pauseWebView();
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        ConstraintLayout clRoot = view.findViewById(R.id.cl_root);
        scaleText = view.findViewById(R.id.tv_scale);
        sizeText = view.findViewById(R.id.tv_size);
        addButton = view.findViewById(R.id.iv_add);
        titleView = view.findViewById(R.id.ly_title);
        // Zoom in: takes the current scale from WebViewCaseUtils, adds one and applies it as a
        // percentage, e.g. a scale of 1.0 becomes 2.0 and then setInitialScale(200).
        addButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                float scale1 = WebViewCaseUtils.getInstance().getNewScale() + 1;
                WebView mWebView = webViewContainer.getWebView();
                if (mWebView != null) {
                    mWebView.setInitialScale((int) (scale1 * 100));
                }
            }
        });
        titleView.isShowView(true);
        // Moves forward only when the history has a next entry; the forward icon is switched to
        // its invalid form in onWebPageChange when it has none.
        titleView.setTitleForwardClickListener(new OnTitleForwardClickListener() {
            @Override
            public void onForwardClick() {
                if (webView.canGoForward())
                    webView.goForward();
            }
        });

        reduceButton = view.findViewById(R.id.iv_red);
        // Zoom out, the mirror of zoom in: subtracts one from the current scale, e.g. 2.0 becomes
        // 1.0 and then setInitialScale(100); onScaleChange greys the icon when zooming out is not
        // possible.
        reduceButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                float scale1 = WebViewCaseUtils.getInstance().getNewScale() - 1;
                WebView mWebView = webViewContainer.getWebView();
                if (mWebView != null) {
                    mWebView.setInitialScale((int) (scale1 * 100));
                }
            }
        });
        resolutionLayout = view.findViewById(R.id.ct_layout);
        // With the system alert window permission, the browser opens at once. Without it,
        // permission type 17 is requested through PermissionCheck and the browser opens only if
        // the callback reports success. isForeground is only logged.
        titleView.setTitleKeyBoardClickListener(new OnTitleKeyBoardClickListener() {
            @Override
            public void onKeyBoardClick() {
                // The top activity must be a FragmentActivity, or this cast throws.
                FragmentActivity activity = (FragmentActivity) ActivityStackManager.getInstance().getTopActivity();
                boolean isForeground = ActivityStackManager.getInstance().isAppStarted();
                boolean hasWindowPremission = SettingsCompat.hasSystemAlertWindowPermission(ActivityStackManager.getInstance().getTopActivity());
                L.d("WebViewLayer", "topClick: isForeground:" + isForeground + ", hasSystemAlertWindowPermission:" + hasWindowPremission);
                if (hasWindowPremission) {
                    openBrowser(WebViewLayer.this);
                } else {
                    List<CheckingPermission> checkingPermissions = new ArrayList<>();
                    CheckingPermission permission = CheckingPermissionEntityUtils.getCheckingPermissionFromType(activity, 17);
                    // checkFennoRaPermissions gets an empty list when that permission is already
                    // granted.
                    if (permission.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT) {
                        checkingPermissions.add(permission);
                    }
                    // The callback can run after the click handler returns, so openBrowser is
                    // called from inside it rather than afterwards.
                    PermissionCheck.checkFennoRaPermissions(checkingPermissions, isRequestOk -> {
                        L.d("WebViewLayer", "topClick: isRequestOk=" + isRequestOk);
                        if (isRequestOk) {
                            openBrowser(WebViewLayer.this);
                        }
                    });
                }
            }
        });
        // Back goes back in history when possible. On the first page it tells every registered
        // lifecycle listener to run onLifeCycleDestroy and then finishes the layer. When webView
        // is null, nothing happens.
        titleView.setTitleBackClickListener(new OnTitleBackClickListener() {
            @Override
            public void onBackClick() {
                if (webView != null) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        if (WebviewContainManager.getInstance().getOnWebViewLifeCycleListener() != null) {
                            for (OnWebViewLifeCycleListener listener : WebviewContainManager.getInstance().getOnWebViewLifeCycleListener()) {
                                listener.onLifeCycleDestroy();
                            }
                        }
                        finish();
                    }
                }
            }
        });

        // Toggles the favourite: a saved page is deleted with deleteWebViewInfo, otherwise it is
        // saved with saveWebViewInfo. Both branches flip collected first, then update the title
        // icon to match.
        titleView.setTitleCollectClickListener(new OnTitleCollectClickListener() {
            @Override
            public void onCollectClick() {
                if (collected) {
                    collected = !collected;
                    webViewContainer.deleteWebViewInfo();
                    MToast.show(net.fennora.sytaren.common.R.string.cancel_favorite);
                } else {
                    collected = !collected;
                    webViewContainer.saveWebViewInfo();
                    MToast.show(net.fennora.sytaren.common.R.string.success_favorite);
                }
                titleView.webViewIsCollect(collected);
            }
        });
        // Home sends the same listener notification that back sends on the first page, then
        // finishes the layer whatever the history.
        titleView.setTitleHomePageClickListener(new OnTitleHomePageClickListener() {
            @Override
            public void onHomePageClick() {
                if (WebviewContainManager.getInstance().getOnWebViewLifeCycleListener() != null) {
                    for (OnWebViewLifeCycleListener listener : WebviewContainManager.getInstance().getOnWebViewLifeCycleListener()) {
                        listener.onLifeCycleDestroy();
                    }
                }
                finish();
            }
        });
        // Opening the popup refreshes the scale text to ten times the scale, truncated, e.g. 1.25
        // shows "12"; closing it changes only its visibility.
        titleView.setTitleResolutionClickListener(new OnTitleResolutionClickListener() {
            @Override
            public void onResolutionClick() {
                if (resolutionLayout != null) {
                    if (resolutionLayout.getVisibility() == View.VISIBLE) {
                        resolutionLayout.setVisibility(View.GONE);
                    } else {
                        resolutionLayout.setVisibility(View.VISIBLE);
                        scaleText.setText((int) (WebViewCaseUtils.getInstance().getNewScale() * 10) + "");
                    }
                }
            }
        });
        // Moves the zoom popup to the end of its parent's child order, so it draws above its
        // siblings.
        resolutionLayout.bringToFront();
        containerLayout = view.findViewById(R.id.wb_contain);
        webViewContainer = new WebViewContainer(getContext());
        // The container fills the whole wb_contain area.
        containerLayout.addView(webViewContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView = webViewContainer.getWebView();
        // The manager keeps this container, and onLifeCycleDestroy re-adds it later, so this must
        // happen after the container is created.
        WebviewContainManager.getInstance().setWebViewContainer(webViewContainer);
        WebviewContainManager.getInstance().setOnWebViewLifeCycleListener(this);
        // On each touch, hides the zoom popup and gives the web view focus in touch mode;
        // returning false leaves the event to the web view, so scrolling and taps still work.
        if (webView != null)
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (resolutionLayout != null && resolutionLayout.getVisibility() == View.VISIBLE) {
                        resolutionLayout.setVisibility(View.GONE);
                    }
                    WebView parent = webViewContainer.getWebView();
                    if (parent != null) {
                        parent.setFocusable(true);
                        parent.requestFocus();
                        parent.setFocusableInTouchMode(true);
                    }
                    return false;
                }
            });
    }

    @Override
    public void onLifeCycleDestroy() {
        if (containerLayout != null) {
            if (WebviewContainManager.getInstance().getWebViewContainer() != null) {
                L.d("WebViewLayer", "onLifeCycleDestroy");
                containerLayout.removeAllViews();
                containerLayout.addView(WebviewContainManager.getInstance().getWebViewContainer());
                if (webView != null) {
                    webView.onResume();
                    webView.resumeTimers();
                }
                WebviewContainManager.getInstance().disMissDialog();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (collected) {
            WebViewCaseUtils.getInstance().setWebScale(webView.getUrl(), (int) (WebViewCaseUtils.getInstance().getNewScale() * 100));
        }
        WebviewContainManager.getInstance().setUrl(null);
        WebviewContainManager.getInstance().setWebViewContainer(null);
        ImageCacheUtils.getInstance().stopImageURL();
        WebViewCaseUtils.getInstance().setNewScale(1.0f);
        webViewContainer = null;
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        WebviewContainManager.getInstance().removeOnWebViewLifeCycleListener(this);

    }


    @Override
    public void onFinishLayer() {
        L.d("WebViewLayer", "onFinishLayer");
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        int scale = WebViewCaseUtils.getInstance().getWebScale(webView.getUrl());
        webView.setInitialScale(1);
        if (scale != 100) {
            webView.setInitialScale(scale);
        }
        L.d("WebViewLayer", "mScale:" + scale + "   ,url:" + webView.getUrl());

        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
        WebviewContainManager.getInstance().setOnWebViewLifeCycleListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseWebView();
        WebviewContainManager.getInstance().removeOnWebViewLifeCycleListener(this);

    }

    /**
     * pauseTimers pauses timers for every WebView in the process, not just this one, so each pause
     * here is matched by resumeTimers in onResume or onLifeCycleDestroy.
     */
    private void pauseWebView() {
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
    }

    @Override
    public void onScaleChange(final float oldScale, final float newScale, final boolean canZoomIn, final boolean canZoomOut) {
        scaleText.post(new Runnable() {
            @Override
            public void run() {
                scaleText.setText((int) (newScale * 10) + "");
                if (canZoomIn) {
                    addButton.setImageDrawable(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_common_title_ic_enlarge));
                } else {
                    addButton.setImageDrawable(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_common_title_ic_enlarge_invalid));
                }
                if (canZoomOut) {
                    reduceButton.setImageDrawable(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_common_title_ic_reduce));
                } else {
                    reduceButton.setImageDrawable(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_common_title_ic_reduce_invalid));
                }
            }
        });
    }

    // Hands the web view over to the full-screen browser activity, unless the screen is off or locked.
    static void openBrowser(WebViewLayer webViewLayer) {
        // When the screen is off or locked, nothing is detached and only a toast naming the app is
        // shown. Otherwise the container is detached and paused, and BrowserWebViewActivity is
        // started from the last remaining activity with a "come_from" extra naming this layer. If
        // no such activity exists, the intent is not started, but the dialog is still shown.
        if (!ScreenBrightnessUtils.isScreenOffOrLocked()) {
            webViewLayer.containerLayout.removeView(webViewLayer.webViewContainer);
            webViewLayer.pauseWebView();
            Activity activity = ActivityStackManager.getInstance().getLastRemainActivity();
            Intent intent = new Intent(webViewLayer.getContext(),
                    BrowserWebViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("come_from", "WebViewLayer");
            if (activity != null) {
                activity.startActivity(intent);
            }
            WebviewContainManager.getInstance().showDialog(webViewLayer.getContext());
        } else {
            MToast.show(webViewLayer.getContext(), String.format(webViewLayer.getContext().getString(R.string.please_keep_app_open), AppInfoUtil.getSelfAppName(MainApplication.getInstance())));
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        if (webViewContainer != null)
            webViewContainer.onThemeChanged(theme);
        scaleText.setTextColor(theme.color(R.color.c_t1));
        sizeText.setTextColor(theme.color(R.color.c_t1));
        titleView.setIv_homeImage(R.drawable.theme_ivi_common_title_ic_homepage);
        titleView.setIv_backImage(R.drawable.theme_ivi_common_title_ic_back);
        resolutionLayout.setBackgroundColor(theme.color(R.color.c_popup_bg));
        addButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_enlarge));
        reduceButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_reduce));
        onWebPageChange();
        OutlineProvider.clipRoundRect(resolutionLayout, net.fennora.sytaren.common.R.dimen.r_3);
    }

    @Override
    public void onWebPageChange() {
        L.d("WebViewLayer", "onWebPageChange");
        OnWebViewLifeCycleListener.super.onWebPageChange();
        if (webViewContainer != null)
            collected = webViewContainer.isCollected();
        if (titleView != null) {
            titleView.webViewIsCollect(collected);
            if (webView != null) {
                if (webView.canGoForward()) {
                    titleView.setIv_forwardImage(R.drawable.theme_ivi_common_title_ic_forward);
                } else {
                    titleView.setIv_forwardImage(R.drawable.theme_ivi_common_title_ic_forward_invalid);
                }
                titleView.setInputTextHint(ImageCacheUtils.getInstance().getUrlPath() + "");
            }
        }
    }
}
