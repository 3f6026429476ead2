package net.fennora.sytaren.im.constants;

/**
 * Friendship state between the signed-in user and another user.
 */
public enum Relationship {
    /**
     * The constant order defines ordinal(). Append new states rather than insert them.
     */
    NONE, FRIEND, PENDING, REQUESTING
}
