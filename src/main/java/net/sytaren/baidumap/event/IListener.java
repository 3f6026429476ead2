/*
 * Contract for adding and removing listeners of any type T.
 */
package net.sytaren.baidumap.event;

public interface IListener<T> {
    void addListener(final T t);

    void removeListener(final T t);
}
