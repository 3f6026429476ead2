/*
 * Stand-in for in.srain.cube.views.ptr.PtrHandler2 of the ultra-pull-to-refresh load-more fork:
 * the handler that can also load more at the bottom.
 */
package in.srain.cube.views.ptr;

import android.view.View;

public interface PtrHandler2 extends PtrHandler {
    boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer);

    void onLoadMoreBegin(PtrFrameLayout frame);
}
