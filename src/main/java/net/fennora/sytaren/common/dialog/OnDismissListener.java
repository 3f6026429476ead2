package net.fennora.sytaren.common.dialog;

/**
 * Told when a dialog closed; type is the reason (MirrorDialog.TYPE_*, -1 when none is known).
 */
public interface OnDismissListener {
    /**
     * Called after the dialog's root has been removed from its layer, once per dismissal of a
     * shown dialog.
     */
    void onDismiss(int type);
}
