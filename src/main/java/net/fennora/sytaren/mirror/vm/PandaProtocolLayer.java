/*
 * Shows a protocol agreement page in a WebView inside a layer, with an empty state and back button
 * when the network is off or a load fails. onCreate wires the views, enables JavaScript and
 * exposes JsBridge under the name "jsbridge"; the page calls agreeProtocol to record consent in
 * shared preferences and move on, or exit to close the layer. After agreement the next screen is
 * the ADB guide when it still needs showing, otherwise the virtual launcher or the VM mirror card,
 * depending on config.
 */
package net.fennora.sytaren.mirror.vm;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.layer.TwinSpaceLauncherLayer;
import net.fennora.sytaren.layer.VmBaseLayer;
import net.fennora.sytaren.mirror.MirrorVMCard;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.AdbGuideManager;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OutlineProvider;
import net.fennora.sytaren.utils.SpUtil;

public class PandaProtocolLayer extends VmBaseLayer {

    private ImageView backButton;
    private WebView webView;
    private ViewGroup webViewBg;
    private ViewGroup emptyRoot;
    private ImageView emptyImage;
    private TextView emptyText;

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        webViewBg = view.findViewById(R.id.ll_webview_bg);
        backButton = view.findViewById(R.id.iv_back);
        webView = view.findViewById(R.id.web_view);
        emptyRoot = view.findViewById(R.id.cl_empty_root);
        emptyImage =view.findViewById(R.id.iv_empty_img);
        emptyText = view.findViewById(R.id.tv_empty_text);
        // Fixed message for the empty state shown when the page can't load.
        emptyText.setText("网络异常，请检查网络后重试");
        ///////////////////////////////////////////////////////////////////////////
        // region 控件监听
        ///////////////////////////////////////////////////////////////////////////
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });

        // JavaScript must be on for the page to reach the bridge; on API 17 and later only methods
        // marked @JavascriptInterface are callable from it.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(), "jsbridge");
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                emptyRoot.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
            }
        });
        OutlineProvider.clipRoundRect(webViewBg, R.dimen.r_2);

        // The network is checked once, here. While the page shows, the back button is hidden and
        // closing goes through the bridge's exit.
        if(NetUtils.isOpenNetWork(getContext())){
            webView.loadUrl(getUrl());
            emptyRoot.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
        }else{
            emptyRoot.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
        }

        webView.post(new Runnable() {
            @Override
            public void run() {
                L.d(TAG(), "mWebView: getWidth=" + webView.getWidth() + " ,getHeight=" + webView.getHeight() + " ,dpi=" + getContext().getResources().getDisplayMetrics().densityDpi);
            }
        });
    }

    /**
     * Uses the production host unless Config reports a sandbox, in which case it uses the test
     * host, and appends the same protocol path and trailing fragment marker to either.
     */
    private String getUrl() {
        String h5Url;
        final String h5OnlineUrl = "https://h5.vendor.example/";
        final String h5OnlineTestUrl = "https://sh5.vendor.example/";

        final boolean isOnline = !Config.get().isSandbox();

        if (isOnline) h5Url =  h5OnlineUrl;
        else h5Url = h5OnlineTestUrl;

        h5Url += "drivePartner/carprotocol#";
        L.d(TAG(), "getUrl: " + h5Url);
        return h5Url;
    }

    @Override
    public String TAG() {
        return "PandaProtocolLayer";
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_panda_protocol_land;
    }

    ///////////////////////////////////////////////////////////////////////////
    // region 日夜间模式
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onThemeChanged(Theme theme) {
        // Relies on onCreate having found the empty-state views.
        super.onThemeChanged(theme);
        emptyImage.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_img_wifi));
        emptyText.setTextColor(theme.color( R.color.c_t5));
    }

    private class JsBridge {
        @JavascriptInterface
        public void agreeProtocol() {
            L.d(TAG(),"jsBridge.agreeProtocol():");
            // Consent is stored under AGREE_PANDA_PROTOCOL before navigating, so it is kept
            // whichever screen follows.
            SpUtil.put(MainApplication.getInstance(),"AGREE_PANDA_PROTOCOL",Boolean.TRUE);
            L.d(TAG(), "nextPage: ");
            //先进入Adb自动连接页面
            if (AdbGuideManager.getInstance().getNeedShowAdbGuide()) {
                LayerManager.get().replaceAll(new AdbGuideLayer());
            }else{
                if (Config.supportVirtualLauncher()) {
                    TwinSpaceLauncherLayer.topClick(false);
                } else {
                    SplitMirrorManager.getInstance().stopMirror(false);
                    MirrorVMCard.topClick(-1);
                }
            }
        }

        @JavascriptInterface
        public void exit() {
            L.d(TAG(),"jsBridge.exit():");
            finish();
        }
    }

}
