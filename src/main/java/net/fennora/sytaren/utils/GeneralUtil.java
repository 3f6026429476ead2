package net.fennora.sytaren.utils;

/**
 * 公用函数（年龄、网络提示、关键词高亮、Glide 清理、光标样式、坐标校验），
 * 与百度地图模块共用 {@link net.sytaren.baidumap.view.group.GeneralUtil} 的实现。
 */
public class GeneralUtil extends net.sytaren.baidumap.view.group.GeneralUtil {
}
