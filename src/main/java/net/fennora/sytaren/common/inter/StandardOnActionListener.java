package net.fennora.sytaren.common.inter;

/**
 * Button actions of the standard dialogs; every action defaults to doing nothing.
 */
public abstract class StandardOnActionListener {
    public void onCancelClick() {
    }

    public void onEnterClick() {
    }

    public void onCenterEnterClick() {
    }
}
