package net.fennora.sytaren;

/**
 * Activity 栈监听的空实现，只需覆写关心的回调
 */
public class ActivityStackListener extends ActivityStackManager.OnActivityLifeListener {
}
