/*
 * Notified with the floating child view that is now on top.
 */
package net.sytaren.baidumap.inter;

import net.sytaren.baidumap.base.BaseFloatChildView;

public interface BaiduViewChangeListener {

    void onTopViewChanged(BaseFloatChildView floatChildView);

}
