/*
 * Shows a web page in a full-screen mirror layer under a title bar. onCreate wires the title bar's
 * back and close listeners and the web view's action listener, then loads the URL passed under
 * KEY_URL with the title passed under KEY_TITLE. The web view listener keeps the title and close
 * button in step with navigation and intercepts mailto, tel and statistics links. The title and
 * defaultUrl fields are set only in onCreate and are read by every later callback.
 */
package net.fennora.sytaren.common.base.mirror;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.PermissionChecker;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.view.NormalWebView;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.L;

@SuppressWarnings("RedundantIfStatement")
public class NormalWebviewLayer extends BaseLayer {
    /**
     * Argument key for the starting page; its value is also what onPageFinished compares against
     * to detect a return to the start page.
     */
    public final static String KEY_URL = "url";
    public final static String KEY_TITLE = "title";
    private View rootView;
    private LayerWebViewTitleView titleView;
    private NormalWebView webView;
    /**
     * Empty when the arguments lack KEY_TITLE, and null when there are no arguments at all; both
     * count as "no title" in onReceiveTitle.
     */
    private String title;
    private String defaultUrl;

    private final NormalWebView.OnWebViewActionListener webViewActionListener = new NormalWebView.OnWebViewActionListener() {

        @Override
        public void onPageFinished(String title, String url) {
            // Only http and https pages change the title bar, so pages with other schemes leave it
            // as it was.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // The match ignores case. Back on the starting page, the argument title is
                // restored and close is hidden; any other page shows close, which leaves the layer
                // directly.
                if (url.equalsIgnoreCase(defaultUrl)) {
                    titleView.setTitle(NormalWebviewLayer.this.title);
                    titleView.setCloseVisibility(false);
                } else {
                    titleView.setCloseVisibility(true);
                }
            }
        }

        @Override
        public void onReceiveTitle(String title) {
            // The page's own title is applied only when it is non-empty and the title bar is
            // visible.
            if (!TextUtils.isEmpty(title) && titleView.getVisibility() == View.VISIBLE) {
                //假如用户未设置标题，则使用网页自带的标题
                if (TextUtils.isEmpty(NormalWebviewLayer.this.title)) {
                    titleView.setTitle(title);
                }
            }
        }

        @Override
        public void refreshViewOnBadNetWork() {

        }

        @Override
        public boolean shouldOverrideUrlLoading(NormalWebView view, String url) {
            // Every branch returns true, so the web view never navigates on its own; plain links
            // are loaded explicitly by the final branch.
            if (url.startsWith("mailto:")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK is needed because the context may not be an Activity, as onThemeChanged
                // checks.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(i);
                } catch (ActivityNotFoundException e) {
                    L.d(TAG(), "no activity for mailto: " + e.getMessage());
                }
                return true;
            } else if (url.startsWith("tel:")) {
                // Drops the four-character "tel:" prefix, so "tel:12345" gives "12345"; the same
                // string serves as both name and number below.
                String tel = url.substring(4);
                // The page only proposes the number; the call is placed once the user confirms.
                MirrorStandardDialog dialog = DialogFactory.createDialog(getContext(), MirrorStandardDialog.class);
                // If the factory returns null, no dialog appears, but the link is still consumed
                // and nothing is dialed.
                if (dialog != null) {
                    dialog.setContent(tel);
                    dialog.setActionListener(new MirrorStandardDialog.OnActionListener() {
                        @Override
                        public void onEnterClick() {
                            PXCService service = PXCService.getInstance(getContext());
                            PXCForCar pxcForCar = service.getPXCForCar();
                            // The call goes through the car over Bluetooth only when the car
                            // supports it and a headset is connected; otherwise the phone dials
                            // directly, and only if CALL_PHONE is granted, else nothing happens.
                            if (pxcForCar.isSupportBTCall() && BluetoothUtil.isBlueToothHeadsetConnected()) {
                                ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH cmd = new ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH(getContext());
                                cmd.setName(tel);
                                cmd.setNumber(tel);
                                pxcForCar.addSendCmdIfConnected(cmd);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) == PermissionChecker.PERMISSION_GRANTED) {
                                    getContext().startActivity(intent);
                                }
                            }
                        }
                    });
                    dialog.show();
                }
                return true;
            } else if (url.startsWith("edriveneutral:") && url.contains("addWebStatisticsInfo")) {
                //拦截并处理网页返回的统计信息
                String params = url.substring(url.indexOf("?") + 1);
                // For "edriveneutral:addWebStatisticsInfo?a=1&b", the parameters are "a=1" and
                // "b", giving toasts "a=1" and "b=". If there is no "?", indexOf returns -1 and
                // the whole URL is split.
                String[] arrays = params.split("&");
                String logInfo;
                for (String array : arrays) {
                    logInfo = array;
                    // Only the first two pieces are shown, so "k=v=w" toasts "k=v".
                    String[] split = logInfo.split("=");
                    MToast.show(split[0] + "=" + (split.length > 1 ? split[1] : ""));
                }

                return true;
            } else {
                view.loadUrl(url);
                return true;
            }
        }

    };

    private final OnTitleBackClickListener titleBackClickListener = new OnTitleBackClickListener() {
        @Override
        public void onBackClick() {
            // Back walks the page history first and leaves the layer only from the first page.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                getLayerManager().pressMirrorBack();
            }
        }
    };

    private final OnTitleActionClickListener titleActionClickListener = new OnTitleActionClickListener() {
        @Override
        public void onActionClick(View actionView) {
            // Close always leaves the layer, whatever the page history.
            getLayerManager().pressMirrorBack();
        }
    };

    @Override
    public String TAG() {
        return "NormalWebviewLayer";
    }

    @Override
    public int containerId() {
        return R.id.mirror_full_container;
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_normal_webview;
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        rootView = view.findViewById(R.id.ll_root);
        titleView = view.findViewById(R.id.title_view);
        titleView.setOnTitleBackClickListener(titleBackClickListener);
        titleView.setOnTitleCloseClickListener(titleActionClickListener);

        webView = view.findViewById(R.id.normal_web_view);
        webView.setOnWebViewActionListener(webViewActionListener);

        // Without arguments, nothing is loaded and title and defaultUrl stay null.
        Bundle bundle = getArguments();
        if (null != bundle) {
            title = bundle.getString(KEY_TITLE, "");
            titleView.setTitle(title);
            defaultUrl = bundle.getString(KEY_URL);
            L.d(TAG(), "defaultUrl:" +  defaultUrl);
            if (!TextUtils.isEmpty(defaultUrl)) {
                webView.loadUrl(defaultUrl);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView is assigned only in onCreate, hence the null check.
        if (webView != null) {
            webView.onDestroy();
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // An Activity context gets the default layer background; any other context gets the phone
        // variant.
        if (getContext() instanceof Activity) {
            rootView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_layer_default));
        } else {
            rootView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_layer_default_phone));
        }
    }
}
