/*
 * Makes the map module's named Runnable available in this package; the name passes straight to its
 * constructor.
 */
package net.fennora.sytaren;

/**
 * 带名字的 Runnable，线程池据此在日志中区分各个任务；与百度地图模块的
 * {@link net.sytaren.baidumap.utils.RunnableWithName} 为同一个类型。
 */
public abstract class RunnableWithName extends net.sytaren.baidumap.utils.RunnableWithName {

    public RunnableWithName(String name) {
        super(name);
    }
}
