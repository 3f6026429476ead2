package net.fennora.sytaren.system.inter;

/**
 * Told how many messages of the message centre are unread.
 */
public interface SystemCenterMessageNumListener {
    /**
     * The number is the unread count, so 0 means nothing is unread.
     */
    void updateMessageNum(int num);
}
