package net.fennora.sytaren.im.view.i;

/** The screen that picks a room to invite a user into. */
public interface SelectGroupView {
    /**
     * Only success is reported; there is no failure callback.
     */
    void onInviteUserSuccess();
}
