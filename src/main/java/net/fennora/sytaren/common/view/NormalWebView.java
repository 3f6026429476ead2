/*
 * Configures a WebView with JavaScript and DOM storage enabled and lays a 2dp horizontal progress
 * bar across its top. A WebViewClient and a WebChromeClient relay URL overrides, page finish,
 * main-frame errors and titles to one OnWebViewActionListener. The same clients drive the progress
 * bar from page start, progress and finish. onDestroy detaches the view and destroys it.
 */
package net.fennora.sytaren.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * WebView of the app's H5 pages: JavaScript and DOM storage on, a thin progress bar on top, and the
 * page events passed to an OnWebViewActionListener.
 */
public class NormalWebView extends WebView {
    private final ProgressBar progressBar;
    private OnWebViewActionListener actionListener;
    /**
     * The visibility applied at each page start. setProgressBarVisible changes it, so later loads
     * keep the bar hidden or shown.
     */
    private int progressBarVisibility = VISIBLE;

    public interface OnWebViewActionListener {
        void onPageFinished(String title, String url);

        void onReceiveTitle(String title);

        /**
         * Called when the main page could not be loaded.
         */
        void refreshViewOnBadNetWork();

        boolean shouldOverrideUrlLoading(NormalWebView view, String url);
    }

    public NormalWebView(Context context) {
        this(context, null);
    }

    public NormalWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public NormalWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        // The bar is added as a child of the WebView itself, with 2dp converted to pixels for the
        // display density.
        addView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // With no listener this returns false, which lets the WebView load the URL itself.
                return actionListener != null && actionListener.shouldOverrideUrlLoading(NormalWebView.this, request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(progressBarVisibility);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The bar is hidden on finish whatever visibility was chosen, and shown again at
                // the next page start if progressBarVisibility allows.
                progressBar.setVisibility(GONE);
                if (actionListener != null) {
                    actionListener.onPageFinished(view.getTitle(), url);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors for subresources are ignored; only a failed main document triggers the
                // bad-network refresh.
                if (request.isForMainFrame() && actionListener != null) {
                    actionListener.refreshViewOnBadNetWork();
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100, matching the bar's max.
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (actionListener != null) {
                    actionListener.onReceiveTitle(title);
                }
            }
        });
    }

    public void setOnWebViewActionListener(OnWebViewActionListener listener) {
        this.actionListener = listener;
    }

    public void setProgressBarVisible(int visibility) {
        this.progressBarVisibility = visibility;
        // Applies at once and also to later page starts.
        progressBar.setVisibility(visibility);
    }

    /**
     * Stops loading and frees the page; the view is not used afterwards.
     */
    public void onDestroy() {
        // The listener is cleared first, so client callbacks fired during teardown are not
        // forwarded. The view is removed from its parent before destroy.
        actionListener = null;
        stopLoading();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        destroy();
    }
}
