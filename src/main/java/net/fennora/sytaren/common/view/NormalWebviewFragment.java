/*
 * Hosts a NormalWebView inside a fragment with a CommonTitleView bar. onCreateView reads the title
 * and start URL from the arguments, loads that URL, and wires both the page listener and the title
 * clicks to this fragment. The listener keeps the close button hidden while the start URL is shown
 * and copies page titles into a visible bar. It also intercepts every navigation: mail and phone
 * links leave the WebView, some edriveneutral: links are handled in place, and all other links are
 * loaded by the view itself. Back presses and the bar's back button walk the web history first and
 * only then leave the page.
 */
package net.fennora.sytaren.common.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentActivity;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.L;

public class NormalWebviewFragment extends BaseFragment implements CommonTitleView.OnTiltleClick2Listener {
    /**
     * Argument keys; onCreateView reads KEY_TITLE for the bar text and KEY_URL for the start page.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_URL = "url";
    public static final String KEY_IS_CHANGE_TITLE = "isChangeTitle";
    protected NormalWebView mWebView;
    protected CommonTitleView titleView;
    protected String mTitle;
    /**
     * Start URL from the arguments; onPageFinished compares each finished http(s) URL against it,
     * ignoring case, to decide whether to show the close button.
     */
    protected String defaultUrl;

    private final NormalWebView.OnWebViewActionListener webViewActionListener = new NormalWebView.OnWebViewActionListener() {
        @Override
        public void onPageFinished(String title, String url) {
            L.d(getSelfTag(), "onPageFinished()  " + url + "   title = " + title);
        // Pages with other schemes leave the close button as it was.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // 首页时不显示关闭按钮
            if (url.equalsIgnoreCase(defaultUrl)){
                titleView.showClose(false);
            } else {
                titleView.showClose(true);
            }
        }

        }

        @Override
        public void onReceiveTitle(String title) {
            L.d(getSelfTag(), "onReceiveTitle()    title = " + title);
            // An empty page title keeps the current bar text, and a hidden bar is not updated.
            if (!TextUtils.isEmpty(title) && titleView.getVisibility() == View.VISIBLE) {
                titleView.setTitleText(title);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(NormalWebView view, String url) {
            if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("tel:")) {
                    // Drops the four-character "tel:" prefix, so "tel:10086" yields "10086".
                    String number = url.substring(4);
                    PXCForCar pxcForCar = PXCService.getInstance(mActivity).getPXCForCar();
                    // 车机支持蓝牙通话且蓝牙耳机已连接时由车机拨号，否则打开手机拨号界面
                    if (pxcForCar.isSupportBTCall() && BluetoothUtil.isBlueToothHeadsetConnected()) {
                        // The page only proposes the number; the car places the call once the user
                        // confirms.
                        new AlertDialog.Builder(mActivity)
                                .setMessage(number)
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                    // The number is used as the contact name too, and the command
                                    // is handed to addSendCmdIfConnected.
                                    ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH btCallPhone = new ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH(mActivity);
                                    btCallPhone.setName(number);
                                    btCallPhone.setNumber(number);
                                    pxcForCar.addSendCmdIfConnected(btCallPhone);
                                }).show();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
                        // The dial intent carries FLAG_ACTIVITY_NEW_TASK and is started from the
                        // activity rather than the fragment.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mActivity.startActivity(intent);
                    }
                }
                return true;
            } else if (url.startsWith("edriveneutral:")) {
                if (url.contains("addWebStatisticsInfo")) {
                    // Takes the text after the first "?"; with no "?", indexOf gives -1, so the
                    // whole URL is split. For "edriveneutral:addWebStatisticsInfo?a=1&b" the
                    // toasts are "a=1" and "b=".
                    String[] split =
                            url.substring(url.indexOf("?") + 1, url.length()).split("&");
                    for (String s : split) {
                        // A pair without "=" or without a value has no spl[1] and is shown with an
                        // empty value.
                        String[] spl = s.split("=");
                        CToast.show(spl[0] + "=" + (spl.length > 1 ? spl[1] : ""));
                    }
                    return true;
                } else if (url.contains("wlanHelp")) {
                    Bundle b = new Bundle();
                    b.putBoolean("AUTO_CLICK", true);
                    // The wlanHelp link returns without calling loadUrl.
                    return true;
                }
            }
            // Reached by http(s) links and by any edriveneutral: link that matches neither action
            // above.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void refreshViewOnBadNetWork() {

        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_webview_normal, container, false);
        View background = view.findViewById(R.id.ll_webview_bg);
        // The background colour comes from the phone theme at creation; onThemeChanged later
        // updates only the title bar.
        background.setBackgroundColor(ThemeManager.get().getPhoneTheme().color(R.color.C_Main_BG));
        mWebView = view.findViewById(R.id.normal_web_view);
        mWebView.setOnWebViewActionListener(webViewActionListener);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mTitle = bundle.getString(KEY_TITLE);
            // The title bar, defaultUrl and the first page load are all set up only when arguments
            // are present.
            titleView = view.findViewById(R.id.normal_tv_title);
            // Applies the forced dark theme to the title bar 100 ms after creation, posted through
            // the WebView.
            mWebView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    titleView.onThemeChanged(ThemeManager.get().forceGetDarkTheme());
                }
            }, 100);
            if (!TextUtils.isEmpty(mTitle)) {
                titleView.setTitleText(mTitle);
            }
            titleView.setOnTitleClickListener(this);
            defaultUrl = bundle.getString(KEY_URL);
            L.d(getSelfTag(), "defaultUrl:" + defaultUrl);
            // With no URL argument, the WebView stays empty.
            if (!TextUtils.isEmpty(defaultUrl)) {
                mWebView.loadUrl(defaultUrl);
            }
        }
        return view;
    }

    @Override
    public String getSelfTag() {
        return "NormalWebviewFragment";
    }

    @Override
    public boolean onBackPressed() {
        // Returns true when the press was consumed by web history, and false to let the host
        // handle it.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onClickTitleBack() {
        if (mWebView.canGoBack()){
            mWebView.goBack();
        } else {
            // On the first page, the press is passed on to the activity.
            mActivity.onBackPressed();
        }
    }

    @Override
    public void onClickTitleDone(boolean cancel) {

    }

    @Override
    public void onClickClose() {
        FragmentActivity activity = getActivity();
        // Decides by the host's class name: an activity whose name contains "MainActivity" gets a
        // back press, and any other host has its top fragment popped through ActivityBridge.
        if (activity != null && activity.getClass().getName().contains("MainActivity")){
            activity.onBackPressed();
        } else {
            ActivityBridge.getImpl().popTopFragment();
        }
    }

    @Override
    public void onClickTitleCancel() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when onCreateView never ran.
        if (mWebView != null){
            mWebView.onDestroy();
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        titleView.onThemeChanged(theme);
    }
}
