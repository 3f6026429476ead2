package net.fennora.sytaren.navi.state;

/**
 * Where a setting change was asked for.
 */
public enum ActionFrom {
    FROM_CLICK,
    FROM_SPEECH,
    FROM_NAVIGATION_SETTING_PAGE
}
