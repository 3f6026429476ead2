// Stand-in for the Baidu car SDK licence client (not served). It stands for a licence server,
// so it always refuses: every request is answered, on the main thread, with an error.
package com.baidu.mapauto.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class AuthClient {
    public static final int ERROR_REFUSED = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void requestAuth(Context context, String ak, String mcode, String sn, String product, String feature,
                            int version, HashMap<String, Object> tags, AuthCallback callback) {
        if (callback == null) {
            return;
        }
        handler.post(() -> callback.onError(ERROR_REFUSED, "authorization refused: " + feature));
    }
}
