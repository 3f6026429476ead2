package net.fennora.sytaren.navi.state;

/**
 * The page to show after navigation stops.
 */
public enum NavigationPage {
    HOME_WIDGET,
    MAIN_NAVIGATION,
    MIRROR_HOME,
    MIRROR_NAVI_MAIN,
    SPEECH,
    PXC_STOP
}
