/*
 * Stand-in for in.srain.cube.views.ptr.PtrUIHandler of the ultra-pull-to-refresh load-more fork:
 * a view told of the pull states.
 */
package in.srain.cube.views.ptr;

public interface PtrUIHandler {
    void onUIReset(PtrFrameLayout frame);

    void onUIRefreshPrepare(PtrFrameLayout frame);

    void onUIRefreshBegin(PtrFrameLayout frame);

    void onUIRefreshComplete(PtrFrameLayout frame);
}
