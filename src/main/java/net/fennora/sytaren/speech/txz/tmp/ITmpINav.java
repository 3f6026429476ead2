/*
 * Contract for the app's navigation. doPathPlan starts cancellable planning that answers through
 * ITmpPathPlanListener, startNav takes an ITmpDataPathPlan like those in an
 * ITmpDataPathPlanResult, and queryPlan returns ITmpDataPathPlanInfo.
 */
package net.fennora.sytaren.speech.txz.tmp;

/**
 * The app's navigation as the TXZ platform drives it.
 */
public interface ITmpINav {
    ITmpCancelableTask doPathPlan(ITmpDataPathPlanRequest request, ITmpPathPlanListener listener);

    void cancelPathPlan(ITmpCancelableTask task);

    void startNav(ITmpDataPathPlan pathPlan);

    boolean isNavRunning();

    ITmpDataPathPlanInfo queryPlan(int action);

    String getDisableReason(int action, boolean cancelAwake);

    boolean hasProfileConfig(int key);

    void updateProfileConfig(int key, org.json.JSONObject config);
}
