// Stand-in for the Qiyu online-service SDK's com.qiyukf.unicorn.api.Unicorn (not served by a
// registry; the real one talks to the vendor's chat service). It keeps the init state and opens the
// chat as a plain activity intent that carries the title and the consult source; with no chat
// service here, no conversation starts. An open before initSdk is refused, as in the SDK.
package com.qiyukf.unicorn.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Unicorn {
    public static final String ACTION_SERVICE = "com.qiyukf.unicorn.action.SERVICE";
    private static volatile boolean initialized;
    private static volatile Intent lastOpened;

    public static boolean initSdk() {
        initialized = true;
        Log.i("Unicorn", "initSdk");
        return true;
    }

    public static boolean isInit() {
        return initialized;
    }

    /** Returns false when the SDK was not initialized; otherwise records and sends the intent. */
    public static boolean openServiceActivity(Context context, String title, ConsultSource source) {
        if (!initialized) {
            Log.w("Unicorn", "openServiceActivity before initSdk: " + title);
            return false;
        }
        Intent intent = new Intent(ACTION_SERVICE);
        intent.putExtra("title", title);
        if (source != null) {
            intent.putExtra("sourceUrl", source.sourceUrl);
            intent.putExtra("sourceTitle", source.sourceTitle);
            intent.putExtra("custom", source.custom);
        }
        lastOpened = intent;
        Log.i("Unicorn", "openServiceActivity " + title + " " + source);
        try {
            intent.setPackage(context.getPackageName());
            // The chat intent is sent as a broadcast, where the SDK opens its own chat activity.
            context.sendBroadcast(intent);
        } catch (RuntimeException e) {
            Log.w("Unicorn", e);
        }
        return true;
    }

    /** The last chat opened, or null. */
    public static Intent getLastOpened() {
        return lastOpened;
    }
}
