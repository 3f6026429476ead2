/*
 * Route planning progress callbacks, all no-ops by default, with an error code and message on
 * failure.
 */
package net.sytaren.baidumap.inter;

public interface RoutePlanListener {

    default void onRoutePlanStart(){}

    default void onParseRouteSuccess(){

    }

    default void onRoutePlanSuccess(){

    }

    default  void onRoutePlanFailed(int errorCode, String msg){

    }
}
