/*
 * Handles the cancel, back and exit voice domains by notifying the first registered cancel
 * listener on the main thread. When no listener is registered, it presses back on the screen
 * mirror if projection is connected, or else hands the text to TxzACMTools.doAction. matchDomain
 * tells the caller whether an object belongs here, and execute performs the action. Listeners are
 * held in a Vector, so adding, removing and reading are synchronised per call.
 */
package net.fennora.sytaren.speech.txz.tools;

import android.content.Context;

import java.util.Vector;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.speech.inter.SpeechStatsAction;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.txz.OnTxzCancelListener;
import net.fennora.sytaren.speech.txz.TxzBizDefault;
import net.fennora.sytaren.speech.txz.TxzShowingObject;
import net.fennora.sytaren.utils.L;

public class TxzCancelTool implements SpeechStatsAction {
    @Override
    public String getStatFriendlyName() {
        return "退出";
    }

    /**
     * Registration order matters: only the element at index 0 is ever notified.
     */
    private Vector<OnTxzCancelListener> cancelListeners = new Vector<>();
    private Context context;

    public TxzCancelTool(Context context) {
        this.context=context;
    }

    /**
     * Duplicates are allowed. Each add needs its own remove.
     */
    public void addCancelListener(OnTxzCancelListener listener) {
        L.d("TxzCancelTool", "addCancelListener() ->>> listener: " + listener);
        cancelListeners.add(listener);
    }

    public void removeCancelListener(OnTxzCancelListener listener) {
        L.d("TxzCancelTool", "removeCancelListener() ->>> listener: " + listener);
        cancelListeners.remove(listener);
    }

    /**
     * Drops every listener, so later cancels fall through to the mirror or car-control paths.
     */
    public void onDestroy() {
        L.d("TxzCancelTool", "onDestroy() ->>> mCancelListener size: " + cancelListeners.size());
        cancelListeners.clear();
    }


    /**
     * The "isInDialog" parameter is not used here.
     */
    public void execute(TxzShowingObject object, boolean isInDialog) {
        String domain = object.getDomain();
        String text = object.getText();
        // "Back home" text during multi-select must not close the dialog, so it returns before any
        // domain handling.
        if (TxzBizDefault.open_page_home.matcher(text).matches()
                && VoicePresenter.getPresenter().isMultiSelect()) {
            L.e("TxzCancelTool", "skip cancel domain for 'back home' in multiSelect!");
            return;
        }
        // For the plain cancel domain, an active projection with no listeners leads to no action
        // at all.
        if ("com.txznet.cancel".equals(domain)) {
            L.d("TxzCancelTool", "matchDomain() -> mCancelListenerContainer size: " + cancelListeners.size());
            if (cancelListeners.size() > 0) {
                // The listener is captured before posting, so a removal before the main-thread run
                // does not change who is called.
                final OnTxzCancelListener listener = cancelListeners.get(0);
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    L.d("TxzCancelTool", "onDomainCancel() ->>> top: " + listener);
                    listener.onDomainCancel(false);

                });
            } else if (!MediaProjectService.getInstance().isProjectionConnected()) {
                TxzACMTools.getInstance(context).doAction(object.getText());
            }
        } else if ("com.txznet.back".equals(domain) || "com.txznet.exit".equals(domain)
                || ("com.txznet.error".equals(domain) && cancelListeners.size() > 0 && cancelListeners.get(0) instanceof OnTxzCancelListener)
                || (object.interruptChat() && cancelListeners.size() > 0 && cancelListeners.get(0) instanceof OnTxzCancelListener)) {
            // The error domain and interrupt-chat objects reach this branch only when a listener
            // exists, so they never trigger the mirror or car-control fallbacks.
            L.d("TxzCancelTool", "matchDomain() -> mCancelListenerContainer size: " + cancelListeners.size());
            if (cancelListeners.size() > 0) {
                final OnTxzCancelListener listener = cancelListeners.get(0);
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    L.d("TxzCancelTool", "onDomainCancel() ->>> top: " + listener);
                    listener.onDomainCancel(false);
                });
            } else if (MediaProjectService.getInstance().isProjectionConnected()) {
                //当投屏存在
                CBThreadPoolExecutor.runOnMainThread(() -> LayerManager.get().pressMirrorBack());
            } else {
                // Last fallback: the raw text is tried as a car-control command with exit false.
                TxzACMTools.getInstance(context).doAction(object.getText());
            }
        }

    }

    /**
     * 判断是否属于处理的Domain
     *
     * @param object 到达的信息
     * @return true 属于处理的Domain
     */
    public boolean matchDomain(TxzShowingObject object) {
        // The error case is matched through isErrorAndExit rather than a domain string.
        String domain = object.getDomain();
        return "com.txznet.cancel".equals(domain) || "com.txznet.back".equals(domain) || "com.txznet.exit".equals(domain)
                || object.isErrorAndExit();
    }

    /**
     * Delegates entirely to the object's own interrupt flag.
     */
    public boolean needInterrupt(TxzShowingObject object) {
        return object.interruptChat();
    }
}
