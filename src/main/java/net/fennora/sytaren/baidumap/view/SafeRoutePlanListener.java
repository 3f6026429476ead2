/*
 * Implements each RoutePlanListener callback with an empty body, so a subclass such as
 * BaiduMapView's route listener overrides only the events it needs.
 */
package net.fennora.sytaren.baidumap.view;

import net.sytaren.baidumap.inter.RoutePlanListener;

/**
 * 不需要实现所有接口的监听类
 */
public class SafeRoutePlanListener implements RoutePlanListener {
    @Override
    public void onRoutePlanStart() {

    }

    @Override
    public void onRoutePlanSuccess() {

    }

    @Override
    public void onParseRouteSuccess() {

    }

    @Override
    public void onRoutePlanFailed(int errorType, String errorMessage) {

    }
}
