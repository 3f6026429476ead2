/*
 * A single callback that receives the whole AppInfo list after the orientation setting changes.
 */
package net.fennora.sytaren.inter;

import java.util.List;

import net.fennora.sytaren.thirdapp.entity.AppInfo;

/**
 * 第三方应用投屏方向设置变化
 */
public interface ThirdAppOrientationChangeListener {
    void onAppOrientationChange(List<AppInfo> list);
}
