package net.fennora.sytaren.common.base.inter;

import net.fennora.sytaren.common.entity.PathStrategy;

/**
 * Told when the navigation settings (route strategy, guide, broadcast) changed.
 */
public interface BaseNaviListener {
    /**
     * Each call carries all three settings; compare them with stored values to find what changed.
     */
    void onNaviSettingChanged(PathStrategy pathStrategy, boolean guide, boolean broadcast);
}
