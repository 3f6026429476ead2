package net.fennora.sytaren.navi.state;

/**
 * Why navigation stopped. The order is read by NaviDataManager.stopNavigation: ordinal 0 is an
 * automatic finish, ordinals 1 and 3 also stop the navigation speech.
 */
public enum NavigationStopType {
    /**
     * Inserting a value before PXC shifts the ordinals that stopNavigation reads.
     */
    AUTO,
    CLICK,
    ASR,
    PXC,
    REFUSE_NAVI_PROTOCOL
}
