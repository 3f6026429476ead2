package net.fennora.sytaren.common.httpapi.response;

/**
 * Credits, experience and level before and after a rewarded action.
 */
public class UserRewardInfo {
    /**
     * Both snapshots use AfterEntity, despite the before field's name.
     */
    private AfterEntity before;
    private AfterEntity after;

    public AfterEntity getBefore() {
        return before;
    }

    public AfterEntity getAfter() {
        return after;
    }
}
