/*
 * Adds a horizontal progress bar as a child of the web view, drives it from the chrome client's
 * progress callbacks, and forwards each value to an optional listener. The back key steps back in
 * the page history when there is history and the back listener allows it.
 */
package net.fennora.sytaren.system.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * A web view with a thin progress bar along its top; the load listener hears the progress (0 at
 * start, 100 when done).
 */
public class TopProgressBarWebView extends WebView {

    public interface WebLoadListener {
        void onProgressChanged(WebView view, int progress);
    }

    /**
     * Whether the web view may take the back key (to go back in its history).
     */
    public interface OnBackActionListener {
        boolean onBackAction();
    }

    private final ProgressBar progressBar;
    private OnBackActionListener onBackActionListener;
    private WebLoadListener webLoadListener;

    public TopProgressBarWebView(Context context) {
        this(context, null);
    }

    public TopProgressBarWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setBackgroundColor(Color.TRANSPARENT);
        // Full width and 6 pixels high; the height is in raw pixels, so the bar looks thinner on
        // denser screens.
        addView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 6));
        getSettings().setJavaScriptEnabled(true);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Hidden at 100 and shown below it, so a new load makes the bar reappear.
                progressBar.setVisibility(newProgress >= 100 ? GONE : VISIBLE);
                if (webLoadListener != null) {
                    webLoadListener.onProgressChanged(view, newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    public void setWebLoadListener(WebLoadListener listener) {
        this.webLoadListener = listener;
    }

    public void setOnBackActionListener(OnBackActionListener listener) {
        this.onBackActionListener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A null back listener counts as consent. History back is taken only when canGoBack is
        // true; otherwise the key goes to the superclass as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()
                && (onBackActionListener == null || onBackActionListener.onBackAction())) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
