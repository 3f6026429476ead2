package net.fennora.sytaren.bluetooth.utils;

import java.util.LinkedList;

/**
 * A queue that can also take an element back at its head, safe between threads.
 */
public class ConcurrentLinkedList<T> {
    /**
     * All access goes through the synchronized methods below. Each call is atomic on its own, so
     * another thread can still act between isEmpty and poll.
     */
    private final LinkedList<T> list = new LinkedList<>();

    public synchronized void add(T t) {
        list.addLast(t);
    }

    public synchronized void addFirst(T t) {
        list.addFirst(t);
    }

    public synchronized T poll() {
        // Null when the list is empty.
        return list.pollFirst();
    }

    public synchronized boolean isEmpty() {
        return list.isEmpty();
    }

    public synchronized void clear() {
        list.clear();
    }

    public synchronized int size() {
        return list.size();
    }
}
