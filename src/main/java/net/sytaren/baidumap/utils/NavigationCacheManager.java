/*
 * A single NavigationCacheManager is shared through getInstance(), which gives access to the
 * navigation info cache.
 */
package net.sytaren.baidumap.utils;

import net.sytaren.baidumap.model.NavigationInfo;

/**
 * <desc> 缓存导航Info</desc>
 */
public class NavigationCacheManager {
    private static final String TAG = "NavigationCacheManager";

    private static class NavigationCacheManagerHolder {
        /**
         * The holder class loads on the first getInstance() call, which gives lazy, thread-safe
         * creation without locking.
         */
        private static final NavigationCacheManager INSTANCE = new NavigationCacheManager();
    }

    public static NavigationCacheManager getInstance() {
        return NavigationCacheManagerHolder.INSTANCE;
    }

    /**
     * 返回null则代表无缓存
     */
    public NavigationInfo getNavigationInfo() {
        return null;
    }

    /**
     * 缓存导航信息
     */
    public void cacheNavigationInfo() {
    }
}
