/*
 * Base class for route-planning callbacks. Subclasses supply the success and failure handlers, and
 * the final planSuccess, planFailure and prePlan methods pass each call to
 * CBThreadPoolExecutor.runOnMainThread, so the handlers run through that main-thread dispatch
 * whichever thread produced the result. The multiPlan flag is fixed at construction and is
 * read-only afterwards. The negative ERROR_CODE constants are values for the errCode argument of
 * onPlanFailure.
 */
package net.fennora.sytaren.navi.presenter.inter.listener;

import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.navi.driver.bean.RouteData;

public abstract class IPlanRoutesListener {

    public static final int ERROR_CODE_NO_NETWORK = -1;

    public static final int ERROR_CODE_MOTO_NEED_LOGIN = -5;

    public static final int ERROR_CODE_MOTO_NEED_CONNECT = -6;

    public static final int ERROR_CODE_MOTO_NEED_MANUAL_CONFIRM_BIND = -7;

    public static final int ERROR_CODE_MOTO_EC_CHECK_BIND_FAIL = -8;

    public static final int ERROR_CODE_MOTO_ACTIVE_COUNT_NO_REMAIN = -9;

    public abstract void onPlanSuccess(List<RouteData> routeList);

    public abstract void onPlanFailure(int errCode, String msg);

    private boolean multiPlan;

    /**
     * The no-argument form means single-route planning.
     */
    public IPlanRoutesListener(){
        this(false);
    }

    public IPlanRoutesListener(boolean isMultiPlan) {
        this.multiPlan = isMultiPlan;
    }

    public boolean isMultiPlan() {
        return multiPlan;
    }

    /**
     * Optional hook with an empty body, so subclasses override it only when they need notice
     * before planning starts.
     */
    public void onPrePlan(boolean isMultiPlan) {

    }

    public final void planFailure(int errCode, String msg) {
        CBThreadPoolExecutor.runOnMainThread(() -> onPlanFailure(errCode, msg));
    }

    public final void planSuccess(List<RouteData> routeDataList) {
        CBThreadPoolExecutor.runOnMainThread(() -> onPlanSuccess(routeDataList));
    }

    public final void prePlan(boolean isMultiPlan) {
        CBThreadPoolExecutor.runOnMainThread(() -> onPrePlan(isMultiPlan));
    }
}
