/*
 * A listener registry guarded by one lock. Adding skips null and duplicate listeners, and
 * notifyAll passes each stored listener to a Publisher while holding that lock.
 */
package net.sytaren.baidumap.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerImp<T> implements IListener<T> {

    // 存储监听器
    private final List<T> tList = new CopyOnWriteArrayList<>();
    /**
     * Every method locks this object. That makes contains-then-add one step and keeps adds and
     * removes from running during notifyAll.
     */
    private final Object tListLock = new Object();

    public ListenerImp() {
    }

    @Override
    public void addListener(final T t) {
        synchronized (tListLock) {
            if (t != null && !tList.contains(t)) {
                tList.add(t);
            }
        }
    }

    @Override
    public void removeListener(final T t) {
        synchronized (tListLock) {
            tList.remove(t);
        }
    }

    public void removeAll() {
        synchronized (tListLock) {
            tList.clear();
        }
    }

    public int size() {
        synchronized (tListLock) {
            return tList.size();
        }
    }

    @SuppressWarnings("unchecked")
    public void notifyAll(Publisher<T> publisher) {
        synchronized (tListLock) {
            Object[] listen = tList.toArray();
            for (Object o : listen) {
                publisher.publish((T) o);
            }
        }
    }
}
