/*
 * Outcomes of route planning: route options, no choice, or an error code with a reason.
 */
package net.fennora.sytaren.speech.txz.tmp;

public interface ITmpPathPlanListener {
    void onChoice(ITmpDataPathPlanResult result);

    void onNoChoice();

    void onError(int code, String reason);
}
