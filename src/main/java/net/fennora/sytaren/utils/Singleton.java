/*
 * Creates the instance on first get() with double-checked locking on the volatile field; create()
 * runs again only if it returned null.
 */
package net.fennora.sytaren.utils;

/**
 * 延迟创建的单例持有者
 *
 * @param <T> 实例类型
 */
public abstract class Singleton<T> {
    private volatile T mInstance;

    protected abstract T create();

    public final T get() {
        if (mInstance == null) {
            synchronized (this) {
                if (mInstance == null) {
                    mInstance = create();
                }
            }
        }
        return mInstance;
    }
}
