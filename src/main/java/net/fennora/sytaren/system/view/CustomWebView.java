/*
 * Shows web pages with JavaScript on and caching off, draws a thin horizontal progress bar over
 * the page, and passes page events on to the host. All constructors chain into the three-argument
 * one, which builds the bar and installs the page client, chrome client, download listener and a
 * script bridge named "Credit". The bar is shared by the callbacks: page start resets it to 0,
 * progress reports fill it, and page finish hides it. Load errors go to an optional listener set
 * through setErroListener. The bridge stores values through SpUtil and raises change notifications
 * through PersonalInfoChangeManager.
 */
package net.fennora.sytaren.system.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.utils.PersonalInfoChangeManager;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class CustomWebView extends WebView {
    public static final String TAG = "CustomWebView";
    private ProgressBar mProgressBar;
    private Context context;
    private LoadErroListener loadErroListener;

    public CustomWebView(Context context) {
        this(context, null);
        this.context = context;
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
        this.context = context;
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // The horizontal style is what lets setProgress draw a fill. The bar is as wide as the
        // view, takes its height from the x4 dimension, and stays hidden until the first page
        // starts.
        mProgressBar = new ProgressBar(
                context, null, android.R.attr.progressBarStyleHorizontal);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(context.getResources().getDimension(R.dimen.x4)));
        mProgressBar.setLayoutParams(layoutParams);
        Drawable drawable = getResources().getDrawable(R.drawable.webview_horizontal_progress_bar_drawable);
        mProgressBar.setProgressDrawable(drawable);
        mProgressBar.setVisibility(View.GONE);
        addView(mProgressBar);

        WebSettings webSettings = getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        requestFocus();
        requestFocusFromTouch();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Pages may start audio or video without a tap from the user.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // The mixed-content setting only exists from API 21, so older devices skip it.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        }
        webSettings.setSavePassword(false);

        setDownloadListener(new CustomWebViewDownLoadListener());
        setWebViewClient(mWebViewClient);
        setWebChromeClient(mWebChromeClient);
        // Page scripts reach the IntegralObject methods as window.Credit. WebView runs these calls
        // on a background thread, not the UI thread.
        addJavascriptInterface(new IntegralObject(), "Credit");
    }
    /**
     * Only one listener is kept, and a later call replaces it. Passing null turns error callbacks
     * off.
     */
    public void setErroListener(LoadErroListener loadErroListener){
        this.loadErroListener = loadErroListener;
    }
    /**
     * Every progress report makes the bar visible again. So later progress can bring back a bar
     * that onPageFinished already hid.
     */
    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            L.e(TAG, "onProgressChanged:newProgress:"+newProgress+",contentHeight:"+webView.getContentHeight()+",progress:"+webView.getProgress());
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(newProgress);
                mProgressBar.invalidate();
            }
            super.onProgressChanged(webView, newProgress);
        }
    };

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The bar is hidden only once the page has rendered content. If the content height is
            // 0, the bar stays visible at its last value.
            if (view.getContentHeight() != 0){
                mProgressBar.setProgress(100);
                mProgressBar.setVisibility(GONE);
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The host is told only after the default error handling has run.
            if (loadErroListener != null){
                loadErroListener.refreshViewOnBadNetWork();
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (mProgressBar != null) {
                // Each navigation shows the bar again and sets it to 0, so the previous page's
                // progress does not carry over.
                if (mProgressBar.getVisibility() == View.GONE) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                mProgressBar.setProgress(0);
            }
            super.onPageStarted(view, url, favicon);
        }
    };

    private class CustomWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            // Downloads are not handled here. The URL is sent as an ACTION_VIEW intent to whatever
            // app can open it.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }
    }

    static class IntegralObject {
        public IntegralObject() {
        }

        @JavascriptInterface
        public void saveCredit(String toast) {
            L.i(TAG, "--------saveCredit---------");
            // The argument is stored under the "integral" key, "sign" is set to "1", and then
            // change code 14 is raised.
            SpUtil.put(MainApplication.getInstance(),"integral",toast);
            SpUtil.put(MainApplication.getInstance(),"sign","1");
            PersonalInfoChangeManager.get().notifyChange(14);
        }
        @JavascriptInterface
        public void toast(String toast){

        }
        @JavascriptInterface
        public void refreshIntegral(String integral){
            // Null or empty input is ignored. Negative values are stored as "0", so "-5" becomes
            // "0", while "12" is stored as it is before change code 8 is raised.
            if (TextUtils.isEmpty(integral)){
                return;
            }
            if (Integer.valueOf(integral) < 0){
                integral = "0";
            }
            SpUtil.put(MainApplication.getInstance(),"integral",integral);
            PersonalInfoChangeManager.get().notifyChange(8);
        }
    }
    /**
     * The host implements this to refresh its UI when a page load fails.
     */
    interface LoadErroListener{
        void refreshViewOnBadNetWork();
    }
}
