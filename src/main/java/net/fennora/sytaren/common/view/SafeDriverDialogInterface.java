package net.fennora.sytaren.common.view;

/**
 * The safe-driving notice, shown on the car (MirrorSafeDriveDialog) or the phone cover
 * (CoverSafeDriveDialog).
 */
public interface SafeDriverDialogInterface {

    /**
     * Only onSure must be implemented; onCancel and onDismiss are no-ops unless overridden.
     */
    interface OnDialogActionListener {
        void onSure();

        default void onCancel() {
        }

        /**
         * @param closedByUser the user closed it with the close button
         * @param isSure       it was confirmed
         */
        default void onDismiss(boolean closedByUser, boolean isSure) {
        }
    }

    void show();

    void dismiss();

    boolean isShowing();

    void setActionListener(OnDialogActionListener actionListener);
}
