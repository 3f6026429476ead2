/*
 * Shows the trial and purchase dialogs of ConnectPro, one at a time. Each show first dismisses the
 * dialog kept in the dialog field, then creates the new one through VirtualDialogFactory and marks
 * it not cancelable. The cause dialog reports its actions back to the ConnectPro this view was
 * built with. The apply dialog sends a trial application to CustomChargeManger and hands the
 * outcome to the caller's listener.
 */
package net.fennora.sytaren.system.pay.view;

import android.content.Context;

import net.fennora.sytaren.common.dialog.VirtualBaseDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.system.pay.ConnectPro;
import net.fennora.sytaren.system.pay.CustomChargeManger;
import net.fennora.sytaren.system.pay.inter.TrialFreeInterface;
import net.fennora.sytaren.utils.L;

/**
 * The dialogs of the connect-pro check: trial offer (cause 0), trial ending (2), trial over (3),
 * and the trial application.
 */
public class ConnectProView extends BaseProView {
    private static final String TAG = "ConnectProView";
    /**
     * Set once the "trial ends soon" or "trial over" dialog was shown, so it is shown once only.
     */
    public static boolean isLastRemind = false;
    public static boolean isOverRemind = false;

    private final ConnectPro pro;
    private VirtualBaseDialog dialog;

    public ConnectProView(ConnectPro pro) {
        this.pro = pro;
    }

    public void showDialog(Context context, int payCause, int way, String uid) {
        // Only one dialog is kept; a dialog still on screen is closed before the new one replaces
        // it.
        dismissDialog();
        TrialFreeDialog trialFreeDialog = VirtualDialogFactory.create(TrialFreeDialog.class);
        if (trialFreeDialog == null) {
            L.e(TAG, "showDialog() no dialog layer");
            // With no dialog layer the check ends as a failure with code 1 instead of waiting for
            // a user choice.
            pro.onPurchasedFailedOrTrialError(1);
            return;
        }
        show(trialFreeDialog, pro, payCause, uid);
    }

    /**
     * Offers the trial; the outcome of the application goes to listener.
     */
    public void showApplyDialog(Context context, int way, CustomChargeManger.OnApplyListener listener, String huid) {
        dismissDialog();
        ApplyTrialDialog applyDialog = VirtualDialogFactory.create(ApplyTrialDialog.class);
        if (applyDialog == null) {
            L.e(TAG, "showApplyDialog() no dialog layer");
            // Returns without a dialog, so the caller's listener is never called.
            return;
        }
        // Shown with type 0, the trial offer; the later and dismiss actions do nothing, so leaving
        // the dialog that way applies for no trial.
        show(applyDialog, new TrialFreeInterface.OnTrialFreeActionListener() {
            @Override
            public void onPurchase(Context context, int type, int from, String uid) {
                pro.onPurchase(context, type, from, uid);
            }

            @Override
            public void onApplyTrial() {
                CustomChargeManger.getInstance().customMade2CApply(listener, "connectPro");
            }

            @Override
            public void onPurchaseLater() {
            }

            @Override
            public void onDismiss() {
            }
        }, 0, huid);
    }

    private void show(VirtualBaseDialog newDialog, TrialFreeInterface.OnTrialFreeActionListener listener, int type, String uid) {
        // Every dialog passed here must implement TrialFreeInterface, or this cast throws
        // ClassCastException.
        TrialFreeInterface trialFree = (TrialFreeInterface) newDialog;
        trialFree.setTrialFreeActionListener(listener);
        newDialog.show();
        trialFree.setType(type, uid);
        trialFree.setNotCancel();
        dialog = newDialog;
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The reference is cleared even when the dialog was already hidden, so a later dismiss
        // does nothing.
        dialog = null;
    }
}
