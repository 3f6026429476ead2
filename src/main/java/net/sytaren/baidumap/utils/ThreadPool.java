/*
 * Creates one cached thread pool when the class loads and hands that same ExecutorService to every
 * caller.
 */
package net.sytaren.baidumap.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 共享的缓存线程池
 */
public class ThreadPool {
    private static final ExecutorService mCachedThreadPool;

    static {
        mCachedThreadPool = Executors.newCachedThreadPool();
    }

    public static ExecutorService getCachedPool() {
        return mCachedThreadPool;
    }

}
