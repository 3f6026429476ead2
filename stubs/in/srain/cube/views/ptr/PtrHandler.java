/*
 * Stand-in for in.srain.cube.views.ptr.PtrHandler of the ultra-pull-to-refresh load-more fork
 * (the served ultra-ptr lacks PtrHandler2 and the modes).
 */
package in.srain.cube.views.ptr;

import android.view.View;

public interface PtrHandler {
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    void onRefreshBegin(PtrFrameLayout frame);
}
