/*
 * Abstract base for a page that inflates its own layout and receives lifecycle, projection,
 * connection, playback and back-key callbacks from its host, each doing nothing or returning false
 * by default.
 */
package net.fennora.sytaren;

import android.content.Context;
import android.view.View;

import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;

public abstract class IPhoneRoot {
    private final Context context;
    private final View view;

    public IPhoneRoot(Context context) {
        this.context = context;
        // getLayoutId is called from this constructor, before a subclass's own field initializers
        // run, so implementations must not depend on instance fields.
        view = View.inflate(context, getLayoutId(), null);
    }

    /**
     * Searches only this page's inflated view tree.
     */
    protected <T extends View> T findViewById(int id) {
        return view.findViewById(id);
    }

    protected Context getContext() {
        return context;
    }

    protected abstract int getLayoutId();

    /**
     * 必要时需要实现
     */
    public void onHomePressed() {
    }

    public void onDestroy(boolean isFinish) {
    }

    public void onProjectionStatusChanged(boolean hasProjection) {
    }

    public void onReceiveClientInfo(ECP_C2P_CLIENT_INFO clientInfo) {
    }

    public void onPlayImStart(String userId) {
    }

    public void onPlayImEnd() {
    }

    public void onPlayImPause() {
    }

    /**
     * Both back hooks return false by default.
     */
    public boolean onBackPressedByCheckDialog() {
        return false;
    }

    /**
     * 执行某个页面
     *
     * @param index 页面
     */
    public void onExecuteAppPage(int index) {
    }

    public boolean onBackPressed() {
        return false;
    }

    /**
     * called when PXCService connectState changed
     */
    public void onPXCConnectStateChange(boolean connected) {
    }

    /**
     * refresh PXC connect state
     */
    public void refreshConnectState() {
    }

    public View getView() {
        return view;
    }

    public void onCreate() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onActivityResume() {
    }

    public void onActivityStart() {
    }
}
