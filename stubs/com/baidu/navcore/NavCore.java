// Stand-in for the Baidu navigation core (not served): holds the context the SDK was started with.
package com.baidu.navcore;

import android.content.Context;

public class NavCore {
    private static final NavCore INSTANCE = new NavCore();
    private Context context;

    public static NavCore getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context == null ? null : context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
