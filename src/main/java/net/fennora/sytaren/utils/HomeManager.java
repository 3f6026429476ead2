/*
 * Eagerly created singleton whose destroy releases the shared AppIconCacheContainer; the context
 * argument is not used.
 */
package net.fennora.sytaren.utils;

import android.content.Context;

/**
 * 手机列表首页的资源：首页关闭时释放其应用图标缓存
 */
public class HomeManager {
    private static final HomeManager INSTANCE = new HomeManager();

    private HomeManager() {
    }

    public static HomeManager getInstance() {
        return INSTANCE;
    }

    public void destroy(Context context) {
        AppIconCacheContainer.getInstance().release();
    }
}
