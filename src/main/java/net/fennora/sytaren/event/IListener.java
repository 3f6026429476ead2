package net.fennora.sytaren.event;

/**
 * 监听者注册接口；与百度地图模块的 {@link net.sytaren.baidumap.event.IListener} 为同一契约。
 */
public interface IListener<T> extends net.sytaren.baidumap.event.IListener<T> {
}
