package net.fennora.sytaren.sdk_communication;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.V2P.ECP_V2P_CHANGE_SETTING;
import net.fennora.sytaren.sdk_communication.V2P.ECP_V2P_GET_PAGE_ICON;
import net.fennora.sytaren.sdk_communication.V2P.ECP_V2P_INSTALL_APP;
import net.fennora.sytaren.sdk_communication.V2P.ECP_V2P_OPEN_PAGE;
import net.fennora.sytaren.sdk_communication.V2P.ECP_V2P_VM_INFO;

/**
 * The car's Android VM (connection types 0x01040000 / 0x01050000, also over the VM's Unix socket):
 * it asks for settings, page icons, page opening and app installs.
 */
public class PXCForVM extends PXCBasePair {
    public static final String TAG = "PXCForVM";

    public PXCForVM(Context context, IPxcCallback callback) {
        super(context, TAG, callback);
        // Every processor gets the same callback, so the VM's requests reach the app through
        // IPxcCallback.
        registerReceiveCommand(new ECP_V2P_VM_INFO(callback));
        registerReceiveCommand(new ECP_V2P_CHANGE_SETTING(callback));
        registerReceiveCommand(new ECP_V2P_GET_PAGE_ICON(callback));
        registerReceiveCommand(new ECP_V2P_INSTALL_APP(callback));
        registerReceiveCommand(new ECP_V2P_OPEN_PAGE(callback));
    }

    @Override
    public String toString() {
        // Only the tag, with no connection state.
        return TAG;
    }
}
