package net.fennora.sytaren.common.inter;

import net.fennora.sytaren.bluetooth.bean.IDevice;

/**
 * Told when a HUD device connects (opened) or disconnects.
 */
public interface IHudStateChangedListener {
    /**
     * The same callback reports both changes, so opened false must be handled too.
     */
    void onHudStateChanged(IDevice device, boolean opened);
}
