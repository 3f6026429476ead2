// Stand-in for the Ximalaya open SDK's OAuth client description
// (com.ximalaya.ting.android.opensdk.auth.model.XmlyAuthInfo); the vendor jar is not served.
package com.ximalaya.ting.android.opensdk.auth.model;

import android.content.Context;

public class XmlyAuthInfo {
    private final Context context;
    private final String appKey;
    private final String packageName;
    private final String redirectUrl;
    private final String packageId;

    public XmlyAuthInfo(Context context, String appKey, String packageName, String redirectUrl, String packageId) {
        this.context = context;
        this.appKey = appKey;
        this.packageName = packageName;
        this.redirectUrl = redirectUrl;
        this.packageId = packageId;
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getPackageId() {
        return packageId;
    }
}
