package net.fennora.sytaren.im.constants;

/**
 * Whether a user can be invited into the current talkie room.
 */
public enum BeInvitedStatus {
    /**
     * The order of the constants fixes ordinal() and values(), so keep it if either is stored or
     * compared.
     */
    STATUS_CAN_INVITE, STATUS_IN_ROOM, STATUS_SELF, STATUS_SETTING_CLOSE
}
