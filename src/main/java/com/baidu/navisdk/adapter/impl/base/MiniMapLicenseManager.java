/*
 * Requests the mini map license through AuthClient and reports the result to the caller's
 * IBNLicenseListener and to the stored BNSettingManager flag. A lazily created singleton takes its
 * Context from NavCore. loadAuth saves the listener and starts the request, and the one
 * AuthCallback built in the constructor later handles the reply. That callback reads the
 * "multi_screen_navi" entry of the result map: 0 means licensed, while any other value, a missing
 * key or a null map means not. Each loadAuth call overwrites the listener, so replies go to
 * whichever listener was set last.
 */
package com.baidu.navisdk.adapter.impl.base;

import android.content.Context;

import com.baidu.mapauto.auth.AuthCallback;
import com.baidu.mapauto.auth.AuthClient;
import com.baidu.navcore.NavCore;
import com.baidu.navisdk.adapter.IBNLicenseListener;
import com.baidu.navisdk.comapi.setting.BNSettingManager;
import com.baidu.navisdk.util.common.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class MiniMapLicenseManager {
    
    private Context context;
    private AuthClient authClient;
    private AuthCallback authCallback;
    private IBNLicenseListener listener;
    private static final String TAG = "b";
    private static MiniMapLicenseManager instance;
    
    /**
     * The class lock is taken only while instance is null, and the inner check keeps a second
     * waiting thread from building another instance.
     */
    public static MiniMapLicenseManager getInstance() {
        if (instance == null) {
            synchronized (MiniMapLicenseManager.class) {
                if (instance == null) {
                    Context context = NavCore.getInstance().getContext();
                    instance = new MiniMapLicenseManager(context);
                }
            }
        }
        return instance;
    }

    private MiniMapLicenseManager(Context context) {
        this.context = context;
        this.authClient = new AuthClient();
        // This single callback serves every request and reads the listener field when the reply
        // arrives, not the listener passed when that request began.
        this.authCallback = new AuthCallback() {
            
            @Override
            public void onSuccess(Map<String, Integer> result) {
                // In every branch here, the setting is written only when a listener is set; with
                // no listener, the stored flag keeps its old value.
                if(result == null) {
                    if (listener != null) {
                        listener.onSuccess(false);
                        BNSettingManager.setMiniMapLicense(false);
                    }
                    return;
                }
                // Logs each returned feature name with its code at error level before the result
                // is judged.
                Iterator<Entry<String, Integer>> iterator = result.entrySet().iterator();
                while (iterator.hasNext()) {
                    Entry<String, Integer> next = iterator.next();
                    String key = next.getKey();
                    Integer value = next.getValue();
                    LogUtil.e(TAG, "onSuccess = " + key + " = " + value);
                }
                if (listener != null) {
                    // 授权成功后，授权结果map中，key：对应三方授权时的featureName，value：为0，则成功
                    Integer integer = result.get("multi_screen_navi");
                    if (integer == null) {
                        listener.onSuccess(false);
                        BNSettingManager.setMiniMapLicense(false);
                    } else {
                        boolean isSuccess = integer == 0;
                        listener.onSuccess(isSuccess);
                        BNSettingManager.setMiniMapLicense(isSuccess);
                    }
                }
            }
            
            @Override
            public void onError(int errorCode, String msg) {
                LogUtil.e(TAG, "onError = " + errorCode + "----" + msg);
                // Unlike onSuccess, this branch stores the setting before the listener is told.
                if (listener != null) {
                    BNSettingManager.setMiniMapLicense(false);
                    listener.onError(errorCode, msg);
                }
            }
        };
    }
    
    public void loadAuth(String ak, String sn, IBNLicenseListener iLicenseListener) {
        // The listener is assigned before the request starts so the callback can find it. The
        // feature name passed below is the same key that onSuccess reads.
        listener = iLicenseListener;
        HashMap<String, Object> tags = new HashMap<>();
        authClient.requestAuth(context, ak, "", sn, "lbs_navsdk_mini", "multi_screen_navi", 1, tags, authCallback);
    }
}
