/*
 * Exposes methods to JavaScript in a WebView through @JavascriptInterface. Scripts can read values
 * by key, store strings in shared preferences, show toasts, pass user info with the current room
 * id to ImDispatcher and close the top activity. The class holds no fields: every call reaches
 * app-wide state through the MainApplication instance and the other singletons.
 */
package net.fennora.sytaren.im.h5;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class PhoneObject {

    /**
     * Known keys are answered from account, header and channel helpers, and any other key falls
     * through to SpUtil with def. "userId", "token" and "channel" match case-insensitively, and
     * the first two return def when empty. "device", "biz", "project" and "client" match exactly,
     * so "Device" is looked up in preferences instead.
     */
    @JavascriptInterface
    public String getData(String key, String def) {
        L.d("PhoneObject", "====getData====" + key);
        if ("userId".equalsIgnoreCase(key)){
            String userId = Accounts.getUserId(MainApplication.getInstance());
            if (!TextUtils.isEmpty(userId)) {
                return userId;
            }
            return def;
        } else if ("token".equalsIgnoreCase(key)) {
            String token = Accounts.getToken(MainApplication.getInstance());
            if (!TextUtils.isEmpty(token)) {
                return token;
            }
            return def;
        } else if ("device".equals(key)){
            return HttpApiBase.getEncodeXDeviceStr();
        } else if ("biz".equals(key)) {
            return "android";
        } else if ("project".equals(key)) {
            // Joins package name and link channel with a hyphen: package "a.b" and channel "c"
            // give "a.b-c".
            return MainApplication.getInstance().getPackageName() + "-" + ChannelUtil.getLinkChannel(MainApplication.getInstance());
        } else if ("client".equals(key)) {
            return HttpApiBase.getEncodeXClientStr();
        } else if ("channel".equalsIgnoreCase(key)) {
            return ChannelUtil.getLinkChannel(MainApplication.getInstance());
        }
        return SpUtil.getString(MainApplication.getInstance(), key, def);
    }

    @JavascriptInterface
    public String getLocation() {
        L.d("PhoneObject", "getLocation");
        // Returns the stored "cityName" preference, or a fixed default city when none is stored.
        return SpUtil.getString(MainApplication.getInstance(), "cityName", "北京市");
    }

    @JavascriptInterface
    public void gotoPage(String s) {
    }

    @JavascriptInterface
    public void setData(String key, String value) {
        // Keys written here can be read back through getData's preference fallback, unless they
        // match one of the keys it answers first.
        SpUtil.put(MainApplication.getInstance(), key, value);
    }

    @JavascriptInterface
    public void toast(String s) {
        CToast.show(s);
    }

    @JavascriptInterface
    public void userInfo(String s) {
        L.d("PhoneObject", "======userInfo=======" + s);
        ImDispatcher dispatcher = ImDispatcher.get();
        IRoom room = dispatcher.getCurrentRoom();
        // Passes an empty string as the room id when there is no current room or its id is null.
        dispatcher.userInfo(s, (room == null || room.getId() == null) ? "" : room.getId());
    }

    @JavascriptInterface
    public void close() {
        // JavaScript interface calls arrive off the UI thread, so the back press is posted to it.
        // If the top activity is not a BaseActivity, nothing happens.
        Activity activity = ActivityStackManager.getInstance().getTopActivity();
        if(activity instanceof BaseActivity) {
            activity.runOnUiThread(() -> {
                ((BaseActivity) activity).onBackPressed();
            });
        }
    }
}
