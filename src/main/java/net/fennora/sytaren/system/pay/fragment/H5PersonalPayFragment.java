/*
 * Shows a payment web page inside a fragment and links the page to the app. onAttach reads an id
 * from the arguments. onViewCreated builds a PhoneObject from this fragment and that id and
 * exposes it to page scripts as "phone". It also installs clients that turn special URL schemes
 * into mail, dialing and toast actions. How back presses are handled depends on the popSelf flag
 * and on PhoneObject's pay-finish state. When no token is stored, the fragment subscribes to
 * PersonalInfoChangeManager so onRefresh can report to the page through phoneGetDataAsyncCallback.
 * onDestroy unsubscribes and interrupts CustomChargeManger's connect process.
 */
package net.fennora.sytaren.system.pay.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.PermissionChecker;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.PersonalInfoChangeManager;
import net.fennora.sytaren.common.view.NormalWebviewFragment;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.system.pay.CustomChargeManger;
import net.fennora.sytaren.system.pay.PhoneObject;
import net.fennora.sytaren.system.pay.inter.H5PayInterface;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.BlueToothPhoneTools;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class H5PersonalPayFragment extends NormalWebviewFragment implements PersonalInfoChangeManager.RefreshListener,H5PayInterface {
    /**
     * Argument key for the id that onAttach reads once and later hands to PhoneObject.
     */
    public static final String KEY_HARDWARE_ID = "mUid";
    private String mUid;
    /**
     * Set only by popSelf(); once true, onBackPressed returns false instead of asking the base
     * class.
     */
    private boolean popSelf=false;
    /**
     * Stays null until onViewCreated, which is why onBackPressed checks it for null.
     */
    private PhoneObject phoneObject;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Without arguments mUid stays null, and PhoneObject is then built with a null id.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mUid = arguments.getString(KEY_HARDWARE_ID);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subscribes only when not already registered and Accounts holds no token, so the same
        // listener is never added twice.
        initListener();
        hideTitleText();
        WebSettings settings = mWebView.getSettings();
        // Turning off the database and using LOAD_NO_CACHE makes every load go to the network
        // instead of a stored copy.
        settings.setDatabaseEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Must run after onAttach has set mUid and before addJavascriptInterface, because scripts
        // reach this exact instance under the name "phone".
        phoneObject = new PhoneObject(this, mUid);
        mWebView.addJavascriptInterface(phoneObject, "phone");
        setWebViewConfig();
    }

    private void initListener(){
        if(!PersonalInfoChangeManager.get().isRegistListener(this)){
            if(TextUtils.isEmpty(net.fennora.sytaren.utils.Accounts.getToken(getContext()))){
                PersonalInfoChangeManager.get().addListener(this);
            }
        }
    }

    private void hideTitleText() {
        if (titleView != null) {
            titleView.setVisibility(View.GONE);
        }
    }

    @Override
    public WebView getWeb() {
        return mWebView;
    }

    protected void setWebViewConfig() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling aborts the load on any certificate error, so no page with a failing
                // certificate is ever shown.
                handler.cancel();
                L.d(getSelfTag(), "cancel:" + view.getOriginalUrl());
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                L.p(getSelfTag(),"shouldOverrideUrlLoading() url:" + url);
                // mailto links are handed to another activity through ACTION_VIEW; returning true
                // keeps the WebView from trying to load them.
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }else if (url.startsWith("tel:")) {
                    // For example, "tel:123" gives "123", which is used both as the dialog text
                    // and as the number that gets dialed.
                    String tel = url.substring("tel:".length());
                    // The page only proposes the number; the call is placed once the user confirms.
                    new AlertDialog.Builder(mActivity)
                            .setMessage(tel)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                PXCForCar pxcForCar = PXCService.getInstance(mActivity).getPXCForCar();
                                // The car places the call over Bluetooth only when it supports BT
                                // calls and a Bluetooth phone client is connected; otherwise the
                                // phone dials directly.
                                if (pxcForCar.isSupportBTCall() && BlueToothPhoneTools.isClientConnected()) {
                                    ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH bluetooth = new ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH(mActivity);
                                    bluetooth.setName(tel);
                                    bluetooth.setNumber(tel);
                                    pxcForCar.addSendCmdIfConnected(bluetooth);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // The ACTION_CALL intent starts only if CALL_PHONE is already
                                    // granted; no permission request is made, so otherwise nothing
                                    // happens.
                                    if (PermissionChecker.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE) == PermissionChecker.PERMISSION_GRANTED) {
                                        mActivity.startActivity(intent);
                                    }
                                }
                            }).show();
                    return true;
                }else if (url.startsWith("edriveneutral:")) {
                    if (url.contains("addWebStatisticsInfo")) {
                        // For "edriveneutral:x?a=1&b", this toasts "a=1" and then "b=". If there
                        // is no "?", indexOf returns -1, so the whole URL is split.
                        String encodeParam = url.substring(url.indexOf("?") + 1, url.length());
                        String[] params = encodeParam.split("&");
                        for (String param : params) {
                            String[] inner = param.split("=");
                            CToast.show(inner[0] + "=" + (inner.length > 1 ? inner[1] : ""));
                        }
                        return true;
                    } else if (url.contains("wlanHelp")) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("AUTO_CLICK", true);
                        return true;
                    }
                }
                // Any other URL, including an unmatched edriveneutral one, is loaded in this same
                // WebView; true is returned because the load is done here by hand.
                view.loadUrl(url);

                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (!TextUtils.isEmpty(title)) {
                    // Titles are applied only while the title bar is visible; hideTitleText hides
                    // it in onViewCreated.
                    if (titleView.getVisibility() == View.VISIBLE)
                        titleView.setTitleText(title);
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        boolean b=false;
        if(popSelf){
            b=true;
        }else if(phoneObject!=null && phoneObject.isPayFinish()){
            // Returning false here skips the base class's back handling.
            b=true; //付款完成后，可以任意时候关闭
        }

        if(b){
            return false;
        }else{
            return super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, whether or not the payment finished.
        CustomChargeManger.getInstance().getConnectPro().onInterruptPro();
        // Mirrors initListener: the listener is removed only if it was registered.
        if(PersonalInfoChangeManager.get().isRegistListener(this)){
            PersonalInfoChangeManager.get().removeListener(this);
        }
    }

    @Override
    public String tag() {
        return getSelfTag();
    }

    @Override
    public void popSelf() {
        // The flag is set before the back press is posted, so the back press it triggers is not
        // held up by the base class.
        popSelf=true;
        if (mActivity instanceof BaseActivity) {
            // The back press is posted to the UI thread, so callers may be on any thread. If the
            // activity is not a BaseActivity, only the flag changes.
            mActivity.runOnUiThread(() -> mActivity.onBackPressed());
        }
    }

    @Override
    public boolean onRefresh(int why) {
        // Both codes act only when the stored "WhichFragmentFrom" equals this tag. Code 11 sends
        // '1' and returns true; code 15 sends '0' but still returns false.
        if (why == 11) {
            if(SpUtil.getString(MainApplication.getInstance(), "WhichFragmentFrom", "").equalsIgnoreCase(getSelfTag())) {
                if (mActivity != null) {
                    mActivity.runOnUiThread(() -> mWebView.loadUrl("javascript:phoneGetDataAsyncCallback('1')"));
                }
                return true;
            }
        }else if(why == 15){
            if(SpUtil.getString(MainApplication.getInstance(), "WhichFragmentFrom", "").equalsIgnoreCase(getSelfTag())) {
                if (mActivity != null) {
                    mActivity.runOnUiThread(() -> mWebView.loadUrl("javascript:phoneGetDataAsyncCallback('0')"));
                }
            }
        }

        return false;
    }

    @Override
    public int getPageType() {
        return 1;
    }

    @Override
    public String getSelfTag() {
        // The same constant serves as the log tag, the tag() result and the value compared against
        // "WhichFragmentFrom".
        return "H5PersonalPayFragment";
    }
}
