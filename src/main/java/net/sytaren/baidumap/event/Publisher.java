/*
 * Action run on each listener when ListenerImp.notifyAll walks them.
 */
package net.sytaren.baidumap.event;

public interface Publisher<T> {
    void publish(final T t);
}
