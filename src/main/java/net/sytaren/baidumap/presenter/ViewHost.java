/*
 * Supplies the container for the floating view stack and learns of each push, and of each pop
 * along with the new top view or null.
 */
package net.sytaren.baidumap.presenter;

import android.view.ViewGroup;

import net.sytaren.baidumap.base.BaseFloatChildView;

public interface ViewHost {

    void onViewAdd(BaseFloatChildView view);

    void onViewRemove(BaseFloatChildView currentTopView);

    ViewGroup getContainer();
}
