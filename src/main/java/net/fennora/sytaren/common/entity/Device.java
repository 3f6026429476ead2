/*
 * Holds one Bluetooth accessory's identity, battery level and revision strings, and carries it
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor write and
 * read the same fields in the same order, with the type enum sent as its ordinal and booleans sent
 * as ints. getIDevice copies the fields into the Bluetooth layer's IDevice, mapping each type
 * constant to IDevice.Type, and the getShow methods build display labels.
 */
package net.fennora.sytaren.common.entity;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

import net.fennora.sytaren.bluetooth.bean.IDevice;

public class Device implements Parcelable {
    public Type type = Type.NONE;
    public BluetoothDevice device;
    public String name;
    public String address;
    public UUID uuid;
    public byte battery;
    public String hardware_revision;
    public String software_revision;
    private boolean supportTouch = true;
    public boolean connect_from_system = false;

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    public Device() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or reordering a field
     * on one side without the other shifts every later read.
     */
    protected Device(Parcel in) {
        int tmpType = in.readInt();
        // The value -1 marks a null type, and any other value is an index into Type.values(), so
        // inserting or reordering enum constants changes how ordinals written earlier are read
        // back.
        this.type = tmpType == -1 ? null : Type.values()[tmpType];
        this.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        this.name = in.readString();
        this.address = in.readString();
        this.uuid = (UUID) in.readSerializable();
        this.battery = in.readByte();
        this.hardware_revision = in.readString();
        this.software_revision = in.readString();
        // Booleans travel as ints, where 1 is true and any other value is false.
        this.supportTouch = in.readInt() == 1;
        this.connect_from_system = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeParcelable(this.device, flags);
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeSerializable(this.uuid);
        dest.writeByte(this.battery);
        dest.writeString(this.hardware_revision);
        dest.writeString(this.software_revision);
        dest.writeInt(this.supportTouch ? 1 : 0);
        dest.writeInt(this.connect_from_system ? 1 : 0);
    }


    /**
     * For a null or NONE type no IDevice.Type is assigned, so the copy keeps whatever type
     * IDevice's constructor gives it.
     */
    public IDevice getIDevice() {
        IDevice device = new IDevice();
        if (type != null) {
            switch (type) {
                case WRC1S:
                    device.type = IDevice.Type.WRC1S;
                    break;
                case MINI:
                    device.type = IDevice.Type.MINI;
                    break;
                case TPMS:
                    device.type = IDevice.Type.TPMS;
                    break;
                case NONE:
                    break;
            }
        }
        device.device = this.device;
        device.name = this.name;
        device.address = this.address;
        device.uuid = this.uuid;
        device.battery = this.battery;
        device.hardware_revision = this.hardware_revision;
        device.software_revision = this.software_revision;
        device.support_touch = this.supportTouch;
        device.connect_from_system = this.connect_from_system;
        return device;
    }

    /**
     * Drops the first six characters of the address, so "AA:BB:CC:DD:EE:FF" gives "MAC
     * CC:DD:EE:FF". A null address, or one shorter than six characters, makes substring throw.
     */
    public String getShowMac() {
        return String.format("MAC %s", this.address.substring(6, this.address.length()));
    }

    public String getShowVersionCode() {
        return String.format("VER %s", this.software_revision);
    }

    /**
     * Touch counts as supported only when the device also came in through a system connection, so
     * with supportTouch at its default true the result equals connect_from_system.
     */
    public boolean isSupportTouch() {
        return supportTouch && connect_from_system;
    }

    public enum Type {
        NONE,
        WRC1S,
        MINI,
        TPMS
    }
}
