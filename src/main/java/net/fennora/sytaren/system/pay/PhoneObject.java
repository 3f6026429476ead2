package net.fennora.sytaren.system.pay;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import org.greenrobot.eventbus.EventBus;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.system.pay.inter.H5PayInterface;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

/**
 * The "phone" object of the payment page's script: hands it the user, device and car ids, and
 * takes the payment result back.
 */
public class PhoneObject {
    private static final String TAG = "PayPhoneObject";
    private final H5PayInterface h5;
    private final String mUid;
    /**
     * volatile because the script's calls run on the WebView's own background thread, while
     * isPayFinish() may be read from others.
     */
    private volatile boolean payFinish = false;

    public PhoneObject(H5PayInterface h5, String mUid) {
        this.h5 = h5;
        this.mUid = mUid;
    }

    public boolean isPayFinish() {
        return payFinish;
    }

    @JavascriptInterface
    public String getData(String key, String def) {
        L.d(TAG, "getData " + key);
        String value = null;
        if ("userId".equalsIgnoreCase(key)) {
            value = Accounts.getUserId(MainApplication.getInstance());
        } else if ("token".equalsIgnoreCase(key)) {
            value = Accounts.getToken(MainApplication.getInstance());
        } else if ("mUid".equalsIgnoreCase(key) || "huid".equalsIgnoreCase(key)) {
            value = mUid;
        } else if ("device".equals(key)) {
            value = HttpApiBase.getEncodeXDeviceStr();
        } else if ("channel".equalsIgnoreCase(key)) {
            value = ChannelUtil.getLinkChannel(MainApplication.getInstance());
        } else if ("pageType".equalsIgnoreCase(key)) {
            value = String.valueOf(h5.getPageType());
        } else {
            value = SpUtil.getString(MainApplication.getInstance(), key, def);
        }
        return TextUtils.isEmpty(value) ? def : value;
    }

    /**
     * The page asks for a login; the login result is sent back to the page of this tag.
     */
    @JavascriptInterface
    public void login() {
        // Only records which page asked, under "WhichFragmentFrom"; the login itself is started
        // elsewhere.
        SpUtil.put(MainApplication.getInstance(), "WhichFragmentFrom", h5.tag());
    }

    /**
     * "1" is a finished payment, anything else a failed or cancelled one.
     */
    @JavascriptInterface
    public void payResult(String result) {
        L.d(TAG, "payResult " + result);
        // Set before posting, so receivers of the event already see isPayFinish() true. A null
        // result counts as failed.
        payFinish = true;
        EventBus.getDefault().post(new PayResult("1".equals(result)));
    }

    @JavascriptInterface
    public void toast(String s) {
        CToast.show(s);
    }

    @JavascriptInterface
    public void close() {
        h5.popSelf();
    }
}
