package net.fennora.sytaren.vm;

import net.fennora.sytaren.bridge.VMBridge;

/**
 * Music of the twin space (VM) for the home music blocks: media keys go to the VM's player, and
 * the VM's play/pause reports reach the registered callbacks.
 */
public final class VmManagerHelper {

    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final VmManagerHelper INSTANCE = new VmManagerHelper();

    private VmManagerHelper() {
    }

    public static VmManagerHelper getInstance() {
        return INSTANCE;
    }

    /**
     * A media command for the VM's player, such as "play", "pause", "next" or "previous".
     */
    public void mediaDispatch(String command) {
        // Each call goes to the bridge implementation current at that moment.
        VMBridge.getImpl().mediaDispatch(command);
    }

    /**
     * Register and unregister with the same callback object.
     */
    public void addMusicInfoStatusCallback(VMBridge.VmMusicInfoStatusCallback callback) {
        VMBridge.getImpl().registerMusicInfoStatusCallback(callback);
    }

    public void removeMusicInfoStatusCallback(VMBridge.VmMusicInfoStatusCallback callback) {
        VMBridge.getImpl().unregisterMusicInfoStatusCallback(callback);
    }
}
