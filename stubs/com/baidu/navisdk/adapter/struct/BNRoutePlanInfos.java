// Stand-in for the Baidu navigation SDK (not served): the routes of a plan.
package com.baidu.navisdk.adapter.struct;

import java.util.ArrayList;
import java.util.List;

public class BNRoutePlanInfos {
    private final List<BNRoutePlanItem> routeTabInfos = new ArrayList<>();

    public List<BNRoutePlanItem> getRouteTabInfos() {
        return routeTabInfos;
    }
}
