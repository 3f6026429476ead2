package net.fennora.sytaren.utils;

import android.app.Activity;

import net.fennora.sytaren.common.UpdateApk;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.api.CheckUpdate;
import net.fennora.sytaren.common.httpapi.response.CheckUpdateResponse;

/**
 * 启动时检查应用更新：有新版本时由 UpdateApk 提示并下载
 */
public class CheckUpdateAndRequest {
    private static final String TAG = "CheckUpdateAndRequest";
    private final Activity activity;

    public CheckUpdateAndRequest(Activity activity) {
        this.activity = activity;
    }

    public void checkupdate() {
        if (UpdateApk.isDownloading()) {
            return;
        }
        CheckUpdate update = new CheckUpdate();
        update.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<Object>() {
            @Override
            public void onSuccess(Object result, String rawString) {
                if (result instanceof CheckUpdateResponse && !activity.isFinishing()) {
                    new UpdateApk(activity).checkUpdateContext((CheckUpdateResponse) result, true);
                }
            }

            @Override
            public void onFailure(Throwable e, String rawString) {
                L.e(TAG, "checkupdate() failed: " + e + " " + rawString);
            }
        });
        update.post();
    }
}
