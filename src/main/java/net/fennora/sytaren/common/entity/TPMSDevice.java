/*
 * Extends Device with the four tyre readings and the settings of a tyre-pressure sensor unit. The
 * constructor copies an ITPMSDevice into this object and hands one shared settings instance to all
 * four tyres, and getITPMSDevice builds an ITPMSDevice back from these fields. Equality and
 * hashing go by address alone.
 */
package net.fennora.sytaren.common.entity;

import net.fennora.sytaren.bluetooth.bean.IDevice;
import net.fennora.sytaren.bluetooth.bean.ITPMSDevice;
import net.fennora.sytaren.bluetooth.bean.ITyre;

public class TPMSDevice extends Device {
    public ITyre leftFront;
    public ITyre rightFront;
    public ITyre leftBehind;
    public ITyre rightBehind;
    public ITPMSDevice.Settings settings;

    public TPMSDevice(ITPMSDevice device) {
        // A null argument leaves a plain Device with type NONE. Otherwise all four tyres must be
        // non-null, since each one gets the settings assigned. The BluetoothDevice field is not
        // copied and stays null.
        if (device != null) {
            this.type = Type.TPMS;
            this.name = device.name;
            this.address = device.address;
            this.uuid = device.uuid;
            this.battery = device.battery;
            this.hardware_revision = device.hardware_revision;
            this.software_revision = device.software_revision;
            this.leftFront = device.leftFront;
            this.rightFront = device.rightFront;
            this.leftBehind = device.leftBehind;
            this.rightBehind = device.rightBehind;
            this.settings = device.getSettings();
            leftFront.settings = settings;
            rightFront.settings = settings;
            leftBehind.settings = settings;
            rightBehind.settings = settings;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so a TPMSDevice never equals a plain Device that has the
        // same address.
        if (o == null || getClass() != o.getClass()) return false;

        TPMSDevice device = (TPMSDevice) o;

        return address != null ? address.equals(device.address) : device.address == null;
    }

    @Override
    public int hashCode() {
        return address != null ? address.hashCode() : 0;
    }

    public ITPMSDevice getITPMSDevice() {
        // The BluetoothDevice passed here is null unless it was assigned after construction.
        ITPMSDevice device = new ITPMSDevice(IDevice.Type.TPMS, this.device, this.name, this.address, this.uuid, null);
        device.battery = this.battery;
        device.hardware_revision = this.hardware_revision;
        device.software_revision = this.software_revision;
        device.leftFront = this.leftFront;
        device.rightFront = this.rightFront;
        device.leftBehind = this.leftBehind;
        device.rightBehind = this.rightBehind;
        device.setSettings(this.settings);
        return device;
    }
}
