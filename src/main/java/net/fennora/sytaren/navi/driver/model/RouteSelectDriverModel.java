/*
 * Labels and flags a set of calculated routes for the route-selection screen, and provides a
 * one-second ticker. executeMultipleRoutes mutates the given list in place and returns the same
 * list. It marks the first route as recommended and names each route by the selected strategy
 * flags. It then sets the same traffic-light and toll visibility on every route.
 */
package net.fennora.sytaren.navi.driver.model;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fennora.sytaren.navi.driver.bean.RouteData;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.state.CarType;

public class RouteSelectDriverModel {

    /**
     * Requires a non-empty routeList. For car types other than MOTO and BICYCLE, routeFlags also
     * needs at least four non-null entries, because they are unboxed.
     */
    @SuppressWarnings("ConstantConditions")
    public static List<RouteData> executeMultipleRoutes(List<RouteData> routeList, List<Boolean> routeFlags) {
        //默认第一个策略数据为推荐路线
        routeList.get(0).setRecommend(true);
        //摩托车骑手和骑行的机选方案数据不带策略
        if (NaviDataManager.setting().getCurrentCarType() != CarType.MOTO && NaviDataManager.setting().getCurrentCarType() != CarType.BICYCLE) {

            // Flag order is fixed: 0 avoid jams, 1 no highway, 2 avoid tolls, 3 highway first.
            Boolean avoidJam = routeFlags.get(0);
            Boolean noHighway = routeFlags.get(1);
            Boolean avoidToll = routeFlags.get(2);
            Boolean highwayPriority = routeFlags.get(3);

            // When exactly one flag is set, the first route is named after that strategy;
            // otherwise it gets the recommended-route text. Route i, for i ≥ 1, is labelled 方案
            // plus (i+1); for example, index 1 becomes "方案2".
            if (avoidJam) {
                if (noHighway || avoidToll || highwayPriority) {
                    //有2个(或2个以上)选中时，第一个显示推荐路线
                    routeList.get(0).setStrategyText("推荐路线");
                    for (int i = 1; i < routeList.size(); i++) {
                        RouteData data = routeList.get(i);
                        data.setStrategyText("方案" + (i + 1));
                    }
                } else {
                    //只有1个选中时，第一个显示具体策略名字
                    routeList.get(0).setStrategyText("躲避拥堵");
                    for (int i = 1; i < routeList.size(); i++) {
                        RouteData data = routeList.get(i);
                        data.setStrategyText("方案" + (i + 1));
                    }
                }
            } else {
                //第一个不是躲避拥堵
                if (noHighway) {
                    if (avoidToll || highwayPriority) {
                        //有2个(或2个以上)选中时，第一个显示推荐路线
                        routeList.get(0).setStrategyText("推荐路线");
                        for (int i = 1; i < routeList.size(); i++) {
                            RouteData data = routeList.get(i);
                            data.setStrategyText("方案" + (i + 1));
                        }
                    } else {
                        //只有1个选中时，第一个显示具体策略名字
                        routeList.get(0).setStrategyText("不走高速");
                        for (int i = 1; i < routeList.size(); i++) {
                            RouteData data = routeList.get(i);
                            data.setStrategyText("方案" + (i + 1));
                        }
                    }
                } else {
                    //前俩个都没选中
                    if (avoidToll) {
                        if (highwayPriority) {
                            //有2个(或2个以上)选中时，第一个显示推荐路线
                            routeList.get(0).setStrategyText("推荐路线");
                            for (int i = 1; i < routeList.size(); i++) {
                                RouteData data = routeList.get(i);
                                data.setStrategyText("方案" + (i + 1));
                            }
                        } else {
                            //只有1个选中时，第一个显示具体策略名字
                            routeList.get(0).setStrategyText("避免收费");
                            for (int i = 1; i < routeList.size(); i++) {
                                RouteData data = routeList.get(i);
                                data.setStrategyText("方案" + (i + 1));
                            }
                        }
                    } else {
                        //前三个都没选中
                        if (highwayPriority) {
                            //只有1个选中时，第一个显示具体策略名字
                            routeList.get(0).setStrategyText("高速优先");
                            for (int i = 1; i < routeList.size(); i++) {
                                RouteData data = routeList.get(i);
                                data.setStrategyText("方案" + (i + 1));
                            }
                        } else {
                            //全都没选中
                            for (int a = 0; a < routeList.size(); a++) {
                                if (a == 0) {
                                    //第一个默认推荐策略
                                    routeList.get(0).setStrategyText("推荐路线");
                                } else {
                                    //其余按序号显示方案
                                    routeList.get(a).setStrategyText("方案" + (a + 1));
                                }
                            }
                        }
                    }
                }
            }
        }


        //判断是否要显示红绿灯数和收费处数
        //任一方案距离小于100公里就要显示红绿灯数
        boolean canShowLightCount = false;
        //任一方案有收费就要显示收费
        boolean canShowTollCost = false;
        // Both flags are any-of over all routes. For example, distances of 150000 and 80000 turn
        // on light counts, because 80000 is under the 100 km limit.
        for (RouteData data : routeList) {
            if (data.getAllDistance() < 100000 || canShowLightCount) {
                canShowLightCount = true;
            }
            if (data.getTollCost() > 0 || canShowTollCost) {
                canShowTollCost = true;
            }
        }

        // Every route gets the same two flags, so all cards in the list show or hide these fields
        // together.
        for (RouteData data : routeList) {
            data.setShowTrafficLightCount(canShowLightCount);
            data.setShowTollCost(canShowTollCost);
        }

        return routeList;
    }

    /**
     * Emits 0, 1, 2, … every second, starting one second after subscription, and never completes.
     * The caller must dispose it.
     */
    public Observable<Long> getCountDown() {
        return Observable.interval(1, TimeUnit.SECONDS, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

}
