/*
 * Fetches the SDK's current route plan infos on whichever thread runs it and passes them to a
 * weakly held callback; release clears that reference, so a released or collected callback is not
 * called.
 */
package net.sytaren.baidumap.route;

import android.os.SystemClock;

import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;
import com.baidu.navisdk.adapter.struct.BNRoutePlanInfos;

import java.lang.ref.WeakReference;

import net.sytaren.baidumap.inter.OnRelease;
import net.fennora.sytaren.utils.L;

public class RoutePlanRunnable implements Runnable, OnRelease {

    public interface ResultCallBack {
        void onRoutePlanResult(BNRoutePlanInfos routePlanInfos);
    }

    private final WeakReference<ResultCallBack> weakReference;

    public RoutePlanRunnable(WeakReference<ResultCallBack> weakReference) {
        this.weakReference = weakReference;
    }


    @Override
    public void run() {

        // Elapsed time is measured only for the log line.
        long start = SystemClock.elapsedRealtime();
        BNRoutePlanInfos routePlanInfo = BaiduNaviManagerFactory.getRoutePlanManager().getRoutePlanInfo();

        L.d("RoutePlan", "获取线路Tab信息 耗时：" + (SystemClock.elapsedRealtime() - start));

        // The result is discarded when the callback was released or collected.
        ResultCallBack resultCallBack = weakReference.get();
        if (resultCallBack != null) {
            resultCallBack.onRoutePlanResult(routePlanInfo);
        }
    }

    @Override
    public void release() {
        weakReference.clear();
    }
}
