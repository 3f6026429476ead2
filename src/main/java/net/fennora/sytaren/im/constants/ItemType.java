package net.fennora.sytaren.im.constants;

/**
 * Row kinds of the member grid on the room settings page.
 */
public enum ItemType {
    /**
     * The declared order sets each constant's ordinal(). Anything that keys on ordinals changes
     * with it.
     */
    TYPE_USER, TYPE_ADD_MEMBER
}
