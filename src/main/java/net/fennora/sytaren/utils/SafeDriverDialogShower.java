/*
 * Shows the safe-driving dialog: any dialog already showing is dismissed at once, then the rest
 * runs through CBThreadPoolExecutor.runOnMainThread with a delay argument of 100L. A projectType
 * of 6 builds a phone-side dialog; any other value reuses a currently showing dialog or creates
 * one. If the connection, projection, product and needSwitchFront checks all pass, switchEc2Front
 * is called and the show step is handed to runOnEasyConnect; otherwise it runs directly.
 */
package net.fennora.sytaren.utils;

import android.content.Context;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.view.MirrorSafeDriveDialog;
import net.fennora.sytaren.common.view.SafeDriverDialogInterface;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;

public class SafeDriverDialogShower {
    public static void showSafeDriver(int projectType, boolean needSwitchFront, SafeDriverDialogInterface.OnDialogActionListener listener) {
        Context context = MainApplication.getInstance();
        SafeDriverDialogInterface dialog = MirrorSafeDriveDialog.getShowing();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        Runnable show = () -> {
            // type 6 shows the dialog on the phone side
            if (projectType == 6) {
                MirrorSafeDriveDialog dialog1 = DialogFactory.createPhoneDialog(MirrorSafeDriveDialog.class);
                if (dialog1 != null) {
                    dialog1.setActionListener(listener);
                    dialog1.show();
                } else {
                    L.e("SafeDriverDialogShower", "showSafeDriver createPhoneDialog fail");
                }
            } else {
                // Looked up again rather than reusing the earlier result, since this runs after
                // the delay and the dismissal above.
                SafeDriverDialogInterface dialog2 = MirrorSafeDriveDialog.getShowing();
                if (dialog2 == null || !dialog2.isShowing()) {
                    dialog2 = DialogFactory.createDialog(MirrorSafeDriveDialog.class);
                }
                if (dialog2 != null) {
                    dialog2.setActionListener(listener);
                    dialog2.show();
                } else {
                    L.e("SafeDriverDialogShower", "showSafeDriver createDialog fail");
                }
                // Logged even when creation failed, in which case it prints null.
                L.d("SafeDriverDialogShower", "dialog = " + dialog2);
            }
        };
        CBThreadPoolExecutor.runOnMainThread(() -> {
            PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
            // All four must hold; for example, with needSwitchFront false the dialog is shown
            // directly even while connecting.
            boolean needExitMirror = pxcForCar.isConnecting() && !MediaProjectService.getInstance().isProjectionConnected()
                    && pxcForCar.isDAProduct() && needSwitchFront;
            if (needExitMirror ){
                PXCService.getInstance(context).getPXCForCar().switchEc2Front(" showCustomDialog: needSwitchFront 2");
                // The show step is passed on instead of run here, so whether and when it runs
                // depends on runOnEasyConnect.
                OpenAndSafeDriveAppState.getInstance().runOnEasyConnect(show);
            } else {
                show.run();
            }
        }, 100L);
    }
}
