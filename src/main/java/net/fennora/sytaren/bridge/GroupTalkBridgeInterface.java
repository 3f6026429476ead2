/*
 * Single query telling whether the top view is the group talk view.
 */
package net.fennora.sytaren.bridge;


/**
 * 组队对讲页面状态
 */
public interface GroupTalkBridgeInterface {

    boolean topViewIsGroupTalkView();
}
