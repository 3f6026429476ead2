/*
 * Shows a payment web page inside a NormalWebView as a cover page and connects it to native code.
 * onCreate prepares it in a fixed order: it finds the web view, may register for account-change
 * callbacks, exposes a PhoneObject to page script as "phone" with caching off, and then loads the
 * bundle's url. Back presses walk the web history until the PhoneObject reports the payment
 * finished, and then pop the cover. Hiding or popping interrupts the ConnectPro flow held by
 * CustomChargeManger. Refresh codes 11 and 15 call the page's phoneGetDataAsyncCallback with '1'
 * or '0' when the stored "WhichFragmentFrom" value equals this cover's tag.
 */
package net.fennora.sytaren.system.pay.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.utils.PersonalInfoChangeManager;
import net.fennora.sytaren.common.view.BaseCoverLayout;
import net.fennora.sytaren.common.view.CoverStateView;
import net.fennora.sytaren.common.view.NormalWebView;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.pay.ConnectPro;
import net.fennora.sytaren.system.pay.CustomChargeManger;
import net.fennora.sytaren.system.pay.PhoneObject;
import net.fennora.sytaren.system.pay.inter.H5PayInterface;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class H5PersonalPayCover extends CoverStateView implements H5PayInterface , PersonalInfoChangeManager.RefreshListener {

    // web显示的View
    protected NormalWebView mWebView;
    /**
     * Read from the bundle key "mUid" and handed to the PhoneObject.
     */
    private String mUid;//用户uid
    private PhoneObject phoneObject;//手机交互功能的对象

    public H5PersonalPayCover(Context context) {
        this(context, null, 0);
    }

    public H5PersonalPayCover(Context context, Bundle param) {
        super(context, param);
    }

    public H5PersonalPayCover(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public H5PersonalPayCover(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context , attrs , defStyleAttr);
    }


    @Override
    protected void onCreate() {
        // initView must run first because initWebdata and initUrl both dereference mWebView;
        // initWebdata comes before initUrl so the "phone" interface is registered before the page
        // starts loading.
        initView();
        initListener();
        initWebdata();
        initUrl();
    }
    private void initUrl() {
        Bundle bundle = getBundle();
        String url = bundle.getString("url");
        // Defaults to true and only toggles the progress bar, not any title view.
        boolean isShowTitle = bundle.getBoolean("isShowTitle" ,true);
        mWebView.setProgressBarVisible(isShowTitle ? View.VISIBLE : View.GONE);
        // A null or empty url loads nothing but is still logged.
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
        L.d(tag() ,"url:" + url);
    }

    private void initListener() {
        // Registers only if not already registered and no account token is stored; onHide removes
        // the listener again.
        if (!PersonalInfoChangeManager.get().isRegistListener(this)
                && TextUtils.isEmpty(Accounts.getToken(getContext()))) {
            PersonalInfoChangeManager.get().addListener(this);
        }
    }

    private void initWebdata() {
        mUid = getBundle().getString("mUid");
        phoneObject = new PhoneObject(this ,mUid);
        // Page script reaches the PhoneObject under the global name "phone".
        mWebView.addJavascriptInterface(phoneObject , "phone");
        WebSettings webSettings = mWebView.getSettings();
        if (webSettings != null) {
            // LOAD_NO_CACHE makes every load go to the network rather than reusing cached pages.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
    }

    private void initView() {
        mWebView = findViewById(R.id.normal_web_view);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_cover_h5_pay;
    }

    @Override
    public void onHide() {
        // 中断交互
        CustomChargeManger.getInstance().getConnectPro().onInterruptPro();
        // webView销毁
        if (mWebView != null) {
            mWebView.onDestroy();
        }
        PersonalInfoChangeManager.get().removeListener(this);
    }

    public void show() {
        // Deferred through post, so the cover is added to the root on a later pass of the view's
        // message queue.
        post(() -> {
            BaseCoverLayout coverRoot = mActivity.getCoverRoot();
            if (coverRoot != null) {
                coverRoot.addCoverView(this);
            }
        });
    }

    @Override
    public void onShow() {
        invalidate();
    }

    @Override
    public BaseCoverLayout.CoverPageType getPage() {
        return BaseCoverLayout.CoverPageType.PAGE_PAY_LAYOUT;
    }

    @Override
    public boolean onBackPressed() {
        // Goes back only while history exists and payment is not finished; otherwise, or with no
        // PhoneObject, the cover pops. The press is consumed either way.
        if (mWebView.canGoBack() && phoneObject != null && !phoneObject.isPayFinish()) {
            mWebView.goBack();
            return true;
        } else {
            popSelf();
            return true;
        }
    }


    @Override
    public void popSelf() {
        // Interrupts any current ConnectPro flow before the cover is removed.
        ConnectPro connectPro = CustomChargeManger.getInstance().getConnectPro();
        if (connectPro != null) {
            connectPro.onInterruptPro();
        }
        // runOnUiThread lets popSelf be called from a thread other than the main one.
        mActivity.runOnUiThread(() -> {
            BaseCoverLayout coverRoot = mActivity.getCoverRoot();
            if (coverRoot != null) {
                coverRoot.popTop();
            }
        });
    }

    @Override
    public int getPageType() {
        return 0;
    }

    @Override
    public WebView getWeb() {
        return mWebView;
    }

    @Override
    public String tag() {
        return "H5PersonalPayCover";
    }

    @Override
    public boolean onRefresh(int what) {
        // Code 11 from a matching origin sends '1' to the page and is consumed (returns true);
        // code 15 sends '0' but still returns false.
        if (what == 11 && SpUtil.getString(MainApplication.getInstance(), "WhichFragmentFrom", "").equalsIgnoreCase(tag())){
            if (mActivity != null) {
                mActivity.runOnUiThread(() -> mWebView.loadUrl("javascript:phoneGetDataAsyncCallback('1')"));
            }
            return true;
        } else if (what == 15 && SpUtil.getString(MainApplication.getInstance(), "WhichFragmentFrom", "").equalsIgnoreCase(tag())) {
            if (mActivity != null) {
                mActivity.runOnUiThread(() -> mWebView.loadUrl("javascript:phoneGetDataAsyncCallback('0')"));
            }
        }
        return false;
    }


}
