package net.fennora.sytaren.common.base.mirror;

/**
 * Remote-key (WRC) actions a car screen handles; true when the key was consumed.
 */
public interface VirtualWrcAction {
    boolean onCenterKey(int keyCode);

    boolean onLeftDownKey(int keyCode);

    boolean onLeftUpKey(int keyCode);

    boolean onRightDownKey(int keyCode);

    boolean onRightUpKey(int keyCode);
}
