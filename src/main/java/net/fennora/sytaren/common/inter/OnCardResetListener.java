package net.fennora.sytaren.common.inter;

/**
 * Told when the home card order was reset (resetType: why).
 */
public interface OnCardResetListener {
    /**
     * The values of resetType are not defined in this interface.
     */
    void onResetCard(int resetType);
}
