package net.fennora.sytaren.navi.presenter.inter.listener;

import net.fennora.sytaren.CBThreadPoolExecutor;

/**
 * Result of a replan during navigation. Callers use the final wrappers, which deliver the result
 * on the main thread.
 */
public abstract class IAgainPlanRouteListener {

    /**
     * Called before a replan starts, always on the main thread when raised through prePlan.
     */
    public abstract void onPrePlan();

    public abstract void onAgainPlanSuccess();

    public abstract void onAgainPlanFailure(int errorCode, String errorMsg);

    public final void prePlan() {
        // Posted to the main thread, so listeners may touch views whatever thread the replan
        // reports from.
        CBThreadPoolExecutor.runOnMainThread(this::onPrePlan);
    }

    public final void againPlanSuccess() {
        CBThreadPoolExecutor.runOnMainThread(this::onAgainPlanSuccess);
    }

    public final void againPlanFailure(int errorCode, String errorMsg) {
        // The code and message are captured by the lambda and delivered unchanged.
        CBThreadPoolExecutor.runOnMainThread(() -> onAgainPlanFailure(errorCode, errorMsg));
    }
}
