/*
 * An overlay cover that shows a web page under a dark-theme title bar with back and close buttons.
 * onCreate builds the views and reads "title" and "url" from the bundle. It loads that URL and
 * keeps it as defaultUrl, and the close button appears only while the current URL differs from it.
 * URL schemes are handled the same way as in H5PersonalPayFragment, except that Bluetooth calls
 * depend on a connected headset. Back walks the WebView history first and then pops the top cover
 * from the activity's cover root. show() adds the cover to that root, and onHide destroys the
 * WebView.
 */
package net.fennora.sytaren.system.pay.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.PermissionChecker;

import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.BaseCoverLayout;
import net.fennora.sytaren.common.view.CoverStateView;
import net.fennora.sytaren.common.view.NormalWebView;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.L;

public class H5PersonalNormalWebCover extends CoverStateView {
    /**
     * Set only by initView when the bundle has a non-empty URL; if it stays null, showClose treats
     * any non-null URL as different and shows close.
     */
    private String defaultUrl;

    protected NormalWebView mWebView;
    private TextView tvTittle;
    private ViewGroup titleView;
    private ImageView ivBack;
    private ImageView ivClose;
    /**
     * Starts as the bundle's "title", and each onReceivedTitle replaces it.
     */
    private String mTitle;

    public H5PersonalNormalWebCover(Context mContext) {
        this(mContext, null, 0);
    }

    public H5PersonalNormalWebCover(Context context, Bundle bundle) {
        // This constructor carries the bundle that onCreate reads "url" and "title" from; the
        // other constructors pass none.
        super(context, bundle);
    }

    public H5PersonalNormalWebCover(Context mContext, AttributeSet attrs) {
        this(mContext, attrs, 0);
    }

    public H5PersonalNormalWebCover(Context mContext, AttributeSet attrs, int defStyleAttr) {
        super(mContext, attrs, defStyleAttr);
    }

    @Override
    protected void onCreate() {
        // initView must run first, because it finds mWebView and the title views that the later
        // steps and showTittle use.
        initView();
        setmWebViewConfig();
        initUrl();
    }

    private void initUrl(){
        String url=getBundle().getString("url");
        if(!TextUtils.isEmpty(url)){
            mWebView.loadUrl(url);
        }
        L.d(tag(),"url:"+url);
    }

    private void setmWebViewConfig() {

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only http and https pages refresh the title and the close button; other schemes
                // leave the previous state in place.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    showTittle(url);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling aborts the load on any certificate error, so no page with a failing
                // certificate is ever shown.
                handler.cancel();
                L.d(tag(), "cancel:" + view.getOriginalUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                L.p("NormalWebviewFragment","url:" + url);
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // mailto links open through the host activity; returning true stops the
                    // WebView from loading them.
                    mActivity.startActivity(intent);
                    return true;
                }else if (url.startsWith("tel:")) {
                    String tel = url.substring("tel:".length());
                    // The page only proposes the number; the call is placed once the user confirms.
                    new AlertDialog.Builder(mActivity)
                            .setMessage(tel)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                PXCForCar pxcForCar = PXCService.getInstance(mActivity).getPXCForCar();
                                // Unlike in the fragment, the Bluetooth route here also requires
                                // BluetoothUtil to report a connected headset.
                                if (pxcForCar.isSupportBTCall() && BluetoothUtil.isBlueToothHeadsetConnected()) {
                                    ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH bluetooth = new ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH(mActivity);
                                    bluetooth.setName(tel);
                                    bluetooth.setNumber(tel);
                                    pxcForCar.addSendCmdIfConnected(bluetooth);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // The call starts only if CALL_PHONE is already granted;
                                    // otherwise the confirmation ends with no call.
                                    if (PermissionChecker.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE) == PermissionChecker.PERMISSION_GRANTED) {
                                        mActivity.startActivity(intent);
                                    }
                                }
                            }).show();
                    return true;
                }else if (url.startsWith("edriveneutral:")) {
                    if (url.contains("addWebStatisticsInfo")) {
                        // For "edriveneutral:x?a=1&b", this toasts "a=1" and then "b="; without a
                        // "?", the whole URL is split.
                        String encodeParam = url.substring(url.indexOf("?") + 1, url.length());
                        String[] params = encodeParam.split("&");
                        for (String param : params) {
                            String[] inner = param.split("=");
                            net.fennora.sytaren.common.utils.CToast.show(inner[0] + "=" + (inner.length > 1 ? inner[1] : ""));
                        }
                        return true;
                    } else if (url.contains("wlanHelp")) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("AUTO_CLICK", true);
                        // The wlanHelp link is consumed, so the page does not navigate.
                        return true;
                    }
                }
                // Every remaining URL loads in place, and returning true means the WebView does
                // not also handle it itself.
                view.loadUrl(url);

                return true;
            }

        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The URL is read from the view because the title can arrive before onPageFinished
                // reports a URL.
                String url=view.getUrl();
                L.d(tag(),"title:"+title+", url = "+url);
                mTitle = title;
                showTittle(url);
            }
        });
    }

    private void showTittle(String url){
        tvTittle.setText(mTitle);
        showClose(url!=null && !url.equalsIgnoreCase(defaultUrl));
    }

    private void showClose(boolean b){
        // Posted to the view's message queue, so it can be called from WebView callbacks and the
        // change lands on a later UI pass.
        post(()-> ivClose.setVisibility(b ? View.VISIBLE : View.GONE));
    }

    private void initPageTitle(View rootView){
        titleView = rootView.findViewById(R.id.normal_tv_title);
        tvTittle =(TextView)rootView.findViewById(R.id.tv_title);
        ivBack=(ImageView)rootView.findViewById(R.id.iv_back);
        ivClose=(ImageView)rootView.findViewById(R.id.iv_close);
        // Colors and icons always come from the dark theme, whatever theme is active.
        Theme forceGetDarkTheme = ThemeManager.get().forceGetDarkTheme();
        tvTittle.setTextColor(forceGetDarkTheme.color(R.color.c_t12));
        ivBack.setImageDrawable(forceGetDarkTheme.drawable(rootView.getContext(),R.drawable.theme_ivi_common_title_ic_back));
        ivClose.setImageDrawable(forceGetDarkTheme.drawable(rootView.getContext(),R.drawable.theme_ivi_common_title_ic_close));

        // Sets the starting state: the title comes from the bundle, and close stays hidden because
        // the URL equals defaultUrl or is null.
        showTittle(defaultUrl);

        OnSingleClickListener buttonListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                int id = v.getId();
                // Close pops the whole cover even if there is history; back steps through history
                // before popping.
                if (id == R.id.iv_close) {
                    BaseCoverLayout activityBridge = mActivity.getCoverRoot();
                    if (null != activityBridge) {
                        activityBridge.popTop();
                    }
                } else if (id == R.id.iv_back) {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        BaseCoverLayout activityBridge = mActivity.getCoverRoot();
                        if (null != activityBridge) {
                            activityBridge.popTop();
                        }
                    }
                }
            }
        };
        ivClose.setOnClickListener(buttonListener);
        ivBack.setOnClickListener(buttonListener);
    }

    private void initView() {
        // The root and WebView ids come from the common module's R, while the layout comes from
        // cover_webview_normal.
        final View rootView = findViewById(net.fennora.sytaren.common.R.id.ll_webview_bg);
        rootView.setBackgroundColor(ThemeManager.get().forceGetDarkTheme().color(R.color.c_bg));
        mWebView = findViewById(net.fennora.sytaren.common.R.id.normal_web_view);
        setmWebViewConfig();
        Bundle bundle = getBundle();
        // The title bar's views and click listeners are wired only when a bundle exists.
        if (bundle != null) {
            mTitle = bundle.getString("title");
            String url = bundle.getString("url");
            if (!TextUtils.isEmpty(url)) {
                mWebView.loadUrl(url);
                // Recorded as the page against which showClose decides whether close is shown.
                defaultUrl = url;
            }
            initPageTitle(rootView);
        }
    }

    @Override
    protected int getLayoutId() {
        return net.fennora.sytaren.system.R.layout.cover_webview_normal;
    }

    @Override
    public String tag() {
        return "H5PersonalNormalWebCover";
    }

    @Override
    public BaseCoverLayout.CoverPageType getPage() {
        return BaseCoverLayout.CoverPageType.PAGE_NORMAL_LAYOUT;
    }

    @Override
    public void onHide() {
        if (mWebView != null) {
            // Hiding calls the WebView's onDestroy rather than pausing it.
            mWebView.onDestroy();
        }
    }


    @Override
    public boolean onBackPressed() {
        // Always returns true, so the back press is consumed here whether it navigates or pops.
        if(mWebView.canGoBack()){
            mWebView.goBack();
        }else{
            BaseCoverLayout activityBridge = mActivity.getCoverRoot();
            if (null != activityBridge) {
                activityBridge.popTop();
            }
        }
        return true;
    }

    @Override
    public void onShow() {
        invalidate();
    }


    public void show() {
        // Adding is posted, so it runs later on the UI thread; if the activity has no cover root,
        // nothing is added.
        post(()->{
            BaseCoverLayout activityBridge = mActivity.getCoverRoot();
            if (null != activityBridge) {
                activityBridge.addCoverView(H5PersonalNormalWebCover.this);
            }
        });
    }
}
