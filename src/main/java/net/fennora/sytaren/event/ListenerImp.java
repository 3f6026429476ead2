package net.fennora.sytaren.event;

/**
 * 线程安全的监听者集合，实现见 {@link net.sytaren.baidumap.event.ListenerImp}。
 */
public class ListenerImp<T> extends net.sytaren.baidumap.event.ListenerImp<T> implements IListener<T> {
}
