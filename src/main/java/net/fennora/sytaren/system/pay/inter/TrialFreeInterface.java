package net.fennora.sytaren.system.pay.inter;

import android.content.Context;

/**
 * A trial/purchase dialog: type 0 offers the trial, 2 warns of its end, 3 says it is over.
 */
public interface TrialFreeInterface {

    interface OnTrialFreeActionListener {
        void onPurchase(Context context, int type, int from, String huid);

        void onApplyTrial();

        void onPurchaseLater();

        void onDismiss();
    }

    void setTrialFreeActionListener(OnTrialFreeActionListener listener);

    /**
     * ConnectProView calls this after the dialog is shown, then setNotCancel().
     */
    void setType(int type, String uid);

    void setNotCancel();
}
