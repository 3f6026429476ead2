/*
 * Growing list of route options. addPathPlan appends in call order, and getPathPlans returns the
 * live list rather than a copy.
 */
package net.fennora.sytaren.speech.txz.tmp;

import java.util.ArrayList;
import java.util.List;

public class ITmpDataPathPlanResult {
    private final List<ITmpDataPathPlan> pathPlans = new ArrayList<>();

    public void addPathPlan(ITmpDataPathPlan plan) {
        pathPlans.add(plan);
    }

    public List<ITmpDataPathPlan> getPathPlans() {
        return pathPlans;
    }
}
