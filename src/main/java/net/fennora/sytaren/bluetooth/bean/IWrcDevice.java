package net.fennora.sytaren.bluetooth.bean;

/**
 * A steering-wheel remote key.
 */
public class IWrcDevice extends IDevice {

    /**
     * Copies the fields of device, keeping its type unchanged.
     */
    public IWrcDevice(IDevice device) {
        super(device);
    }
}
